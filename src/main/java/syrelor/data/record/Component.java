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
 * Component record data
 */
public class Component extends Project {
    /** the Component data type */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Component", Component.class, 
            CommonString.RECORD_COMPONENT, CommonImage.RECORD_COMPONENT);

    /**
     * Constructor
     */
    public Component() {
        // Passing the Component type up to Project makes the record report itself as a Component,
        // and the empty array below declares no fields of its own.
        super(TYPE);
        this.initFields(new TrackerDataField.Field[] { });
    }
    /**
     * Constructor
     * @param id the ID of the Component record
     */
    public Component(RecordID id) {
        this();
        this.setID(id);
    }
    /**
     * Constructor
     * @param project the project to convert into a component
     */
    public Component(Project project) {
        // Chaining through the ID constructor gives the copy the Component type but the source
        // project's ID. Values not copied below stay as the no-argument constructor left them.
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
