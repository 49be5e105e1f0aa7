package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.List;

/** A record detailing a template for a message
 * 
 */
public class MessageTemplate extends Record {

	/**
	 * The type ID
	 */
	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType( "Message Template", MessageTemplate.class, CommonString.RECORD_MESSAGE_TEMPLATE, CommonImage.RECORD_MESSAGE_TEMPLATE );
	
	/**
	 * The fields that this record can have
	 */
	public static final TrackerDataField.Field MESSAGE_TEMPLATE_SUBJECT = TrackerDataField.Field.defineField( "messageTemplateSubject", CommonString.FIELD_SUBJECT, null, false, false, TrackerDataField.CONVERT_STRING, null );
	public static final TrackerDataField.Field MESSAGE_TEMPLATE_CONTENT = TrackerDataField.Field.defineField( "messageTemplateContent", CommonString.FIELD_CONTENT, null, false, false, TrackerDataField.CONVERT_STRING, null );
	/**
	 * Types hold TrackerDataObject.Type values, such as the TYPE constants of the record classes.
	 * Events are plain strings that this class does not check against any fixed set.
	 */
	public static final TrackerDataField.Field MESSAGE_TEMPLATE_TYPES = TrackerDataField.Field.defineField( "messageTemplateTypes", CommonString.FIELD_TYPES, null, false, false, TrackerDataField.CONVERT_LIST_TYPE, null );
	public static final TrackerDataField.Field MESSAGE_TEMPLATE_EVENTS = TrackerDataField.Field.defineField( "messageTemplateEvents", CommonString.FIELD_EVENTS, null, false, false, TrackerDataField.CONVERT_LIST_STRING, null );
	
	/** Creates an empty message template record.
	 * 
	 */
	public MessageTemplate() {
		// All four fields are registered here, in a different order from their declarations.
		// Subject and content are stored as given, with no processing in this class.
		super(TYPE);
		initFields( MESSAGE_TEMPLATE_TYPES, MESSAGE_TEMPLATE_EVENTS, 
				MESSAGE_TEMPLATE_SUBJECT, MESSAGE_TEMPLATE_CONTENT );
	}

	/** Creates an message template object record with a given ID
	 * 
	 * @param id The message template record ID.
	 */
	public MessageTemplate( RecordID id ) {
		// The ID is set only after this() has registered the fields.
		this();
		setID( id );
	}
	
	/** Gets the types that this message template is associated with
	 * 
	 * @return The type list.
	 */
	public List<TrackerDataObject.Type> getTypes() {
		// The list element type must agree with CONVERT_LIST_TYPE on the field.
		return getField( MESSAGE_TEMPLATE_TYPES );
	}
	
	/** Gets the events that this message template is associated with
	 * 
	 * @return The list of events
	 */
	public List<String> getEvents() {
		return getField( MESSAGE_TEMPLATE_EVENTS );
	}
	
	/** Gets the template subject line
	 * 
	 * @return The subject line for this template
	 */
	public String getSubject() {
		return getField( MESSAGE_TEMPLATE_SUBJECT );
	}
	
	/** Gets the message body for this template.
	 * 
	 * @return The message body
	 */
	public String getContent() {
		return getField( MESSAGE_TEMPLATE_CONTENT );
	}
	
	/** Sets the object types that this template applies to.
	 * 
	 * @param types The types that this template applies to
	 */
	public void setTypes( List<TrackerDataObject.Type> types ) {
		setField( MESSAGE_TEMPLATE_TYPES, types );
	}
	
	/** Sets the events that this template applies to
	 * 
	 * @param events The events
	 */
	public void setEvents( List<String> events ) {
		setField( MESSAGE_TEMPLATE_EVENTS, events );
	}
	
	/** Sets the subject line
	 * 
	 * @param subject The subject line
	 */
	public void setSubject( String subject ) {
		setField( MESSAGE_TEMPLATE_SUBJECT, subject );
	}
	
	/** Sets the message body
	 * 
	 * @param content The message body content.
	 */
	public void setContent( String content ) {
		setField( MESSAGE_TEMPLATE_CONTENT, content );
	}
}
