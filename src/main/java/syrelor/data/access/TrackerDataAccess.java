/*
 * Declares what a tracker data backend offers: closing, signing in and setting passwords, reading
 * the current revision, saving, loading and searching records, fetching named custom data, object
 * caches and per-record access, and loading and saving the system configuration. Almost every
 * method declares ConnectException, so callers must expect a connection failure on each call.
 */
package syrelor.data.access;

import syrelor.data.DataObjectCache;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;

import java.util.List;

public interface TrackerDataAccess
{
	public void 									close();
	
	/**
	 * Returns the record ID of the signed-in user; a rejected sign-in is reported through the
	 * declared AuthenticationException.
	 */
	public RecordID 								authenticate(String user, char[] password) throws javax.naming.AuthenticationException;
	/**
	 * Declares UnsupportedOperationException, so a backend may refuse to change passwords.
	 */
	public void 									setPassword(RecordID user, char[] password) throws java.net.ConnectException, UnsupportedOperationException;
	
	public RevisionNumber 							revision()throws java.net.ConnectException;
	
	public RecordID 								save(Record record) throws java.net.ConnectException, IllegalAccessException;
	public Record 									load(RecordID id) throws java.net.ConnectException;
	/**
	 * Batch form of load, taking many IDs in one call.
	 */
	public List<Record> 							load(List<RecordID> ids) throws java.net.ConnectException;
	public List<RecordID> 							search(RecordSearch search) throws java.net.ConnectException;
	public List<String> 							getCustomData(String name) throws java.net.ConnectException;
	
	public DataObjectCache 							loadObjectCache(RecordID id) throws java.net.ConnectException;
	public TrackerDataObjectAccess					access(RecordID id) throws java.net.ConnectException;
	
	// Configuration Methods
	public SystemConfiguration						loadConfiguration() throws java.net.ConnectException;
	public void										saveConfiguration(SystemConfiguration configuration) throws java.net.ConnectException;
}
