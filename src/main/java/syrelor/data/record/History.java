package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * History record data
 */
public class History extends Record {
    /** the History data type */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("History", History.class, CommonString.RECORD_HISTORY, CommonImage.RECORD_HISTORY);

    /** The parent record ID */
    public static final TrackerDataField.Field HISTORY_RECORD_ID = 
            TrackerDataField.Field.defineField("historyRecordID", CommonString.FIELD_RECORD_ID, null, false, false, TrackerDataField.CONVERT_RECORDID, null);
    /** The field changed */
    public static final TrackerDataField.Field HISTORY_FIELD = 
            TrackerDataField.Field.defineField("historyField", CommonString.FIELD_HISTORY_FIELD, null, false, false, TrackerDataField.CONVERT_FIELD, null);
    /** The newly changed value for the field, encoded as a String value */
    public static final TrackerDataField.Field HISTORY_VALUE = 
            TrackerDataField.Field.defineField("historyValue", CommonString.FIELD_HISTORY_VALUE, null, false, false, TrackerDataField.CONVERT_STRING, null); // String
	
    /**
     * Constructor
     */
    public History() { 
        super(TYPE);
        // The changed field and its new value are stored as separate fields. The value is always
        // kept in its encoded string form.
        this.initFields(new TrackerDataField.Field[] { HISTORY_RECORD_ID, HISTORY_FIELD, HISTORY_VALUE });
    }
    /**
     * Constructor
     * @param id the history record ID
     */
    public History(RecordID id) { 
        this(); 
        this.setID(id); 
    }

    /**
     * The same pattern is used for both encoding and decoding. If it changes, stored Date values
     * no longer parse. Dates are formatted in the default time zone, and no zone is written.
     */
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    // Accessors
    
    /**
     * Get the record ID of the record the field belongs to
     * @return the field record ID
     */
    public RecordID getRecordID() {
        return (RecordID)this.getField(HISTORY_RECORD_ID);
    }
    
    /**
     * Get the field changed
     * @return the field changed
     */
    public TrackerDataField.Field getHistoryField() {
        return (TrackerDataField.Field)this.getField(HISTORY_FIELD);
    }
    
    /**
     * Get the history value
     * @return the history value decoded (of Object type)
     */
    public Object getHistoryValue() {
        // Returns the decoded object. The result is null when the stored string is null or its
        // prefix is unknown.
        return decodeHistoryValue((String)this.getField(HISTORY_VALUE));
    }

    // Mutators
    
    /**
     * Set the Record ID of the record the field belongs to
     * @param recordID the record ID the field belongs to
     */
    public void setRecordID(RecordID recordID) {
        this.setField(HISTORY_RECORD_ID, recordID);
    }
    
    /**
     * Set the field changed
     * @param field the field changed
     */
    public void setHistoryField(TrackerDataField.Field field) {
        this.setField(HISTORY_FIELD, field);
    }
    
    /**
     * Set the history value
     * @param value the history value to set
     */
    public void setHistoryValue(Object value) {
        // Encoding happens before storing, so an unsupported type throws and the field is not
        // changed.
        this.setField(HISTORY_VALUE, encodeHistoryValue(value));
    }
    
    /**
     * Decode a history value into an object. The given value is a string
     * with a header prefix which identifies what object it is. Additional
     * object types must be added to handle decoding. This method reverses
     * the action of the encodeHistoryValue method
     * @param string the string of encoded value to decode
     * @return the decoded Object itself
     */
    public static Object decodeHistoryValue(String string) {
        Object value = null;
        if (string != null) {
            if (string.startsWith("String:")) {
                // The index equals the prefix length. "String:" has 7 characters, so "String:a:b"
                // decodes to "a:b"; only the first prefix is removed.
                value = string.substring(7);
            } else if (string.startsWith("Boolean:")) {
                // Boolean.valueOf gives false for any text other than "true", ignoring case.
                value = Boolean.valueOf(string.substring(8));
            } else if (string.startsWith("Integer:")) {
                // Malformed numbers throw NumberFormatException unwrapped, unlike dates, which are
                // wrapped below.
                value = Integer.valueOf(string.substring(8));
            } else if (string.startsWith("Double:")) {
                value = Double.valueOf(string.substring(7));
            } else if (string.startsWith("Date:")) {
                try {
                    value = dateFormat.parse(string.substring(5));
                } catch (ParseException ex) {
                    throw new RuntimeException("The date was an incorrect format");
                }
            }
        }
        // An unknown prefix or a null input gives null rather than an error.
        return value;
    }
    
    /**
     * Encode a value into a history value. History values are encoded
     * with headers that can only handle basic values. Additional field types
     * must be added to this method to handle encoding/decoding. The decoded object
     * is returned by the getHistoryValue method.
     * @param value the value to encode (only some objects are allowed)
     * @return a string encoded with a prefix and the value as a String
     */
    public static String encodeHistoryValue(Object value) {
        String string = null;
        if (value instanceof String) {
            string = "String:" + (String)value;
        } else if (value instanceof Boolean) {
            // Boolean text is "true" or "false", which the decode side reads back unchanged.
            string = "Boolean:" + (Boolean)value;
        } else if (value instanceof Integer) {
            string = "Integer:" + (Integer)value;
        } else if (value instanceof Double) {
            // Double text such as "1.5", "NaN" or "Infinity" parses back with Double.valueOf.
            string = "Double:" + (Double)value;
        } else if (value instanceof Date) {
            // Milliseconds are kept. A value decoded under a different default time zone comes
            // back shifted.
            string = "Date:" + dateFormat.format(value);
        } else if (value instanceof Vector) {
            // Only Vector and Map get a specific message. Any other unsupported non-null type,
            // such as an ArrayList, reaches the generic exception.
            throw new IllegalArgumentException("History values cannot store Lists");
        } else if (value instanceof Map) {
            throw new IllegalArgumentException("History values cannot store Maps");
        } else if (value != null) {
            throw new IllegalArgumentException("Invalid value to encode " +
                value.getClass() + ":" + value.toString()); 
        }
        // A null input yields null, and decodeHistoryValue maps null back to null.
        return string;
    }
}
