/*
 * Holds a release record: a description, the owning project's ID and two calendar dates, planned
 * and actual release, stored as fields registered after the Record base fields. Each accessor
 * reads or writes one field through getField and setField.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.Date;

public class Release extends Record {

	public static final TrackerDataObject.Type  TYPE                  = TrackerDataObject.Type.defineType("Release", Release.class, CommonString.RECORD_RELEASE, CommonImage.RECORD_RELEASE);
	public static final TrackerDataField.Field  RELEASE_DESCRIPTION   = TrackerDataField.Field.defineField("releaseDescription", CommonString.FIELD_DESCRIPTION, null, true, false, TrackerDataField.CONVERT_STRING, null);
	/**
	 * Links the release to a project by ID only; nothing in this class loads or checks that
	 * project.
	 */
	public static final TrackerDataField.Field  RELEASE_PROJECT_ID    = TrackerDataField.Field.defineField("releaseProjectID", CommonString.FIELD_PROJECT_ID, null, true, true, TrackerDataField.CONVERT_RECORDID, null);
	/**
	 * Both dates use the date converter rather than the timestamp converter used for the base
	 * created and modified dates.
	 */
	public static final TrackerDataField.Field  RELEASE_PLANNED_DATE  = TrackerDataField.Field.defineField("releasePlannedDate", CommonString.FIELD_PLANNED_DATE, null, true, true, TrackerDataField.CONVERT_DATE, null);
	public static final TrackerDataField.Field  RELEASE_RELEASE_DATE  = TrackerDataField.Field.defineField("releaseReleaseDate", CommonString.FIELD_RELEASE_DATE, null, true, true, TrackerDataField.CONVERT_DATE, null);
	
	public                           Release() {
		super(TYPE);
		initFields(new TrackerDataField.Field[]{RELEASE_DESCRIPTION, RELEASE_PROJECT_ID, RELEASE_PLANNED_DATE, RELEASE_RELEASE_DATE});
	}

	/**
	 * this() runs first so the base and release fields exist before setID writes the id.
	 */
	public                           Release(RecordID id) {
		this();
		setID(id);
	}

	public String                    getDescription() {
		return (String)getField(RELEASE_DESCRIPTION);
	}

	public RecordID                  getProjectID() {
		return (RecordID)getField(RELEASE_PROJECT_ID);
	}

	/**
	 * Planned and release dates are separate fields; setting one leaves the other unchanged.
	 */
	public Date                      getPlannedDate() {
		return (Date)getField(RELEASE_PLANNED_DATE);
	}

	public Date                      getReleaseDate() {
		return (Date)getField(RELEASE_RELEASE_DATE);
	}

	public void                      setDescription(String description) {
		setField(RELEASE_DESCRIPTION, description);
	}

	public void                      setProjectID(RecordID projectID) {
		setField(RELEASE_PROJECT_ID, projectID);
	}

	public void                      setPlannedDate(Date plannedDate) {
		setField(RELEASE_PLANNED_DATE, plannedDate);
	}

	public void                      setReleaseDate(Date releaseDate) {
		setField(RELEASE_RELEASE_DATE, releaseDate);
	}	
}
