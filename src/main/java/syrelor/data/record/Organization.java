package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/** Records an organization object
 * 
 */
public class Organization extends Project {

	/**
	 * The type ID
	 */
	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType( "Organization", Organization.class, CommonString.RECORD_ORGANIZATION, CommonImage.RECORD_ORGANIZATION );
	
	/** Creates an empty organization object.
	 * 
	 */
	public Organization() {
		super(TYPE);
		initFields( new TrackerDataField.Field[0] );
	}

	/** Creates an organization object record with a given ID
	 * 
	 * @param id The organization record ID.
	 */
	public Organization( RecordID id ) {
		this();
		setID( id );
	}
	
	/** Converts an existing project to an organization.
	 * 
	 * @param project The project to convert
	 */
	public Organization( Project project ) {
		this( project.getID() );
		setName( project.getName() );
		setDeleted( project.isDeleted() );
		setDescription( project.getDescription() );
		setTimeEstimate( project.getTimeEstimate() );
		setState( project.getState() );
		setPriority( project.getPriority() );
		setDueDate( project.getDueDate() );
		setParentProjectID( project.getParentProjectID() );
		setUserID( project.getUserID() );
		setDependencies( project.getDependencies() );
		setClosed( project.isClosed() );
	}
}
