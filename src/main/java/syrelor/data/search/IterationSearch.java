/*
 * Holds the criteria for an iteration search: a flag to exclude finished iterations, a start date,
 * an end date and a release ID. The constructor hands TYPE to RecordSearch and registers the four
 * fields, and every accessor reads or writes one of them through getField and setField.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

import java.util.Date;

public class IterationSearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "IterationSearch", IterationSearch.class,
					CommonString.SEARCH_ITERATION, null );

	/**
	 * Only this field has Boolean false as its last argument; the other three use null.
	 * getExcludeFinished unboxes its value directly.
	 */
	public final static Field	ITERATION_SEARCH_EXCLUDE_FINISHED	= Field.defineField( "iterationSearchExcludeFinished", null,
			null, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.valueOf( false ) );

	/**
	 * Both dates use the timestamp converter and are read back as java.util.Date.
	 */
	public final static Field	ITERATION_SEARCH_START_DATE			= Field.defineField( "iterationSearchStartDate", null, null, true,
	        false, TrackerDataField.CONVERT_TIMESTAMP, null					);

	public final static Field	ITERATION_SEARCH_END_DATE			= Field.defineField( "iterationSearchEndDate", null, null, true,
	        false, TrackerDataField.CONVERT_TIMESTAMP, null					);

	public final static Field	ITERATION_RELEASE_ID				= Field.defineField( "iterationSearchReleaseID", null, null, true, false,
	        TrackerDataField.CONVERT_RECORDID, null						);

	public IterationSearch()
	{
		super( TYPE );
		initFields( new Field[] { ITERATION_SEARCH_EXCLUDE_FINISHED, ITERATION_SEARCH_START_DATE,
								ITERATION_SEARCH_END_DATE, ITERATION_RELEASE_ID
								} );
	}

	public boolean getExcludeFinished()
	{
		return ((Boolean) getField( ITERATION_SEARCH_EXCLUDE_FINISHED )).booleanValue();
	}

	public Date getStartDate()
	{
		return (Date) getField( ITERATION_SEARCH_START_DATE );
	}

	public Date getEndDate()
	{
		return (Date) getField( ITERATION_SEARCH_END_DATE );
	}

	public RecordID getReleaseID()
	{
		return (RecordID) getField( ITERATION_RELEASE_ID );
	}

	public void setExcludeFinished( boolean excludeFinished )
	{
		// Boxing the primitive keeps a non-null value in the field that getExcludeFinished
		// unboxes.
		setField( ITERATION_SEARCH_EXCLUDE_FINISHED, Boolean.valueOf( excludeFinished ) );
	}

	public void setStartDate( Date startDate )
	{
		setField( ITERATION_SEARCH_START_DATE, startDate );
	}

	public void setEndDate( Date endDate )
	{
		setField( ITERATION_SEARCH_END_DATE, endDate );
	}

	public void setReleaseID( RecordID releaseID )
	{
		setField( ITERATION_RELEASE_ID, releaseID );
	}
}
