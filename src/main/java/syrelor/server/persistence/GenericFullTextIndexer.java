/*
 * Maintains a Lucene full-text index of tracker records, either in memory or in a given directory,
 * and answers text searches with the IDs of matching records. updateIndex(Record) only queues a
 * record and wakes a background thread. That thread indexes queued records one at a time once
 * processQueueTime has passed, and it retries failures. delayIndexUntil pushes that time back,
 * capped by a static maximum delay. Getting a reader closes the writer and getting a writer closes
 * the reader, and the searcher wraps the reader. Index work and searches run under indexerLock,
 * which the thread takes only while already holding updateQueue's monitor.
 */
package syrelor.server.persistence;

import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Comment;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Time;
import syrelor.data.record.User;
import syrelor.data.search.ModifiedRecordSearch;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.store.jdbc.JdbcDirectory;
import org.apache.lucene.store.jdbc.JdbcStoreException;

public class GenericFullTextIndexer implements TrackerFullTextIndexer {
  private Log log = LogFactoryImpl.getLog(getClass());
  private int operationCount = 0;
  /**
   * Shared by every instance. It caps both how far delayIndexUntil can defer processing and how
   * long the idle thread waits before it checks the queue again.
   */
  private static long indexerMaximumDelay = 5000;

  public static void setIndexerMaximumDelay(long maximumDelay) {
    indexerMaximumDelay = maximumDelay;
  }

  // Time in milliseconds before which queued updates are not processed
  private long processQueueTime = 0;

  private Directory luceneDirectory = null;
  private IndexReader luceneReader = null;
  private IndexSearcher luceneSearcher = null;
  private IndexWriter luceneWriter = null;
  private QueryParser luceneQueryParser = null;
  private TrackerPersistence persistence = null;
  private Object indexerLock = new Object();

  public GenericFullTextIndexer(TrackerPersistence persistence) {
    super();
    this.persistence = persistence;
    try {
      luceneDirectory = new RAMDirectory();
      // Writes an empty index, so that later readers and writers, which open with create set to
      // false, find one.
      new IndexWriter(luceneDirectory, new StandardAnalyzer(), true).close();
    } catch (IOException ex) {
      throw new RuntimeException("Unable to initialize Lucene search engine.");
    }
    luceneQueryParser = new QueryParser("content", new StandardAnalyzer());
    startIndexer();
  }

  public GenericFullTextIndexer(Directory directory, TrackerPersistence persistence) {
    super();
    this.persistence = persistence;
    // No empty index is created here. A JDBC directory missing its segments entry is rebuilt on
    // the first getReader.
    luceneDirectory = directory;
    luceneQueryParser = new QueryParser("content", new StandardAnalyzer());
    startIndexer();
  }

  /**
   * Records waiting to be indexed, oldest first. The head stays in place until it is indexed or
   * dropped.
   */
  private volatile List<Record> updateQueue = new ArrayList<Record>();

  private void closeWriter() throws IOException {
    if (luceneWriter != null) {
      luceneWriter.close();
      luceneWriter = null;
    }
  }

  private void closeReader() throws IOException {
    if (luceneReader != null) {
      closeSearcher();
      try {
        luceneReader.close();
      } catch (JdbcStoreException e) {
        if (e.getMessage() != null) {
          // Only a failed insert into the lucene_index table triggers a full rebuild through
          // resetIndex; other JdbcStoreExceptions are just logged. In both cases the reader field
          // is then cleared.
          if (e.getMessage()
            .indexOf(
              "Failed to execute sql [insert into lucene_index (name_, value_, size_, lf_, deleted_) values ( ?, ?, ?, current_timestamp, ? )]") != -1) {
            log.error("Problem closing Lucene reader.  Will reinitialize index: " + e.getMessage());
            resetIndex();
          } else {
            log.error("Problem closing Lucene reader", e);
          }
        } else {
          log.error("Problem closing Lucene reader", e);
        }
      }
      luceneReader = null;
    }
  }

  private void closeSearcher() throws IOException {
    if (luceneSearcher != null) {
      luceneSearcher.close();
      luceneSearcher = null;
    }
  }

  private void closeDirectory() throws IOException {
    if (luceneDirectory != null) {
      luceneDirectory.close();
    }
  }

  private IndexWriter getWriter() throws IOException {
    if (luceneWriter == null) {
      closeSearcher();
      // Closing the searcher and reader first keeps a writer from being open beside a reader. The
      // existing index is opened, not recreated.
      closeReader();
      luceneWriter = new IndexWriter(luceneDirectory, new StandardAnalyzer(), false);
    }
    return luceneWriter;
  }

  private volatile int indexerThreadCount = 0;
  /**
   * Clearing indexerActive ends the thread once the queue is empty. indexerMonitor is what the
   * thread waits on and what updateIndex and stopIndexer notify.
   */
  private volatile boolean indexerActive = false;
  private volatile Object indexerMonitor = null;

  private void startIndexer() {
    if (!indexerActive) {
      indexerActive = true;
      indexerMonitor = new Object();
      new Thread(new Runnable() {
        public void run() {
          try {
            indexerThreadCount++;
            log.info("Beginning full text indexer thread: " + indexerThreadCount);
            int retry = 0;
            // Keeps running after indexerActive is cleared until the queue drains, which is what
            // stopIndexer waits for.
            while (indexerActive || updateQueue.size() > 0) {
              if (updateQueue.size() > 0) {
                if (processQueueTime < System.currentTimeMillis()) {
                  // Both locks are held for the whole attempt, including the one-second retry
                  // sleep, so updateIndex calls and searches block meanwhile.
                  synchronized (updateQueue) {
                    synchronized (indexerLock) {
                      Record record = updateQueue.get(0);
                      try {
                        updateIndex(record, false);
                        updateQueue.remove(0);
                        retry = 0;
                      } catch (Exception e) {
                        e.printStackTrace();
                        // A failing head record is tried 11 times in all. The first failure sees
                        // retry 0, the tenth raises retry to 10, and the eleventh sees 10, drops
                        // the record and resets retry for the next one.
                        if (retry < 10) {
                          try {
                            // Closes all handles so the next attempt reopens them from scratch;
                            // errors while closing are ignored.
                            closeReader();
                            closeWriter();
                            closeSearcher();
                          } catch (IOException e1) {
                            // Do nothing
                          }
                          if (e.getMessage() != null && e.getMessage().indexOf("PhantomReadLock") != -1) {
                            e.printStackTrace();
                            updateQueue.set(0, record); // keep at front of queue
                            retry++;
                          } else {
                            e.printStackTrace();
                            updateQueue.set(0, record); // keep at front of queue
                            retry++;
                          }
                          try {
                            Thread.sleep(1000);
                          } catch (InterruptedException e2) {
                            // do nothing
                          }
                        } else {
                          e.printStackTrace();
                          updateQueue.remove(0);
                          retry = 0;
                        }
                      }
                    }
                  }
                } else {
                  // Wait until maximum delay before processing update queue:
                  try {
                    synchronized (indexerMonitor) {
                      // Waits for the remaining delay, capped at indexerMaximumDelay. With
                      // processQueueTime 8000 ms away and the default 5000 cap, it waits 5000 ms
                      // and checks again. A notify ends the wait early, and the loop then works
                      // out the delay again.
                      long delay = processQueueTime - System.currentTimeMillis();
                      if (delay > indexerMaximumDelay) {
                        delay = indexerMaximumDelay;
                      }
                      if (delay > 0) {
                        indexerMonitor.wait(delay);
                      }
                    }
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
              } else {
                // Indexer is active but there is nothing to do:
                try {
                  synchronized (indexerMonitor) {
                    // Nothing is queued, so the thread sleeps up to the maximum delay or until
                    // notified.
                    indexerMonitor.wait(indexerMaximumDelay);
                  }
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            }
          } finally {
            indexerThreadCount--;
          }
          log.info("Finished full text indexer thread: " + indexerThreadCount);
        }
      }, "Indexer").start();
    }
  }

  private void stopIndexer() {
    if (indexerActive) {
      indexerActive = false;
      // Keeps notifying the thread and yielding until the queue is empty. A processQueueTime still
      // in the future keeps this loop spinning until that time passes.
      while (updateQueue.size() > 0) {
        synchronized (indexerMonitor) {
          indexerMonitor.notify();
        }
        Thread.yield();
      }
    }
  }

  private IndexReader getReader() throws IOException {
    if (luceneReader == null) {
      closeWriter();
      closeSearcher();
      try {
        luceneReader = IndexReader.open(luceneDirectory);
      } catch (JdbcStoreException e) {
        // Only a missing segments entry in the lucene_index table triggers a rebuild and a second
        // open. For any other JdbcStoreException the error is logged and null is returned.
        if (e.getMessage() != null) {
          if (e.getMessage()
            .indexOf("No entry for [segments] table lucene_index") != -1) {
            log.error("Problem opening Lucene reader.  Will reinitialize index: " + e.getMessage());
            resetIndex();
            luceneReader = IndexReader.open(luceneDirectory);
          } else {
            log.error("Problem opening Lucene reader", e);
          }
        } else {
          log.error("Problem opening Lucene reader", e);
        }
      }
    }
    return luceneReader;
  }

  private IndexSearcher getSearcher() throws IOException {
    if (luceneSearcher == null) {
      closeWriter();
      luceneSearcher = new IndexSearcher(getReader());
    }
    return luceneSearcher;
  }

  public void close() throws IOException {
    // The indexer is stopped first, so queued records are indexed, or dropped after their retries,
    // before the handles and directory close.
    stopIndexer();
    closeSearcher();
    closeReader();
    closeWriter();
    closeDirectory();
  }

  /**
   * Hits are reported by content_id, so a comment whose getCommentRecordID is 12 and record 12
   * itself yield RecordID 12 only once. On any failure, including a parse error, this returns null
   * rather than an empty list.
   */
  public List<RecordID> search(String searchString) throws IOException {
    try {
      synchronized (indexerLock) {
        List<RecordID> found = new ArrayList<RecordID>();
        Query query = luceneQueryParser.parse(searchString);
        Hits hits = getSearcher().search(query);
        RecordID id = null;
        int size = hits.length();
        for (int i = 0; i < size; i++) {
          Document doc = hits.doc(i);
          id = RecordID.getInstance(new Integer(doc.get("content_id")));
          if (!found.contains(id)) {
            found.add(id);
          }
        }
        return found;
      }
    } catch (NullPointerException e) {
      log.error("Problem performing search", e);
    } catch (IOException e) {
      log.error("Problem performing search", e);
    } catch (ParseException e) {
      log.error("Problem performing search", e);
    } catch (Throwable e) {
      log.error("Problem performing search", e);
    }
    return null;
  }

  /**
   * Caps the time at now plus indexerMaximumDelay: with the default 5000 ms, asking for now +
   * 20000 gives now + 5000. The thread is not notified, so a wait already in progress keeps its
   * length.
   */
  public void delayIndexUntil(long startTimeMillis) {
    processQueueTime = startTimeMillis;
    if (processQueueTime > (System.currentTimeMillis() + indexerMaximumDelay)) {
      processQueueTime = System.currentTimeMillis() + indexerMaximumDelay;
    }
  }

  /**
   * Returns as soon as the record is queued. Indexing happens later on the indexer thread, so
   * searches may not find the record until then.
   */
  public void updateIndex(Record record) throws IOException {
    synchronized (updateQueue) {
      updateQueue.add(record);
    }
    synchronized (indexerMonitor) {
      indexerMonitor.notify();
    }
  }

  /**
   * Rebuilds from every record persistence returns for a ModifiedRecordSearch set to revision 0.
   * Documents are added in quick mode through one writer, with no per-record deletes, and all
   * handles are closed at the end.
   */
  public void resetIndex() throws IOException {
    synchronized (indexerLock) {
      log.info("Reinitialize lucene index...");
      clearIndex();
      getWriter();
      ModifiedRecordSearch search = new ModifiedRecordSearch();
      search.setRevision(new RevisionNumber(0));
      for (RecordID recordID : persistence.findRecords(search)) {
        updateIndex(persistence.loadRecord(recordID), true);
      }
      closeSearcher();
      closeReader();
      closeWriter();
      log.info("Done indexing all records.");
    }
  }

  /**
   * Only a JdbcDirectory is emptied: its table is created anew and an empty index is written so
   * later opens find segments. For any other directory this only closes the open handles.
   */
  public void clearIndex() throws IOException {
    synchronized (indexerLock) {
      closeSearcher();
      closeReader();
      closeWriter();
      if (luceneDirectory instanceof JdbcDirectory) {
        log.info("Create new full text index table.");
        ((JdbcDirectory) luceneDirectory).create();
        new IndexWriter(luceneDirectory, new StandardAnalyzer(), true).close();
      }
    }
  }

  public void updateIndex(Record record, boolean quick) throws IOException {
    synchronized (indexerLock) {
      // record_id picks which document gets replaced. contentID is the ID that searches report;
      // for comments and times it is the record they point to, when that ID is set.
      String recordID = Integer.toString(record.getID().getID());
      String contentID = null;
      StringBuffer content = new StringBuffer();
      if (record instanceof Comment) {
        Comment comment = (Comment) record;
        if (comment.getCommentRecordID() != null) {
          contentID = Integer.toString(comment.getCommentRecordID().getID());
        } else {
          contentID = recordID;
        }
        if (comment.getContent() != null) {
          content.append(comment.getContent()).append(" ");
        }
      } else if (record instanceof Issue) {
        Issue issue = (Issue) record;
        contentID = recordID;
        if (issue.getDescription() != null) {
          content.append(issue.getDescription()).append(" ");
        }
        if (issue.getName() != null) {
          content.append(issue.getName()).append(" ");
        }
        if (issue.getIssueID() != null) {
          content.append(issue.getIssueID().toString()).append(" ");
        }
      } else if (record instanceof Project) {
        Project project = (Project) record;
        contentID = recordID;
        if (project.getDescription() != null) {
          content.append(project.getDescription()).append(" ");
        }
      } else if (record instanceof User) {
        User user = (User) record;
        contentID = recordID;
        if (user.getName() != null) {
          content.append(user.getName()).append(" ");
        }
      } else if (record instanceof Iteration) {
        Iteration iteration = (Iteration) record;
        contentID = recordID;
        if (iteration.getName() != null) {
          content.append(iteration.getName()).append(" ");
        }
      } else if (record instanceof Time) {
        Time time = (Time) record;
        if (time.getIssueID() != null) {
          contentID = Integer.toString(time.getIssueID().getID());
        } else {
          contentID = recordID;
        }
        if (time.getName() != null) {
          content.append(time.getName()).append(" ");
        }
      } else if (record instanceof Release) {
        Release release = (Release) record;
        contentID = recordID;
        if (release.getName() != null) {
          content.append(release.getName()).append(" ");
        }
      }

      // Records of other types, or with none of their text fields set, are not indexed. In
      // non-quick mode any earlier document for them is then not deleted either.
      if (contentID != null && content != null && content.length() > 0) {
        Document doc = new Document();
        // Both IDs are stored untokenized, so the delete term and the search results match the
        // exact ID string. The content field is tokenized from a reader.
        doc.add(new Field("record_id", recordID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("content_id", contentID, Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("content", new StringReader(content.toString())));
        if (quick) {
          getWriter().addDocument(doc);
        } else {
          // Opening the writer next closes this reader, which writes the deletion before the new
          // document is added. Quick mode skips the delete and leaves the writer open for the next
          // record.
          getReader().deleteDocuments(new Term("record_id", recordID));
          getWriter().addDocument(doc);
          closeWriter();
        }
        operationCount++;
      }
    }
  }
}
