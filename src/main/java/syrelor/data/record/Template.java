package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * A template in the form of a record object for sharing data with the tracker server.
 * Additionally, a number of methods are provided for manipulating the template data.
 */
public class Template extends Record {

	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Template", Template.class,
																						CommonString.RECORD_TEMPLATE, CommonImage.RECORD_TEMPLATE);

	/**
	 * Description and project ID are declared here on Template itself, since Template extends
	 * Record and not Issue.
	 */
	public static final TrackerDataField.Field TEMPLATE_DESCRIPTION = TrackerDataField.Field.defineField("templateDescription", CommonString.FIELD_DESCRIPTION,
																										null, true, false, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field TEMPLATE_PROJECT_ID = TrackerDataField.Field.defineField("templateProjectID", CommonString.FIELD_PROJECT_ID,
																										null, true, false, TrackerDataField.CONVERT_RECORDID, null);
	public static final TrackerDataField.Field TEMPLATE_ISSUE_TYPE = TrackerDataField.Field.defineField("templateIssueType", CommonString.FIELD_ISSUE_TYPE,
																										null, false, false, TrackerDataField.CONVERT_TYPE, null);

	/**
	 * Create a record using the template of the record type described by this object
	 */
	public Template() {
		super(TYPE);
		// Fields must be registered before the defaults below are set, or the setters would have
		// nothing to write.
		initFields(new TrackerDataField.Field[] { TEMPLATE_DESCRIPTION, TEMPLATE_PROJECT_ID, TEMPLATE_ISSUE_TYPE });
		// A new template starts with empty strings rather than null, so getDescription on a fresh
		// template returns "" and no project. Its issue type is Story unless it is changed.
		setName("");
		setDescription("");
		setProjectID(null);
		setIssueType(Story.TYPE);
	}

	/**
	 * Create a parse a record object with the specified data on the tracker server
	 *
	 * @param id ID of the record object on the tracker server
	 */
	public Template(RecordID id) {
		// Defaults are applied before the ID is set, so any field not filled in later keeps its
		// default value.
		this();
		setID(id);
	}

	/**
	 * Get the project ID the template is associated with
	 *
	 * @return project ID the template is associated with
	 */
	public RecordID getProjectID() {
		return (RecordID) getField(TEMPLATE_PROJECT_ID);
	}

	/**
	 * Get the description of the template
	 *
	 * @return description of the template
	 */
	public String getDescription() {
		return (String) getField(TEMPLATE_DESCRIPTION);
	}

	/**
	 * Get the type of the issue in the template
	 *
	 * @return type of the issue in the template
	 */
	public TrackerDataObject.Type getIssueType() {
		// Returns the Type object, for example Story.TYPE, not the type name string.
		return (TrackerDataObject.Type) getField(TEMPLATE_ISSUE_TYPE);
	}

	/**
	 * Set the project ID the template is associated with
	 *
	 * @param projectID project ID to set
	 */
	public void setProjectID(RecordID projectID) {
		setField(TEMPLATE_PROJECT_ID, projectID);
	}

	/**
	 * Set the description of the template
	 *
	 * @param description description to set
	 */
	public void setDescription(String description) {
		setField(TEMPLATE_DESCRIPTION, description);
	}

	/**
	 * Set the type of the issue of the template
	 *
	 * @param issueType type of the issue to set
	 */
	public void setIssueType(TrackerDataObject.Type issueType) {
		setField(TEMPLATE_ISSUE_TYPE, issueType);
	}

}
