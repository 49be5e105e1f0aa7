package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * An attachment to an item
 */
public class Attachment extends Record {
    /** The data type of this object */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Attachment", Attachment.class, CommonString.RECORD_ATTACHMENT, CommonImage.RECORD_ATTACHMENT);

    /** The description of the attachment */
    public static final TrackerDataField.Field ATTACHMENT_DESCRIPTION = 
        TrackerDataField.Field.defineField("attachmentDescription", CommonString.FIELD_DESCRIPTION, null, true, true, TrackerDataField.CONVERT_STRING, null);
    /** The MIME type of the attachment */
    public static final TrackerDataField.Field ATTACHMENT_MIME_TYPE = 
        TrackerDataField.Field.defineField("attachmentMimeType", CommonString.FIELD_MIME_TYPE, null, true, true, TrackerDataField.CONVERT_STRING, null);
    /** The size of the attachment in bytes */
    public static final TrackerDataField.Field ATTACHMENT_SIZE = 
        TrackerDataField.Field.defineField("attachmentSize", CommonString.FIELD_SIZE, null, false, true, TrackerDataField.CONVERT_INTEGER, null);
    /** The parent record of this attachment */
    public static final TrackerDataField.Field ATTACHMENT_RECORD_ID = 
        TrackerDataField.Field.defineField("attachmentRecordID", CommonString.FIELD_RECORD_ID, null, false, true, TrackerDataField.CONVERT_RECORDID, null);
    /** The attachment data record of this attachment */
    public static final TrackerDataField.Field ATTACHMENT_DATA_ID = 
        TrackerDataField.Field.defineField("attachmentDataID", CommonString.FIELD_RECORD_ID, null, false, false, TrackerDataField.CONVERT_RECORDID, null);

    /**
     * Constructor
     */
    public Attachment() { 
        super(TYPE); 
        // Only these five fields belong to this type. The content bytes are not held here:
        // ATTACHMENT_DATA_ID points to a separate AttachmentData record that holds them.
        initFields(new TrackerDataField.Field[] { 
            ATTACHMENT_DESCRIPTION, ATTACHMENT_MIME_TYPE, ATTACHMENT_SIZE, ATTACHMENT_RECORD_ID, ATTACHMENT_DATA_ID
        }); 
    }
    /**
     * Constructor
     * @param id the record ID of this attachment
     */
    public Attachment(RecordID id) { 
        // Runs the no-arg constructor first so the type and field list exist before the ID is set.
        this(); 
        this.setID(id); 
    }

    // Accessors
    
    /**
     * Get the description of this attachment
     * @return the description of this attachment
     */
    public String getDescription() {
        return (String)this.getField(ATTACHMENT_DESCRIPTION); 
    }

    /**
     * Get the MIME type of this attachment
     * @return the MIME type of this attachment
     */
    public String getMimeType() {
        return (String)this.getField(ATTACHMENT_MIME_TYPE);
    }

    /**
     * Get the size of this attachment in bytes
     * @return the size of this attachment in bytes
     */
    public int getSize() {
        // Unboxes the stored Integer, so this throws NullPointerException if no size was ever set.
        return (Integer)this.getField(ATTACHMENT_SIZE);
    }

    /**
     * Get the ID of the record this attachment belongs to
     * @return the ID of the attachment record
     */
    public RecordID getAttachmentRecordID() {
        // The parent is referenced by ID only, not as an object.
        return (RecordID)this.getField(ATTACHMENT_RECORD_ID); 
    }

    /**
     * Get the attachment data record ID
     * @return the attachment data ID
     */
    public RecordID getAttachmentDataID() {
        return (RecordID)this.getField(ATTACHMENT_DATA_ID);
    }

    // Mutators
    
    /**
     * Set the description of this attachment
     * @param description the description of this attachment
     */
    public void setDescription(String description) {
        this.setField(ATTACHMENT_DESCRIPTION, description);
    }

    /**
     * Set the MIME type of this attachment
     * @param mimeType the MIME type of this attachment
     */
    public void setMimeType(String mimeType) {
        this.setField(ATTACHMENT_MIME_TYPE, mimeType); 
    }

    /**
     * Set the size of this attachment in bytes
     * @param size the size of this attachment in bytes
     */
    public void setSize(int size) {
        // The int is autoboxed to Integer, which matches the CONVERT_INTEGER field and the cast in
        // getSize.
        this.setField(ATTACHMENT_SIZE, size);
    }

    /**
     * Set the ID of the attachment record (i.e. item)
     * @param recordID the ID of the attachment record
     */
    public void setAttachmentRecordID(RecordID recordID) {
        this.setField(ATTACHMENT_RECORD_ID, recordID);
    }

    /**
     * Set the ID of the attachment data object
     * @param dataID the ID of the attachment data object
     */
    public void setAttachmentDataID(RecordID dataID) {
        // createThumbFile loads the content record through this ID, so it must name an existing
        // AttachmentData record.
        this.setField(ATTACHMENT_DATA_ID, dataID);
    }
    
}
