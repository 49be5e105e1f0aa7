/*
 * Contract for a full-text index over records: searching query text for record IDs, updating one
 * record's entry, resetting, clearing, delaying indexing and closing.
 */
package syrelor.server.persistence;

import syrelor.data.id.RecordID;
import syrelor.data.record.Record;

import java.io.IOException;
import java.util.List;

public interface TrackerFullTextIndexer {
  public List<RecordID> search(String queryText) throws IOException;
  public void delayIndexUntil(long milliseconds);
  public void updateIndex(Record record) throws IOException;
  public void resetIndex() throws IOException;
  public void clearIndex() throws IOException;
  public void close() throws IOException;
  
}
