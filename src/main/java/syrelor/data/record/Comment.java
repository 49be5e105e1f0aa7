package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * Comment record data
 */
public class Comment extends Record {
    /** the Comment data type */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Comment", Comment.class, 
        CommonString.RECORD_COMMENT, CommonImage.RECORD_COMMENT);

    // Fields
    
    /** The comment content */
    public static final TrackerDataField.Field COMMENT_CONTENT =
        TrackerDataField.Field.defineField("comment", CommonString.FIELD_CONTENT, null, false, false, TrackerDataField.CONVERT_STRING, null);
    /** the parent Record ID of this record comment */
    public static final TrackerDataField.Field COMMENT_RECORD_ID = 
        TrackerDataField.Field.defineField("commentRecordID", CommonString.FIELD_RECORD_ID, null, false, false, TrackerDataField.CONVERT_RECORDID, null);

    /**
     * Constructor
     */
    public Comment() { 
        super(TYPE); 
        // Only two fields belong to this type. The parent record is referenced by ID, not held as
        // an object.
        this.initFields(new TrackerDataField.Field[] { COMMENT_CONTENT, COMMENT_RECORD_ID }); 
    }
    /**
     * Constructor
     * @param id the record ID of this comment
     */
    public Comment(RecordID id) { 
        // Runs the no-arg constructor first so the type and field list exist before the ID is set.
        this(); 
        this.setID(id); 
    }

    // Accessors
    
    /**
     * Get the comment content
     * @return the comment content
     */
    public String getContent() { 
        return (String)this.getField(COMMENT_CONTENT); 
    }

    /**
     * Get the comment record ID (i.e. parent record)
     * @return the comment record
     */
    public RecordID getCommentRecordID() { 
        return (RecordID)this.getField(COMMENT_RECORD_ID); 
    }
    
    // Mutators
    
    /**
     * Set the comment content
     * @param content the comment content
     */
    public void setContent(String content) { 
        this.setField(COMMENT_CONTENT, content); 
    }
    
    /**
     * Set the comment record ID (i.e. parent record)
     * @param issueID the comment record ID
     */
    public void setCommentRecordID(RecordID issueID) { 
        // Whatever record ID is passed is stored as it is; the type of the parent is not checked.
        this.setField(COMMENT_RECORD_ID, issueID); 
    }

}
