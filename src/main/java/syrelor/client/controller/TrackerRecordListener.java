/*
 * Callback that receives the new record ID when a record should refresh.
 */
package syrelor.client.controller;

import syrelor.data.id.RecordID;

public interface TrackerRecordListener {
  public void refreshRecord(RecordID newID);
}
