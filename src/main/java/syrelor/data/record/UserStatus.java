package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

/**
 * SyreLor simple tasks and issue tracking program.
 * <p/>
 * The status of a user (the issue worked on and the status messages) in the form of a record object for sharing data
 * with the tracker server.
 */
public class UserStatus extends Record {

	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("User Status", UserStatus.class,
																						CommonString.RECORD_USER_STATUS, null);

	public static final TrackerDataField.Field USER_STATUS_USER_ID = TrackerDataField.Field.defineField("userStatusUserID", CommonString.FIELD_USER_ID,
																										null, false, false, TrackerDataField.CONVERT_RECORDID, null);
	public static final TrackerDataField.Field USER_STATUS_ACTIVE_ISSUE_ID = TrackerDataField.Field.defineField("userStatusActiveIssueID", CommonString.FIELD_ACTIVE_JOB,
																												null, true, false, TrackerDataField.CONVERT_RECORDID, null);
	public static final TrackerDataField.Field USER_STATUS_MESSAGE = TrackerDataField.Field.defineField("userStatusMessage", CommonString.FIELD_STATUS_MESSAGE,
																										null, true, false, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field USER_STATUS_ACTIVITY_MESSAGE = TrackerDataField.Field.defineField("userStatusActivityMessage", CommonString.FIELD_ACTIVITY_MESSAGE,
																												 null, true, false, TrackerDataField.CONVERT_STRING, null);

	/**
	 * Create a record using the template of the record type described by this object
	 */
	public UserStatus() {
		super(TYPE);
		initFields(new TrackerDataField.Field[] { USER_STATUS_USER_ID, USER_STATUS_ACTIVE_ISSUE_ID, USER_STATUS_MESSAGE,
												  USER_STATUS_ACTIVITY_MESSAGE });
	}

	/**
	 * Create a parse a record object with the specified data on the tracker server
	 *
	 * @param id ID of the record object on the tracker server
	 */
	public UserStatus(RecordID id) {
		this();
		setID(id);
	}

	public RecordID getUserID() {
		return (RecordID) getField(USER_STATUS_USER_ID);
	}

	public void setActiveIssueID(RecordID issueID) {
		setField(USER_STATUS_ACTIVE_ISSUE_ID, issueID);
	}

	public void setMessage(String message) {
		setField(USER_STATUS_MESSAGE, message);
	}

	public void setActivityMessage(String activityMessage) {
		setField(USER_STATUS_ACTIVITY_MESSAGE, activityMessage);
	}
}
