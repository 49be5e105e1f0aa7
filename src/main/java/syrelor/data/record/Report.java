/*
 * Holds a saved report record: its owner, a list of source record IDs, an inquiry ID, and a time
 * window given either by a TimeSpan choice or by explicit start and end dates. TimeSpan pairs a
 * fixed key with a CommonString label, and lookupTimeSpan turns a stored key back into its
 * constant. The constructor registers the report fields after the Record base fields, and the
 * accessors read and write them through getField and setField.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.List;

public class Report extends Record {
	
	/**
	 * Each constant holds a fixed key and a CommonString label; toString returns the label's text
	 * rather than the key, so the value to pass back to lookupTimeSpan is the one from timeSpan().
	 */
	public enum    TimeSpan {
		TODAY             ("Today", CommonString.TIME_SPAN_TODAY), 
		THIS_WEEK         ("This Week", CommonString.TIME_SPAN_THIS_WEEK),
		LAST_WEEK         ("Last Week", CommonString.TIME_SPAN_LAST_WEEK), 
		THIS_MONTH        ("This Month", CommonString.TIME_SPAN_THIS_MONTH), 
		LAST_MONTH        ("Last Month", CommonString.TIME_SPAN_LAST_MONTH), 
		THIS_YEAR         ("This Year", CommonString.TIME_SPAN_THIS_YEAR), 
		LAST_YEAR         ("Last Year", CommonString.TIME_SPAN_LAST_YEAR), 
		ACTIVE_ITERATIONS ("Active Iterations", CommonString.TIME_SPAN_ACTIVE_ITERATIONS), 
		ISSUE_ITERATIONS  ("Issue Iterations", CommonString.TIME_SPAN_ISSUE_ITERATIONS), 
		CUSTOM            ("Custom", CommonString.TIME_SPAN_CUSTOM);
		
		private String            timeSpan;
		private CommonString      string;
		
		                          TimeSpan(String timeSpan, CommonString string) {
			this.timeSpan = timeSpan;
			this.string   = string;
		}
		
		public String             timeSpan() {
			return timeSpan;
		}
		
		public CommonString       string() {
			return string;
		}
		
		public String             toString() {
			return string.text();
		}
		
		/**
		 * Linear scan comparing keys with case-sensitive equals: "Last Week" gives LAST_WEEK,
		 * while "last week", an unknown key or null gives null.
		 */
		static public TimeSpan    lookupTimeSpan(String timeSpan) {
			for (TimeSpan timeSpanItem : values())
				if (timeSpanItem.timeSpan.equals(timeSpan))
					return timeSpanItem;
			return null;
		}
	}
	
	public static final TrackerDataObject.Type  TYPE               = TrackerDataObject.Type.defineType("Report", Report.class, CommonString.RECORD_REPORT, CommonImage.RECORD_REPORT);
	public static final TrackerDataField.Field  REPORT_USER_ID     = TrackerDataField.Field.defineField("reportUserID", CommonString.FIELD_USER_ID, null, false, false, TrackerDataField.CONVERT_RECORDID, null);
	/**
	 * Read and written through getQueries and setQueries; this field, the inquiry ID and the time
	 * span pass null where the other fields pass a CommonString.
	 */
	public static final TrackerDataField.Field  REPORT_SOURCES     = TrackerDataField.Field.defineField("reportSources", null, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null);
	public static final TrackerDataField.Field  REPORT_INQUIRY_ID  = TrackerDataField.Field.defineField("reportInquiryID", null, null, true, false, TrackerDataField.CONVERT_RECORDID, null);
	/**
	 * Holds a TimeSpan constant; the start and end date fields are stored beside it independently,
	 * and setting one does not change the others.
	 */
	public static final TrackerDataField.Field  REPORT_TIME_SPAN   = TrackerDataField.Field.defineField("reportTimeSpan", null, null, false, false, TrackerDataField.CONVERT_TIME_SPAN, null);
	public static final TrackerDataField.Field  REPORT_START_DATE  = TrackerDataField.Field.defineField("reportStartDate", CommonString.FIELD_START_DATE, null, true, false, TrackerDataField.CONVERT_DATE, null);
	public static final TrackerDataField.Field  REPORT_END_DATE    = TrackerDataField.Field.defineField("reportEndDate", CommonString.FIELD_END_DATE, null, true, false, TrackerDataField.CONVERT_DATE, null);
	
	public                         Report() {
		super(TYPE);
		initFields(new TrackerDataField.Field[]{REPORT_USER_ID, REPORT_SOURCES, REPORT_INQUIRY_ID, REPORT_TIME_SPAN, REPORT_START_DATE, REPORT_END_DATE});
	}

	/**
	 * this() must run before setID so the fields are registered first.
	 */
	public                         Report(RecordID id) {
		this();
		setID(id);
	}

	public RecordID                getUserID() {
		return (RecordID)getField(REPORT_USER_ID);
	}

	public List<RecordID>          getQueries() {
		return (List<RecordID>)getField(REPORT_SOURCES);
	}
	
	public RecordID                getInquiryID() {
		return (RecordID)getField(REPORT_INQUIRY_ID);
	}
	
	public TimeSpan                getTimeSpan() {
		return (TimeSpan)getField(REPORT_TIME_SPAN);
	}
	
	public Date                    getStartDate() {
		return (Date)getField(REPORT_START_DATE);
	}
	
	public Date                    getEndDate() {
		return (Date)getField(REPORT_END_DATE);
	}
	
	public void                    setUserID(RecordID userID) {
		setField(REPORT_USER_ID, userID);
	}
	
	public void                    setQueries(List<RecordID> queries) {
		setField(REPORT_SOURCES, queries);
	}
	
	public void                    setInquiryID(RecordID inquiryID) {
		setField(REPORT_INQUIRY_ID, inquiryID);
	}
	
	public void                    setTimeSpan(TimeSpan timeSpan) {
		setField(REPORT_TIME_SPAN, timeSpan);
	}
	
	public void                    setStartDate(Date startDate) {
		setField(REPORT_START_DATE, startDate);
	}
	
	public void                    setEndDate(Date endDate) {
		setField(REPORT_END_DATE, endDate);
	}
	
}
