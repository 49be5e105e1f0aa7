package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/** Records a product based on a project
 * 
 */
public class Product extends Project {

	/**
	 * The type ID
	 */
	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType( "Product", Product.class, CommonString.RECORD_PRODUCT, CommonImage.RECORD_PRODUCT );
	
	/** Creates an empty product object.
	 * 
	 */
	public Product() {
		super(TYPE);
		initFields( new TrackerDataField.Field[0] );
	}

	/** Creates an product object record with a given ID
	 * 
	 * @param id The product record ID.
	 */
	public Product( RecordID id ) {
		this();
		setID( id );
	}
	
	/** Converts an existing project to an product.
	 * 
	 * @param project The project to convert
	 */
	public Product( Project project ) {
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
