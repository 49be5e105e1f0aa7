/*
 * Sits between the views and a TrackerDataAccess. Reads look in the TrackerDataCache first and go
 * to the access only on a miss, storing what they load. Saves clear the affected cache entries and
 * reload them. Every access call is wrapped in a read or write start event and a matching finish
 * event on the messenger, with the finish fired in finally so it always follows the start. The
 * record and search reads first call pollUpdates, which at most once per 15 seconds reloads the
 * records changed since the cache revision. The cache object is also the lock shared by clearCache
 * and pollUpdates.
 */
package syrelor.client.controller;

import syrelor.client.view.message.GlobalViewEvents;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewMessenger;
import syrelor.data.DataObjectCache;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataCache;
import syrelor.data.TrackerDataLoader;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.AuthenticationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * SyreLor simple tasks and issue tracking program.
 * Client data bridge
 *
 * Loads and saves the client's data through a data access, keeps a client side
 * cache of records, searches and access control (refreshed from the records
 * changed since the cache revision), and tells the views about reads, writes
 * and saved records through the session's view messenger.
 */
public class TrackerServerBridge implements TrackerDataLoader {
	/**
	 * 15 seconds, in milliseconds, between checks of the server revision.
	 */
	private static final long POLL_INTERVAL = 15 * 1000;

	private Log log = LogFactoryImpl.getLog(getClass());

	private TrackerDataAccess access;
	private TrackerDataCache cache = new TrackerDataCache();
	private SystemConfiguration configuration = null;
	private ViewMessenger messenger = new ViewMessenger();
	private List<TrackerRecordListener> recordListeners = new CopyOnWriteArrayList<TrackerRecordListener>();
	/**
	 * Starting at 0 makes the first read poll at once, since 0 plus 15000 is far below the current
	 * time in milliseconds.
	 */
	private long lastPoll = 0;

	public TrackerServerBridge(TrackerDataAccess access) {
		if (access == null) throw new NullPointerException("The bridge needs a data access behind it.");
		this.access = access;
	}

	public ViewMessenger getDataViewMessenger() {
		return messenger;
	}

	public void addTrackerRecordListener(TrackerRecordListener listener) {
		recordListeners.add(listener);
	}

	public void removeTrackerRecordListener(TrackerRecordListener listener) {
		recordListeners.remove(listener);
	}

	private void fire(ViewEvent event) {
		messenger.fireViewEvent(event);
	}

	private void beginRead() {
		fire(new GlobalViewEvents.ReadDataEvent(this));
	}

	private void finishRead() {
		fire(new GlobalViewEvents.ReadDataFinishEvent(this));
	}

	public void saveCache(File file) {
		// The stream is closed in finally even when serialization throws, and an IOException is
		// only logged, so a failed save never reaches the caller.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				cache.serializeCache(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.info("Unable to save the cache to " + file + ": " + e.getMessage());
		}
	}

	public void loadCache(File file) {
		// A missing file leaves the cache as it is, without logging.
		if (!file.exists()) return;
		try {
			InputStream in = new FileInputStream(file);
			try {
				cache.deserializeCache(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.info("Unable to load the cache from " + file + ": " + e.getMessage());
		}
	}

	public void clearCache() {
		// Locking the cache keeps a running poll from refilling records during the clear. Dropping
		// the configuration makes the next getConfiguration load it again.
		synchronized (cache) {
			cache.clearRecords();
			configuration = null;
		}
	}

	public RecordID authenticate(String username, char[] password) throws AuthenticationException {
		beginRead();
		try {
			return access.authenticate(username, password);
		} finally {
			finishRead();
		}
	}

	public void setPassword(RecordID userID, char[] password) throws ConnectException {
		fire(new GlobalViewEvents.WriteDataEvent(this));
		try {
			access.setPassword(userID, password);
		} finally {
			fire(new GlobalViewEvents.WriteDataFinishEvent(this));
		}
	}

	public void preloadRecord(RecordID recordID) {
		// preloadRecord and preloadSearch rethrow a ConnectException as a RuntimeException, for
		// callers that do not declare the checked exception.
		try {
			getRecord(recordID);
		} catch (ConnectException e) {
			throw new RuntimeException(e);
		}
	}

	public void preloadSearch(RecordSearch search) {
		try {
			getRecords(findRecords(search));
		} catch (ConnectException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reloads a record from the server and tells the views and record listeners.
	 */
	public void refreshRecord(RecordID recordID) throws ConnectException {
		Record record;
		// The stale record is dropped before loading, so it stays out of the cache even if the
		// load throws. Record listeners are told even when the server returns null, while the
		// loaded event fires only for a real record.
		cache.clearRecord(recordID);
		beginRead();
		try {
			record = access.load(recordID);
		} finally {
			finishRead();
		}
		cache.setRecord(record);
		if (record != null) fire(new RecordEvents.LoadedRecordEvent(this, record));
		for (TrackerRecordListener listener : recordListeners) {
			listener.refreshRecord(recordID);
		}
	}

	/**
	 * Loads the record together with the records and searches its views need.
	 * 
	 * @return whether the record is in the cache.
	 */
	public boolean loadRecordCache(RecordID recordID) throws ConnectException {
		pollUpdates();
		// Once the record set for this ID has been put in the cache, the answer comes from the
		// cache without a server call. A null object cache from the access gives false.
		if (cache.hasCacheRecordSet(recordID)) return cache.hasRecord(recordID);
		DataObjectCache objectCache;
		beginRead();
		try {
			objectCache = access.loadObjectCache(recordID);
		} finally {
			finishRead();
		}
		return objectCache != null && cache.populateCache(objectCache, recordID);
	}

	public Record getRecord(RecordID recordID) throws ConnectException {
		// A null ID returns null before any poll or server call.
		if (recordID == null) return null;
		pollUpdates();
		Record record = cache.getRecord(recordID);
		if (record == null) {
			beginRead();
			try {
				record = access.load(recordID);
			} finally {
				finishRead();
			}
			cache.setRecord(record);
		}
		return record;
	}

	/**
	 * Cached records are taken as they are, and the rest are fetched in one batch load. Results
	 * follow the order of recordIDs, leaving out null IDs and IDs the server does not return.
	 * Repeated IDs appear again: for [A, B, A] with A cached and B loaded, the result is [A, B,
	 * A]. Loaded records are matched by their own getID(), not by their position in the batch.
	 */
	public List<Record> getRecords(List<RecordID> recordIDs) throws ConnectException {
		Map<RecordID, Record> found = new HashMap<RecordID, Record>();
		List<RecordID> loadList = new ArrayList<RecordID>();
		pollUpdates();
		for (RecordID recordID : recordIDs) {
			Record record = cache.getRecord(recordID);
			if (record != null) found.put(recordID, record);
			else if (recordID != null) loadList.add(recordID);
		}
		if (!loadList.isEmpty()) {
			List<Record> loaded;
			beginRead();
			try {
				loaded = access.load(loadList);
			} finally {
				finishRead();
			}
			for (Record record : loaded) {
				if (record == null) continue;
				cache.setRecord(record);
				found.put(record.getID(), record);
			}
		}
		List<Record> records = new ArrayList<Record>();
		for (RecordID recordID : recordIDs) {
			Record record = found.get(recordID);
			if (record != null) records.add(record);
		}
		return records;
	}

	/**
	 * Saves the record, puts the saved state in the cache and fires the saved
	 * event (with the record as passed), plus the created or deleted event.
	 */
	public RecordID saveRecord(Record record) throws IllegalAccessException, ConnectException {
		// Whether the record is new is decided before the save, because after the save it has an
		// ID.
		boolean created = record.getID() == null;
		RecordID recordID;
		fire(new GlobalViewEvents.WriteDataEvent(this));
		try {
			recordID = access.save(record);
		} finally {
			fire(new GlobalViewEvents.WriteDataFinishEvent(this));
		}
		// Attachment data is left as it is in the cache. For other records, the cached record and
		// the searches it affects are cleared, so later findRecords calls query the server again,
		// and the saved state is loaded back.
		if (!(record instanceof AttachmentData)) {
			cache.clearRecord(recordID);
			cache.clearSearchesForRecord(record);
			if (recordID != null) {
				beginRead();
				try {
					cache.setRecord(access.load(recordID));
				} finally {
					finishRead();
				}
			}
		}
		// The saved event carries the record as passed in, not the reloaded copy. A deleted record
		// fires the delete event instead of the create event, even when it was new.
		fire(new RecordEvents.SavedRecordEvent(this, record, recordID));
		if (record.isDeleted()) fire(new RecordEvents.DeleteRecordEvent(this, record));
		else if (created) fire(new RecordEvents.CreateRecordEvent(this, record));
		return recordID;
	}

	public List<RecordID> findRecords(RecordSearch search) throws ConnectException {
		pollUpdates();
		// A null result means the search is not cached. The server's answer is stored under the
		// search object for later calls.
		List<RecordID> results = cache.getSearchResults(search);
		if (results == null) {
			beginRead();
			try {
				results = access.search(search);
			} finally {
				finishRead();
			}
			cache.setSearchResults(search, results);
		}
		return results;
	}

	public List<String> getCustomData(String dataFile) throws ConnectException {
		beginRead();
		try {
			return access.getCustomData(dataFile);
		} finally {
			finishRead();
		}
	}

	public TrackerDataObjectAccess getTrackerDataObjectAccess(RecordID recordID) throws ConnectException {
		// hasAccess is checked instead of testing for null, so a null access the server returned
		// once is reused without asking again.
		if (cache.hasAccess(recordID)) return cache.getAccess(recordID);
		TrackerDataObjectAccess recordAccess;
		beginRead();
		try {
			recordAccess = access.access(recordID);
		} finally {
			finishRead();
		}
		cache.setAccess(recordID, recordAccess);
		return recordAccess;
	}

	public SystemConfiguration getConfiguration() throws ConnectException {
		// The field is read once into a local, so a concurrent clear cannot null it between the
		// check and the return. A null result is not cached, so the next call asks again. Callers
		// get a duplicate, so their edits never change the cached copy.
		SystemConfiguration config = configuration;
		if (config == null) {
			beginRead();
			try {
				config = access.loadConfiguration();
			} finally {
				finishRead();
			}
			configuration = config;
		}
		return config == null ? null : (SystemConfiguration) config.duplicate();
	}

	public void saveConfiguration(SystemConfiguration config) throws ConnectException {
		fire(new GlobalViewEvents.WriteDataEvent(this));
		try {
			access.saveConfiguration(config);
		} finally {
			// The configuration is dropped in finally, so the next getConfiguration reloads it
			// even when the save failed.
			configuration = null;
			fire(new GlobalViewEvents.WriteDataFinishEvent(this));
		}
	}

	/**
	 * Reloads the cached records changed on the server since the cache revision
	 * (at most once per poll interval) and tells the views about each of them.
	 */
	private void pollUpdates() throws ConnectException {
		List<Record> loaded = null;
		synchronized (cache) {
			// The poll is skipped within the interval. For example, with the last poll at 100000
			// ms and a call at 110000 ms, 115000 is still later, so nothing is done. The time is
			// recorded before the server is asked, so a failing poll also waits a full interval.
			if (lastPoll + POLL_INTERVAL > System.currentTimeMillis()) return;
			lastPoll = System.currentTimeMillis();

			RevisionNumber revision = cache.getCacheRevision();
			// With no cache revision yet, the highest revision among the cached records becomes
			// the baseline. An empty cache gives null, so there is nothing to poll.
			if (revision == null) {
				revision = cache.getMaxRevision();
				cache.setCacheRevision(revision);
			}
			if (revision == null) return;
			beginRead();
			try {
				RevisionNumber current = access.revision();
				// If the server revision is unknown or not newer than the cache revision, nothing
				// is reloaded.
				if (current == null || revision.getNumber() >= current.getNumber()) return;
				List<RecordID> modified = access.search(cache.getRevisionSearch());
				// When nothing was modified, the batch load is skipped.
				loaded = modified.isEmpty() ? new ArrayList<Record>() : access.load(modified);
				// All modified IDs are cleared before the loaded records are stored, so an ID the
				// server did not return stays out of the cache.
				cache.clearRecords(modified);
				for (Record record : loaded) {
					cache.setRecord(record);
				}
				// The revision advances only after the records are stored. If the access throws,
				// it keeps its old value and the next poll fetches the same changes.
				cache.setCacheRevision(current);
			} finally {
				finishRead();
			}
		}
		// Events are fired after the lock is released, so listeners never run while holding the
		// cache. The loop is reached only when loaded was assigned, because the earlier exits
		// return from the method.
		for (Record record : loaded) {
			if (record != null) fire(new RecordEvents.LoadedRecordEvent(this, record));
		}
	}
}
