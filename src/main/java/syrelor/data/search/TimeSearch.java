package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.List;

/**
 * <b>TimeSearch</b> describes a search by time criteria.
 */
public class TimeSearch extends RecordSearch {

    /**
     * <code>TYPE</code> specifies the key information about this object type.
     */
    public static final TrackerDataObject.Type TYPE =
        TrackerDataObject.Type.defineType(
            "TimeSearch", TimeSearch.class, CommonString.SEARCH_TIME, null);

    /**
     * Users to limit time search by
     */
    public static final TrackerDataField.Field TIME_SEARCH_USERS =
        TrackerDataField.Field.defineField(
            "timeSearchUsers", null, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID,
            null);

    /**
     * Issues to limit time search by
     */
    public static final TrackerDataField.Field TIME_SEARCH_ISSUES =
        TrackerDataField.Field.defineField(
            "timeSearchIssues", null, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID,
            null);

    /**
     * Start time range to limit search by
     */
    public static final TrackerDataField.Field TIME_SEARCH_START_TIME =
        TrackerDataField.Field.defineField(
            "timeSearchStartTime", null, null, true, false, TrackerDataField.CONVERT_TIMESTAMP,
            null);

    /**
     * End time range to limit search by
     */
    public static final TrackerDataField.Field TIME_SEARCH_END_TIME =
        TrackerDataField.Field.defineField(
            "timeSearchEndTime", null, null, true, false, TrackerDataField.CONVERT_TIMESTAMP,
            null);

    /**
     * <code>TimeSearch</code> creates a new <code>TimeSearch</code> object.
     */
    public TimeSearch() {
        // Every instance shares the one TYPE defined above, so all time searches report the same
        // "TimeSearch" type.
        super(TYPE);
        // Each field constant defined above is listed here so the object is set up with all four
        // fields. A new field added to this class needs an entry in this array as well.
        initFields(
            new TrackerDataField.Field[] { TIME_SEARCH_USERS, TIME_SEARCH_ISSUES, TIME_SEARCH_START_TIME, TIME_SEARCH_END_TIME });
    }

    /**
     * <code>getUsers</code> returns the users for this object.
     * @return a <code>List&lt;RecordID&gt;</code> value
     */
    public List<RecordID> getUsers() {
        // This cast is unchecked. The list's element type rests on the CONVERT_LIST_RECORDID
        // conversion declared for the field, not on any check made here.
        return (List<RecordID>)getField(TIME_SEARCH_USERS);
    }

    /**
     * <code>getIssues</code> returns the issues for this object.
     *
     * @return a <code>List&lt;RecordID&gt;</code> value
     */
    public List<RecordID> getIssues() {
        return (List<RecordID>)getField(TIME_SEARCH_ISSUES);
    }

    /**
     * <code>getStartTime</code> returns the start time for this object.
     *
     * @return a <code>Date</code> value
     */
    public Date getStartTime() {
        // The start and end times are separate fields. Nothing in this class requires the start to
        // come before the end.
        return (Date)getField(TIME_SEARCH_START_TIME);
    }

    /**
     * <code>getEndTime</code> returns the end time for this object.
     *
     * @return a <code>Date</code> value
     */
    public Date getEndTime() {
        return (Date)getField(TIME_SEARCH_END_TIME);
    }

    /**
     * <code>setUsers</code> sets the users for this object.
     *
     * @param users The users to set.
     */
    public void setUsers(List<RecordID> users) {
        setField(TIME_SEARCH_USERS, users);
    }

    /**
     * <code>setIssues</code> sets the issues for this object.
     *
     * @param issues a <code>List&lt;RecordID&gt;</code> value
     */
    public void setIssues(List<RecordID> issues) {
        setField(TIME_SEARCH_ISSUES, issues);
    }

    /**
     * <code>setStartTime</code> sets the startTime for this object.
     *
     * @param startTime a <code>Date</code> value
     */
    public void setStartTime(Date startTime) {
        // No check against the end time is made, so a start later than the end is stored as given.
        setField(TIME_SEARCH_START_TIME, startTime);
    }

    /**
     * <code>setEndTime</code> sets the end time for this object.
     *
     * @param endTime a <code>Date</code> value
     */
    public void setEndTime(Date endTime) {
        setField(TIME_SEARCH_END_TIME, endTime);
    }

}
