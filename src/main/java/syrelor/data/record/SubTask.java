package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

/**
 * Abstract parent of all subtask-type issues
 */
public abstract class SubTask extends Issue {

	public static final TrackerDataField.Field ISSUE_PARENT_ISSUE_ID = TrackerDataField.Field.defineField("issueParentIssueID", CommonString.FIELD_PARENT_ISSUE_ID,
																										  null, true, true, TrackerDataField.CONVERT_RECORDID, null);

	/**
	 * Protected so that only subtype constructors can build one. It registers the parent ID field
	 * on top of the Issue fields, so subclasses need not call initFields for it.
	 */
	protected SubTask(TrackerDataObject.Type type) {
		super(type);
		initFields(new TrackerDataField.Field[] { ISSUE_PARENT_ISSUE_ID });
	}

	/**
	 * Get ID of the parent issue
	 *
	 * @return ID of the parent issue
	 */
	public RecordID getParentIssueID() {
		// Returns whatever RecordID was last set. The copy constructors of the subclasses reset it
		// to null.
		return (RecordID) getField(ISSUE_PARENT_ISSUE_ID);
	}

	/**
	 * Set ID of the parent issue
	 *
	 * @param recordID ID of the parent issue
	 */
	public void setParentIssueID(RecordID recordID) {
		setField(ISSUE_PARENT_ISSUE_ID, recordID);
	}

}
