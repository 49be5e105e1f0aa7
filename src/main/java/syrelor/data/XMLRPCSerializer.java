package syrelor.data;

import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Contains static methods for serializing tracker objects for XML-RPC.  Data objects are converted into Hashtables
 * keyed by field name and Vectors, and converted back into data objects keyed by field key.
 */
public class XMLRPCSerializer {

    /**
     * Converts an object into a duplicated object for XML-RPC (lists become Vectors, maps become Hashtables and
     * byte arrays are copied).
     * <p/>
     * @param   value       the object to test.
     * @param   twoSided    true if we deserialize (field names to field keys), false if we serialize.
     * <p/>
     * @return  duplicated object.
     */
    @SuppressWarnings("unchecked")
    private static Object duplicateObject(Object value, boolean twoSided) {
        // Byte arrays are copied so the result shares no buffer with the source object.
        if (value instanceof byte[]) {
            return duplicateBytes((byte[]) value);
        } else if (value instanceof List) {
            return duplicateList((List)value, twoSided);
        } else if (value instanceof Map) {
            // twoSided picks the direction: true turns field names into field keys, false turns
            // keys into names; every nested Map is translated as a field map, wherever it appears.
            return twoSided ? duplicateMapStringToLong((Map<String, Object>)value) :
                    duplicateMapIntegerToString((Map<Integer, Object>)value);
        } else {
            // Strings, numbers, dates and null pass through as the same references.
            return value;
        }
    }

    /**
     * Create a duplicate array of byte data.
     * <p/>
     * @param   value   array to duplicate.
     * <p/>
     * @return  duplicated byte array.
     */
    private static byte[] duplicateBytes(byte[] value) {
        if (value != null) {
            byte[] aRetVal = new byte[value.length];
            // Copies element by element; an empty array gives an empty array.
            for (int i = 0; i < value.length; i++) {
                aRetVal[i] = value[i];
            }
            return aRetVal;
        } else {
            return null;
        }
    }

    /**
     * Create a duplicate list in Vector format.
     * <p/>
     * @param   value       list to duplicate.
     * @param   twoSided    true if we deserialize, false if we serialize.
     * <p/>
     * @return  duplicated list.
     * <p/>
     * @see Vector
     */
    private static Vector duplicateList(List value, boolean twoSided) {
        if (value != null) {
            Vector aRetVal = new Vector();
            for (Object val : value) {
                // Elements are converted recursively in the same direction as the list.
                aRetVal.add(duplicateObject(val, twoSided));
            }
            return aRetVal;
        } else {
            return null;
        }
    }

    /**
     * Create a duplicate mapped collection in Hashtable format, with field keys replaced by field names.  Custom data
     * maps are duplicated entry by entry.
     * <p/>
     * @param   value    map to duplicate.
     * <p/>
     * @return  duplicated mapped collection.
     * <p/>
     * @see Hashtable
     */
    private static Hashtable duplicateMapIntegerToString(Map<Integer, Object> value) {
        if (value != null) {
            Hashtable aRetVal = new Hashtable();
            for (Map.Entry<Integer, Object> val : value.entrySet()) {
                TrackerDataField.Field field = TrackerDataField.Field.lookupField(val.getKey());
                Object svalue = val.getValue();
                // Custom data keys are free-form strings, not field keys, so they are copied
                // unchanged and only the values are converted.
                if (field.equals(Record.RECORD_CUSTOM_DATA) && svalue instanceof Map) {
                    Map<String, Object> svm = (Map)svalue;
                    Hashtable jc = new Hashtable();
                    for (Map.Entry<String, Object> se: svm.entrySet()) {
                        // Hashtable.put throws NullPointerException on a null value, so custom
                        // data and field values must not be null.
                        jc.put(se.getKey(), duplicateObject(se.getValue(), false));
                    }
                    aRetVal.put(field.getFieldName(), jc);
                } else {
                    aRetVal.put(field.getFieldName(), duplicateObject(svalue, false));
                }
            }
            return aRetVal;
        } else {
            return null;
        }
    }

    /**
     * Create a duplicate mapped collection in Hashtable format, with field names replaced by field keys.  Custom data
     * maps are duplicated entry by entry.
     * <p/>
     * @param   value    map to duplicate.
     * <p/>
     * @return  duplicated mapped collection.
     * <p/>
     * @see Hashtable
     */
    private static Hashtable duplicateMapStringToLong(Map<String, Object> value) {
        if (value != null) {
            Hashtable aRetVal = new Hashtable();
            for (Map.Entry<String, Object> val : value.entrySet()) {
                // Keys become Integer field keys, the form that TrackerDataObject.getInstance and
                // TrackerDataObjectAccess.getInstance take.
                Integer fieldID = TrackerDataField.Field.lookupField(val.getKey()).getFieldKey();
                Object svalue = val.getValue();
                // Compared with equals, not ==, since both sides are boxed Integers.
                if (fieldID.equals(Record.RECORD_CUSTOM_DATA.getFieldKey()) && svalue instanceof Map) {
                    Map<String, Object> svm = (Map)svalue;
                    Hashtable jc = new Hashtable();
                    for (Map.Entry<String, Object> se : svm.entrySet()) {
                        String mkey = se.getKey();
                        Object mvalue = se.getValue();
                        jc.put(mkey, duplicateObject(mvalue, true));
                    }
                    aRetVal.put(fieldID, jc);
                } else {
                    aRetVal.put(fieldID, duplicateObject(svalue, true));
                }
            }
            return aRetVal;
        } else {
            return null;
        }
    }

    /**
     * Create a serialized representative Hashtable of this data object.
     * <p/>
     * @param   dobj    object to transform into a Hashtable.
     * <p/>
     * @return  Hashtable representation of this object.
     * <p/>
     * @see Hashtable
     */
    public static Hashtable serializeDataObject(TrackerDataObject dobj) {
        return duplicateMapIntegerToString(dobj.getValueMap());
    }

    /**
     * Create a serialized representative Hashtable of this data object access.
     * <p/>
     * @param   bacl    object to transform into a Hashtable.
     * <p/>
     * @return  Hashtable representation of this object.
     * <p/>
     * @see Hashtable
     */
    public static Hashtable serializeDataObjectAccess(TrackerDataObjectAccess bacl) {
        // Access values are the strings "", "r", "w" or "rw", so they pass through unchanged; only
        // the keys become field names.
        return duplicateMapIntegerToString(bacl.getAccessMap());
    }

    /**
     * Create a serialized representative Vector object of this data object cache object.
     * <p/>
     * @param   doc    object to transform into a Vector.
     * <p/>
     * @return  Vector representation of this object.
     * <p/>
     * @see Vector
     */
    public static Vector serializeDataObjectCache(DataObjectCache doc) {
        // Wire layout: index 0 holds searches, index 1 the result id vectors in the same order,
        // index 2 the records; deserializeObjectCache reads these exact positions.
        Vector retVal = new Vector();
        Vector recSearchContents = new Vector();
        Vector recSearchResultContentsContents = new Vector();
        Vector recordContents = new Vector();

        retVal.add(recSearchContents);
        retVal.add(recSearchResultContentsContents);
        retVal.add(recordContents);

        int searchcount = doc.getRecordSearchCount();
        int recordcount = doc.getRecordCount();

        for (int i = 0; i < searchcount; i++) {
            RecordSearch search = doc.getRecordSearch(i);
            recSearchContents.add(serializeDataObject(search));

            Vector searcher = new Vector();
            for (RecordID id : doc.getSearchResults(i)) {
                // Only the raw id goes over the wire; deserializeObjectCache casts each one back
                // to Integer.
                searcher.add(id.getID());
            }
            recSearchResultContentsContents.add(searcher);
        }

        for (int i = 0; i < recordcount; i++) {
            // Records go in their own vector, separate from the search results.
            recordContents.add(serializeDataObject(doc.getRecord(i)));
        }

        return retVal;
    }

    /**
     * Create a data object from the Hashtable contained herein.
     * <p/>
     * @param   htable   contains the data object.
     * <p/>
     * @return  Data object as a result of operation.
     */
    public static TrackerDataObject deserializeHashtable(Hashtable htable) {
        return TrackerDataObject.getInstance(duplicateMapStringToLong(htable));
    }

    /**
     * Create a data object access from the Hashtable contained herein.
     * <p/>
     * @param   htable   contains the data object access.
     * <p/>
     * @return  Data object access as a result of operation.
     */
    public static TrackerDataObjectAccess deserializeAccess(Hashtable htable) {
        return TrackerDataObjectAccess.getInstance(duplicateMapStringToLong(htable));
    }

    /**
     * Create a data object cache from the Vector contained herein.
     * <p/>
     * @param   vec   contains the data object cache object.
     * <p/>
     * @return  Data object cache as a result of operation.
     */
    public static DataObjectCache deserializeObjectCache(Vector vec) {
        DataObjectCache doc = new DataObjectCache();
        Vector recSearchContents = (Vector)vec.get(0);
        Vector recSearchResultContentsContents = (Vector)vec.get(1);
        Vector recordContents = (Vector)vec.get(2);

        // The number of searches comes from index 0 only, so index 1 must hold at least that many
        // result vectors.
        int searchcount = recSearchContents.size();
        int recordcount = recordContents.size();

        for (int i = 0; i < searchcount; i++) {
            // The cast throws ClassCastException unless the hashtable rebuilds a RecordSearch.
            RecordSearch search = (RecordSearch)deserializeHashtable((Hashtable)recSearchContents.get(i));
            Vector sResults = (Vector)recSearchResultContentsContents.get(i);
            List<RecordID> list = new ArrayList<RecordID>();
            for (Object sResult : sResults) {
                list.add(RecordID.getInstance(((Integer)sResult).intValue()));
            }
            // Each search is paired with its results by position i.
            doc.addRecordSearch(search, list);
        }

        for (int i = 0; i < recordcount; i++) {
            Record rec = (Record)deserializeHashtable((Hashtable)recordContents.get(i));
            doc.addRecord(rec);
        }

        return doc;
    }
}
