package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.List;

/**
 * A subscription in the form of a record object for sharing data with the tracker server.
 * Additionally, a number of methods are provided for manipulating the subscription data.
 */
public class Subscription extends Record {

	/**
	 * Event names kept as plain strings. Membership in the events list depends on equals, so a
	 * changed spelling here no longer matches lists that still hold the old text.
	 */
	public static final String EVENT_COMMENT = "Add Comment";
	public static final String EVENT_ISSUE_ADDED = "Issue Added";
	public static final String EVENT_ISSUE_REMOVED = "Issue Removed";
	public static final String EVENT_DETAILS_CHANGED = "Details Changed";
	public static final String EVENT_EXISTENCE_CHANGED = "Existence Changed";
	public static final String EVENT_CLASSIFICATION_CHANGED = "Classification Changed";
	public static final String EVENT_ASSIGNMENT_CHANGED = "Assignment Changed";
	public static final String EVENT_COMPLETION_CHANGED = "Completion Changed";

	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Subscription", Subscription.class,
																						CommonString.RECORD_SUBSCRIPTION, CommonImage.RECORD_SUBSCRIPTION);

	public static final TrackerDataField.Field SUBSCRIPTION_EVENTS = TrackerDataField.Field.defineField("subscriptionEvents", CommonString.FIELD_EVENTS,
																										null, false, false, TrackerDataField.CONVERT_LIST_STRING, null);
	public static final TrackerDataField.Field SUBSCRIPTION_USER_ID = TrackerDataField.Field.defineField("subscriptionUserID", CommonString.FIELD_USER_ID,
																										 null, false, false, TrackerDataField.CONVERT_RECORDID, null);
	public static final TrackerDataField.Field SUBSCRIPTION_RECORD_ID = TrackerDataField.Field.defineField("subscriptionRecordID", CommonString.FIELD_RECORD_ID,
																										   null, false, false, TrackerDataField.CONVERT_RECORDID, null);

	/**
	 * Create a record using the template of the record type described by this object
	 */
	public Subscription() {
		super(TYPE);
		// The events, record ID and user ID fields must be registered before any accessor below
		// reads or writes them.
		initFields(new TrackerDataField.Field[] { SUBSCRIPTION_EVENTS, SUBSCRIPTION_RECORD_ID, SUBSCRIPTION_USER_ID });
	}

	/**
	 * Create a parse a record object with the specified data on the tracker server
	 *
	 * @param id ID of the record object on the tracker server
	 */
	public Subscription(RecordID id) {
		this();
		setID(id);
	}

	public List<String> getEvents() {
		// Unchecked cast: the list elements are not checked, so a non-string element fails only
		// when read as a String.
		return (List<String>) getField(SUBSCRIPTION_EVENTS);
	}

	public RecordID getUserID() {
		return (RecordID) getField(SUBSCRIPTION_USER_ID);
	}

	/**
	 * The record being subscribed to, kept apart from this subscription's own ID, which is set by
	 * setID.
	 */
	public RecordID getSubscriptionRecordID() {
		return (RecordID) getField(SUBSCRIPTION_RECORD_ID);
	}

	public void setEvents(List<String> events) {
		setField(SUBSCRIPTION_EVENTS, events);
	}

	public void setUserID(RecordID userID) {
		setField(SUBSCRIPTION_USER_ID, userID);
	}

	/**
	 * The parameter is named issueID, but any RecordID is stored unchanged.
	 */
	public void setSubscriptionRecordID(RecordID issueID) {
		setField(SUBSCRIPTION_RECORD_ID, issueID);
	}

}
