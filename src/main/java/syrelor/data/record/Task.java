package syrelor.data.record;

import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * A task issue in the form of a record object for sharing data with the tracker server.
 * Additionally, a number of methods are provided for manipulating the task data.
 */
public class Task extends SubTask {

	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Task", Task.class,
																						CommonString.RECORD_TASK, CommonImage.RECORD_TASK);

	/**
	 * Create a record using the template of the record type described by this object
	 */
	public Task() {
		// No initFields call is needed: the SubTask constructor already registers the parent issue
		// ID field.
		super(TYPE);
	}

	/**
	 * Create a parse a record object with the specified data on the tracker server
	 *
	 * @param id ID of the record object on the tracker server
	 */
	public Task(RecordID id) {
		this();
		setID(id);
	}

	/**
	 * Copy constructor
	 *
	 * @param issue issue being copied
	 */
	public Task(Issue issue) {
		// The copy takes the source's ID, so it refers to the same record under the Task type.
		this(issue.getID());

		setField(ISSUE_ISSUE_NUMBER, issue.getIssueID());

		setDescription(issue.getDescription());
		setTimeEstimate(issue.getTimeEstimate());
		setUnitTested(issue.isUnitTested());
		setClosed(issue.isClosed());
		setState(issue.getState());
		setImportance(issue.getImportance());
		setUrgency(issue.getUrgency());
		setUserID(issue.getUserID());
		setIterationID(issue.getIterationID());
		setProjectID(issue.getProjectID());
		setName(issue.getName());
		setDeleted(issue.isDeleted());
		// A plain Issue has no parent to copy, so the parent is cleared. Callers must set a parent
		// afterwards if one is wanted.
		setParentIssueID(null);
	}

}
