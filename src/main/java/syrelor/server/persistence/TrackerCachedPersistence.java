/*
 * Wraps another TrackerPersistence and forwards most calls to it, while keeping loaded records and
 * search results in a TrackerDataCache held through a SoftReference, so the garbage collector may
 * drop the whole cache under memory pressure. Reads (loadRecord, loadRecords, findRecords) first
 * call pollUpdates, which at most once per poll interval compares the cache's revision with the
 * store's current revision and reloads the records the cache's revision search returns. Writes go
 * to the wrapped store and then update the cached copy. The cacheLock object is shared by the
 * write paths and the poller.
 */
package syrelor.server.persistence;

import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataCache;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.id.SequenceNumber;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerCachedPersistence extends TrackerPersistenceDefault {
  private TrackerPersistence persistence;
  
  /**
   * Rejecting null here means every forwarding method below always has a delegate to call.
   */
  public TrackerCachedPersistence(TrackerPersistence persistence) {
    if (persistence == null) throw new NullPointerException("Cached persistence object must have a live persistence object behind it.");
    this.persistence = persistence;
  }
  public TrackerPersistence getTrackerPersistence() {
    return persistence;
  }
  
  /**
   * A cache that was never built or was reclaimed is rebuilt empty and stamped with the store's
   * current revision, so the next poll finds nothing older to reload.
   */
  private TrackerDataCache getDataCache() {
    TrackerDataCache cache = cacheReference ==  null ? null : cacheReference.get();
    if (cache == null) {
      cache = new TrackerDataCache();
      cache.setCacheRevision(getCurrentRevisionNumber());
      System.err.println("Create new persistence cache");
      cacheReference = new SoftReference<TrackerDataCache>(cache);
    }
    return cache;
  }
  /**
   * Monitor shared by the cache writes and pollUpdates; the cache itself lives only through
   * cacheReference.
   */
  private Object cacheLock = new Object();
  private SoftReference<TrackerDataCache> cacheReference  = null;
  
  public void close() {
    persistence.close();
  }
  public SystemConfiguration getSystemConfiguration() {
    return persistence.getSystemConfiguration();
  }
  public void setSystemConfiguration(SystemConfiguration config) {
    persistence.setSystemConfiguration(config);
  }
  public RecordID authenticate(String username, byte[] passwordBytes, PasswordType type) {
    return persistence.authenticate(username, passwordBytes, type);
  }
  public void setPassword(RecordID id, byte[] passwordBytes, PasswordType type) {
    persistence.setPassword(id, passwordBytes, type);
  }
  public String getPersistenceVersion() {
    return persistence.getPersistenceVersion();
  }

  public SequenceNumber getSequenceNumber(SequenceType type, boolean reserve) {
    return persistence.getSequenceNumber(type, reserve);
  }

  public List<RecordID> getAllUserIDs() {
    return persistence.getAllUserIDs();
  }

  public String getUserLicense(RecordID userID) {return persistence.getUserLicense(userID);}

  public void setUserLicense(RecordID userID, String license) { persistence.setUserLicense(userID, license); }

  /**
   * The wrapped store is cleared first, so if it throws (the default base class throws
   * UnsupportedOperationException), the cache is left as it was.
   */
  public void clearPersistence() {
    persistence.clearPersistence();
    synchronized (cacheLock) {
      getDataCache().clearRecords();
    }
  }
  public void touchRecord(RecordID recordID, RevisionNumber revisionNumber, Date modifiedDate) {
    
    persistence.touchRecord(recordID, revisionNumber, modifiedDate);
    synchronized (cacheLock) {
      getDataCache().clearRecord(recordID);
    }
  }
  /**
   * The entry is dropped before the save, so a save that throws leaves no stale copy and the next
   * load reads the store. After a successful save the saved object itself is cached.
   */
  public void saveRecord(Record record) {
    getDataCache().clearRecord(record.getID());
    persistence.saveRecord(record);
    synchronized (cacheLock) {
      getDataCache().setRecord(record);
    }
  }
  /**
   * On a cache miss the record comes from the wrapped store and is cached for later calls.
   */
  public Record loadRecord(RecordID recordID) {
    pollUpdates();
    Record record = getDataCache().getRecord(recordID);
    if (record == null) {
      record = persistence.loadRecord(recordID);
      synchronized (cacheLock) {
        getDataCache().setRecord(record);
      }
    }
    return record;
  }
  /**
   * Cached records are taken directly and only the misses go to the store in one batch. Example:
   * request [A, B, C] with only A cached loads [B, C]; if the store returns only C, the result is
   * [A, C] in request order. IDs with no record are dropped, and a repeated ID is returned each
   * time it appears.
   */
  public List<Record> loadRecords(List<RecordID> recordIDs) {
    Map<RecordID, Record> tempMap = new HashMap<RecordID, Record>();
    List<RecordID> loadList = new ArrayList<RecordID>();
    pollUpdates();
    for (RecordID recordID : recordIDs) {
      Record record = getDataCache().getRecord(recordID);
      if (record == null) loadList.add(recordID);
      else tempMap.put(recordID, record);
    }
    for (Record record : persistence.loadRecords(loadList)) {
      synchronized (cacheLock) {
        getDataCache().setRecord(record);
      }
      if (record != null) tempMap.put(record.getID(), record);
    }
    List<Record> returnList = new ArrayList<Record>();
    for (RecordID recordID : recordIDs) {
      Record record = tempMap.get(recordID);
      if (record != null) returnList.add(record);
    }
    return returnList;
  }

  /**
   * Search results are cached per search, after pollUpdates has had the chance to refresh changed
   * records.
   */
  public List<RecordID> findRecords(RecordSearch recordSearch) {
    pollUpdates();
    List<RecordID> records = getDataCache().getSearchResults(recordSearch);
    if (records == null) {
      records = persistence.findRecords(recordSearch);
      getDataCache().setSearchResults(recordSearch, records);
    }
    return records;
  }
  public List<String> getCustomData(String key) {
    return persistence.getCustomData(key);
  }
  
  /**
   * Static, so one interval (15000 ms by default) is shared by every instance, and setPollInterval
   * changes it for all of them.
   */
  private static long POLL_INTERVAL = 15 * 1000;
  public static void setPollInterval(long interval) {
    POLL_INTERVAL = interval;
  }
  /**
   * Nesting depth of pollUpdates; lastModifiedPoll holds the millisecond time the last poll passed
   * the interval check.
   */
  private int pollCount = 0;
  private long lastModifiedPoll = 0;
  /**
   * Reads the revision counter without reserving; the cast relies on the store returning a
   * RevisionNumber for this sequence type.
   */
  private RevisionNumber getCurrentRevisionNumber() {
    return (RevisionNumber) (getSequenceNumber(SequenceType.REVISION_NUMBER, false));
  }
  private void pollUpdates() {
    synchronized (cacheLock) {
      // pollCount guards against re-entry through findRecords/loadRecord below
      if (pollCount > 0) return;
      try {
        pollCount++;
        // Example: last poll at 100000 ms with the 15000 ms interval and now at 110000 gives
        // 115000 > 110000, so the poll is skipped; the finally block still undoes the increment.
        if (lastModifiedPoll + POLL_INTERVAL > System.currentTimeMillis()) return;
        // The timestamp is set before any revision check, so a poll that finds nothing or throws
        // still waits a full interval before the next try.
        lastModifiedPoll = System.currentTimeMillis();
        
        RevisionNumber revisionNumber = getDataCache().getCacheRevision();
        // With no stored revision, the highest revision among the cached records stands in and is
        // saved as the cache's revision.
        if (revisionNumber == null) {
          revisionNumber = getDataCache().getMaxRevision();
          getDataCache().setCacheRevision(revisionNumber);
        }
        if (revisionNumber == null) return;
        int cacheNum = revisionNumber.getNumber();
        RevisionNumber revNum = getCurrentRevisionNumber();
        // Example: cache at 40 and store at 42 goes on to reload; cache at 42 returns here.
        if (cacheNum >= revNum.getNumber()) return;
        RecordSearch search = getDataCache().getRevisionSearch();
        // Without a revision search the cache revision stays unchanged, so the next poll compares
        // again.
        if (search == null) {
          return;
        }
        // These nested findRecords and loadRecord calls reach pollUpdates again, which returns at
        // once because pollCount is now 1.
        List<RecordID> modified = findRecords(search);
        for (RecordID recordID : modified) {
          // Clearing first forces loadRecord to miss and read the store; loadRecord already caches
          // what it reads, so the setRecord repeats that.
          getDataCache().clearRecord(recordID);
          getDataCache().setRecord(loadRecord(recordID));
        }
        // Advances to the revision read before the search, so changes committed after that read
        // are picked up by a later poll.
        getDataCache().setCacheRevision(revNum);
      } finally {
        pollCount--;
      }
    }
  }
}
