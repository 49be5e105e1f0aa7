package syrelor.data;

import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Comment;
import syrelor.data.record.History;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Notification;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.Role;
import syrelor.data.record.State;
import syrelor.data.record.Subscription;
import syrelor.data.record.Task;
import syrelor.data.record.Template;
import syrelor.data.record.Time;
import syrelor.data.record.User;
import syrelor.data.record.UserStatus;
import syrelor.data.search.AttachmentSearch;
import syrelor.data.search.CommentSearch;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.InquirySearch;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.IterationStatsSearch;
import syrelor.data.search.MessageTemplateSearch;
import syrelor.data.search.ModifiedRecordSearch;
import syrelor.data.search.NotificationSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.QuerySearch;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.RecordTreeSearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.data.search.ReportSearch;
import syrelor.data.search.RoleSearch;
import syrelor.data.search.StateSearch;
import syrelor.data.search.SubscriptionSearch;
import syrelor.data.search.TemplateSearch;
import syrelor.data.search.TimeSearch;
import syrelor.data.search.UserSearch;
import syrelor.data.search.UserStatusSearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.json.JSONObject;

/*******************************************************************************
 * Support client-side data caching based on data changes.
 ******************************************************************************/
public class TrackerDataCache {

  private Log log = LogFactoryImpl.getLog(this.getClass());

  // Internal data maps
  private Map<RecordID, DataObjectCache> cacheRecordMap =
    new Hashtable<RecordID, DataObjectCache>();
  /**
   * Holds copies of records whose access control has been taken off. Access is kept separately in
   * accessMap under the same ID.
   */
  private Map<RecordID, Record> recordMap =
    new Hashtable<RecordID, Record>();
  private Map<RecordID, TrackerDataObjectAccess> accessMap =
    new Hashtable<RecordID, TrackerDataObjectAccess>();
  /**
   * The keys are copies of the searches and the values are copies of the result lists. A lookup
   * matches only through RecordSearch equality.
   */
  private Map<RecordSearch, List<RecordID>> searchMap =
    new Hashtable<RecordSearch, List<RecordID>>();

  // Current revision
  private RevisionNumber maxRevision;
  /**
   * Records whose revision number is above this one count as changed since the cache was taken, so
   * they clear the searches for their type.
   */
  private RevisionNumber cacheRevision;

  /**
   * Set the revision that is current in this data cache.
   * 
   * @param cacheRevision The current cache revision.
   */
  public void setCacheRevision(
    RevisionNumber cacheRevision) {
    
    // A null revision is allowed; while it is null, every record passed to setRecord counts as new
    // and clears the searches for its type.
    this.cacheRevision = cacheRevision;
    
    if (log.isDebugEnabled()) {
      log.debug("Cache revision set to: " + cacheRevision);
    }
  }
  
  /**
   * Get the revision that is current in this data cache.
   *
   * @return the current cache revision
   */
  public RevisionNumber getCacheRevision() {
    return cacheRevision;
  }
  
  /**
   * Get the maximum revision in this data cache.
   * 
   * @return the maximum cache revision
   */
  public RevisionNumber getMaxRevision() {
    return maxRevision;
  }

  /**
   * Get a modified revision search from the current cache revision.
   *
   * @return the modified revision search
   */
  public RecordSearch getRevisionSearch() {
    
    // With no known revision there is no baseline for a modified-record search, so callers get
    // null. This is the state before a cache is loaded and after clearRecords.
    if (cacheRevision == null) {
      return null;      
    }
    
    ModifiedRecordSearch search = new ModifiedRecordSearch();
    search.setRevision(cacheRevision);

    if (log.isDebugEnabled()) {     
      log.debug("Generate revision search for revision: " + cacheRevision);
    }   
    
    return search;
  }
  
  /**
   * Populate the cache from the record set. Note that any information currently
   * cached will be overwritten with information in the cache record set.
   * 
   * @param cache A new cache object to add to the cache files.
   * @param cachedRecord The cached object record ID.
   * @return whether the record is now populated.
   */
  public boolean populateCache(
    DataObjectCache cache,
    RecordID cachedRecord) {
    
    // Records are merged before searches because setRecord can clear searches. Searches loaded
    // earlier would be wiped by a newer record from the same set.
    int searchCount = cache.getRecordSearchCount();
    int recordCount = cache.getRecordCount();
    
    for (int i = 0; i < recordCount; i++) {
      Record record = cache.getRecord(i);
      setRecord(record);
    }
    
    for (int i = 0; i < searchCount; i++) {
      RecordSearch search = cache.getRecordSearch(i);
      List<RecordID> results = cache.getSearchResults(i);
      setSearchResults(search, results);
    }
    
    // The set is registered last because clearRecord, run inside setRecord, drops the
    // cacheRecordMap entry for the record's own ID. A null ID still merges the contents but
    // registers nothing.
    if (cachedRecord != null) {
      cacheRecordMap.put(cachedRecord, cache);
    }
    
    // This is true for a null ID, because hasRecord treats null as present.
    return hasRecord(cachedRecord);
  }
  
  /**
   * Check to see if we have a specific data object in this cache.
   * 
   * @param recordID The record ID to get data for.
   * @return if the cache has the record.
   */
  public boolean hasRecord(
    RecordID recordID) {
    
    // A null ID counts as satisfied, so callers with nothing to fetch need no special case.
    if (recordID == null) {
      return true;
    }
    if (!recordMap.containsKey(recordID)) {
      return false;
    }
    
    return recordMap.get(recordID) != null;
  }
  
  /**
   * Check to see if we have access control for a specific record in the cache.
   * 
   * @param recordID The record ID to get data for.
   * @return if the cache has the record.
   */
  public boolean hasAccess(
    RecordID recordID) {
    
    if (recordID == null) {
      return true;
    }
    if (!accessMap.containsKey(recordID)) {
      return false;
    }
    
    return accessMap.get(recordID) != null;
  }

  /**
   * Check to see if we have a cached record set for a specific cached object.
   * 
   * @param recordID The record ID to get data for.
   * @return if the cache has the record.
   */
  public boolean hasCacheRecordSet(
    RecordID recordID) {
    
    // This check is required because Hashtable.containsKey throws NullPointerException for a null
    // key.
    if (recordID == null) {
      return true;
    }
    
    return cacheRecordMap.containsKey(recordID);
  }
  
  /**
   * Get a cached record set for a specific cached object.
   * 
   * @param recordID The record ID to get data for.
   * @return the cached record set, or null if there is none.
   */
  public DataObjectCache getCachedRecordSet(
    RecordID recordID) {
    
    return cacheRecordMap.get(recordID);
  }
  
  /**
   * Get a specific data object from this cache.
   * 
   * @param recordID The record ID to get data for.
   * @return The data set for the record ID.
   */
  public Record getRecord(
    RecordID recordID) {
    
    if (recordID == null) {
      return null;
    }
    
    Record record = recordMap.get(recordID);
    if (record != null) {
      // A copy is returned so caller edits never reach the cached instance.
      record = (Record)record.duplicate();
      if (log.isDebugEnabled()) {
        log.debug("Data Cache: getRecord(" + record.getID() + ")=" + record);
      }
    }
    
    return record;
  }
  
  /**
   * Get a specific data object from this cache. Note that the object returned
   * by this call should not be modified, as it is not copied or cloned for
   * efficiency reasons. It's only intended for querying cache information.
   * 
   * @param recordID The record ID to get data for.
   * @return The data set for the record ID.
   */
  public Record getCachedRecord(
    RecordID recordID) {
    
    if (recordID == null) {
      return null;
    }
    
    // This is the live cached instance, with no copy made.
    return recordMap.get(recordID);
  }
  
  /**
   * Get access control information for a specific record.
   * 
   * @param recordID The record ID to get data for.
   * @return Access control for the object.
   */
  public TrackerDataObjectAccess getAccess(
    RecordID recordID) {
    
    if (recordID == null) {
      return null;
    }
    
    TrackerDataObjectAccess access = accessMap.get(recordID);
    if (access != null) {
      // A copy is returned so changes to flags on the result leave the cache untouched.
      access = access.duplicate();
    }
    
    return access;
  }
  
  /**
   * Save a specific data object in the cache. The access control of the
   * passed record is moved into the cache and cleared on the record.
   * 
   * @param record The record data set to save.
   */
  public void setRecord(
    Record record) {
    
    // Records without an ID cannot be keyed, and AttachmentData is never cached.
    if (record == null || record.getID() == null || 
        record instanceof AttachmentData) {
      return;
    }
    
    // Determine if this is a new record
    if (cacheRevision == null || (record.getRevisionNumber() != null && 
          cacheRevision.getNumber() < record.getRevisionNumber().getNumber())) {
      // For example, with cacheRevision 40, a record at revision 41 clears its searches but one at
      // 40 does not. A record with no revision number clears nothing once a cache revision is set.
      clearSearchesForRecord(record);
    }
    if (maxRevision == null || (record.getRevisionNumber() != null &&
        record.getRevisionNumber().getNumber() > 
        maxRevision.getNumber())) {
      
      // When maxRevision is null, it takes the record's revision even if that is null, so a later
      // record can set it again.
      maxRevision = record.getRevisionNumber();
    }
    
    // Always replace the access control and record in the cache
    TrackerDataObjectAccess access = record.getAccess();
    // The access is taken off the caller's record before the copy, so the stored record carries
    // none. This changes the passed object.
    record.setAccess(null);
    // This also drops the old access and any record set built for this ID, so a record without
    // access leaves no stale entry behind.
    clearRecord(record.getID());
    recordMap.put(record.getID(), (Record)record.duplicate());
    if (access != null) {
      // The access object is stored as passed, not copied, unlike in setAccess.
      accessMap.put(record.getID(), access);
    }
    
    // Log the information
    if (log.isDebugEnabled()) {
      log.debug("Data Cache: setRecord(" + record.getID() + ")");
    }
  }
  
  /**
   * Set access control information for a specific record in the cache.
   * 
   * @param recordID The record ID to get data for.
   * @param access Access control for the object.
   */
  public void setAccess(
    RecordID recordID,
    TrackerDataObjectAccess access) {
    
    if (access == null || recordID == null) {
      return;
    }
    
    // A copy is stored so later changes by the caller do not reach the cache.
    accessMap.put(recordID, access.duplicate());
    if (log.isDebugEnabled()) {
      log.debug("Data Cache: setAccess(" + recordID + ")");
    }
  }
  
  /**
   * Clear a specific data object from the cache.
   * 
   * @param recordID The record ID to clear.
   */
  public void clearRecord(
    RecordID recordID) {
    
    if (recordID == null) {
      return;
    }
    
    // Access and record sets are dropped only when a record is present. Access stored through
    // setAccess for an uncached ID survives.
    if (recordMap.containsKey(recordID)) {
      recordMap.remove(recordID);

      // Always clear the access control information in the cache
      accessMap.remove(recordID);
      
      cacheRecordMap.remove(recordID);
    }
    if (log.isDebugEnabled()) {
      log.debug("Data Cache: clearRecord(" + recordID + ")");
    }
  }

  /**
   * Clear all data objects in the cache.
   */
  public void clearRecords() {
    // A null type clears every search.
    clearSearches(null);
    recordMap.clear();
    accessMap.clear();
    cacheRecordMap.clear();
    // After a reset, getRevisionSearch returns null and every record counts as new.
    maxRevision = null;
    cacheRevision = null;

    if (log.isDebugEnabled()) {
      log.debug("Data Cache: clearRecords()");
    }
  }

  /**
   * Clear all the searches out of the cache based on the
   * specified type of changes on a record.
   * 
   * @param record The type of record we're clearing searches for.
   */
  public void clearSearchesForRecord(
    Record record) {
    
    // The first matching branch wins, so a subtype must come before its supertype. A record of an
    // unlisted type throws. A null record clears only the modified-record searches.
    if (record instanceof Attachment) {
      clearSearches(AttachmentSearch.TYPE);
    } else if (record instanceof Comment) {
      clearSearches(CommentSearch.TYPE);
      clearSearches(IssueSearch.TYPE);
    } else if (record instanceof History) {
      clearSearches(HistorySearch.TYPE);
    } else if (record instanceof Task) {
      clearSearches(IssueSearch.TYPE);
      clearSearches(RecordTreeSearch.TYPE);
    } else if (record instanceof Issue) {
      clearSearches(IssueSearch.TYPE);
      clearSearches(RecordTreeSearch.TYPE);
    } else if (record instanceof Iteration) {
      clearSearches(IterationSearch.TYPE);
      clearSearches(RecordTreeSearch.TYPE);
    } else if (record instanceof IterationStats) {
      clearSearches(IterationStatsSearch.TYPE);
    } else if (record instanceof MessageTemplate) {
      clearSearches(MessageTemplateSearch.TYPE);
    } else if (record instanceof Notification) {
      clearSearches(NotificationSearch.TYPE);
    } else if (record instanceof Project) {
      clearSearches(ProjectSearch.TYPE);
      clearSearches(RecordTreeSearch.TYPE);
    } else if (record instanceof Query) {
      clearSearches(QuerySearch.TYPE);
    } else if (record instanceof Release) {
      clearSearches(ReleaseSearch.TYPE);
    } else if (record instanceof Role) {
      clearSearches(RoleSearch.TYPE);
    } else if (record instanceof State) {
      clearSearches(StateSearch.TYPE);
    } else if (record instanceof Subscription) {
      clearSearches(SubscriptionSearch.TYPE);
    } else if (record instanceof Template) {
      clearSearches(TemplateSearch.TYPE);
    } else if (record instanceof Time) {
      clearSearches(TimeSearch.TYPE);
    } else if (record instanceof User) {
      clearSearches(UserSearch.TYPE);
      clearSearches(RecordTreeSearch.TYPE);
    } else if (record instanceof UserStatus) {
      clearSearches(UserStatusSearch.TYPE);
    } else if (record instanceof Inquiry) {
      clearSearches(InquirySearch.TYPE);
    } else if (record instanceof Report) {
      clearSearches(ReportSearch.TYPE);
    } else if (record != null) {
      // Any change can alter the results of a revision-based search.
      throw new RuntimeException();
    }

    // Always clear record set based searches
    clearSearches(ModifiedRecordSearch.TYPE);
  }
  
  /**
   * Clear all searches from the cache of a particular type.
   * 
   * @param type The type of search to clear, if null clear all.
   */
  public void clearSearches(TrackerDataObject.Type type) {
    // Locking the Hashtable's own monitor blocks its synchronized methods during the iteration, so
    // the fail-fast key iterator is not broken by concurrent puts.
    synchronized(searchMap) {
      Iterator<RecordSearch> i = searchMap.keySet().iterator();
      
      while (i.hasNext()) {
        RecordSearch search = i.next();
        if (type != null && !search.getType().equals(type)) {
          continue;
        }
        i.remove();
      }
    }
    synchronized(cacheRecordMap) {
      Iterator<DataObjectCache> i = cacheRecordMap.values().iterator();
      
      while (i.hasNext()) {
        // A record set that holds a search of this type is discarded, because its results may now
        // be stale.
        if (i.next().hasSearch(type)) {
          i.remove();
        }
      }
    }
  }

  /**
   * Clear data objects in the cache with the specified record ID's.
   * 
   * @param records The record ID's to clear.
   */
  public void clearRecords(
    List<RecordID> records) {
    
    // A null list throws. Null IDs inside the list are ignored by clearRecord.
    Iterator<RecordID> i = records.iterator();
    while (i.hasNext()) {
      RecordID recordID = i.next();
      
      clearRecord(recordID);
    }
  }
  
  /**
   * Check to see if we have a search in our cache.
   * 
   * @param search The search to retrieve results for.
   * @return if the search is in the cache.
   */
  public boolean hasSearch(RecordSearch search) {
    if (search == null) {
      // A null search counts as present, matching hasRecord.
      return true;
    }
    
    return searchMap.containsKey(search);
  }
  
  /**
   * Get the search results for a particular search from the cache.
   * 
   * @param search The search to retrieve results for.
   * @return The search results.
   */
  public List<RecordID> getSearchResults(
    RecordSearch search) {
    
    if (search == null) {
      return null;
    }
    
    List<RecordID> results = searchMap.get(search);
    if (results != null) {
      // A copy is returned so the caller cannot change the cached result list.
      results = new ArrayList<RecordID>(results);
    }
    
    return results;
  }
  
  /**
   * Save the search results for a particular search in the cache.
   * 
   * @param search The search to save results for.
   * @param results The search results.
   */
  public void setSearchResults(
    RecordSearch search,
    List<RecordID> results) {
    
    if (search == null || results == null) {
      return;
    }
    
    // The search is copied so later changes to the caller's object cannot change a stored key and
    // break its lookup.
    searchMap.put((RecordSearch)search.duplicate(), 
                  new Vector<RecordID>(results));
    if (log.isDebugEnabled()) {
      log.debug("Data Cache: setSearchResults(" + search + "," + results + ")");
    }
  }
  
  /**
   * Clear the search results from the cache.
   * 
   * @param search The search to clear results for.
   */
  public void clearSearch(
    RecordSearch search) {
    
    if (searchMap.containsKey(search)) {
      searchMap.remove(search);    
      if (log.isDebugEnabled()) {
        log.debug("Data Cache: clearSearch(" + search + ")");
      }
    }
  }

  /**
   * Clear all cache record sets.
   */
  public void clearCacheRecordSet() {
    cacheRecordMap.clear();
    if (log.isDebugEnabled()) {
      log.debug("Data Cache: clearCacheRecordSet()");
    }
  }

  /**
   * Serialize the cached information.
   * 
   * @param outputStream The stream to save the cache to.
   * @throws IOException if there's a problem writing to the output stream.
   */
  public void serializeCache(
    OutputStream outputStream) throws IOException {
    
    // The file holds key=value headers, then a blank line, then one JSON record per line. Only
    // records are written; access, searches and record sets are not.
    PrintWriter writer = new PrintWriter(
      new OutputStreamWriter(outputStream, "UTF8"));

    // Write the profile headers
    writer.println("data_version=" + TrackerDataObject.DATA_VERSION);
    // A null revision is written as 0. When the file is read back, any record above revision 0
    // clears its searches.
    writer.println("revision=" + 
                   (cacheRevision != null ? cacheRevision.getNumber() : 0));
    writer.println();

    // Write objects to the file
    Iterator<Record> i = recordMap.values().iterator();
    
    while (i.hasNext()) {
      Record record = i.next();
      if (record != null) {
        writer.println(JSONSerializer.serializeDataObject(record).toString());
      }
    }
    
    // Closing the writer also closes the passed stream.
    writer.close();
  }
  
  /**
   * Deserialize the cached information.
   * 
   * @param inputStream The stream to load the cache from.
   * @throws IOException if there's a problem reading from the input stream.
   */
  public void deserializeCache(
    InputStream inputStream) throws IOException {

    // Load the profile from an input stream
    try {
      Integer dataVersion = null;
      Integer revision = null;
      String line = null;
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(inputStream, "UTF8"));
      
      // Get the system header information
      while ((line = reader.readLine()) != null &&
             line.length() > 0) {
        
        String[] values = line.split("=");
        // The key is interned so that == matches the interned literals below. A line without "="
        // throws and ends the load through the catch.
        String key = values[0].toLowerCase().intern();
        String value = values[1];
        
        if (key == "data_version") {
          dataVersion = new Integer(value);
        } else if (key == "revision") {
          revision = new Integer(value);
        }
      }
      
      // Make sure the profile file data version hasn't been updated
      if (dataVersion != null &&
          dataVersion.intValue() != TrackerDataObject.DATA_VERSION) {
        
        // Raising DATA_VERSION causes every existing cache file to be skipped. A file with no
        // version header is still loaded.
        log.info("Cached data version doesn't match expected data version." +
          "  Cannot load cache.");
        
        return;
      }
      
      // Set the cache revision
      if (revision != null) {
        // The revision is set before any records load, so records at or below it keep the
        // searches.
        setCacheRevision(new RevisionNumber(revision));
      }
      
      // Create all the objects in the cache profile
      while ((line = reader.readLine()) != null) {
        TrackerDataObject object = JSONSerializer.deserializeJSONObject(
          new JSONObject(line));
        
        // Objects that are not records are skipped.
        if (object instanceof Record) {
          setRecord((Record)object);
        }
      }
  
      reader.close();
    } catch (Exception e) {
      // Any failure stops the load. Records and the revision read so far stay in the cache.
      log.info("Unable to deserialize cache: " + e.getMessage());
    }    
  }
}
