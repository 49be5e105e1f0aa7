package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A time period in the form of a record object for sharing data with the tracker server.
 * Additionally, a number of methods are provided for manipulating the time data.
 */
public class Time extends Record {

	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Time", Time.class,
																						CommonString.RECORD_TIME, CommonImage.RECORD_TIME);

	public static final TrackerDataField.Field TIME_ELAPSED = TrackerDataField.Field.defineField("timeElapsed", CommonString.FIELD_TIME_ELAPSED,
																								 null, false, false, TrackerDataField.CONVERT_INTEGER, null);
	public static final TrackerDataField.Field TIME_DATE = TrackerDataField.Field.defineField("timeDate", CommonString.FIELD_DATE,
																							 null, false, false, TrackerDataField.CONVERT_DATE, null);
	/**
	 * Start and end are minutes after midnight, so 14:35 is stored as 875. Either one may be null
	 * for a duration-style entry.
	 */
	public static final TrackerDataField.Field TIME_START_TIME = TrackerDataField.Field.defineField("timeStartTime", CommonString.FIELD_START_TIME,
																									null, true, false, TrackerDataField.CONVERT_INTEGER, null);
	public static final TrackerDataField.Field TIME_END_TIME = TrackerDataField.Field.defineField("timeEndTime", CommonString.FIELD_END_TIME,
																								 null, true, false, TrackerDataField.CONVERT_INTEGER, null);
	public static final TrackerDataField.Field TIME_ISSUE_ID = TrackerDataField.Field.defineField("timeIssueID", CommonString.FIELD_ISSUE_NUMBER,
																								  null, true, false, TrackerDataField.CONVERT_RECORDID, null);
	/**
	 * The paired flag passes Boolean.FALSE as its last defineField argument, while the other time
	 * fields pass null.
	 */
	public static final TrackerDataField.Field TIME_PAIRED = TrackerDataField.Field.defineField("timePaired", CommonString.FIELD_PAIRED,
																								null, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);

	/**
	 * Create a record using the template of the record type described by this object
	 */
	public Time() {
		super(TYPE);
		initFields(new TrackerDataField.Field[] { TIME_ELAPSED, TIME_DATE, TIME_END_TIME, TIME_ISSUE_ID, TIME_START_TIME, TIME_PAIRED });
	}

	/**
	 * Create a parse a record object with the specified data on the tracker server
	 *
	 * @param id ID of the record object on the tracker server
	 */
	public Time(RecordID id) {
		this();
		setID(id);
	}

	/**
	 * Get elapsed time in the time period
	 *
	 * @return elapsed time in the time period
	 */
	public int getElapsed() {
		// The Integer is unboxed to int, so a null elapsed value throws NullPointerException here.
		return (Integer) getField(TIME_ELAPSED);
	}

	/**
	 * Get the date of the time period
	 *
	 * @return date of the time period
	 */
	public Date getDate() {
		return (Date) getField(TIME_DATE);
	}

	/**
	 * Get the start of the time period
	 *
	 * @return start of the time period, or null if this is a duration-style entry
	 */
	public Integer getStartTime() {
		// Returns an Integer so that null can mark a duration-style entry.
		return (Integer) getField(TIME_START_TIME);
	}

	/**
	 * Get the end of the time period
	 *
	 * @return end of the time period, or null if this is a duration-style entry
	 */
	public Integer getEndTime() {
		return (Integer) getField(TIME_END_TIME);
	}

	/**
	 * Get the issue ID of the entry
	 *
	 * @return issue ID of the entry
	 */
	public RecordID getIssueID() {
		return (RecordID) getField(TIME_ISSUE_ID);
	}

	/**
	 * Returns whether the entry is in startTime/endTime style
	 *
	 * @return whether the entry is in startTime/endTime style
	 */
	public boolean getPaired() {
		// The Boolean is unboxed, so a null value throws NullPointerException.
		return (Boolean) getField(TIME_PAIRED);
	}

	/**
	 * Set the enlapsed time
	 *
	 * @param elapsedTime enlapsed time to set
	 */
	public void setElapsed(int elapsedTime) {
		setField(TIME_ELAPSED, elapsedTime);
	}

	/**
	 * Set the time period date
	 *
	 * @param date time period date to set
	 */
	public void setDate(Date date) {
		setField(TIME_DATE, date);
	}

	/**
	 * Set the start of the time period
	 *
	 * @param startTime start of the time period to set, or null for a duration-style entry
	 */
	public void setStartTime(Integer startTime) {
		setField(TIME_START_TIME, startTime);
	}

	/**
	 * Set the end of the time period
	 *
	 * @param endTime end of the time period to set, or null for a duration-style entry
	 */
	public void setEndTime(Integer endTime) {
		setField(TIME_END_TIME, endTime);
	}

	/**
	 * Set the issue ID associated with the time
	 *
	 * @param issueID ID of the issue
	 */
	public void setIssueID(RecordID issueID) {
		setField(TIME_ISSUE_ID, issueID);
	}

	/**
	 * Set whether the entry is in startTime/endTime style
	 *
	 * @param paired whether the entry is in startTime/endTime style
	 */
	public void setPaired(boolean paired) {
		setField(TIME_PAIRED, paired);
	}

	/**
	 * Calculate elapsed time in minutes
	 *
	 * @return elapsed time in minutes calculated from startTime and endTime, or 0 if this is a duration-style entry
	 */
	public int calculateElapsedTime() {
		// Start 540 (09:00) and end 615 (10:15) give 75. If either is null the result is 0. There
		// is no wrap past midnight, so start 1380 and end 30 give -1350.
		return (getStartTime() != null) && (getEndTime() != null) ? getEndTime() - getStartTime() : 0;
	}

	/**
	 * Determine an integer minutes in a 24-hour day for a date
	 *
	 * @param date date to convert
	 *
	 * @return minutes of the specified date, or null if there is none
	 */
	public static Integer convertDateToTime(Date date) {
		// A null date gives null and not 0, since 0 would read as midnight.
		if (date == null) return null;
		System.out.println("DATE: " + date);
		// Calendar.getInstance uses the default time zone, so the result is local wall-clock
		// minutes. 14:35:50 gives 875; seconds are dropped.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * Determine the date for a date and time
	 *
	 * @param date date component
	 * @param time time component (in minutes after midnight)
	 *
	 * @return date for the date/time combination, or null if no date is set
	 */
	public static Date convertTimeToDate(Date date, Integer time) {
		// A null date gives null whatever the time value is.
		if (date == null) return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(date);
		// A null time gives midnight. 875 gives 14:35. Only hour and minute are set, so the
		// seconds and milliseconds of the input date carry over. A lenient Calendar rolls 1500
		// over to 01:00 of the next day.
		calendar.set(Calendar.HOUR_OF_DAY, time != null ? time / 60 : 0);
		calendar.set(Calendar.MINUTE, time != null ? time % 60 : 0);
		return calendar.getTime();
	}

}
