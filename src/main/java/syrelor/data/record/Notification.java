package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.List;

/** Stores a notification message and its recipients
 * 
 */
public class Notification extends Record {

	/**
	 * The type ID
	 */
	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType( "Notification", Notification.class, CommonString.RECORD_NOTIFICATION, CommonImage.RECORD_NOTIFICATION );
	
	/**
	 * The fields on this type.
	 */
	public static final TrackerDataField.Field NOTIFICATION_MESSAGE = TrackerDataField.Field.defineField( "notificationMessage", CommonString.FIELD_MESSAGE, null, false, false, TrackerDataField.CONVERT_STRING, null );
	/**
	 * Recipients are stored as record IDs, not as the records themselves.
	 */
	public static final TrackerDataField.Field NOTIFICATION_RECIPIENTS = TrackerDataField.Field.defineField( "notificationRecipients", CommonString.FIELD_RECIPIENTS, null, false, false, TrackerDataField.CONVERT_LIST_RECORDID, null );
	/**
	 * This is the only field in this class given false as the last defineField argument; the
	 * others get null.
	 */
	public static final TrackerDataField.Field NOTIFICATION_SENT = TrackerDataField.Field.defineField( "notificationSent", CommonString.FIELD_SENT, null, false, false, TrackerDataField.CONVERT_BOOLEAN, false );
	
	/** Creates an empty notification record
	 * 
	 */
	public Notification() {
		super(TYPE);
		// All three notification fields must be registered here before the accessors use them.
		initFields( NOTIFICATION_MESSAGE, NOTIFICATION_RECIPIENTS, NOTIFICATION_SENT );
	}
	
	/** Creates an notification record with a given ID.
	 * 
	 * @param id The ID of the notification object.
	 */
	public Notification( RecordID id ) {
		this();
		setID( id );
	}
	
	/** Gets the notification message
	 * 
	 * @return The notification message
	 */
	public String getMessage() {
		return getField( NOTIFICATION_MESSAGE );
	}
	
	/** Gets the notification recipients
	 * 
	 * @return The notification recipients
	 */
	public List<RecordID> getRecipients() {
		return getField( NOTIFICATION_RECIPIENTS );
	}
	
	/** Gets whether this notification has been sent.
	 * 
	 * @return <code>true</code> if notification has been sent, <code>false</code> if not.
	 */
	public boolean isSent() {
		// The field value is unboxed to boolean, so a null stored value would throw
		// NullPointerException.
		return getField( NOTIFICATION_SENT );
	}
	
	/** Sets the notification message
	 * 
	 * @param message The notification message
	 */
	public void setMessage( String message ) {
		setField( NOTIFICATION_MESSAGE, message );
	}
	
	/** Sets the notification recipients
	 * 
	 * @param recipients The recipients for this notification
	 */
	public void setRecipients( List<RecordID> recipients ) {
		setField( NOTIFICATION_RECIPIENTS, recipients );
	}
	
	/** Sets whether the notification has been sent or not.
	 * 
	 * @param sent <code>true</code> if this has been sent, <code>false</code> if not
	 */
	public void setSent( boolean sent ) {
		setField( NOTIFICATION_SENT, sent );
	}
}
