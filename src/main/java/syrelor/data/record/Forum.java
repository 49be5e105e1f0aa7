/*
 * Defines a record kind that holds the same data as a Project but is registered under its own
 * type, display string and image. A Forum can be created empty, empty with a given ID, or filled
 * by copying each value of an existing Project into a new object that keeps that project's ID.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * Forum record data
 */
public class Forum extends Project {
    /** the Forum data type */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Forum", Forum.class, CommonString.RECORD_FORUM, CommonImage.RECORD_FORUM);

    /**
     * Constructor
     */
    public Forum() {
        // The Forum type passed to Project is what marks this record as a Forum, and the empty
        // array below declares no fields of its own.
        super(TYPE);
        this.initFields(new TrackerDataField.Field[] { });
    }
    /**
     * Constructor
     * @param id the project record ID
     */
    public Forum(RecordID id) {
        this();
        this.setID(id);
    }

    /**
     * Constructor
     * @param project the project to convert into a forum
     */
    public Forum(Project project) {
        // Going through the ID constructor first gives the result the Forum type while reusing the
        // source project's ID. The source itself is only read, never changed.
        this(project.getID());
        this.setName(project.getName());
        this.setDeleted(project.isDeleted());
        this.setDescription(project.getDescription());
        this.setTimeEstimate(project.getTimeEstimate());
        this.setState(project.getState());
        this.setPriority(project.getPriority());
        this.setDueDate(project.getDueDate());
        this.setParentProjectID(project.getParentProjectID());
        this.setUserID(project.getUserID());
        this.setDependencies(project.getDependencies());
        this.setClosed(project.isClosed());
    }

}
