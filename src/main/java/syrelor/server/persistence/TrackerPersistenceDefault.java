/*
 * Abstract base that builds the six current and reserve sequence methods on getSequenceNumber,
 * turns clearPersistence into an UnsupportedOperationException unless overridden, and lazily
 * creates one TrackerDataSecurityDefault for this instance. Subclasses supply the storage
 * operations left abstract.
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
import syrelor.server.security.TrackerDataSecurityDefault;

import java.util.Date;
import java.util.List;

public abstract class TrackerPersistenceDefault implements TrackerPersistence {
  private TrackerDataSecurity security;

  /**
   * Each cast depends on getSequenceNumber returning the subtype that matches the requested
   * SequenceType; a mismatch throws ClassCastException. The methods are final, so subclasses can
   * change only getSequenceNumber.
   */
  public final RevisionNumber currentRevisionNumber() { return (RevisionNumber) getSequenceNumber(SequenceType.REVISION_NUMBER, false); }
  public final IssueNumber currentIssueNumber() { return (IssueNumber) getSequenceNumber(SequenceType.ISSUE_NUMBER, false); }
  public final RecordID currentRecordID() { return (RecordID) getSequenceNumber(SequenceType.RECORD_ID, false); }
  public final RevisionNumber reserveRevisionNumber() { return (RevisionNumber) getSequenceNumber(SequenceType.REVISION_NUMBER, true); } 
  public final IssueNumber reserveIssueNumber() { return (IssueNumber) getSequenceNumber(SequenceType.ISSUE_NUMBER, true); } 
  public final RecordID reserveRecordID() { return (RecordID) getSequenceNumber(SequenceType.RECORD_ID, true); } 
  public void clearPersistence() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Clear persistence isn't supported by this persistence implementation.");
  }
  public abstract SystemConfiguration getSystemConfiguration();
  public abstract void setSystemConfiguration(SystemConfiguration config);
  /**
   * Created on first request with this persistence passed in, then reused by later calls on the
   * same instance.
   */
  public TrackerDataSecurity getTrackerDataSecurity() {
    if (security == null) security = new TrackerDataSecurityDefault(this);
    return security;
  }
  public abstract RecordID authenticate(String username, byte[] passwordBytes, PasswordType type) throws UnsupportedOperationException;
  
  public abstract void setPassword(RecordID id, byte[] passwordBytes, PasswordType type) throws UnsupportedOperationException;
  public abstract String getPersistenceVersion();
  public abstract SequenceNumber getSequenceNumber(SequenceType type, boolean reserve);
  public abstract void touchRecord(RecordID recordID, RevisionNumber revisionNumber, Date modifiedDate) throws NullPointerException;
  public abstract void saveRecord(Record record) throws NullPointerException;
  public abstract Record loadRecord(RecordID recordID) throws NullPointerException;
  public abstract List<RecordID> findRecords(RecordSearch recordSearch);
}
