/*
 * Holds the two criteria for an iteration statistics search, an iteration ID and a date, which are
 * registered with initFields and accessed through getField and setField.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

import java.util.Date;

public class IterationStatsSearch extends RecordSearch {
	public final static Type TYPE = Type.defineType( "IterationStatsSearch",
			IterationStatsSearch.class,
			CommonString.SEARCH_ITERATION_STATS, null);

	public final static Field ITERATION_STATS_SEARCH_ITERATION_ID = Field
			.defineField("iterationStatsSearchIterationID", null, null, true,
					false, TrackerDataField.CONVERT_RECORDID, null);

	/**
	 * Of all the search fields in these classes, this is the only one with a non-null second
	 * argument, CommonString.FIELD_DATE. It also uses CONVERT_DATE, where the other date fields
	 * use CONVERT_TIMESTAMP.
	 */
	public final static Field ITERATION_STATS_SEARCH_DATE = Field.defineField(
			"iterationStatsSearchDate", CommonString.FIELD_DATE, null,
			true, false, TrackerDataField.CONVERT_DATE, null);

	public IterationStatsSearch() {
		super(TYPE);
		initFields(new Field[] { ITERATION_STATS_SEARCH_ITERATION_ID,
									ITERATION_STATS_SEARCH_DATE });
	}

	public RecordID getIterationID() {
		return (RecordID) getField(ITERATION_STATS_SEARCH_ITERATION_ID);
	}

	public Date getDate() {
		// The value is cast to java.util.Date despite the different converter.
		return (Date) getField(ITERATION_STATS_SEARCH_DATE);
	}

	public void setIterationID(RecordID iterationID) {
		setField(ITERATION_STATS_SEARCH_ITERATION_ID, iterationID);
	}

	public void setDate(Date date) {
		setField(ITERATION_STATS_SEARCH_DATE, date);
	}
}
