package syrelor.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class defines access to <code>TrackerDataObject</code> objects.  It holds the read and write access of each
 * field of a <code>TrackerDataObject</code> object.
 * <p/>
 * @see TrackerDataField
 * @see TrackerDataObject
 * @see TrackerDataLoader
 * @see DataObjectAccess
 */
public class TrackerDataObjectAccess
        implements DataObjectAccess {

    /**
     * Static instance of the object.
     * <p/>
     * @param   access  table of access rights.
     * <p/>
     * @return  Fully initialized instance of the object.
     */
    @SuppressWarnings("unchecked")
    static TrackerDataObjectAccess getInstance(Map<Integer, Object> access) {
        TrackerDataObjectAccess taccess = new TrackerDataObjectAccess();
        for (Map.Entry<Integer, Object> fieldKey : access.entrySet()) {
            // Each value must be one of the encodings FieldAccess.toString produces: "", "r", "w"
            // or "rw"; any other string maps to null here.
            FieldAccess fieldAccess = fieldAccesses.get((String)fieldKey.getValue());
            taccess.dataFields.put(TrackerDataField.Field.lookupField(fieldKey.getKey()), fieldAccess);
        }
        return taccess;
    }

    /**
     * Read and write access of a single field.
     */
    public static class FieldAccess {

        private boolean canRead = true;
        private boolean canWrite = true;
        private String stringEncoding = null;

        /**
         * Default constructor.
         */
        public FieldAccess() {
        }

        /**
         * Create access object to belong in the static list.
         * <p/>
         * @param   code    string containing controls.
         */
        public FieldAccess(String code) {
            // Only the presence of 'r' and 'w' counts, in any order and with other characters
            // ignored, so "wr" reads and writes like "rw".
            canRead = code.indexOf('r') > -1;
            canWrite = code.indexOf('w') > -1;
            // The encoding is rebuilt in a fixed "r" then "w" order, so it always matches one of
            // the keys in fieldAccesses.
            stringEncoding = ((canRead ? "r" : "") + (canWrite ? "w" : "")).intern();
        }

        /**
         * Return the string representation of this access object.
         * <p/>
         * @return  String representation of this object.
         */
        @Override
        public String toString() {
            return stringEncoding;
        }
    }

    /**
     * These four shared instances are the only ones getInstance and setFieldAccess hand out;
     * FieldAccess has no setters, so sharing them is harmless.
     */
    private static final Map<String, FieldAccess> fieldAccesses = new HashMap<String, FieldAccess>();
    static {
        fieldAccesses.put("", new FieldAccess(""));
        fieldAccesses.put("r", new FieldAccess("r"));
        fieldAccesses.put("w", new FieldAccess("w"));
        fieldAccesses.put("rw", new FieldAccess("rw"));
    }
    /**
     * These constants must stay below the static block, which fills the map first; declared above
     * it they would be null.
     */
    private static final FieldAccess FA_NONE = fieldAccesses.get("");
    private static final FieldAccess FA_READ = fieldAccesses.get("r");
    private static final FieldAccess FA_WRITE = fieldAccesses.get("w");
    private static final FieldAccess FA_READ_WRITE = fieldAccesses.get("rw");

    /**
     * Table of field access mapped as readable/writable.
     */
    private Map<TrackerDataField.Field, FieldAccess> dataFields = new HashMap<TrackerDataField.Field, FieldAccess>();

    /**
     * Ensures that any fields passed in that are not in the data store will be treated as readable and writable.
     * <p/>
     * @param   fields  fields to init.
     */
    public void initFields(TrackerDataField.Field[] fields) {
        // If the field is not recognized then it's readable and writable.
        for (TrackerDataField.Field field : fields) {
            // Fields that already have an entry keep it; only absent ones default to read and
            // write.
            if (!dataFields.containsKey(field)) {
                dataFields.put(field, FA_READ_WRITE);
            }
        }
    }

    /**
     * Set readable and writable on a field name.
     * <p/>
     * @param   field       field to set access for.
     * @param   readable    true/false if field is readable.
     * @param   writable    true/false if field is writable.
     */
    public void setFieldAccess(TrackerDataField.Field field, boolean readable, boolean writable) {
        // Always stores one of the four shared instances; no new FieldAccess is made per field.
        dataFields.put(field, readable && writable? FA_READ_WRITE :
                (readable ? FA_READ : (writable ? FA_WRITE : FA_NONE)));
    }

    /**
     * Returns true if the field name is readable.
     * <p/>
     * @param   field   field to test.
     * <p/>
     * @return  True if the field name is readable.
     */
    public boolean canReadField(TrackerDataField.Field field) {
        // A field with no entry is neither readable nor writable, unlike the read-write default
        // that initFields gives.
        if (!dataFields.containsKey(field)) {
            return false;
        }
        return dataFields.get(field).canRead;
    }

    /**
     * Returns true if the field name is writable.
     * <p/>
     * @param   field   field to test.
     * <p/>
     * @return  True if the field name is writable.
     */
    public boolean canWriteField(TrackerDataField.Field field) {
        if (!dataFields.containsKey(field)) {
            return false;
        }
        return dataFields.get(field).canWrite;
    }

    /**
     * @return  List of all the fields in this object.
     */
    public List<TrackerDataField.Field> getFields() {
        // This is a copy in HashMap key order, which is unspecified; changing it does not change
        // this object.
        return new ArrayList<TrackerDataField.Field>(dataFields.keySet());
    }

    /**
     * Returns true if this object has a field defination.
     * <p/>
     * @param   field   the field to test.
     * <p/>
     * @return  True if this object has a field defination.
     */
    public boolean hasField(TrackerDataField.Field field) {
        return dataFields.containsKey(field);
    }

    /**
     * Return a duplicate of this object.
     * <p/>
     * @return  Duplicated object.
     */
    public TrackerDataObjectAccess duplicate() {
        // Copies by converting to string encodings and back, so the copy gets its own map but
        // shares the FieldAccess instances.
        return getInstance(getAccessMap());
    }

    /**
     * @return  Returns the internal data access map.
     */
    protected Map<Integer, Object> getAccessMap() {
        Map<Integer, Object> retVal = new HashMap<Integer, Object>();

        for (TrackerDataField.Field field : dataFields.keySet()) {
            // Field key maps to the access encoding, the same shape that getInstance reads back.
            retVal.put(field.getFieldKey(), dataFields.get(field).toString());
        }

        return retVal;
    }
}
