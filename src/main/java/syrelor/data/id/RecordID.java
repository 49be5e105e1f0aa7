package syrelor.data.id;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The RecordID is a unique key to a record
 */
public class RecordID extends SequenceNumber {
    private static Map<Integer, RecordID> recordMap = new HashMap<Integer, RecordID>();
    private static SoftReference<Map<Integer, RecordID>> recordPool = 
            new SoftReference<Map<Integer, RecordID>>(null);
    
    /**
     * The pool is held through a soft reference, so the garbage collector may clear it under
     * memory pressure. A new empty map is then created and pooling starts over.
     */
    private static Map<Integer, RecordID> getRecordMap() {
        Map<Integer, RecordID> recordMap = recordPool.get();
        if (recordMap == null) {
            recordMap = new HashMap<Integer, RecordID>();
            recordPool = new SoftReference<Map<Integer, RecordID>>(recordMap);
        }
        return recordMap;
    }
    
    /**
     * Get the pooled instance of a RecordID, creating it if it is not pooled yet
     * @param id the id of the record
     * @return the pooled RecordID
     */
    public static RecordID getInstance(int id) {
        // Instances are shared per id only while the pool survives. After it is cleared, a later
        // call returns a new object, so identity comparison with an earlier instance can fail.
        Map<Integer, RecordID> recordMap = getRecordMap();
        RecordID recordID = recordMap.get(id);
        if (recordID == null) {
            recordID = new RecordID(id);
            recordMap.put(id, recordID);
        }
        return recordID;
    }
    
    /**
     * Constructor
     * @param id the id of the record
     */
    public RecordID(int id) {
        // Calling the constructor directly skips the pool, and such instances are never shared.
        super(id);
    }

    /**
     * Get the id of a record
     * @return the id of the record
     */
    public int getID() {
        return this.getNumber();
    }
	
}
