package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.List;

/** An object that stores statistics  for a given iteration.
 * 
 */
public class IterationStats extends Record {

	/**
	 * The type ID
	 */
	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType( "IterationStats", IterationStats.class, CommonString.RECORD_ITERATION_STATS, CommonImage.RECORD_ITERATION );
	
	/**
	 * The fields stored in this class
	 */
	public static final TrackerDataField.Field ITERATION_STATS_ITERATION_ID = TrackerDataField.Field.defineField( "iterationStatsIterationID", CommonString.FIELD_ITERATION_ID, null, false, false, TrackerDataField.CONVERT_RECORDID, null );
	/**
	 * The three time fields hold plain integers. Nothing in this class sets a unit, checks for
	 * negative values, or relates completed time to the estimate.
	 */
	public static final TrackerDataField.Field ITERATION_STATS_ACTUAL_TIME = TrackerDataField.Field.defineField( "iterationStatsActualTime", CommonString.FIELD_ACTUAL_TIME, null, true, false, TrackerDataField.CONVERT_INTEGER, null );
	public static final TrackerDataField.Field ITERATION_STATS_DATE = TrackerDataField.Field.defineField( "iterationStatsDate", CommonString.FIELD_DATE, null, false, false, TrackerDataField.CONVERT_DATE, null );
	/**
	 * The first argument says "Estimated" and "Completed" but the constants and accessors say
	 * Estimate and Complete. Renaming a constant or accessor leaves that string unchanged.
	 */
	public static final TrackerDataField.Field ITERATION_STATS_ESTIMATE_TIME = TrackerDataField.Field.defineField( "iterationStatsEstimatedTime", CommonString.FIELD_ESTIMATE_TIME, null, true, false, TrackerDataField.CONVERT_INTEGER, null );
	public static final TrackerDataField.Field ITERATION_STATS_COMPLETE_TIME = TrackerDataField.Field.defineField( "iterationStatsCompletedTime", CommonString.FIELD_COMPLETE_TIME, null, true, false, TrackerDataField.CONVERT_INTEGER, null );
	/**
	 * These three lists hold record IDs, not records. Nothing here keeps the tested or verified
	 * IDs a subset of the issue IDs.
	 */
	public static final TrackerDataField.Field ITERATION_STATS_ISSUES = TrackerDataField.Field.defineField( "iterationStatsIssues", CommonString.FIELD_ISSUES, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null );
	public static final TrackerDataField.Field ITERATION_STATS_TESTED = TrackerDataField.Field.defineField( "iterationStatsTested", CommonString.FIELD_TESTED, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null );
	public static final TrackerDataField.Field ITERATION_STATS_VERIFIED = TrackerDataField.Field.defineField( "iterationStatsVerified", CommonString.FIELD_VERIFIED, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null );

	/** Initializes some other field values specific to this object.
	 * 
	 */
	public IterationStats() {
		// Each field the accessors below read or write is listed here. A new field needs a
		// defineField constant, an entry in this call and its accessors.
		super(TYPE);
		initFields( ITERATION_STATS_ITERATION_ID, ITERATION_STATS_ACTUAL_TIME,
				ITERATION_STATS_DATE, ITERATION_STATS_ESTIMATE_TIME,
				ITERATION_STATS_COMPLETE_TIME, ITERATION_STATS_ISSUES, 
				ITERATION_STATS_TESTED, ITERATION_STATS_VERIFIED );
	}
	
	/** Defines an iteration stats object with a given record ID.
	 * 
	 * @param id The iteration stats object ID.
	 */
	public IterationStats( RecordID id ) {
		// The ID is set only after this() has registered the fields.
		this();
		setID( id );
	}
	
	/** Returns the iteration ID
	 * 
	 * @return The iteration ID
	 */
	public RecordID getIterationID() {
		// Each getter's return type must match its field's converter. Here that is
		// CONVERT_RECORDID; the times use CONVERT_INTEGER, the date CONVERT_DATE and the lists
		// CONVERT_LIST_RECORDID.
		return getField( ITERATION_STATS_ITERATION_ID );
	}
	
	/** Gets the actual time spent for this iteration
	 * 
	 * @return The actual time.
	 */
	public Integer getActualTime() {
		return getField( ITERATION_STATS_ACTUAL_TIME );
	}
	
	/** Gets the estimated time for the iteration.
	 * 
	 * @return The estimated time.
	 */
	public Integer getEstimateTime() {
		return getField( ITERATION_STATS_ESTIMATE_TIME );
	}
	
	/** Gets the time spent on completed tasks for this iteration.
	 * 
	 * @return The time on completed tasks.
	 */
	public Integer getCompleteTime() {
		return getField( ITERATION_STATS_COMPLETE_TIME );
	}
	
	/** Gets the issues found during the iteration.
	 * 
	 * @return The list of issues found
	 */
	public List<RecordID> getIssues() {
		// The declared element type matches CONVERT_LIST_RECORDID on the field.
		return getField( ITERATION_STATS_ISSUES );
	}
	
	/** Gets the issues tested during the iteration.
	 * 
	 * @return The list of issues tested
	 */
	public List<RecordID> getTested() {
		return getField( ITERATION_STATS_TESTED );
	}

	/** Gets the issues verified during the iteration.
	 * 
	 * @return The list of issues verified
	 */
	public List<RecordID> getVerified() {
		return getField( ITERATION_STATS_VERIFIED );
	}

	/** Gets statistics date
	 * 
	 * @return The date statistics were recorded
	 */
	public Date getDate() {
		return getField( ITERATION_STATS_DATE );
	}

	/** Sets the statistics iteration ID
	 * 
	 * @param iterationID The statistics iteration ID
	 */
	public void setIterationID( RecordID iterationID ) {
		setField( ITERATION_STATS_ITERATION_ID, iterationID );
	}

	/** Sets the actual time for the iteration.
	 * 
	 * @param actualTime The actual time
	 */
	public void setActualTime( Integer actualTime ) {
		setField( ITERATION_STATS_ACTUAL_TIME, actualTime );
	}
	
	/** Sets the estimated time of the iteration.
	 * 
	 * @param estimateTime The estimated time
	 */
	public void setEstimateTime( Integer estimateTime ) {
		setField( ITERATION_STATS_ESTIMATE_TIME, estimateTime );
	}

	/** Sets the completed time
	 * 
	 * @param completeTime The completed time
	 */
	public void setCompleteTime( Integer completeTime ) {
		setField( ITERATION_STATS_COMPLETE_TIME, completeTime );
	}

	/** Sets the list of issues found during the iteration.
	 * 
	 * @param issues The issues found
	 */
	public void setIssues( List<RecordID> issues ) {
		setField( ITERATION_STATS_ISSUES, issues );
	}
	
	/** Sets the list of issues tested during the iteration.
	 * 
	 * @param tested The issues tested
	 */
	public void setTested( List<RecordID> tested ) {
		setField( ITERATION_STATS_TESTED, tested );
	}
	
	/** Sets the list of issues verified during the iteration.
	 * 
	 * @param verified The issues verified
	 */
	public void setVerified( List<RecordID> verified ) {
		setField( ITERATION_STATS_VERIFIED, verified );
	}
	
	/** Sets the statistics date
	 * 
	 * @param date The statistics date
	 */
	public void setDate( Date date ) {
		setField( ITERATION_STATS_DATE, date );
	}
}
