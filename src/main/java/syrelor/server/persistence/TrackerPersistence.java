/*
 * Contract for a tracker storage back end: sequence counters for record IDs, issue numbers and
 * revisions, saving, loading and searching records, user licences, password login, system
 * configuration and custom data. PasswordType gives one shared instance per lower-cased name, and
 * SequenceType selects which counter getSequenceNumber works on.
 */
package syrelor.server.persistence;

import syrelor.data.SystemConfiguration;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.id.SequenceNumber;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.server.security.TrackerDataSecurity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface TrackerPersistence {
  public final static int INTERFACE_VERSION = 6;

  /**
   * Built through getInstance, so these constants are the same instances any later lookup of
   * "plain" or "double-md5" returns.
   */
  public final static PasswordType PLAIN = PasswordType.getInstance("plain"); 
  public final static PasswordType DOUBLE_MD5 = PasswordType.getInstance("double-md5");
  
  public static class PasswordType {
    private static HashMap<String,PasswordType> typeMap = new HashMap<String,PasswordType>();
    private String type;
    private PasswordType(String type) { this.type = type; }
    public String toString() { return type; }
    /**
     * Names are lower-cased before lookup, so "PLAIN" and "plain" yield the same instance and
     * types can be compared by reference; a null name throws NullPointerException at toLowerCase.
     */
    public static PasswordType getInstance(String type) {
      type = type.toLowerCase();
      if (!typeMap.containsKey(type)) {
        typeMap.put(type, new PasswordType(type));
      }
      return (PasswordType) typeMap.get(type);
    }
  }
  
  /**
   * Selects which of the three counters getSequenceNumber reads or reserves.
   */
  public static enum SequenceType { RECORD_ID, ISSUE_NUMBER, REVISION_NUMBER }

  public RevisionNumber currentRevisionNumber();
  public IssueNumber currentIssueNumber();
  public RecordID currentRecordID();
  public RevisionNumber reserveRevisionNumber();
  public IssueNumber reserveIssueNumber();
  public RecordID reserveRecordID();
  public List<RecordID> getAllUserIDs();
  public String getUserLicense(RecordID userID);
  public void setUserLicense(RecordID userID, String license);
  public void clearPersistence() throws UnsupportedOperationException;

  public void close();
  public SystemConfiguration getSystemConfiguration();
  public void setSystemConfiguration(SystemConfiguration config);
  public TrackerDataSecurity getTrackerDataSecurity();
  public RecordID authenticate(String username, byte[] passwordBytes, PasswordType type) throws UnsupportedOperationException;
  public void setPassword(RecordID id, byte[] passwordBytes, PasswordType type) throws UnsupportedOperationException;
  public String getPersistenceVersion();

  /**
   * The default base class passes false for its current* methods and true for its reserve*
   * methods.
   */
  public SequenceNumber getSequenceNumber(SequenceType type, boolean reserve);
  public void touchRecord(RecordID recordID, RevisionNumber revisionNumber, Date modifiedDate) throws NullPointerException;
  public void saveRecord(Record record) throws NullPointerException;
  public Record loadRecord(RecordID recordID) throws NullPointerException;
  public List<Record> loadRecords(List<RecordID> recordIDs) throws NullPointerException;
  public List<RecordID> findRecords(RecordSearch recordSearch);
  public List<String> getCustomData(String key);
}
