package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.List;

/** A records that stores a project
 * 
 */
public class Project extends Record {

	/**
	 * The state that a project is issued in when it is initially created.
	 */
	public static final String STATE_PREPARE = "Prepare";
	
	/**
	 * The type ID
	 */
	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType( "Project", Project.class, CommonString.RECORD_PROJECT, CommonImage.RECORD_PROJECT );
	
	/**
	 * The project fields
	 */
	public static final TrackerDataField.Field PROJECT_USER_ID = TrackerDataField.Field.defineField( "projectUserID", CommonString.FIELD_USER_ID, null, true, true, TrackerDataField.CONVERT_RECORDID, null );
	public static final TrackerDataField.Field PROJECT_DESCRIPTION = TrackerDataField.Field.defineField( "projectDescription", CommonString.FIELD_DESCRIPTION, null, true, false, TrackerDataField.CONVERT_STRING, null );
	public static final TrackerDataField.Field PROJECT_TIME_ESTIMATE = TrackerDataField.Field.defineField( "projectTimeEstimate", CommonString.FIELD_TIME_ESTIMATE, null, true, true, TrackerDataField.CONVERT_INTEGER, null );
	/**
	 * State is a free string. The only value defined in this class is STATE_PREPARE, which every
	 * new project gets.
	 */
	public static final TrackerDataField.Field PROJECT_STATE = TrackerDataField.Field.defineField( "projectState", CommonString.FIELD_STATE, null, false, true, TrackerDataField.CONVERT_STRING, null );
	public static final TrackerDataField.Field PROJECT_PRIORITY = TrackerDataField.Field.defineField( "projectPriority", CommonString.FIELD_PRIORITY, null, true, true, TrackerDataField.CONVERT_IMPORTANCE, null );
	public static final TrackerDataField.Field PROJECT_DUE_DATE = TrackerDataField.Field.defineField( "projectDueDate", CommonString.FIELD_DUE_DATE, null, true, true, TrackerDataField.CONVERT_DATE, null );
	public static final TrackerDataField.Field PROJECT_DEPENDENCIES = TrackerDataField.Field.defineField( "projectDependencies", CommonString.FIELD_DEPENDENCIES, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null );
	/**
	 * The closed field gets false as its last defineField argument, where the other project fields
	 * get null.
	 */
	public static final TrackerDataField.Field PROJECT_CLOSED = TrackerDataField.Field.defineField( "projectClosed", CommonString.FIELD_CLOSED, null, false, true, TrackerDataField.CONVERT_BOOLEAN, false );
	public static final TrackerDataField.Field PROJECT_PARENT_PROJECT_ID = TrackerDataField.Field.defineField( "projectParentID", CommonString.FIELD_PARENT_PROJECT_ID, null, true, true, TrackerDataField.CONVERT_RECORDID, null );

	/** Creates an empty project with a given type.
	 * 
	 * @param type The project type.
	 */
	protected Project( TrackerDataObject.Type type ) {
		// This is protected so Organization and Product can pass their own TYPE while reusing
		// every project field registered below.
		super( type );
		initFields( PROJECT_USER_ID, PROJECT_DESCRIPTION, PROJECT_TIME_ESTIMATE, PROJECT_STATE, PROJECT_PRIORITY, PROJECT_DEPENDENCIES,
				PROJECT_DUE_DATE, PROJECT_PARENT_PROJECT_ID, PROJECT_CLOSED );		
		// This runs after initFields, so each new project, organization or product starts in
		// STATE_PREPARE. Copy constructors then overwrite the state with the source's.
		setState( STATE_PREPARE );
	}
	
	/** Creates an empty project.
	 * 
	 */
	public Project() {
		// TYPE here is Project.TYPE. Subclasses name their own static TYPE, which hides this one.
		this(TYPE);
	}
	
	/** Creates an empty project record with a given ID
	 * 
	 * @param id The project record ID.
	 */
	public Project( RecordID id ) {
		// This takes the same path as Project() before the ID is set.
		this( TYPE );
		setID( id );
	}
	
	/** Converts an existing project to another project.
	 * 
	 * @param project The project to copy
	 */
	public Project( Project project ) {
		// This always builds a record of Project.TYPE, even when the source is an Organization or
		// Product.
		this( project.getID() );
		setName( project.getName() );
		setDeleted( project.isDeleted() );
		setDescription( project.getDescription() );
		setTimeEstimate( project.getTimeEstimate() );
		setState( project.getState() );
		setPriority( project.getPriority() );
		setDueDate( project.getDueDate() );
		setParentProjectID( project.getParentProjectID() );		
		// Only this copy constructor also copies user ID, dependencies and the closed flag. The
		// Organization and Product versions leave those at their defaults.
		setUserID( project.getUserID() );
		setDependencies( project.getDependencies() );
		setClosed( project.isClosed() );
	}
	
	/** Returns the project description
	 * 
	 * @return The project description
	 */
	public String getDescription() {
		return getField( PROJECT_DESCRIPTION );
	}
	
	/** Returns the project time estimate
	 * 
	 * @return The time estimate
	 */
	public Integer getTimeEstimate() {
		return getField( PROJECT_TIME_ESTIMATE );
	}
	
	/** Returns the state of the project.
	 * 
	 * @return The state
	 */
	public String getState() {
		return getField( PROJECT_STATE );
	}
	
	/** Returns <code>true</code> if the project has been closed.
	 * 
	 * @return The closed flag.
	 */
	public boolean isClosed() {
		// The field value is unboxed to boolean, so a null stored value would throw
		// NullPointerException.
		return getField( PROJECT_CLOSED );
	}
	
	/** Returns the project priority
	 * 
	 * @return The project priority
	 */
	public Importance getPriority() {
		// The declared type must agree with CONVERT_IMPORTANCE on the field.
		return getField( PROJECT_PRIORITY );
	}
	
	/** Returns the project dependencies
	 * 
	 * @return The project dependencies
	 */
	public List<RecordID> getDependencies() {
		return getField( PROJECT_DEPENDENCIES );
	}
	
	/** Gets the project user ID
	 * 
	 * @return The project user ID
	 */
	public RecordID getUserID() {
		return getField( PROJECT_USER_ID );
	}
	
	/** Gets the project's due date
	 * 
	 * @return The project's due date
	 */
	public Date getDueDate() {
		return getField( PROJECT_DUE_DATE );
	}
	
	/** Gets the project's parent project ID
	 * 
	 * @return The project's parent project ID
	 */
	public RecordID getParentProjectID() {
		return getField( PROJECT_PARENT_PROJECT_ID );
	}

	/** Sets the project description
	 * 
	 * @param description The new project description.
	 */
	public void setDescription( String description ) {
		setField( PROJECT_DESCRIPTION, description );
	}
	
	/** Sets the time estimate for this project
	 * 
	 * @param timeEstimate The time estimate.
	 */
	public void setTimeEstimate( Integer timeEstimate ) {
		setField( PROJECT_TIME_ESTIMATE, timeEstimate );
	}
	
	/** Sets the state of the project
	 * 
	 * @param state The project state.
	 */
	public void setState( String state ) {
		setField( PROJECT_STATE, state );
	}
	
	/** Sets the closed state of the project.
	 * 
	 * @param closed The new closed state
	 */
	public void setClosed( boolean closed ) {
		setField( PROJECT_CLOSED, closed );
	}
	
	/** Sets the priority of this project
	 * 
	 * @param priority The project priority
	 */
	public void setPriority( Importance priority ) {
		setField( PROJECT_PRIORITY, priority );
	}
	
	/** Sets the project dependencies
	 * 
	 * @param dependencies The project dependencies
	 */
	public void setDependencies( List<RecordID> dependencies ) {
		setField( PROJECT_DEPENDENCIES, dependencies );
	}
	
	/** Sets the project user ID
	 * 
	 * @param userID The project user ID.
	 */
	public void setUserID( RecordID userID ) {
		setField( PROJECT_USER_ID, userID );
	}
	
	/** Sets the project's due date
	 * 
	 * @param dueDate The project's due date
	 */
	public void setDueDate( Date dueDate ) {
		setField( PROJECT_DUE_DATE, dueDate );
	}
	
	/** Sets the project's parent project ID
	 * 
	 * @param recordID The project's parent project ID
	 */
	public void setParentProjectID( RecordID recordID ) {
		setField( PROJECT_PARENT_PROJECT_ID, recordID );
	}
}
