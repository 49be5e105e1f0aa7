/*
 * Stores tracker records in an SQL database and answers record searches, using a connection source
 * that subclasses supply through getDatabaseResourceProvider. Two nested enums describe the
 * schema: RecordFieldMap ties each record field to a table and column, and RecordMapping groups
 * those per record type. With them, generic code builds INSERT, UPDATE and multi-table SELECT
 * statements for any type and converts values both ways through setUpdateParameter and
 * getLoadIndex. Public methods each take a provider, dispose it in a finally block and rethrow SQL
 * failures unchecked. Searches return ids only, which callers then pass to loadRecords, while an
 * optional full-text indexer is delayed on access and updated on save.
 */
package syrelor.server.persistence;

import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.id.SequenceNumber;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Comment;
import syrelor.data.record.Component;
import syrelor.data.record.Defect;
import syrelor.data.record.Forum;
import syrelor.data.record.Frequency;
import syrelor.data.record.History;
import syrelor.data.record.Impediment;
import syrelor.data.record.Importance;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Notification;
import syrelor.data.record.Organization;
import syrelor.data.record.Product;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.Role;
import syrelor.data.record.Severity;
import syrelor.data.record.State;
import syrelor.data.record.Story;
import syrelor.data.record.SubTask;
import syrelor.data.record.Subscription;
import syrelor.data.record.Support;
import syrelor.data.record.Task;
import syrelor.data.record.Template;
import syrelor.data.record.TestCase;
import syrelor.data.record.Time;
import syrelor.data.record.Topic;
import syrelor.data.record.Urgency;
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
import syrelor.util.Base64;
import syrelor.util.MD5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.json.JSONArray;

/** This class is a base implementation of a persistence provider that is based on an SQL database.  */
public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {

    /**
     * Logger named after the runtime class, because getClass is resolved on the concrete subclass
     * instance rather than on this abstract class.
     */
    private Log log = LogFactoryImpl.getLog(getClass());

    /**
     * Cached configuration. It stays null until getSystemConfiguration first reads the table or
     * setSystemConfiguration stores one, and this class never reloads it afterwards.
     */
    private SystemConfiguration config = null;

    /**
     * Quote strings placed around some table and column names in generated SQL. They are empty by
     * default, so names go out bare, and subclasses set them through setDelimiters. Only
     * statements that concatenate them are affected; many search queries use fixed, unquoted
     * names.
     */
    private String delimiterLeft = "";
    private String delimiterRight = "";

    /**
     * Age limit in days for closed issues and projects when a search excludes old verified ones.
     * It starts at 7 and is refreshed from the configuration on every getSystemConfiguration call,
     * so searches use the value seen by the last such call.
     */
    private int daysToShowOldIssues = 7;

    /**
     * Optional full-text indexer. Every use checks it for null first, so the class works with no
     * indexer at all.
     */
    private TrackerFullTextIndexer indexer;

    /**
     * When false, saveRecord still writes to the database but skips updateIndex; the indexer delay
     * is still requested.
     */
    private boolean liveIndexing = true;

    private static final int MAX_RECORDS_LOADED = 100;

    /** Time in milliseconds by which indexing is delayed after a record is accessed. */
	private static long INDEXER_DELAY=2500;
	
	   /**
	    * Runs once, when the class loads. It tries to load the named helper class through this
	    * class's loader and, if that succeeds, assigns INDEXER_DELAY. A ClassNotFoundException
	    * leaves the initial value in place.
	    */
	   static
	   {

		   // if the TestHelper is found, this is being run from a test
		   try
		   {
			   GenericSQLDatabase.class.getClassLoader().loadClass("syrelor.TrackerTestHelper");
			   INDEXER_DELAY=2500;
		   }
		   catch (ClassNotFoundException ex) 
		   {
			   // not running from a test; keep the default delay
		   }
	   }

    /**
     * Returns the indexer installed by setIndexer, or null before that and after close.
     */
    public TrackerFullTextIndexer getFullTextIndexer() {
        return indexer;
    }

    /**
     * Does no work. The connection comes later from the subclass's getDatabaseResourceProvider,
     * and the indexer from setIndexer.
     */
    protected GenericSQLDatabase() throws ConnectException {
    }

    /** Get a connection to the desired database. All interactions will take place through this connection. */
    public abstract DatabaseResourceProvider getDatabaseResourceProvider();

    /**
     * Takes effect on the next saveRecord call. Records saved while it is off are not reindexed by
     * this class when it is turned back on.
     */
    public void setLiveIndexing(boolean live) {
        this.liveIndexing = live;
    }

    public boolean isLiveIndexing() {
        return liveIndexing;
    }

    /**
     * Affects every statement built after the call. Load statements already cached in loadQueries
     * keep the delimiters that were current when they were first generated, so this should be
     * called before any record is loaded.
     */
    protected void setDelimiters(String delimiterLeft, String delimiterRight) {
        this.delimiterLeft = delimiterLeft;
        this.delimiterRight = delimiterRight;
    }

    /**
     * Closes the previous indexer before replacing it. A close failure is only logged, and the new
     * indexer is installed regardless.
     */
    protected void setIndexer(TrackerFullTextIndexer indexer) throws ConnectException {
        try {
            if (this.indexer != null) {
                this.indexer.close();
            }
        } catch (IOException e) {
            log.error("Trouble shutting down the indexer", e);
        }
        this.indexer = indexer;
    }

    /**
     * Closes the indexer and clears the reference, so later calls skip all indexing. If close
     * throws, the error is logged and the field keeps the old indexer, because the assignment sits
     * inside the try.
     */
    public void close() {
        try {
            if (indexer != null) {
                indexer.close();
            }
            indexer = null;
        } catch (IOException e) {
            log.error("Trouble shutting down the indexer", e);
        }
    }

    /**
     * Loads the configuration on first use and caches it. Each row's option name is looked up as a
     * field, and its text is parsed according to that field's converter. Only boolean, integer and
     * string-list fields are filled; rows for other converter kinds are read but ignored.
     */
    public SystemConfiguration getSystemConfiguration() {
        if (config == null) {
            config = new SystemConfiguration();

            DatabaseResourceProvider db = getDatabaseResourceProvider();
            try {
                PreparedStatement statement = db.prepareStatement("SELECT " + delimiterLeft + "option" + delimiterRight +
                                                                  ", " + delimiterLeft + "value" + delimiterRight +
                                                                  " FROM " + delimiterLeft + "system_configuration" +
                                                                  delimiterRight);
                ResultSet r = db.executeQuery(statement);
                while (r.next()) {
                    String option = r.getString(1);
                    String value = r.getString(2);

                    try {
                        // An unknown option makes lookupField fail or return something unusable.
                        // The exception lands in the catch below, which drops only this row, so
                        // one bad row does not stop the rest from loading.
                        TrackerDataField.Field field = TrackerDataField.Field.lookupField(option);

                        if (field.getConverter() == TrackerDataField.CONVERT_BOOLEAN) {
                            // Boolean parsing yields true only for the text "true" in any letter
                            // case; anything else, including null, becomes false.
                            Boolean booleanValue = new Boolean(value);
                            config.setField(field, booleanValue);
                        } else if (field.getConverter() == TrackerDataField.CONVERT_INTEGER) {
                            // A non-numeric value throws NumberFormatException here. The outer
                            // handler catches it, so the field simply stays unset.
                            Integer integerValue = new Integer(value);
                            config.setField(field, integerValue);
                        } else if (field.getConverter() == TrackerDataField.CONVERT_LIST_STRING) {
                            List<String> stringList = new ArrayList<String>();
                            try {
                                // List values are stored as JSON arrays, and each element is
                                // turned into its string form. A malformed array prints its stack
                                // trace and stores whatever elements were read before the failure,
                                // possibly none.
                                JSONArray array = new JSONArray(value);
                                int length = array.length();
                                for (int i = 0; i < length; i++) {
                                    stringList.add(array.get(i).toString());
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            config.setField(field, stringList);
                        }
                    } catch (Exception e) {
                        // Option isn't a valid configuration option
                    }
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                // dispose is called whether the query succeeds or fails, so a failed read still
                // releases the provider before the RuntimeException leaves.
                db.dispose();
            }
        }

        // This runs on every call, not only the first. A configuration stored through
        // setSystemConfiguration therefore updates the age limit used by issue and project
        // searches the next time this method is called.
        daysToShowOldIssues = config.getDaysToShowOldIssues();

        return config;
    }

    /**
     * Replaces the cached configuration first, then writes each non-null boolean, integer or
     * string-list field as an upsert: a SELECT on the option name decides between UPDATE and
     * INSERT. Fields left null, and fields of any other converter kind, leave their existing rows
     * untouched, so nothing is ever deleted here.
     */
    public void setSystemConfiguration(SystemConfiguration config) {
        this.config = config;

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            PreparedStatement insertStatement = db.prepareStatement("INSERT INTO " + delimiterLeft + "system_configuration" + delimiterRight +
                                                                    " (" + delimiterLeft + "option" + delimiterRight + ", " +
                                                                    delimiterLeft + "value" + delimiterRight + ")" +
                                                                    " VALUES (?, ?)");

            PreparedStatement updateStatement = db.prepareStatement("UPDATE " + delimiterLeft + "system_configuration" + delimiterRight +
                                                                    " SET " + delimiterLeft + "value" + delimiterRight + " = ?" +
                                                                    " WHERE " + delimiterLeft + "option" + delimiterRight + " = ?");

            PreparedStatement checkStatement = db.prepareStatement("SELECT " + delimiterLeft + "option" + delimiterRight +
                                                                   " FROM " + delimiterLeft + "system_configuration" + delimiterRight +
                                                                   " WHERE " + delimiterLeft + "option" + delimiterRight + " = ?");
            ResultSet checkSet = null;

            // The three prepared statements are reused for every field, so their parameters are
            // rebound before each execute.
            for (TrackerDataField.Field field : config.getFields()) {
                String option = field.getFieldName();
                String value = null;
                boolean save = false;

                if (field.getConverter() == TrackerDataField.CONVERT_BOOLEAN) {
                    if (config.getField(field) != null) {
                        value = ((Boolean)config.getField(field)).toString();
                        save = true;
                    }
                } else if (field.getConverter() == TrackerDataField.CONVERT_INTEGER) {
                    if (config.getField(field) != null) {
                        value = ((Integer)config.getField(field)).toString();
                        save = true;
                    }
                } else if (field.getConverter() == TrackerDataField.CONVERT_LIST_STRING) {
                    if (config.getField(field) != null) {
                        // Lists are written as a JSON array string, the same format
                        // getSystemConfiguration parses back; for example, a list of a and b
                        // becomes ["a","b"].
                        JSONArray array = new JSONArray();

                        List<String> values = (List)config.getField(field);
                        for (String stringValue : values) {
                            array.put(stringValue);
                        }

                        value = array.toString();
                        save = true;
                    }
                }

                if (save) {
                    checkStatement.setString(1, option);
                    checkSet = db.executeQuery(checkStatement);
                    // An existing row for the option is updated in place; otherwise a new row is
                    // inserted, so each option keeps at most one row through this method.
                    if (checkSet.next()) {
                        updateStatement.setString(1, value);
                        updateStatement.setString(2, option);
                        db.executeUpdate(updateStatement);
                    } else {
                        insertStatement.setString(1, option);
                        insertStatement.setString(2, value);
                        db.executeUpdate(insertStatement);
                    }

                    // The check result is closed after each field, so at most one of them is open
                    // at a time during the loop.
                    checkSet.close();
                    checkSet = null;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    /**
     * Returns the id of the user whose username and stored hash both match, or null when none
     * does. The stored form is the Base64 text of MD5 applied twice. A PLAIN password is therefore
     * hashed twice here, a DOUBLE_MD5 value is used as given, and any other type is rejected
     * before a connection is taken.
     */
    public RecordID authenticate(String username, byte[] hash, PasswordType passwordType) {
        // Determine which hashing method we're using
        byte[] passwordBytes = hash;
        if (passwordType == PLAIN) {
            passwordBytes = MD5.digestBytes(MD5.digestBytes(passwordBytes));
        } else if (passwordType != DOUBLE_MD5) {
            throw new UnsupportedOperationException("Password type '" + passwordType + "' is not supported.");
        }

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            // Joins the user table to the record table on id, so the deleted flag on the shared
            // record row can be tested. Users whose enabled flag is not 1, or whose record is not
            // at deleted = 0, do not match.
            String sql = "SELECT u." + RecordFieldMap.USER_ID.fieldName +
                         " FROM " + delimiterLeft + RecordFieldMap.USER_ID.tableName + delimiterRight + " AS u," +
                         " " + delimiterLeft + RecordFieldMap.RECORD_ID.tableName + delimiterRight + " AS r" +
                         " WHERE u." + RecordFieldMap.USER_USERNAME.fieldName + " = ?" +
                         " AND u.password_hash = ?" +
                         " AND u.id = r.id" +
                         " AND u.enabled = 1" +
                         " AND r.deleted = 0";

            PreparedStatement statement = db.prepareStatement(sql);
            statement.setString(1, username);
            statement.setString(2, Base64.encode(passwordBytes));

            ResultSet r = db.executeQuery(statement);
            // With no matching row, the method returns null rather than throwing. If several rows
            // matched, only the first id is used.
            if (!r.next()) {
                return null;
            }
            return RecordID.getInstance(r.getInt(1));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    /**
     * Stores the password in the same double-MD5, Base64 form that authenticate compares. A PLAIN
     * password set here will therefore authenticate with the same PLAIN text. An id with no user
     * row updates nothing and raises no error.
     */
    public void setPassword(RecordID id, byte[] hash, PasswordType passwordType) {
        // Determine which hashing method we're using
        byte[] passwordBytes = hash;
        if (passwordType == PLAIN) {
            passwordBytes = MD5.digestBytes(MD5.digestBytes(passwordBytes));
        } else if (passwordType != DOUBLE_MD5) {
            throw new UnsupportedOperationException("Password type '" + passwordType + "' is not supported.");
        }

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            String sql = "UPDATE " + delimiterLeft + RecordFieldMap.USER_ID.tableName + delimiterRight + " SET" +
                         " password_hash = ?" +
                         " WHERE " + RecordFieldMap.USER_ID.fieldName + " = ?";

            PreparedStatement statement = db.prepareStatement(sql);
            statement.setString(1, Base64.encode(passwordBytes));
            statement.setInt(2, id.getID());

            db.executeUpdate(statement);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    public String getPersistenceVersion() {
        return TrackerPersistenceVersion.PERSISTENCE_VERSION;
    }

    /**
     * Each case takes the larger of the stored counter and the highest value already present in
     * the data, so values stay ahead of rows written without the counter. With reserve, the
     * counter is advanced and the new value returned; without it, the current maximum is returned
     * and nothing changes. Any other sequence type falls through to null.
     */
    public SequenceNumber getSequenceNumber(SequenceType type, boolean reserve) {
        switch (type) {
            case RECORD_ID:
                // Example: sequence.id_sequence is 150 and the largest record id is 162. The UNION
                // sorted descending yields 162 first, so a reserving call stores and returns 163,
                // while a non-reserving call returns 162.
                return RecordID.getInstance(
                  selectSequenceID("SELECT id_sequence AS number FROM sequence UNION " +
                                   "SELECT max(id) AS number FROM " + delimiterLeft + "record" + delimiterRight + " " +
                                   "ORDER BY number DESC", "UPDATE sequence SET id_sequence = ?", reserve));
            case ISSUE_NUMBER:
                return new IssueNumber(
                  selectSequenceID("SELECT issue_id_sequence AS number FROM sequence UNION " +
                                   "SELECT max(issue_id) AS number FROM " + delimiterLeft + "issue" + delimiterRight + " " +
                                   "ORDER BY number DESC", "UPDATE sequence SET issue_id_sequence = ?", reserve));
            case REVISION_NUMBER:
                return new RevisionNumber(
                  selectSequenceID("SELECT revision_sequence AS number FROM sequence UNION " +
                                   "SELECT max(revision) AS number FROM " + delimiterLeft + "record" + delimiterRight + " " +
                                   "ORDER BY number DESC", "UPDATE sequence SET revision_sequence = ?", reserve));
        }

        return null;
    }

    /**
     * Lists the ids of every user row that has a matching record row, in the order the database
     * returns them. There is no filter on enabled or deleted, so disabled and deleted users are
     * included.
     */
    public List<RecordID> getAllUserIDs() {
        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            try {
                // Create a query for all user records
                StringBuffer sql = new StringBuffer("SELECT r.id FROM " + delimiterLeft + "user" + delimiterRight + " AS u, record AS r WHERE u.id = r.id");

                // Create the prepared statement
                PreparedStatement statement = db.prepareStatement(sql.toString());

                // Run the query
                ResultSet result = db.executeQuery(statement);

                // Load the records returned
                ArrayList<RecordID> recordList = new ArrayList<RecordID>();
                while (result.next()) {
                    recordList.add(RecordID.getInstance(result.getInt("id")));
                }

                return recordList;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        } finally {
            db.dispose();
        }
    }

    /**
     * Returns the license text of the given user, which is null when the column is NULL. A missing
     * user row is turned into an SQLException, so it leaves as a RuntimeException.
     */
    public String getUserLicense(RecordID userID) {
        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            PreparedStatement getStatement = db.prepareStatement("SELECT license FROM " + delimiterLeft + "user" + delimiterRight + " " +
                                                                 "WHERE " + RecordFieldMap.USER_ID.fieldName + " = ?");
            getStatement.setInt(1, userID.getID());

            ResultSet getSet = db.executeQuery(getStatement);
            if (!getSet.next()) {
                throw new SQLException("Couldn't get the license.");
            }

            return getSet.getString(1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    /**
     * Updates only the license column. An unknown id changes no row and reports nothing.
     */
    public void setUserLicense(RecordID userID, String license) {
        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            String sql = "UPDATE " + delimiterLeft + "user" + delimiterRight + " SET license = ? " +
                         "WHERE " + RecordFieldMap.USER_ID.fieldName + " = ?";
            PreparedStatement statement = db.prepareStatement(sql);
            statement.setString(1, license);
            statement.setInt(2, userID.getID());

            db.executeUpdate(statement);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    /**
     * Empties every table this class writes. Each DELETE ignores its own errors, so a missing
     * table does not stop the rest. The sequence row is then seeded again and the full-text index
     * cleared, with an IOException from the index ignored.
     */
    public void clearPersistence() {
        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "comment" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "history" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "issue" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "state" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "iteration" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "iteration_stats" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "project" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "query" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "record" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "sequence" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "time" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "user" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "user_status" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "release" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "template" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "role" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "system_configuration" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "subscription" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "notification" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "message_template" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "attachment" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "attachment_data" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "inquiry" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "report" + delimiterRight);
            db.executeUpdateIgnoreErrors("DELETE FROM " + delimiterLeft + "custom_data" + delimiterRight);
            // Seeds the counters read by getSequenceNumber: record id and issue number at 100,
            // revision at 0. Reserving advances from these values unless the data already holds a
            // larger one.
            db.executeUpdateIgnoreErrors("INSERT INTO sequence (id_sequence, issue_id_sequence, revision_sequence) VALUES(100, 100, 0)");

            if (indexer != null) {
                try {
                    indexer.clearIndex();
                } catch (IOException e) {
                    // Errors while clearing the index are ignored
                }
            }
        } finally {
            db.dispose();
        }
    }

    /**
     * Inserts or updates depending on whether a record row with this id already exists, so callers
     * use one method for both. The indexer is asked to hold off for INDEXER_DELAY milliseconds
     * before the write. With live indexing on, the saved record is then reindexed; an indexing
     * failure is only logged and the database write stays.
     */
    public void saveRecord(Record record) throws NullPointerException {
        if (indexer != null) {
            indexer.delayIndexUntil(System.currentTimeMillis() + INDEXER_DELAY);
        }

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            // RECORD_MODIFIED_DATE.tableName is the record table, so this checks for the base row
            // that every record type has.
            String sql = "SELECT " + RecordFieldMap.RECORD_ID.fieldName +
                         " FROM " + delimiterLeft + RecordFieldMap.RECORD_MODIFIED_DATE.tableName + delimiterRight +
                         " WHERE " + RecordFieldMap.RECORD_ID.fieldName + " = ?";
            PreparedStatement statement = db.prepareStatement(sql);
            // A record whose getID() is null throws NullPointerException here, before anything is
            // written, as the throws clause advertises.
            statement.setInt(1, record.getID().getID());

            // An existing base row sends the record down the per-table UPDATE path; otherwise
            // every table of its mapping gets a new INSERT.
            if (db.executeQuery(statement).next()) {
                saveRecord(db, record);
            } else {
                createRecord(db, record);
            }

            try {
                if (indexer != null && liveIndexing) {
                    indexer.updateIndex(record);
                }
            } catch (Exception e) {
                log.error(record.toString(), e);
            }
        } catch (SQLException e) {
            log.error(record.toString(), e);
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    /**
     * Updates only revision and modified date on the base record row, without rewriting the
     * type-specific tables or custom data. The indexer delay is requested before the null check,
     * so even a rejected call pushes indexing back. An id with no row updates nothing, silently.
     */
    public void touchRecord(RecordID recordID, RevisionNumber revisionNumber, Date modifiedDate) throws NullPointerException {
        if (indexer != null) {
            indexer.delayIndexUntil(System.currentTimeMillis() + INDEXER_DELAY);
        }

        if (recordID == null || revisionNumber == null || modifiedDate == null) {
            throw new NullPointerException("Null parameters are not allowed");
        }
        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            String sql = "UPDATE " + delimiterLeft + RecordFieldMap.RECORD_MODIFIED_DATE.tableName + delimiterRight + " SET ";
            sql += delimiterLeft + RecordFieldMap.RECORD_REVISION.fieldName + delimiterRight + " = ?, ";
            sql += delimiterLeft + RecordFieldMap.RECORD_MODIFIED_DATE.fieldName + delimiterRight + " = ? ";
            sql += "WHERE " + delimiterLeft + RecordFieldMap.RECORD_ID.fieldName + delimiterRight + " = ?";
            PreparedStatement statement = db.prepareStatement(sql);

            statement.setInt(1, revisionNumber.getNumber());
            // The modified date is stored as a full timestamp, so the time of day is kept.
            statement.setTimestamp(2, toTimestamp(modifiedDate));
            statement.setInt(3, recordID.getID());

            db.executeUpdate(statement);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    /**
     * Returns null when no record row exists for the id. SQL failures are logged with the id and
     * rethrown unchecked.
     */
    public Record loadRecord(RecordID recordID) throws NullPointerException {
        if (indexer != null) {
            indexer.delayIndexUntil(System.currentTimeMillis() + INDEXER_DELAY);
        }

        if (recordID == null) throw new NullPointerException("Null parameters are not allowed");

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            return loadRecord(db, recordID);
        } catch (SQLException e) {
            log.error("Unable to load record: " + recordID);
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    /**
     * The result follows the order of the given ids and leaves out ids that have no record. A null
     * list throws NullPointerException when the private overload asks for its size.
     */
    public List<Record> loadRecords(List<RecordID> recordIDs) throws NullPointerException {
        if (indexer != null) {
            indexer.delayIndexUntil(System.currentTimeMillis() + INDEXER_DELAY);
        }

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            List<Record> records = loadRecords(db, recordIDs);
            return records;
        } catch (SQLException e) {
            log.error("Unable to load records: " + recordIDs);
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

    // ======================================================================
    //
    // Private Methods
    //
    // ======================================================================

    private Record loadRecord(DatabaseResourceProvider db, RecordID recordID) throws SQLException {
        // Reads the stored type first, because the type decides which mapping, and so which
        // tables, the full load needs. An id with no record row yields null.
        Record record = null;

        PreparedStatement statement = db.prepareStatement("SELECT type FROM record WHERE id = ?");
        statement.setInt(1, recordID.getID());
        ResultSet result = db.executeQuery(statement);
        if (result.next()) {
            TrackerDataObject.Type type = TrackerDataObject.Type.lookupType(result.getString(1));
            List<Record> records = loadRecords(db, type, new RecordID[] { recordID });
            // Any result other than exactly one record leaves null. For example, if the type's own
            // table lacks the row, the inner join returns nothing.
            if (records.size() == 1) {
                record = records.get(0);
            }
        }
        db.cleanup(statement);
        db.cleanup(result);

        return record;
    }

    /**
     * Loads ids of mixed types in two passes. First it groups the ids by the type stored in the
     * record table; then it loads each type group with one multi-table query per batch. Finally it
     * puts the records back into input order. Ids missing from the record table, or missing their
     * type row, are dropped.
     */
    private List<Record> loadRecords( DatabaseResourceProvider db, List<RecordID> recordIDs ) throws SQLException
    {
        Map<TrackerDataObject.Type, List<RecordID>> recordTypes = new HashMap<TrackerDataObject.Type, List<RecordID>>();
        Map<RecordID, Record> mappedRecords = new HashMap<RecordID, Record>();

        int size = recordIDs.size();

        // Record types are looked up in batches of at most 100 ids
        for (int offset = 0; offset < size; offset += 100)
        {
            // Batches hold at most 100 ids, which bounds the number of placeholders per statement.
            // For 250 ids the offsets 0, 100 and 200 give sizes 100, 100 and 50.
            int batchSize = ((offset + 100) <= size) ? 100 : (size - offset);

            StringBuffer sb = new StringBuffer();
            sb.append( "SELECT id, type FROM record WHERE id IN (" );

            for (int i = 0; i < batchSize; i++ )
            {
                if (i > 0)
                    sb.append( ", " );

                sb.append( "?" );
            }
            sb.append( ")" );

            PreparedStatement statement = db.prepareStatement( sb.toString() );

            for (int i = 0; i < batchSize; i++ )
            {
                RecordID recordID = recordIDs.get( i + offset );
                statement.setInt( i + 1, recordID.getID() );
            }

            ResultSet result = db.executeQuery( statement );

            while (result.next())
            {
                // An id listed twice in the input gets two placeholders, but the database returns
                // its row only once, so each id enters its type group once.
                RecordID recordID = new RecordID( result.getInt( 1 ) );
                TrackerDataObject.Type type = TrackerDataObject.Type.lookupType( result.getString( 2 ) );

                List<RecordID> typeRecords = recordTypes.get( type );

                if (typeRecords == null)
                {
                    typeRecords = new ArrayList<RecordID>();
                    recordTypes.put( type, typeRecords );
                }

                typeRecords.add( recordID );
            }

            db.cleanup( statement );
            db.cleanup( result );
        }

        for (Map.Entry<TrackerDataObject.Type, List<RecordID>> entry : recordTypes.entrySet())
        {
            List<RecordID> recordIDList = entry.getValue();
            TrackerDataObject.Type type = entry.getKey();

            int typeCount = recordIDList.size();

            for (int offset = 0; offset < typeCount; offset += 100)
            {
                // Each type group is split again into batches of at most 100, so the number of
                // distinct cached statement shapes per mapping stays bounded by the batch size.
                int typeBatchSize = ((offset + 100) <= typeCount) ? 100 : (typeCount - offset);
                RecordID[] idArray = new RecordID[typeBatchSize];

                for (int i = 0; i < typeBatchSize; i++ )
                {
                    idArray[i] = recordIDList.get( i + offset );
                }

                List<Record> records = loadRecords( db, type, idArray );

                for (Record record : records)
                {
                    mappedRecords.put( record.getID(), record );
                }
            }
        }

        List<Record> sortedRecords = new ArrayList<Record>();

        // Rebuilding from the input list restores the caller's order, which the grouping by type
        // lost. An input id listed twice appears twice, both entries pointing to the same loaded
        // object.
        for (RecordID recordID : recordIDs)
        {
            Record record = mappedRecords.get( recordID );

            if (record != null)
                sortedRecords.add( record );
        }

        return sortedRecords;
    }

    /**
     * Turns the field maps loaded for one type into Record objects. The stored type picks the
     * concrete class, then every mapped field and the custom-data map are copied in. A type not
     * covered by the chain below yields no record, so its ids drop out of the result without an
     * error.
     */
    private List<Record> loadRecords( DatabaseResourceProvider db, TrackerDataObject.Type type, RecordID[] recordIDs )
        throws SQLException
    {
        List<Record> records = new ArrayList<Record>();
        RecordMapping mapping = RecordMapping.lookupRecordMapping( type );

        Map<RecordID, Map<TrackerDataField.Field, Object>> recordMaps = loadRecords( db, mapping, recordIDs );

        for (Map.Entry<RecordID, Map<TrackerDataField.Field, Object>> entry : recordMaps.entrySet())
        {
            Record record = null;
            RecordID recordID = entry.getKey();
            Map<TrackerDataField.Field, Object> recordData = entry.getValue();

            // The concrete class is chosen from the type stored in the row, not from the type that
            // was requested.
            TrackerDataObject.Type recordType = (TrackerDataObject.Type) recordData.get( Record.DATA_TYPE );
            RecordMapping recordMapping = RecordMapping.lookupRecordMapping( type );

            if (User.TYPE == recordType)
            {
                record = new User( recordID );
            }
            else if (UserStatus.TYPE == recordType)
            {
                record = new UserStatus( recordID );
            }
            else if (Defect.TYPE == recordType)
            {
                record = new Defect( recordID );
            }
            else if (Story.TYPE == recordType)
            {
                record = new Story( recordID );
            }
            else if (Support.TYPE == recordType)
            {
                record = new Support( recordID );
            }
            else if (Topic.TYPE == recordType)
            {
                record = new Topic( recordID );
            }
            else if (Task.TYPE == recordType)
            {
                record = new Task( recordID );
            }
            else if (TestCase.TYPE == recordType)
            {
                record = new TestCase( recordID );
            }
            else if (Impediment.TYPE == recordType)
            {
                record = new Impediment( recordID );
            }
            else if (Template.TYPE == recordType)
            {
                record = new Template( recordID );
            }
            else if (State.TYPE == recordType)
            {
                record = new State( recordID );
            }
            else if (Release.TYPE == recordType)
            {
                record = new Release( recordID );
            }
            else if (Inquiry.TYPE == recordType)
            {
                record = new Inquiry( recordID );
            }
            else if (Iteration.TYPE == recordType)
            {
                record = new Iteration( recordID );
            }
            else if (IterationStats.TYPE == recordType)
            {
                record = new IterationStats( recordID );
            }
            else if (Project.TYPE == recordType)
            {
                record = new Project( recordID );
            }
            else if (Product.TYPE == recordType)
            {
                record = new Product( recordID );
            }
            else if (Forum.TYPE == recordType)
            {
                record = new Forum( recordID );
            }
            else if (Component.TYPE == recordType)
            {
                record = new Component( recordID );
            }
            else if (Organization.TYPE == recordType)
            {
                record = new Organization( recordID );
            }
            else if (Query.TYPE == recordType)
            {
                record = new Query( recordID );
            }
            else if (History.TYPE == recordType)
            {
                record = new History( recordID );
            }
            else if (Comment.TYPE == recordType)
            {
                record = new Comment( recordID );
            }
            else if (Report.TYPE == recordType)
            {
                record = new Report( recordID );
            }
            else if (Subscription.TYPE == recordType)
            {
                record = new Subscription( recordID );
            }
            else if (Notification.TYPE == recordType)
            {
                record = new Notification( recordID );
            }
            else if (MessageTemplate.TYPE == recordType)
            {
                record = new MessageTemplate( recordID );
            }
            else if (Time.TYPE == recordType)
            {
                record = new Time( recordID );
            }
            else if (Role.TYPE == recordType)
            {
                record = new Role( recordID );
            }
            else if (Attachment.TYPE == recordType)
            {
                record = new Attachment( recordID );
            }
            else if (AttachmentData.TYPE == recordType)
            {
                record = new AttachmentData( recordID );
            }

            // Every field of the mapping is set, including the inherited record columns. Values
            // come straight from getLoadIndex, so a NULL column arrives as the field's default
            // value.
            if (record != null)
            {
                for (RecordFieldMap fieldMap : recordMapping.fields)
                    record.setField( fieldMap.field, recordData.get( fieldMap.field ) );

                // Custom data is always a map. It is empty when the record has no custom_data
                // rows, and always empty for history entries, whose load skips that table.
                record.setField( Record.RECORD_CUSTOM_DATA, recordData.get( Record.RECORD_CUSTOM_DATA ) );

                records.add( record );
            }
        }

        return records;
    }

    /**
     * Dispatches on the search's runtime class through a chain of instanceof tests, and the first
     * match wins. If one search class extends another, the subclass test must come first. A search
     * of any other class returns null rather than an empty list, and the provider is disposed
     * after the chosen finder returns.
     */
    @Override
    public List<RecordID> findRecords( RecordSearch recordSearch )
    {
        if (indexer != null)
            indexer.delayIndexUntil( System.currentTimeMillis() + INDEXER_DELAY );

        DatabaseResourceProvider db = getDatabaseResourceProvider();

        try
        {
            if (recordSearch instanceof CommentSearch)
                return findComments( db, (CommentSearch) recordSearch );

            if (recordSearch instanceof AttachmentSearch)
                return findAttachments( db, (AttachmentSearch) recordSearch );

            if (recordSearch instanceof HistorySearch)
                return findHistory( db, (HistorySearch) recordSearch );

            // Issue searches enter with no option; findIssues itself reruns with its internal
            // options to add subtask results.
            if (recordSearch instanceof IssueSearch)
                return findIssues( db, (IssueSearch) recordSearch, null );

            if (recordSearch instanceof IterationSearch)
                return findIterations( db, (IterationSearch) recordSearch );

            if (recordSearch instanceof IterationStatsSearch)
                return findIterationStats( db, (IterationStatsSearch) recordSearch );

            if (recordSearch instanceof NotificationSearch)
                return findNotifications( db, (NotificationSearch) recordSearch );

            if (recordSearch instanceof ModifiedRecordSearch)
                return findModifiedRecords( db, (ModifiedRecordSearch) recordSearch );

            if (recordSearch instanceof RecordTreeSearch)
                return findRecordTreeRecords( db, (RecordTreeSearch) recordSearch );

            if (recordSearch instanceof ProjectSearch)
                return findProjects( db, (ProjectSearch) recordSearch );

            if (recordSearch instanceof MessageTemplateSearch)
                return findMessageTemplates( db, (MessageTemplateSearch) recordSearch );

            if (recordSearch instanceof TemplateSearch)
                return findTemplates( db, (TemplateSearch) recordSearch );

            if (recordSearch instanceof ReleaseSearch)
                return findReleases( db, (ReleaseSearch) recordSearch );

            if (recordSearch instanceof QuerySearch)
                return findQueries( db, (QuerySearch) recordSearch );

            if (recordSearch instanceof InquirySearch)
                return findInquiries( db, (InquirySearch) recordSearch );

            if (recordSearch instanceof ReportSearch)
                return findReports( db, (ReportSearch) recordSearch );

            if (recordSearch instanceof UserSearch)
                return findUsers( db, (UserSearch) recordSearch );

            if (recordSearch instanceof UserStatusSearch)
                return findUserStatus( db, (UserStatusSearch) recordSearch );

            if (recordSearch instanceof RoleSearch)
                return findRoles( db, (RoleSearch) recordSearch );

            if (recordSearch instanceof SubscriptionSearch)
                return findSubscriptions( db, (SubscriptionSearch) recordSearch );

            if (recordSearch instanceof StateSearch)
                return findStates( db, (StateSearch) recordSearch );

            if (recordSearch instanceof TimeSearch)
                return findTimes( db, (TimeSearch) recordSearch );
        }
        catch (SQLException e)
        {
            throw new RuntimeException( e );
        }
        finally
        {
            db.dispose();
        }

        return null;
    }

    /**
     * Collects each distinct value stored under the key across all records. Records marked deleted
     * are included, because the joined record row is not filtered. The order is whatever the
     * database returns.
     */
    public List<String> getCustomData( String key )
    {
        DatabaseResourceProvider db = getDatabaseResourceProvider();

        try
        {
            List<String> strings = new ArrayList<String>();

            String sql = "SELECT DISTINCT c.value FROM custom_data AS c " +
                "LEFT JOIN record AS r ON c.record_id = r.id " +
                "WHERE c.name = ?";

            PreparedStatement statement = db.prepareStatement( sql );

            statement.setString( 1, key );

            ResultSet result = db.executeQuery( statement );

            while (result.next())
            {
                strings.add( result.getString( 1 ) );
            }

            return strings;
        }
        catch (SQLException e)
        {
            throw new RuntimeException( e );
        }
        finally
        {
            db.dispose();
        }
    }

    /**
     * Reads the first row of selectSQL as the current value. When reserving, it writes current
     * plus one through updateSQL and returns that. The method is synchronized on this instance, so
     * two callers in this process cannot both read the same value before either has written. The
     * update must change exactly one row, otherwise reserving fails.
     */
    private synchronized int selectSequenceID( String selectSQL, String updateSQL, boolean reserve )
    {
        DatabaseResourceProvider db = getDatabaseResourceProvider();

        try
        {
            PreparedStatement getStatement = db.prepareStatement( selectSQL );

            ResultSet getSet = db.executeQuery( getStatement );

            // An empty result is reported as an SQLException, so it leaves as a RuntimeException
            // like every other SQL failure here.
            if (!getSet.next())
                throw new SQLException( "Couldn't get the next sequence id." );

            // getInt returns 0 for SQL NULL, so a NULL first row reads as 0 and a reserve would
            // store 1.
            int currentID = getSet.getInt( 1 );

            if (!reserve)
                return currentID;

            int nextID = currentID + 1;

            PreparedStatement updateStatement = db.prepareStatement( updateSQL );

            updateStatement.setInt( 1, nextID );

            if (db.executeUpdate( updateStatement ) != 1)
                throw new SQLException( "Unable to update the sequence id" );

            return nextID;
        }
        catch (SQLException e)
        {
            throw new RuntimeException( e );
        }
        finally
        {
            db.dispose();
        }
    }

    // Cache of generated load statements, keyed by mapping name and id count
    private Map<String, String> loadQueries = new HashMap<String, String>();

    /**
     * Fetches raw field values for a batch of ids of one mapping with a single SELECT that
     * inner-joins all of the mapping's tables on id, then adds custom data from a second query.
     * The SQL text depends only on the mapping and the id count, so it is generated once per pair
     * and cached. The result follows the order of recordIDs, and ids without a row in every joined
     * table are absent.
     */
    private Map<RecordID, Map<TrackerDataField.Field, Object>> loadRecords( DatabaseResourceProvider db,
        RecordMapping mapping, RecordID[] recordIDs ) throws SQLException
    {
        Map<RecordID, Map<TrackerDataField.Field, Object>> maps =
            new HashMap<RecordID, Map<TrackerDataField.Field, Object>>();

        // Cache key example: a DEFECT mapping loaded with 3 ids is cached as DEFECT3, so a later
        // batch of 2 ids builds and caches a separate statement.
        String queryName = mapping.name() + recordIDs.length;
        String sql = loadQueries.get( queryName );

        if (sql == null)
        {
            StringBuffer sqlFields = new StringBuffer();
            StringBuffer sqlFrom = new StringBuffer();
            StringBuffer sqlWhere = new StringBuffer();

            int tableNum = 0;
            String lastTableAlias = null;

            // Tables come from getTableList, whose order is the key order of the mapping's
            // HashMap. That map is filled once and then only read, so the same order is seen here
            // and when columns are read back below. The positional column reads depend on this.
            for (String table : mapping.getTableList())
            {
                String tableAlias = "t" + tableNum;

                // Every table after the first is inner-joined to the table before it on id, so a
                // record missing a row in any of its tables is not returned at all.
                if (lastTableAlias != null)
                    sqlFrom.append( " INNER JOIN " );

                sqlFrom.append( delimiterLeft ).append( table ).append( delimiterRight ).append( " AS " ).append(
                    tableAlias );

                if (lastTableAlias != null)
                {
                    sqlFrom.append( " ON " ).append( delimiterLeft ).append( lastTableAlias ).append(
                        delimiterRight ).append( "." ).append( delimiterLeft ).append( "id" ).append(
                        delimiterRight );

                    sqlFrom.append( " = " ).append( delimiterLeft ).append( tableAlias ).append(
                        delimiterRight ).append( "." ).append( delimiterLeft ).append( "id" ).append(
                        delimiterRight );
                }

                // Only the first table carries the id filter; the joins pass it on to the others.
                // With empty delimiters, two tables and two ids, the result reads FROM record AS
                // t0 INNER JOIN issue AS t1 ON t0.id = t1.id WHERE t0.id IN (?, ?), with the
                // tables in getTableList order.
                if (lastTableAlias == null)
                {
                    sqlWhere.append( delimiterLeft ).append( tableAlias ).append( delimiterRight ).append(
                        "." ).append( delimiterLeft ).append( "id" ).append( delimiterRight );

                    // A single id gets = ? instead of IN (?). The binding step further down makes
                    // the same choice, so the two must stay in step.
                    if (recordIDs.length == 1)
                    {
                        sqlWhere.append( " = ?" );
                    }
                    else
                    {
                        int size = recordIDs.length;
                        sqlWhere.append( " IN (" );

                        for (int i = 0; i < size; i++ )
                        {
                            if (i > 0)
                                sqlWhere.append( ", " );

                            sqlWhere.append( "?" );
                        }

                        sqlWhere.append( ")" );
                    }
                }

                List<RecordFieldMap> fields = mapping.getFieldList( table );

                // Columns are listed table by table, in field-list order and qualified by alias.
                // The result loop walks them in exactly this order.
                for (RecordFieldMap field : fields)
                {
                    if (sqlFields.length() > 0)
                        sqlFields.append( ", " );

                    sqlFields.append( delimiterLeft ).append( tableAlias ).append( delimiterRight ).append( "." )
                        .append( delimiterLeft ).append( field.fieldName ).append( delimiterRight );
                }

                lastTableAlias = tableAlias;
                tableNum++ ;
            }

            StringBuffer sb = new StringBuffer();

            sb.append( "SELECT " );
            sb.append( sqlFields );
            sb.append( " FROM " );
            sb.append( sqlFrom );
            sb.append( " WHERE " );
            sb.append( sqlWhere );

            sql = sb.toString();
            loadQueries.put( queryName, sql );
        }

        // The cached text is prepared again on every call; only the SQL string is reused.
        PreparedStatement statement = db.prepareStatement( sql );

        if (recordIDs.length == 1)
        {
            statement.setInt( 1, recordIDs[0].getID() );
        }
        else
        {
            int size = recordIDs.length;

            for (int i = 0; i < size; i++ )
            {
                statement.setInt( i + 1, recordIDs[i].getID() );
            }
        }

        ResultSet result = db.executeQuery( statement );

        while (result.next())
        {
            // Column positions start at 1 and advance in the order the SELECT list was built.
            // Changing the order of one loop without the other would shift every later value to
            // the wrong field.
            int index = 1;
            Map<TrackerDataField.Field, Object> map = new HashMap<TrackerDataField.Field, Object>();

            for (String table : mapping.getTableList())
            {
                List<RecordFieldMap> fields = mapping.getFieldList( table );

                // Each table's id column maps to the same RECORD_ID field, so that key is written
                // once per joined table, each time with the same joined id.
                for (RecordFieldMap field : fields)
                    map.put( field.field, getLoadIndex( index++ , result, field ) );
            }

            Map<String, String> customData = new HashMap<String, String>();
            map.put( Record.RECORD_CUSTOM_DATA, customData );

            // The row is keyed by the id read through the mapping, not by the input array. This
            // depends on getLoadIndex returning a RecordID for the RECORD_ID column.
            RecordID recordID = (RecordID) map.get( Record.RECORD_ID );
            maps.put( recordID, map );
        }

        db.cleanup( result );
        db.cleanup( statement );

        // History entries get no custom data. The second query is skipped for that mapping, and
        // their custom-data map stays empty.
        if (mapping != RecordMapping.HISTORY)
        {
            // The custom-data statement depends only on the id count, so it is cached under a key
            // shared by all mappings, for example custom3 for three ids.
            String customQueryName = "custom" + recordIDs.length;
            String customSql = loadQueries.get( customQueryName );

            if (customSql == null)
            {
                StringBuffer sqlWhere = new StringBuffer();

                if (recordIDs.length == 1)
                {
                    sqlWhere.append( " = ?" );
                }
                else
                {
                    int size = recordIDs.length;
                    sqlWhere.append( " IN (" );

                    for (int i = 0; i < size; i++ )
                    {
                        if (i > 0)
                            sqlWhere.append( ", " );

                        sqlWhere.append( "?" );
                    }

                    sqlWhere.append( ")" );
                }

                StringBuffer sb = new StringBuffer();

                sb.append( "SELECT record_id, name, value FROM custom_data WHERE record_id" );
                sb.append( sqlWhere );

                customSql = sb.toString();
                loadQueries.put( customQueryName, customSql );
            }

            PreparedStatement customStatement = db.prepareStatement( customSql );

            if (recordIDs.length == 1)
            {
                customStatement.setInt( 1, recordIDs[0].getID() );
            }
            else
            {
                int size = recordIDs.length;

                for (int i = 0; i < size; i++ )
                {
                    customStatement.setInt( i + 1, recordIDs[i].getID() );
                }
            }

            ResultSet customResult = db.executeQuery( customStatement );

            while (customResult.next())
            {
                // Each custom_data row is added to the map of its record. This relies on the main
                // query having returned a row for every id that has custom data.
                RecordID recordID = new RecordID( customResult.getInt( 1 ) );

                Map<String, String> customData = (Map<String, String>) maps.get( recordID ).get(
                    Record.RECORD_CUSTOM_DATA );

                String key = customResult.getString( 2 );
                String value = customResult.getString( 3 );

                // Rows with a null name or value are skipped, so no custom key ever maps to null.
                if ((key != null) && (value != null))
                    customData.put( key, value );
            }

            db.cleanup( customResult );
            db.cleanup( customStatement );
        }

        // Reorders the maps to input order through a LinkedHashMap. An id repeated in the input
        // keeps its first position.
        Map<RecordID, Map<TrackerDataField.Field, Object>> sortedMaps =
            new LinkedHashMap<RecordID, Map<TrackerDataField.Field, Object>>();

        for (RecordID recordID : recordIDs)
        {
            Map<TrackerDataField.Field, Object> map = maps.get( recordID );

            if (map != null)
                sortedMaps.put( recordID, map );
        }

        return sortedMaps;
    }

	/**
	 * Inserts the record as one row per table of its type's mapping, each holding that table's
	 * columns and the same id, and then inserts its custom data. The id must already be set on the
	 * record, because it is written as an ordinary column rather than generated. Tables are
	 * written in getTableList order.
	 */
	private RecordID createRecord(DatabaseResourceProvider db, Record record) throws SQLException
   {
      RecordMapping rm = RecordMapping.lookupRecordMapping(record.getType());
      
      for (String table : rm.getTableList())
      {
         int parameter  = 1;
         List<RecordFieldMap> fields = rm.getFieldList(table);
         StringBuffer sqlQuery = new StringBuffer("INSERT INTO ").append(delimiterLeft).append(table).append(delimiterRight).append("(");
         String separator ="";

         // Build the query
         for (RecordFieldMap field : fields)
         {
	         sqlQuery.append(separator);
	         sqlQuery.append(field.fieldName);
	         separator=", ";
         }

         sqlQuery.append(") VALUES (");
         separator="";

         // Placeholders follow the same field list as the column names, so the n-th column
         // receives the n-th field's value from setUpdateParameter.
         for (RecordFieldMap field : fields)
         {
	         sqlQuery.append(separator);
	         sqlQuery.append("?");
	         separator=", ";
         }

         sqlQuery.append(")");


         // bind the parameters
         PreparedStatement statement = db.prepareStatement(sqlQuery.toString());

         for (RecordFieldMap field : fields)
         {
            setUpdateParameter(parameter++, statement, field, record);
         }

         // do the insert!
         db.executeUpdate(statement);
         db.cleanup(statement);
      }

      // Insert the CustomData      
      Set<String> keys = record.getCustomDataKeys();

      // Only non-blank values are inserted, and they are trimmed first. A key whose value is null
      // or only spaces leaves no row, which saveRecord later treats as an absent key.
      if (keys != null && keys.size() > 0)
      {
         PreparedStatement insertStatement = db.prepareStatement("INSERT INTO custom_data (record_id, name, value) VALUES (?, ?, ?)");
         // The record id is bound once and reused for every key; only the name and value change
         // between executes.
         insertStatement.setInt(1, record.getID().getNumber());

         for (String key : keys)
         {
            String value = record.getCustomData(key);
            if (value != null && value.trim().length()>0)
            {
            	insertStatement.setString(2,key);
            	insertStatement.setString(3, value.trim());
            	db.executeUpdate(insertStatement);
            } 
         }

         db.cleanup(insertStatement);
      }
      
      return record.getID();
   }

   /**
    * Rewrites every mapped column of each table with an UPDATE by id, then reconciles the
    * custom_data rows against the record's current keys. Each stored row is kept, updated when its
    * value changed, or deleted when its key is gone or its new value is blank; remaining keys are
    * inserted. Example: stored a=1, b=2 and record a=1, b blank, c=3 leave a unchanged, delete b
    * and insert c.
    */
   private RecordID saveRecord(DatabaseResourceProvider db, Record record) throws SQLException
   {
      RecordMapping rm = RecordMapping.lookupRecordMapping(record.getType());
      
      for (String table : rm.getTableList())
      {
         int parameter = 1;
         List<RecordFieldMap> fields = rm.getFieldList(table);
         StringBuffer sqlQuery = new StringBuffer("UPDATE ").append(delimiterLeft).append(table).append(delimiterRight).append(" SET ");
         String separator = " ";

         // Build the query
         for (RecordFieldMap field : fields)
         {
	         sqlQuery.append(separator);
	         sqlQuery.append(delimiterLeft).append(field.fieldName).append(delimiterRight);
	         sqlQuery.append(" = ?");
	         separator=", ";
         }

         // The id binds to the parameter after the last SET column, so for a table with three
         // fields it is parameter 4.
         sqlQuery.append(" WHERE id = ?");

         // Bind the parameters
         PreparedStatement statement = db.prepareStatement(sqlQuery.toString());

         for (RecordFieldMap field : fields)
         {
            setUpdateParameter(parameter++, statement, field, record);
         }

         statement.setInt(parameter++, record.getID().getID());

         // Update
         db.executeUpdate(statement);
         db.cleanup(statement);
      }

      
      // Save the CustomData
      Set<String> saveKeys = record.getCustomDataKeys();
      
      
      // Every key starts as a candidate for insert. Keys found in the table are removed from that
      // set as the stored rows are scanned.
      Set<String> insertKeys = new HashSet<String>(saveKeys);
      Set<String> updateKeys = new HashSet<String>();
      Set<String> deleteKeys = new HashSet<String>();
      
      PreparedStatement getStatement = db.prepareStatement("SELECT name, value FROM custom_data WHERE record_id = ?");
      getStatement.setInt(1, record.getID().getNumber());
      ResultSet results = db.executeQuery(getStatement);

      // go through each of the existing keys in the database
      // and see if the key is still being saved
      
      while (results.next())
      {
         String key      = results.getString(1);
         String oldValue = results.getString(2);
         String newValue = record.getCustomData(key);

         // A key that is still saved with a non-blank value counts as existing. It is updated only
         // if its trimmed new value differs from the stored value.
         if (saveKeys.contains(key) && newValue != null && newValue.trim().length() != 0)
         {
            // the key is in the set that we are saving
            // so we will probably be updating it 
            // since we already have a record of that row in the DB
            insertKeys.remove(key);
            
            if (newValue != null && oldValue != null)
            {
            	if (!newValue.trim().equals(oldValue))
            	{
            		updateKeys.add(key);
            	}
            }
            else if (oldValue != null)
            {
            	updateKeys.add(key);
            }
         }
         else
         {
            // if there isn't a value in the set being saved
            // then we should delete the value
            // also, there is no need to insert since we already have a value
            deleteKeys.add(key);
            // Keys no longer saved, or saved with a blank value, are deleted and must not also be
            // inserted.
            insertKeys.remove(key);
         }
      }
      
      db.cleanup(getStatement);

      // Make the inserts
      if (insertKeys.size() > 0)
      {
         PreparedStatement insertStatement = db.prepareStatement("INSERT INTO custom_data (record_id, name, value) VALUES (?, ?, ?)");
         insertStatement.setInt(1, record.getID().getID());

         // Inserted values are written exactly as getCustomData returns them, without trimming.
         for (String key : insertKeys)
         {
            insertStatement.setString(2, key);
            insertStatement.setString(3, record.getCustomData(key));
            db.executeUpdate(insertStatement);
         }

         db.cleanup(insertStatement);
      }

      // Make the updates
      if (updateKeys.size() > 0)
      {
         PreparedStatement updateStatement = db.prepareStatement("UPDATE custom_data SET value = ? WHERE record_id = ? AND name = ?");
         // The record id binds once as parameter 2; the value and name change for each key.
         updateStatement.setInt(2, record.getID().getID());

         for (String key : updateKeys)
         {
            updateStatement.setString(1, record.getCustomData(key));
            updateStatement.setString(3, key);
            db.executeUpdate(updateStatement);
         }

         db.cleanup(updateStatement);
      }

      // Make the deletes
      if (deleteKeys.size() > 0)
      {
         PreparedStatement deleteStatement = db.prepareStatement("DELETE FROM custom_data WHERE record_id = ? AND name = ?");
         deleteStatement.setInt(1, record.getID().getID());

         for (String key : deleteKeys)
         {
            deleteStatement.setString(2,key);
            db.executeUpdate(deleteStatement);
         }
         
         db.cleanup(deleteStatement);
      }      
      
      return record.getID();
   }

   // this is for mapping record fields to SQL fields
   // for updating and inserting into the DB tables
   private void setUpdateParameter(int index, PreparedStatement statement, RecordFieldMap rfm, Record record) throws SQLException
   {
      // Converts the record's value for one mapped field into a JDBC parameter according to the
      // field's converter. A null value falls back to the field's default, and if that is also
      // null, SQL NULL is bound. Enum-like values are stored as an int, name or code string, dates
      // as timestamps and ids as plain ints. A converter not handled here raises
      // NullPointerException naming the field.
      TrackerDataField.Field updateField = rfm.field;
      Object value = record.getField(updateField);
      TrackerDataField.FieldConverter converter = updateField.getConverter();
      
      if (value == null)
         value = updateField.getDefaultValue();

      if (value == null)
      {
         statement.setObject(index, null);
      }
      else if (converter == TrackerDataField.CONVERT_BYTEARRAY)
      {
         // Byte arrays under this converter are stored as Base64 text, unlike BLOB fields further
         // down, which go in as a binary stream.
         statement.setString(index, (String)Base64.encode((byte[])value));
      }
      else if (converter == TrackerDataField.CONVERT_STRING)
      {
         statement.setString(index, (String)value);
      }
      else if (converter == TrackerDataField.CONVERT_BOOLEAN)
      {
         statement.setObject(index, (Boolean)value);
      }
      else if (converter == TrackerDataField.CONVERT_TIMESTAMP)
      {
         statement.setObject(index, toTimestamp((Date)value));
      }
      else if (converter == TrackerDataField.CONVERT_DATE)
      {
         // Date fields are bound as timestamps too, so any time of day in the value is passed
         // along.
         statement.setObject(index, toTimestamp((Date)value));
      }
      else if (converter == TrackerDataField.CONVERT_INTEGER)
      {
         statement.setObject(index, (Integer)value);
      }
      else if (converter == TrackerDataField.CONVERT_RECORDID)
      {
         statement.setObject(index, ((RecordID)value).getID());
      }
      else if (converter == TrackerDataField.CONVERT_PURPOSE)
      {
         statement.setObject(index, ((State.Purpose)value).name());
      }
      else if (converter == TrackerDataField.CONVERT_PERMISSION)
      {
         statement.setObject(index, ((Permission)value).permissionString());
      }
      else if (converter == TrackerDataField.CONVERT_IMPORTANCE)
      {
         statement.setObject(index, ((Importance)value).intValue());
      }
      else if (converter == TrackerDataField.CONVERT_URGENCY)
      {
         // Urgency is stored as its date rather than a number. This is what lets issue searches
         // select urgency ranges with BETWEEN on that column.
         statement.setDate(index, toSqlDate(((Urgency)value).getDate()));
      }
      else if (converter == TrackerDataField.CONVERT_SEVERITY)
      {
         statement.setObject(index, ((Severity)value).intValue());
      }
      else if (converter == TrackerDataField.CONVERT_FREQUENCY)
      {
         statement.setObject(index, ((Frequency)value).intValue());
      }
      else if (converter == TrackerDataField.CONVERT_GROUPING)
      {
         statement.setObject(index, ((Inquiry.Grouping)value).grouping());
      }
      else if (converter == TrackerDataField.CONVERT_INQUIRY_DATA)
      {
         statement.setObject(index, ((Inquiry.InquiryData)value).inquiryData());
      }
      else if (converter == TrackerDataField.CONVERT_EVENT)
      {
         statement.setObject(index, ((Inquiry.Event)value).event());
      }
      else if (converter == TrackerDataField.CONVERT_TIME_SPAN)
      {
         statement.setObject(index, ((Report.TimeSpan)value).timeSpan());     
      } 
      else if (converter == TrackerDataField.CONVERT_TYPE)
      {
    	  statement.setString(index, ((TrackerDataObject.Type)value).typeString());
      }
      else if (converter == TrackerDataField.CONVERT_ISSUENUMBER)
      {
    	  statement.setObject(index, ((IssueNumber)value).getNumber());        
      }
      else if (converter == TrackerDataField.CONVERT_REVISION)
      {
    	  statement.setObject(index, ((RevisionNumber)value).getNumber());
    	  
      }
      else if (converter == TrackerDataField.CONVERT_FIELD)
      {
    	  statement.setString(index, ((TrackerDataField.Field)value).getFieldName());
    	  
      }
      else if (converter == TrackerDataField.CONVERT_BLOB)
      {
    	  byte[] b = (byte[])value;
    	  // The stream length is the array length, so the driver reads exactly those bytes.
    	  statement.setBinaryStream(index, new ByteArrayInputStream(b),b.length);
    	  
      }
      else  if (converter instanceof TrackerDataField.ListFieldConverter)
      {
    	  // List fields are stored as one comma-joined string, with each element converted by the
    	  // element converter. A list of strings a and b becomes a,b, and an empty list becomes
    	  // NULL. getLoadIndex splits on commas, so an element that itself contains a comma reads
    	  // back as two elements.
    	  TrackerDataField.FieldConverter realConverter = ((TrackerDataField.ListFieldConverter)converter).getFieldConverter();
    	  
    	  List list = (List)value;
    	  
    	  if (list == null || list.size() == 0)
    	  {
    		  statement.setObject(index, null);
    	  }
    	  else
    	  {
	    	  String buf="";
	    	  String separator = "";

	    	  for (Object o : list)
	    	  {
	    	      if (realConverter == TrackerDataField.CONVERT_RECORDID)
	    	      {
	    	    	  buf+=separator + ((RecordID)o).toString();
	    	      }
	       	  else if (realConverter == TrackerDataField.CONVERT_TYPE)
		      {
	       		buf+=separator + ((TrackerDataObject.Type)o).typeString();
		      }
	    	      else if (realConverter == TrackerDataField.CONVERT_STRING)
	    	      {
	    	    	  buf+=separator + (String)o;   	  
	    	      }	    	      
	    	      else if (realConverter == TrackerDataField.CONVERT_IMPORTANCE)
	    	      {
	    	    	  // Enum-style elements are written by name, which matches the valueOf calls
	    	    	  // that read them back in getLoadIndex.
	    	    	  buf+=separator + ((Importance)o).name();	    	    	  
	    	      }	    	      
	    	      else if (realConverter == TrackerDataField.CONVERT_URGENCY)
	    	      {
	    	    	  buf+=separator + ((Urgency)o).name();
	    	      }
	    	      else if (realConverter == TrackerDataField.CONVERT_SEVERITY)
	    	      {
	    	    	  buf+=separator + ((Severity)o).name();
	    	      }
	    	      else if (realConverter == TrackerDataField.CONVERT_FREQUENCY)
	    	      {
	    	    	  buf+=separator + ((Frequency)o).name();
	    	      }	    	      
	    	      else if (realConverter == TrackerDataField.CONVERT_GROUPING)
	    	      {
	    	    	  buf+=separator + ((Inquiry.Grouping)o).grouping();
	    	      }
	    	      else if (realConverter == TrackerDataField.CONVERT_INQUIRY_DATA)
	    	      {
	    	    	  buf+=separator + ((Inquiry.InquiryData)o).inquiryData();
	    	      }
	    	      else if (realConverter == TrackerDataField.CONVERT_EVENT)
	    	      {
	    	    	  buf+=separator + ((Inquiry.Event)o).event();
	    	      }
	    	      else if (realConverter == TrackerDataField.CONVERT_PERMISSION)
	    	      {
	    	    	  buf+=separator + ((Permission)o).permissionString();
	    	      }
	    	    separator=",";
	    	  }
	    	  
	    	  statement.setString(index, buf);
    	  }	    	  
      }      
      else
      {
          throw new NullPointerException("Cannot match the field '"+updateField.getFieldName() +"' to a known converter.") ;
      }
   }

   // this is for mapping fields from the database tables back into
   // record fields
   private Object getLoadIndex(int index, ResultSet result, RecordFieldMap rfm) throws SQLException
   {
      // Reads one column by position and converts it to the field's value type, the reverse of
      // setUpdateParameter. SQL NULL becomes the field's default value. A read failure on the
      // modified date yields the current time instead of an error; failures on other fields are
      // logged and rethrown.
      TrackerDataField.Field loadField = rfm.field;
      TrackerDataField.FieldConverter converter = loadField.getConverter();
      
      try
      {
         // getObject is read first only to detect NULL, because typed getters such as getInt
         // return 0 for NULL and would hide it.
         Object object = result.getObject(index);
         
         if (object == null)
            return loadField.getDefaultValue();
         
         if (converter == TrackerDataField.CONVERT_STRING)
            return result.getString(index);
         if (converter == TrackerDataField.CONVERT_BYTEARRAY)
        	 return Base64.decode(result.getString(index));
         if (converter == TrackerDataField.CONVERT_BOOLEAN)
            return result.getBoolean(index);
         if (converter == TrackerDataField.CONVERT_TIMESTAMP)
            return fromSqlTimestamp(result.getTimestamp(index));
         if (converter == TrackerDataField.CONVERT_DATE)
            return fromSqlDate(result.getDate(index));              
         if (converter == TrackerDataField.CONVERT_INTEGER)
            return result.getInt(index);
         if (converter == TrackerDataField.CONVERT_RECORDID)
            return RecordID.getInstance(result.getInt(index));
         if (converter == TrackerDataField.CONVERT_PURPOSE)
            return State.Purpose.valueOf(result.getString(index));
         if (converter == TrackerDataField.CONVERT_PERMISSION)
            return Permission.lookupPermission(result.getString(index));
         if (converter == TrackerDataField.CONVERT_IMPORTANCE)
            return Importance.lookupImportance(result.getInt(index));
         if (converter == TrackerDataField.CONVERT_URGENCY)
            return Urgency.lookupUrgency(fromSqlDate(result.getDate(index)));
         if (converter == TrackerDataField.CONVERT_SEVERITY)
            return Severity.lookupSeverity(result.getInt(index));
         if (converter == TrackerDataField.CONVERT_FREQUENCY)
            return Frequency.lookupFrequency(result.getInt(index));
         if (converter == TrackerDataField.CONVERT_GROUPING)
            return Inquiry.Grouping.lookupGrouping(result.getString(index));
         if (converter == TrackerDataField.CONVERT_INQUIRY_DATA)
            return Inquiry.InquiryData.lookupInquiryData(result.getString(index));
         if (converter == TrackerDataField.CONVERT_EVENT)
            return Inquiry.Event.lookupEvent(result.getString(index));
         if (converter == TrackerDataField.CONVERT_TIME_SPAN)
            return Report.TimeSpan.lookupTimeSpan(result.getString(index));
         if (converter == TrackerDataField.CONVERT_TYPE)
            return TrackerDataObject.Type.lookupType(result.getString(index));
         if (converter == TrackerDataField.CONVERT_ISSUENUMBER)
        	 return new IssueNumber(result.getInt(index));
         if (converter == TrackerDataField.CONVERT_REVISION)
        	 return new RevisionNumber(result.getInt(index));
         if (converter == TrackerDataField.CONVERT_FIELD)
        	 return TrackerDataField.Field.lookupField(result.getString(index));
         if (converter == TrackerDataField.CONVERT_BLOB)
         {
        	 // Binary data is copied in 1024-byte chunks until the stream ends. An IOException
        	 // from the stream is turned into an SQLException below.
        	 InputStream is = result.getBinaryStream(index);
             
        	 ByteArrayOutputStream  bos = new ByteArrayOutputStream (); 
        	 byte[] buf = new byte[1024];
        	 int num = 0;
        	 
        	 while ( (num = is.read(buf)) != -1   ) {
        		   
     		      bos.write(buf, 0, num);
        		   
        	 }
        	 
        	 return bos.toByteArray();
         }

      	if (converter instanceof TrackerDataField.ListFieldConverter)
    	{
          TrackerDataField.FieldConverter realConverter = ((TrackerDataField.ListFieldConverter)converter).getFieldConverter();
    	  
    	  List resultList = new ArrayList();

    	  String resultValue =  result.getString(index);
    	  // Splitting on commas reverses the joining in setUpdateParameter. Tokens that fail to
    	  // convert are skipped, so a stored value 5,x,7 for a list of record ids reads back as
    	  // two ids.
    	  String tokens[]= resultValue.split(",");

    	  for (String token : tokens)
    	  {
    		  try
    		  {
	    	      if (realConverter == TrackerDataField.CONVERT_RECORDID)
	    	      {
	    	    	  resultList.add(RecordID.getInstance(Integer.parseInt(token)));
	    	      }
	    	      else if (realConverter == TrackerDataField.CONVERT_TYPE)
	    	      {
	    	    	  resultList.add(TrackerDataObject.Type.lookupType(token));
	    	      }
	    	      else if (realConverter== TrackerDataField.CONVERT_STRING)
	    	      {
	    	    	  resultList.add(token);
	    	      }
	    	      else if (realConverter== TrackerDataField.CONVERT_IMPORTANCE)
	    	      {
	    	    	  resultList.add(Importance.valueOf(token));
	    	      }	    	      
	    	      else if (realConverter== TrackerDataField.CONVERT_URGENCY)
	    	      {
	    	    	  resultList.add(Urgency.valueOf(token));
	    	      } 	      
	    	      else if (realConverter== TrackerDataField.CONVERT_SEVERITY)
	    	      {
	    	    	  resultList.add(Severity.valueOf(token));
	    	      } 	      	      
	    	      else if (realConverter== TrackerDataField.CONVERT_FREQUENCY)
	    	      {
	    	    	  resultList.add(Frequency.valueOf(token));
	    	      } 	      	      
	    	      else if (realConverter== TrackerDataField.CONVERT_PERMISSION)
	    	      {
	    	    	  resultList.add(Permission.lookupPermission(token));
	    	      } 	      	      
	    	      else if (realConverter== TrackerDataField.CONVERT_GROUPING)
	    	      {
	    	    	  resultList.add(Inquiry.Grouping.lookupGrouping(token));
	    	      } 	    
	    	      else if (realConverter== TrackerDataField.CONVERT_INQUIRY_DATA)
	    	      {
	    	    	  resultList.add(Inquiry.InquiryData.lookupInquiryData(token));
	    	      } 	    	      
	    	      else if (realConverter== TrackerDataField.CONVERT_EVENT)
	    	      {
	    	    	  resultList.add(Inquiry.Event.lookupEvent(token));
	    	      } 	    	      
    		  }
    		  catch (Exception ex)
    		  {
    			  // does not parse; skip
    		  }
    	  }

    	  return resultList; 
    	}    	        
      }
      catch (IOException ex)
      {
    	  // Only the message of the IOException survives this wrapping, not its stack trace.
    	  throw new SQLException(ex.getMessage());
      }
      catch (SQLException ex)
      {
    	  // if there is no modified date, make it now.
    	  if (rfm == RecordFieldMap.RECORD_MODIFIED_DATE)
    	  {
    		  // Only RECORD_MODIFIED_DATE is replaced this way; SQL failures on any other field
    		  // propagate after being logged.
    		  return new Date();
    	  } 
    	  else
    	  {
    		  log.error("Could load field: " + rfm, ex);
    		  throw ex;
    	  }    		  
      }
      
      // Reached only when no converter branch above matched and the value was not NULL.
      throw new NullPointerException("Cannot match the field '"+loadField.getFieldName() +"' to a known converter.") ;      
   }
   
   
   private static final String PRIMARY_KEY="id";

	/**
	 * Option markers are compared with ==, and new String makes each one a distinct object. Only
	 * these exact instances select the extra modes of findIssues; another string with the same
	 * text would not.
	 */
	private Object OPTION_RECURSE_SUBTASKS = new String("RECURSE_SUBTASKS");

	/**
	 * Marker for the internal pass of findIssues that applies the user, iteration and release
	 * filters through the subtask join instead of the issue's own columns.
	 */
	private Object OPTION_CONSIDER_SUBTASK_ASSIGNMENTS = new String(
			"CONSIDER_SUBTASK_ASSSIGNMENTS");

	/**
	 * Builds one filtered SELECT over issues, binds its parameters in the order the clauses were
	 * added, and collects ids in a LinkedHashSet, which drops duplicates and keeps first-seen
	 * order. With option null this is the public search, and it may call itself with each internal
	 * option and add what those calls return. The inner calls pass a non-null option, so they do
	 * not recurse further.
	 */
	private List<RecordID> findIssues(DatabaseResourceProvider db,
			IssueSearch issueSearch, Object option) throws SQLException {
		boolean excludeOldVerified = issueSearch.getExcludeOldVerified();
		boolean recurseSubTasks = issueSearch.getRecurseSubTasks();
		boolean includeSubTasks = issueSearch.getIncludeSubTasks();
		IssueNumber issueNumber = issueSearch.getIssueNumber();
		Boolean closed = issueSearch.getClosed();
		List<RecordID> stringCandidates = null;
		String searchString = issueSearch.getSearchText();
		TrackerDataObject.Type[] types = issueSearch.getTypes() != null ? (TrackerDataObject.Type[]) issueSearch
				.getTypes().toArray(
						new TrackerDataObject.Type[issueSearch.getTypes().size()]) : null;
		RecordID[] userIDs = issueSearch.getUsers() != null ? (RecordID[]) issueSearch
				.getUsers().toArray(
						new RecordID[issueSearch.getUsers().size()]) : null;
		RecordID[] iterationIDs = issueSearch.getIterations() != null ? (RecordID[]) issueSearch
				.getIterations().toArray(
						new RecordID[issueSearch.getIterations().size()])
				: null;
		RecordID[] releaseIDs = issueSearch.getReleases() != null ? (RecordID[]) issueSearch
				.getReleases().toArray(
						new RecordID[issueSearch.getReleases().size()])
				: null;
		String[] states = issueSearch.getStates() != null ? (String[]) issueSearch
				.getStates().toArray(
						new String[issueSearch.getStates().size()]) : null;
		Importance[] priorities = issueSearch.getImportances() != null ? (Importance[]) issueSearch
				.getImportances().toArray(
						new Importance[issueSearch.getImportances().size()])
				: null;
		Urgency[] urgencies = issueSearch.getUrgencies() != null ? (Urgency[]) issueSearch
				.getUrgencies().toArray(
						new Urgency[issueSearch.getUrgencies().size()]) : null;
		RecordID[] projectIDs = issueSearch.getProjects() != null ? (RecordID[]) issueSearch
				.getProjects().toArray(
						new RecordID[issueSearch.getProjects().size()]) : null;
		RecordID parentIssueID = issueSearch.getParentIssueID();

		// Full-text search runs first. An empty candidate list ends the search with no results,
		// while a null list means no text restriction at all.
		if (searchString != null && searchString.length() > 0
				&& indexer != null) {
			try {
				stringCandidates = indexer.search(searchString);
				if ((stringCandidates != null) && (stringCandidates.size() == 0)) {
					return new ArrayList<RecordID>();
				}
			} catch (IOException ioe) {
				throw new SQLException("Problem handling full text search: "
						+ ioe.getMessage());
			}
		}

		// The separator is set to AND before the first condition. Each IN list switches it to a
		// comma while listing placeholders and then back to AND.
		String and = ", ";
		StringBuffer sql = new StringBuffer();
		// In the internal modes, the issue table joins its subtasks as st and their record rows as
		// r, so the returned r.id values are the subtask rows. The assignment mode switches to
		// this join only when a release, iteration or user filter is present.
		if (option==OPTION_RECURSE_SUBTASKS || (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS && ((releaseIDs!=null)&&(releaseIDs.length>0) || (iterationIDs!=null)&&(iterationIDs.length>0) || (userIDs!=null)&&(userIDs.length>0)))) {
			sql
					.append("SELECT DISTINCT r.id, i.closed, i.issue_id FROM issue AS i LEFT OUTER JOIN issue AS st ON st.parent_issue_id = i.id LEFT OUTER JOIN record AS r ON st.id = r.id");
		} else {
			sql
					.append("SELECT DISTINCT r.id, i.closed, i.issue_id FROM issue AS i LEFT OUTER JOIN record AS r ON r.id = i.id");
		}
		if (option==OPTION_RECURSE_SUBTASKS || (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS && ((releaseIDs!=null)&&(releaseIDs.length>0) || (iterationIDs!=null)&&(iterationIDs.length>0) || (userIDs!=null)&&(userIDs.length>0)))) {
			// r2 is the record row joined through the subtask's parent id. It supplies the deleted
			// flag in recursion mode and takes part in the assignment conditions.
			sql.append(" LEFT OUTER JOIN record AS r2 ON st.parent_issue_id = r2.id");
		}
		if (option==OPTION_RECURSE_SUBTASKS) {
			sql.append(" WHERE r.deleted = 0 AND r2.deleted = 0");
		} else {
			// Without includeSubTasks and without a parent filter, only top-level issues qualify.
			// Asking for a parent's children brings subtasks in.
			if (!includeSubTasks && parentIssueID == null) {
				sql.append(" WHERE r.deleted = 0 AND i.parent_issue_id IS NULL");
			} else {
				sql.append(" WHERE r.deleted = 0");
			}
		}
		and = " AND ";
		if (excludeOldVerified) {
			sql.append(and);
			// Open issues always pass; closed ones pass only if modified after the cutoff bound
			// below, which is now minus daysToShowOldIssues days.
			sql.append("(i.closed = 0 OR r.modified_date > ?)");
		}
		if (issueNumber != null) {
			sql.append(and);
			sql.append("(i.issue_id = ?)");
		}
		if (closed != null) {
			sql.append(and);
			sql.append("(i.closed = ?)");
		}
		if (parentIssueID != null) {
			sql.append(and);
			sql.append("(i.parent_issue_id = ?)");
		}
		
		// Non-null entries are counted first, so no IN list is opened when every entry is null,
		// which would otherwise produce the invalid IN ().
		int stringCandidatesCount = 0;
		if ((stringCandidates != null) && (stringCandidates.size() > 0)) {
			for (RecordID cid : stringCandidates) {
				if (cid != null) {
					stringCandidatesCount++;
				}
			}
			if (stringCandidatesCount > 0) {
				sql.append(and);
				sql.append("i.id IN (");
				and = "";
				for (RecordID cid : stringCandidates) {
					if (cid != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " AND ";
			}
		}
		
		int typesCount = 0;
		if ((types != null) && (types.length > 0)) {
			for (TrackerDataObject.Type t : types) {
				if (t != null) {
					typesCount++;
				}
			}
			if (typesCount > 0) {
				sql.append(and);
				sql.append("r.type IN (");
				and = "";
				for (TrackerDataObject.Type t : types) {
					if (t != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " AND ";
			}
		}
		
		int userCount = 0;
		if ((userIDs != null) && (userIDs.length > 0)) {
			for (RecordID rid : userIDs) {
				if (rid != null) {
					userCount++;
				}
			}
			if (userCount > 0) {
				if (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS) {
					sql.append(and);
					sql.append("(i.id = st.parent_issue_id AND st.id = r2.id AND st.user_id IN (");
					and = "";
					for (RecordID rid : userIDs) {
						if (rid != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append("))");
					and = " AND ";
				} else {
					sql.append(and);
					sql.append("i.user_id IN (");
					and = "";
					for (RecordID rid : userIDs) {
						if (rid != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append(")");
					and = " AND ";
				}
			}
		}
		
		int iterationCount = 0;
		if ((iterationIDs != null) && (iterationIDs.length > 0)) {
			for (RecordID idd : iterationIDs) {
				if (idd != null) {
					iterationCount++;
				}
			}
			if (iterationCount > 0) {
				if (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS) {
					sql.append(and);
					sql.append("(i.id = st.parent_issue_id AND st.id = r2.id AND st.iteration_id IN (");
					and = "";
					for (RecordID idd : iterationIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append("))");
					and = " AND ";
				} else {
					sql.append(and);
					sql.append("i.iteration_id IN (");
					and = "";
					for (RecordID idd : iterationIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append(")");
					and = " AND ";
				}
			}
		}
		
		int releaseCount = 0;
		if ((releaseIDs != null) && (releaseIDs.length > 0)) {
			for (RecordID idd : releaseIDs) {
				if (idd != null) {
					releaseCount++;
				}
			}
			if (releaseCount > 0) {
				if (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS) {
					sql.append(and);
					sql.append("(i.id = st.parent_issue_id AND st.id = r2.id AND st.release_id IN (");
					and = "";
					for (RecordID idd : releaseIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append("))");
					and = " AND ";
				} else {
					sql.append(and);
					sql.append("i.release_id IN (");
					and = "";
					for (RecordID idd : releaseIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append(")");
					and = " AND ";
				}
			}
		}
		
		int stateCount = 0;
		if ((states != null) && (states.length > 0)) {
			for (String stat : states) {
				if (stat != null) {
					stateCount++;
				}
			}
			if (stateCount > 0) {
				sql.append(and);
				sql.append("i.state IN (");
				and = "";
				for (String stat : states) {
					if (stat != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " AND ";
			}
		}
		
		int priorityCount = 0;
		if ((priorities != null) && (priorities.length > 0)) {
			// The importance filter also admits issues with no importance: two priorities give
			// (i.importance IN (?,?) OR i.importance IS NULL).
			sql.append(and);
			sql.append("(");
			and = "";
			for (Importance priority : priorities) {
				if (priority != null) {
					priorityCount++;
				}
			}
			if (priorityCount > 0) {
				sql.append(and);
				sql.append("i.importance IN (");
				and = "";
				for (Importance priority : priorities) {
					if (priority != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				sql.append(" OR ");
			}
			sql.append("i.importance IS NULL)");
			and = " AND ";
		}

		int urgencyCount = 0;
		if ((urgencies != null) && (urgencies.length > 0)) {
			// Each urgency adds a BETWEEN over its date range, ORed with the others and with an
			// unset urgency. Urgencies u1 and u2 give (i.urgency BETWEEN ? AND ? OR i.urgency
			// BETWEEN ? AND ? OR i.urgency IS NULL).
			sql.append(and);
			sql.append("(");
			and = "";
			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					urgencyCount++;
				}
			}
			if (urgencyCount > 0) {
				and = "";
				for (Urgency urgency : urgencies) {
					if (urgency != null) {
						sql.append(and);
						sql
								.append("i.urgency BETWEEN ? AND ?");
						and = " OR ";
					}
				}
			}
			sql.append(" OR ");
			sql.append("i.urgency IS NULL)");
			and = " AND ";
		}
		
		int projectCount = 0;
		if ((projectIDs != null) && (projectIDs.length > 0)) {
			// A null entry in the project list stands for issues without a project, so the list 3,
			// null gives (i.project_id IN (?) OR i.project_id IS NULL).
			boolean searchNull = false;
			sql.append(and);
			sql.append("(");
			and = "";
			for (RecordID idd : projectIDs) {
				if (idd != null) {
					projectCount++;
				} else {
					searchNull = true;
				}
			}
			if (projectCount > 0) {
				sql.append(and);
				sql.append("i.project_id IN (");
				and = "";
				for (RecordID idd : projectIDs) {
					if (idd != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " OR ";
			}
			if (searchNull) {
				sql.append(and);
				sql.append("i.project_id IS NULL");
			}
			sql.append(")");
			and = " AND ";
		}
		
		// Open issues sort before closed ones, because closed is stored as 0 or 1, and then by
		// issue number.
		sql.append(" ORDER BY i.closed ASC, i.issue_id ASC");

		PreparedStatement pstmt = db.prepareStatement(sql.toString());
		// Bindings must follow the clause order above exactly and skip nulls in the same way.
		// Example: excludeOldVerified with users 5, null, 9 binds the cutoff timestamp at 1, then
		// 5 and 9 at 2 and 3.
		int index = 0;

		if (excludeOldVerified) {
			// Example: with the default 7 days, a search run at noon on the 20th binds noon on the
			// 13th as the cutoff.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, (-1) * daysToShowOldIssues);
			pstmt.setObject(++index, new Timestamp(c.getTime().getTime()));
		}
		if (issueNumber != null) {
			pstmt.setInt(++index, issueNumber.getNumber());
		}
		if (closed != null) {
			pstmt.setBoolean(++index, closed.booleanValue());
		}
		if (parentIssueID != null) {
			pstmt.setInt(++index, parentIssueID.getNumber());
		}
		
		if (stringCandidatesCount > 0) {
			for (RecordID cid : stringCandidates) {
				if (cid != null) {
					pstmt.setInt(++index, cid.getID());
				}
			}
		}
		
		if (typesCount > 0) {
			for (TrackerDataObject.Type t : types) {
				if (t != null) {
					pstmt.setString(++index, t.typeString());
				}
			}
		}
		
		if (userCount > 0) {
			for (RecordID rid : userIDs) {
				if (rid != null) {
					pstmt.setInt(++index, rid.getID());
				}
			}
		}

		if (iterationCount > 0) {
			for (RecordID idd : iterationIDs) {
				if (idd != null) {
					pstmt.setInt(++index, idd.getID());
				}
			}
		}

		if (releaseCount > 0) {
			for (RecordID idd : releaseIDs) {
				if (idd != null) {
					pstmt.setInt(++index, idd.getID());
				}
			}
		}

		if (stateCount > 0) {
			for (String stat : states) {
				if (stat != null) {
					pstmt.setString(++index, stat);
				}
			}
		}

		if (priorityCount > 0) {
			for (Importance priority : priorities) {
				if (priority != null) {
					pstmt.setInt(++index, priority.intValue());
				}
			}
		}

		if (urgencyCount > 0) {
			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					// Each urgency binds two dates, its minimum date and then its own date,
					// filling the BETWEEN pair it added.
					pstmt.setDate(++index, new java.sql.Date(urgency
							.getMinDate().getTime()));
					pstmt.setDate(++index, new java.sql.Date(urgency.getDate()
							.getTime()));
				}
			}
		}
		
		if (projectCount > 0) {
			for (RecordID idd : projectIDs) {
				if (idd != null) {
					pstmt.setInt(++index, idd.getID());
				}
			}
		}

		ResultSet rs = db.executeQuery(pstmt);
		Set<RecordID> recordList = new LinkedHashSet<RecordID>();
		while (rs.next()) {
			recordList.add(RecordID.getInstance(rs.getInt("id")));
		}
		
		// When recursing subtasks, also add the subtasks of the matching issues.
		if (recurseSubTasks && option == null) {
			// Recursion mode reuses the same search object, so every filter also applies to the
			// rows found through the subtask join. Their ids follow the ids from the first pass.
			recordList.addAll(findIssues(db, issueSearch, OPTION_RECURSE_SUBTASKS));
		}
		
		// If we are considering assignments to users or iterations
		// then we have to take subtask assignments into account as well.
		if (option==null && !includeSubTasks && (((userIDs!=null)&&(userIDs.length>0)) || ((iterationIDs!=null)&&(iterationIDs.length>0)))) {
			// This pass starts only for user or iteration filters, though its query also applies
			// the release filter through the subtask join when releases are given.
			recordList.addAll(findIssues(db, issueSearch, OPTION_CONSIDER_SUBTASK_ASSIGNMENTS));
		}

		return new ArrayList<RecordID>(recordList);
	}

	/**
	 * Returns iterations whose date range overlaps the requested one, latest start first. The six
	 * placeholders test three cases: the search start lies inside the iteration, the search end
	 * lies inside it, or the search range covers it. Searching 10 to 20 matches an iteration 5 to
	 * 12 through the first test and one 12 to 15 through the third.
	 */
	private List<RecordID> findIterations(DatabaseResourceProvider db,
			IterationSearch iterationSearch) throws SQLException {
		String sql = "SELECT r.id FROM iteration AS i LEFT OUTER JOIN record AS r ON i.id = r.id WHERE r.deleted = 0";
		String and = " AND ";
		if (iterationSearch.getStartDate() != null
				&& iterationSearch.getEndDate() != null) {
			sql += and
					+ "((? >= i.start_date AND ? <= i.end_date) OR (? >= i.start_date AND ? <= i.end_date) OR (? <= i.start_date AND ? >= i.end_date))";
		}
		if (iterationSearch.getReleaseID() != null) {
			sql += and + "(i.release_id = ?)";
		}
		// This clause binds false, keeping only iterations that are not finished.
		if (iterationSearch.getExcludeFinished()) {
			sql += and + "(i.finished = ?)";
		}
		sql += " ORDER BY i.start_date DESC";

		PreparedStatement pstmt = db.prepareStatement(sql);
		int index = 0;

		if (iterationSearch.getStartDate() != null
				&& iterationSearch.getEndDate() != null) {
			// Binding order mirrors the three tests: start, start, end, end, start, end.
			pstmt.setDate(++index, toSqlDate(iterationSearch.getStartDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getStartDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getEndDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getEndDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getStartDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getEndDate()));
		}
		if (iterationSearch.getReleaseID() != null) {
			pstmt.setInt(++index, iterationSearch.getReleaseID().getID());
		}
		if (iterationSearch.getExcludeFinished()) {
			pstmt.setBoolean(++index, false);
		}

		ResultSet rs = db.executeQuery(pstmt);
		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (rs.next()) {
			recordList.add(RecordID.getInstance(rs.getInt("id")));
		}
		return recordList;
	}

	/**
	 * Lists statistics rows, optionally for one iteration and one exact date, oldest first. The
	 * date is bound as an SQL date, without time of day.
	 */
	private List<RecordID> findIterationStats(DatabaseResourceProvider db,
			IterationStatsSearch iterationStatsSearch) throws SQLException {
		String sql = "SELECT r.id, i.date FROM iteration_stats AS i LEFT OUTER JOIN record AS r ON i.id = r.id WHERE r.deleted = 0";
		String and = " AND ";
		if (iterationStatsSearch.getIterationID() != null) {
			sql += and + "(i.iteration_id = ?)";
		}
		if (iterationStatsSearch.getDate() != null) {
			sql += and + "(i.date = ?)";
		}
		sql += " ORDER BY date ASC";

		PreparedStatement pstmt = db.prepareStatement(sql);
		int index = 0;

		if (iterationStatsSearch.getIterationID() != null) {
			pstmt.setInt(++index, iterationStatsSearch.getIterationID()
					.getNumber());
		}
		if (iterationStatsSearch.getDate() != null) {
			pstmt.setDate(++index, toSqlDate(iterationStatsSearch
					.getDate()));
		}

		ResultSet rs = db.executeQuery(pstmt);
		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (rs.next()) {
			recordList.add(RecordID.getInstance(rs.getInt("id")));
		}
		return recordList;
	}


	/**
	 * With sent null, every non-deleted notification is returned; otherwise only those whose sent
	 * flag equals it.
	 */
	private List<RecordID> findNotifications(DatabaseResourceProvider db,
			NotificationSearch notificationSearch) throws SQLException {

		Boolean sent = notificationSearch.getSent();

		StringBuffer sql = new StringBuffer("SELECT r.id FROM notification AS n LEFT OUTER JOIN record AS r ON n.id = r.id WHERE r.deleted = 0");

		String separator = " AND ";
		if (sent != null) {
			sql.append(separator + "(n.sent = ?)");
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (sent != null) {
			parameter++;
			statement.setBoolean(parameter, sent);
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	/**
	 * Matches projects in SQL at the first level. When a parent is given and root-only is off, it
	 * adds matching descendants found level by level by findSubProjects. Root-only without a
	 * parent restricts the search to projects that have no parent; with a parent, only that
	 * parent's direct children are matched here.
	 */
	private List<RecordID> findProjects(DatabaseResourceProvider db,
			ProjectSearch projectSearch) throws SQLException {

		StringBuffer sql = new StringBuffer("SELECT r.id FROM project AS p LEFT OUTER JOIN record AS r ON p.id = r.id WHERE r.deleted = 0");

		boolean excludeOldVerified = projectSearch.getExcludeOldVerified();
		String[] states = (projectSearch.getStates() != null) ?
				 (String[]) projectSearch.getStates().toArray(new String[projectSearch.getStates().size()]) : null;
		TrackerDataObject.Type[] types = (projectSearch.getTypes() != null) ?
				(TrackerDataObject.Type[]) projectSearch.getTypes().toArray(new TrackerDataObject.Type[projectSearch.getTypes().size()]) : null;
		RecordID[] userIDs = (projectSearch.getUsers() != null) ?
				(RecordID[]) projectSearch.getUsers().toArray(new RecordID[projectSearch.getUsers().size()]) : null;
		Importance[] priorities = (projectSearch.getPriorities() != null) ?
				(Importance[]) projectSearch.getPriorities().toArray(new Importance[projectSearch.getPriorities().size()]) : null;
		Urgency[] urgencies = (projectSearch.getUrgencies() != null) ?
				(Urgency[]) projectSearch.getUrgencies().toArray(new Urgency[projectSearch.getUrgencies().size()]) : null;

		String separator = " AND ";

		if (projectSearch.isRootOnly()) {
			if (projectSearch.getParentProjectID() == null) {
				sql.append(separator + "(p.parent_project_id IS NULL)");
			}
		}
		if (projectSearch.getParentProjectID() != null) {
			sql.append(separator + "(p.parent_project_id = ?)");
		}

		// Open projects always pass; closed ones pass only if modified after now minus
		// daysToShowOldIssues days.
		if(excludeOldVerified) {
			sql.append(separator);
			sql.append("(p.closed = 0 OR r.modified_date > ?)");
		}

		// counter is reused for states and then types. The user and priority counters are kept
		// separate because they also decide whether the later binding loops run.
		int counter = 0;

		if (states != null && states.length > 0) {
			for (String state : states) {
				if (state != null) {
					counter++;
				}
			}

			if (counter > 0) {
				sql.append(separator);
				sql.append("p.state IN (");

				separator = "";
				for (String state : states) {
					if (state != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				separator = " AND ";
			}
		}

		if (types != null && types.length > 0) {
			counter = 0;
			for (TrackerDataObject.Type type : types) {
				if (type != null) {
					counter++;
				}
			}

			if (counter > 0) {
				sql.append(separator);
				sql.append("r.type IN (");

				separator = "";
				for (TrackerDataObject.Type type : types) {
					if (type != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				separator = " AND ";
			}
		}

		int idCounter = 0;
		if (userIDs != null && userIDs.length > 0) {
			for (RecordID id : userIDs) {
				if (id != null) {
					idCounter++;
				}
			}

			if (idCounter > 0) {
				sql.append(separator);
				sql.append("p.user_id IN (");

				separator = "";
				for (RecordID id : userIDs) {
					if (id != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				separator = " AND ";
			}
		}

		int priorityCounter = 0;
		// Like the issue search, the priority filter also admits projects with no priority.
		if (priorities != null && priorities.length > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for (Importance priority : priorities) {
				if (priority != null) {
					priorityCounter++;
				}
			}

			if (priorityCounter > 0) {
				sql.append(separator);
				sql.append("p.priority IN (");

				separator = "";
				for (Importance priority : priorities) {
					if (priority != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				sql.append(" OR ");
			}
			sql.append("p.priority IS NULL)");
			separator = " AND ";
		}

		int urgencyCounter = 0;
		// Urgencies filter the project's due date. Each adds a BETWEEN over the urgency's date
		// range, ORed with a missing due date.
		if (urgencies != null && urgencies.length > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					urgencyCounter++;
				}
			}

			if (urgencyCounter > 0) {
				for (Urgency urgency : urgencies) {
					if (urgency != null) {
						sql.append(separator);
						sql.append("p.due_date BETWEEN ? AND ?");

						separator = " OR ";
					}
				}
			}

			sql.append(" OR ");
			sql.append("p.due_date IS NULL)");

			separator = " AND ";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		// Parameters are bound in clause order: parent, cutoff, states, types, users, priorities,
		// then two dates per urgency.
		int parameter = 0;

		if (projectSearch.getParentProjectID() != null) {
			parameter++;
			statement.setInt(parameter, projectSearch.getParentProjectID().getID());
		}

		if(excludeOldVerified) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -daysToShowOldIssues);
			parameter++;
			statement.setObject(parameter, new Timestamp(calendar.getTime().getTime()));
		}

		if (states != null && states.length > 0) {
			for (String state : states) {
				parameter++;
				statement.setString(parameter, state);
			}
		}

		if (types != null && types.length > 0) {
			for (TrackerDataObject.Type type : types) {
				parameter++;
				statement.setString(parameter, type.typeString());
			}
		}

		if (idCounter > 0) {
			for (RecordID id : userIDs) {
				if (id != null) {
					parameter++;
					statement.setInt(parameter, id.getID());
				}
			}
		}

		if (priorityCounter > 0) {

			for (Importance priority : priorities) {
				if (priority != null) {
					parameter++;
					statement.setInt(parameter, priority.intValue());
				}
			}
		}

		if (urgencyCounter > 0) {
			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					parameter++;
					statement.setDate(parameter, new java.sql.Date(urgency.getMinDate().getTime()));
					parameter++;
					statement.setDate(parameter, new java.sql.Date(urgency.getDate().getTime()));
				}
			}
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		// Descendants are searched only below the direct children that matched here, so a child
		// that fails the filters also leaves out its whole subtree.
		if (projectSearch.getParentProjectID() != null && !projectSearch.isRootOnly()) {

			List<RecordID> childProjects = findSubProjects(db, projectSearch, recordList);

			recordList.addAll(childProjects);
		}

		return recordList;
	}

	/**
	 * Walks the project tree one level per call. It selects all children of the given parents,
	 * filters them in memory on age, priority, state, type and user, then recurses on every child
	 * found, whether it matched or not. A NULL column counts as a match for each of these filters.
	 */
	private List<RecordID> findSubProjects(DatabaseResourceProvider db,  ProjectSearch projectSearch, List<RecordID> parentProjects) throws SQLException {

		StringBuffer sql = new StringBuffer("SELECT r.id, r.type, r.created_date, r.modified_date, p.state, p.closed, p.user_id, p.priority, p.due_date FROM project AS p LEFT OUTER JOIN record AS r ON p.id = r.id WHERE r.deleted = 0");

		// An empty parent list ends the walk; this is the only stop for the recursion.
		if (parentProjects == null || parentProjects.size() == 0) {
			return new ArrayList<RecordID>();
		}

		String separator = " AND ";

		if (parentProjects != null && parentProjects.size() > 0) {
			sql.append(separator);

			sql.append("(");
			separator = "";

			sql.append(separator);
			sql.append("p.parent_project_id IN (");

			separator = "";
			for (RecordID id : parentProjects) {
				sql.append(separator);
				sql.append("?");
				separator = ",";
			}

			sql.append(")");

			sql.append(")");
			separator = " AND ";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		for (RecordID id : parentProjects) {
			parameter++;
			statement.setInt(parameter, id.getID());
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> nextLevelRecordList = new ArrayList<RecordID>();
		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		List<RecordID> users = projectSearch.getUsers();
		List<Urgency> urgencies = projectSearch.getUrgencies();
		List<Importance> priorities = projectSearch.getPriorities();
		List<String> states = projectSearch.getStates();
		List<TrackerDataObject.Type> types = projectSearch.getTypes();

		// Sub-projects are filtered here in memory rather than in SQL
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));

			boolean match = true;

			// An old closed project is one that is closed and was last modified before the cutoff;
			// a project without a modified date is kept.
			if (match && projectSearch.getExcludeOldVerified()) {
				Date modifiedDate = result.getTimestamp("modified_date");
				boolean closed = result.getBoolean("closed");

				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, -daysToShowOldIssues);

				if (closed && modifiedDate != null && modifiedDate.before(calendar.getTime())) // Old closed
					match = false;
			}

			// Required PRIORITY
			if (match && priorities != null && priorities.size() > 0) {
				Number priority = (Number) result.getObject("priority");
				if (priority != null && !priorities.contains(Importance.lookupImportance(priority.intValue())))
					match = false;
			}

			// Required Project STATE
			if (match && projectSearch.getStates() != null && projectSearch.getStates().size() > 0) {
				String state = result.getString("state");
				if (state != null && !states.contains(state)) {
					match = false;
				}
			}

			// Required Object TYPE
			if (match && projectSearch.getTypes() != null && projectSearch.getTypes().size() > 0) {
				TrackerDataObject.Type type = TrackerDataObject.Type.lookupType(result.getString("type"));
				if (type != null && !types.contains(type))
					match = false;
			}

			// Required Project USER
			if (match && projectSearch.getUsers() != null && projectSearch.getUsers().size() > 0) {
				Number userID = (Number) result.getObject("user_id");
				if (userID != null && !users.contains(new RecordID(userID.intValue())))
					match = false;
			}

			if (match) {
				recordList.add(recordID);
			}

			// Every child, matched or not, feeds the next level, so matching grandchildren of a
			// non-matching project are still returned.
			nextLevelRecordList.add(recordID);
		}

		if (nextLevelRecordList.size() > 0) {
			List<RecordID> childProjects = findSubProjects(db, projectSearch, nextLevelRecordList);
			recordList.addAll(childProjects);
		}

		return recordList;
	}

	/**
	 * Returns every non-deleted message template; the search object adds no filter.
	 */
	private List<RecordID> findMessageTemplates(DatabaseResourceProvider db,
			MessageTemplateSearch messageTemplateSearch) throws SQLException {

		String sql = "SELECT r.id FROM message_template AS t LEFT OUTER JOIN record AS r ON t.id = r.id WHERE r.deleted = 0";

		PreparedStatement statement = db.prepareStatement(sql.toString());

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	/**
	 * Returns every non-deleted template; the search object adds no filter.
	 */
	private List<RecordID> findTemplates(DatabaseResourceProvider db,
			TemplateSearch templateSearch) throws SQLException {

		String sql = "SELECT r.id FROM template AS t LEFT OUTER JOIN record AS r ON t.id = r.id WHERE r.deleted = 0";

		PreparedStatement statement = db.prepareStatement(sql.toString());

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	/**
	 * Runs the same filtered query three times, once per group, and concatenates the results:
	 * unplanned releases first, then planned ones by planned date, latest first, then released
	 * ones by release date, latest first. With excludeReleased, the third group is always empty,
	 * because it requires a release date that the shared filter excludes.
	 */
	private List<RecordID> findReleases(DatabaseResourceProvider db,
			ReleaseSearch releaseSearch) throws SQLException {

		String sql = "SELECT r.id FROM " + delimiterLeft + "release" + delimiterRight + " AS p LEFT OUTER JOIN record AS r ON p.id = r.id WHERE r.deleted = 0";

		String separator = " AND ";

		if (releaseSearch.getProjectID() != null) {
			sql += separator + "(p.project_id = ?)";
		}
		if (releaseSearch.getExcludeReleased()) {
			sql += separator + "(p.release_date IS NULL)"; // Only not yet released
		}

		String sql1 = sql + separator + "(p.planned_date IS NULL AND p.release_date IS NULL)"; // Unplanned
		String sql2 = sql + separator + "(p.planned_date IS NOT NULL AND p.release_date IS NULL) ORDER BY p.planned_date DESC"; // Planned
		String sql3 = sql + separator + "(p.release_date IS NOT NULL) ORDER BY p.release_date DESC"; // Released

		PreparedStatement[] statements = { db.prepareStatement(sql1), db.prepareStatement(sql2), db.prepareStatement(sql3) };

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();

		for (PreparedStatement statement : statements) {

			// Each of the three statements numbers its own parameters, so the project id binds as
			// parameter 1 on each of them.
			int parameter = 0;

			if (releaseSearch.getProjectID() != null) {
				parameter++;
				statement.setInt(parameter, releaseSearch.getProjectID().getID());
			}

			ResultSet result = db.executeQuery(statement);

			while (result.next()) {
				RecordID recordID = RecordID.getInstance(result.getInt("id"));
				recordList.add(recordID);
			}
		}

		return recordList;
	}

	/**
	 * Filters users by username, role membership and enabled flag. Roles are stored as a
	 * comma-separated id list, so each requested role is tested four ways: the whole list, the
	 * first entry, the last entry or a middle entry. For role 12 the patterns are 12, 12,%, %,12
	 * and %,12,%, which match 5,12 or 12 but not 112.
	 */
	private List<RecordID> findUsers(DatabaseResourceProvider db,
			UserSearch userSearch) throws SQLException {

		List<RecordID> roles = userSearch.getRoles();
		Boolean onlyEnabled = userSearch.getByEnabled();

		StringBuffer sql = new StringBuffer("SELECT r.id FROM " + delimiterLeft + "user" + delimiterRight + " AS u LEFT OUTER JOIN record AS r ON u.id = r.id WHERE r.deleted = 0");

		String separator = " AND ";

		if (userSearch.getUsername() != null) {
			// LIKE is used, so a username containing % or _ acts as a pattern; plain text matches
			// only that name.
			sql.append(separator + "(u.username LIKE ?)");
		}

		if (roles != null && roles.size() > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for(RecordID roleID : roles) {
				sql.append(separator);
				sql.append("(u.roles = ? OR u.roles LIKE ? OR u.roles LIKE ? OR u.roles LIKE ?)");

				separator = " OR ";
			}

			sql.append(")");
			separator = " AND ";
		}

		if (onlyEnabled != null) {
			sql.append(separator + "(u.enabled = ?)");
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (userSearch.getUsername() != null) {
			parameter++;
			statement.setString(parameter, userSearch.getUsername());
		}

		if (roles != null && roles.size() > 0) {
			for(RecordID roleID : roles) {
				parameter++;
				// Four bindings per role, in the order the four tests were appended.
				statement.setString(parameter, String.valueOf(roleID.getID()));
				parameter++;
				statement.setString(parameter, roleID.getID() + ",%");
				parameter++;
				statement.setString(parameter, "%," + roleID.getID());
				parameter++;
				statement.setString(parameter, "%," + roleID.getID() + ",%");
			}
		}

		if (onlyEnabled != null) {
			parameter++;
			statement.setBoolean(parameter, onlyEnabled);
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	private List<RecordID> findUserStatus(DatabaseResourceProvider db,
			UserStatusSearch userStatusSearch) throws SQLException {

		String sql = "SELECT r.id FROM user_status AS u LEFT OUTER JOIN record AS r ON u.id = r.id WHERE r.deleted = 0";

		String separator = " AND ";

		if (userStatusSearch.getUserID() != null) {
			sql += separator + "(u.user_id = ?)";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (userStatusSearch.getUserID() != null) {
			parameter++;
			statement.setInt(parameter, userStatusSearch.getUserID().getNumber());
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	/**
	 * The name is matched with LIKE on the shared record row. Each permission is matched as a
	 * substring of the role's permission text, and any one of them is enough.
	 */
	private List<RecordID> findRoles(DatabaseResourceProvider db,
			RoleSearch roleSearch) throws SQLException {

		String name = roleSearch.getName();
		List<Permission> permissions = roleSearch.getPermissions();

		StringBuffer sql = new StringBuffer("SELECT r.id FROM role AS u LEFT OUTER JOIN record AS r ON u.id = r.id WHERE r.deleted = 0");

		String separator = " AND ";

		if (name != null) {
			sql.append(separator + "(r.name LIKE ?)");
		}

		if (permissions != null && permissions.size() > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for(Permission permission : permissions) {
				sql.append(separator);
				sql.append("u.permissions LIKE ?");

				separator = " OR ";
			}

			sql.append(")");
			separator = " AND ";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (name != null) {
			parameter++;
			statement.setString(parameter, name);
		}

		if (permissions != null && permissions.size() > 0) {
			for(Permission permission : permissions) {
				parameter++;
				statement.setString(parameter, "%" +  permission.permissionString() + "%");
			}
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	/**
	 * Returns the saved queries owned by the given user. The search must carry a user id, because
	 * getUserID().getID() is called on every search.
	 */
	private List<RecordID> findQueries(DatabaseResourceProvider db,
			QuerySearch querySearch) throws SQLException {

		String sql = "SELECT r.id FROM query AS q LEFT OUTER JOIN record AS r ON q.id = r.id WHERE r.deleted = 0 AND q.user_id = ?";

		PreparedStatement statement = db.prepareStatement(sql.toString());

		statement.setInt(1, querySearch.getUserID().getID());

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

    /**
     * Returns every non-deleted inquiry; the search object is not consulted.
     */
    private List<RecordID> findInquiries(DatabaseResourceProvider db, InquirySearch inquirySearch) throws SQLException {
        String sql = "SELECT r.id FROM inquiry AS q LEFT OUTER JOIN record AS r ON q.id = r.id WHERE r.deleted = 0";
        PreparedStatement statement = db.prepareStatement(sql);
        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }
        return recordList;
    }

    /**
     * Returns the reports owned by the given user; as with saved queries, the search must carry a
     * user id.
     */
    private List<RecordID> findReports(DatabaseResourceProvider db, ReportSearch reportSearch) throws SQLException {
        String sql = "SELECT r.id FROM report AS q LEFT OUTER JOIN record AS r ON q.id = r.id WHERE r.deleted = 0 AND q.user_id = ?";
        PreparedStatement statement = db.prepareStatement(sql);
        statement.setInt(1, reportSearch.getUserID().getID());
        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }
        return recordList;
    }

    /**
     * Here the deleted flag is a parameter: null keeps only non-deleted subscriptions, while true
     * or false selects rows with that flag, so deleted subscriptions can be listed on request.
     */
    private List<RecordID> findSubscriptions(DatabaseResourceProvider db, SubscriptionSearch subscriptionSearch) throws SQLException {

        RecordID userID = subscriptionSearch.getUserID();
        RecordID recordID = subscriptionSearch.getRecordID();
        Boolean deleted = subscriptionSearch.getDeleted();

        StringBuffer sql = new StringBuffer("SELECT r.id FROM subscription AS s LEFT OUTER JOIN record AS r ON s.id = r.id");
        String separator = " WHERE ";

        if (deleted != null) {
            sql.append(separator + "(r.deleted = ?)");
            separator = " AND ";
        } else {
            sql.append(separator + "(r.deleted = 0)");
            separator = " AND ";
        }

        if (userID != null) {
            sql.append(separator + "(s.user_id = ?)");
            separator = " AND ";
        }

        if (recordID != null) {
            sql.append(separator + "(s.record_id = ?)");
            separator = " AND ";
        }

        PreparedStatement statement = db.prepareStatement(sql.toString());

        int parameter = 0;

        if (deleted != null) {
            parameter ++;
            statement.setBoolean(parameter, deleted.booleanValue());
        }

        if (userID != null) {
            parameter ++;
            statement.setInt(parameter, userID.getID());
        }

        if (recordID != null) {
            parameter ++;
            statement.setInt(parameter, recordID.getID());
        }

        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();

        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }
        return recordList;
    }

    /**
     * A null entry in the user or issue list becomes an IS NULL test and binds nothing, so users 4
     * and null give (r.created_by = ? OR r.created_by IS NULL) with a single parameter. The date
     * range may be open at either end. Results sort by date, then by start time.
     */
    private List<RecordID> findTimes(DatabaseResourceProvider db, TimeSearch timeSearch) throws SQLException {

        // Create the base SQL query:
        StringBuffer sql = new StringBuffer("SELECT r.id FROM time AS t LEFT OUTER JOIN record AS r ON t.id = r.id WHERE r.deleted = 0");
        String separator = " AND ";

        // Extract the search lists:
        RecordID[] userIDs = timeSearch.getUsers() != null ? timeSearch.getUsers().toArray(new RecordID[timeSearch.getUsers().size()]) : null;
        RecordID[] issueIDs = timeSearch.getIssues() != null ? timeSearch.getIssues().toArray(new RecordID[timeSearch.getIssues().size()]) : null;

        // Append the 'userIDs' search list to the SQL query:
        if (userIDs != null && userIDs.length > 0) {
            sql.append(separator);
            sql.append("(");
            separator = "";
            for (RecordID id : userIDs) {
                if (id != null) {
                    sql.append(separator);
                    sql.append("r.created_by = ?");
                } else {
                    sql.append(separator);
                    sql.append("r.created_by IS NULL");
                }
                separator = " OR ";
            }
            sql.append(")");
            separator = " AND ";
        }

        // Append the 'issueIDs' search list to the SQL query:
        if (issueIDs != null && issueIDs.length > 0) {
            sql.append(separator);
            sql.append("(");
            separator = "";
            for (RecordID id : issueIDs) {
                if (id != null) {
                    sql.append(separator);
                    sql.append("t.issue_id = ?");
                } else {
                    sql.append(separator);
                    sql.append("t.issue_id IS NULL");
                }
                separator = " OR ";
            }
            sql.append(")");
            separator = " AND ";
        }

        // Append the start/end time restrictions if requested:
        if (timeSearch.getStartTime() != null && timeSearch.getEndTime() != null) {
            sql.append(separator);
            sql.append("(t.time_date >= ? AND t.time_date <= ?)");
        } else if (timeSearch.getStartTime() != null && timeSearch.getEndTime() == null) {
            sql.append(separator);
            sql.append("(t.time_date >= ?)");
        } else if (timeSearch.getStartTime() == null && timeSearch.getEndTime() != null) {
            sql.append(separator);
            sql.append("(t.time_date <= ?)");
        }

        sql.append(" ORDER BY t.time_date, t.start_time");

        PreparedStatement statement = db.prepareStatement(sql.toString());
        int parameter = 0;

        // Bind the '?' marks to the search values:
        if (userIDs != null && userIDs.length > 0) {
            for (RecordID id : userIDs) {
                if (id != null) {
                    parameter ++;
                    statement.setInt(parameter, id.getID());
                }
            }
        }

        if (issueIDs != null && issueIDs.length > 0) {
            for (RecordID id : issueIDs) {
                if (id != null) {
                    parameter ++;
                    statement.setInt(parameter, id.getID());
                }
            }
        }

        if (timeSearch.getStartTime() != null && timeSearch.getEndTime() != null) {
            parameter ++;
            statement.setDate(parameter, this.toSqlDate(timeSearch.getStartTime()));
            parameter ++;
            statement.setDate(parameter, this.toSqlDate(timeSearch.getEndTime()));
        } else if (timeSearch.getStartTime() != null && timeSearch.getEndTime() == null) {
            parameter ++;
            statement.setDate(parameter, this.toSqlDate(timeSearch.getStartTime()));
        } else if (timeSearch.getStartTime() == null && timeSearch.getEndTime() != null) {
            parameter ++;
            statement.setDate(parameter, this.toSqlDate(timeSearch.getEndTime()));
        }

        // Perform the query:
        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }

        return recordList;
    }

    /**
     * Finds history entries either for a list of records, in batches of 100 ids, or through one
     * query with optional record, field, value, owner-type and date filters. In both paths the
     * date filter keeps entries created on or after getEndDate.
     */
    private List<RecordID> findHistory(DatabaseResourceProvider db, HistorySearch historySearch) throws SQLException {

        ArrayList<RecordID> recordList = new ArrayList<RecordID>();

        List<RecordID> historyMainRecords = historySearch.getRecordIDs();
        RecordID historyMainRecordID = historySearch.getRecordID();

        //If both are set add one to the other
        if(historyMainRecords != null && historyMainRecords.size() > 0 && 
            historyMainRecordID != null && !historyMainRecords.contains(historyMainRecordID)) {
            // When both a list and a single id are set, the single id is added to the list
            // returned by getRecordIDs, so the batched path covers it too.
            historyMainRecords.add(historyMainRecordID);
        }

        //If several records are searched, query them in batches
        if(historyMainRecords != null && historyMainRecords.size() > 0) {
            int totalSize = historyMainRecords.size();

            //How many records to check for per query.
            int batchSize = 100;

            // For 230 ids the loop runs at offsets 0, 100 and 200 with sizes 100, 100 and 30. Each
            // batch's results are appended, so the ordering by record and date holds only within a
            // batch.
            for(int i=0; i<totalSize; i+=batchSize) {
                int size = 0;
                if(i + batchSize <= totalSize) {
                    size = batchSize;
                } else {
                    size = totalSize - i;
                }

                // Create the base SQL query.
                String sql = "SELECT r.id FROM history AS h LEFT OUTER JOIN record AS r ON h.id = r.id WHERE r.deleted = 0";
                String separator = " AND ";

                sql += separator + "h.record_id IN (";
                separator = "";
                for (int x=0; x<size; x++) {
                    sql += separator + "?";
                    separator = ", ";
                }
                sql += ")";
                separator = " AND ";

                // If the proper settings are set add them
                if (historySearch.getHistoryField() != null) {
                    sql += separator + "h.field = ?";
                    separator = " AND ";
                }

                if (historySearch.getHistoryFieldValue() != null) {
                    sql += separator + "h.value =  ?";
                    separator = " AND ";
                }
                if (historySearch.getEndDate() != null) {
                    sql += separator + "r.created_date >= ?";
                    separator = " AND ";
                }

                // Sort the history by record and date:
                sql += " ORDER BY h.record_id, r.created_date ASC";

                PreparedStatement statement = db.prepareStatement(sql);
                int preparePosition = 0;
                for (int x=0; x<size; x++) {
                    preparePosition ++;
                    // x + i maps the position within the batch back into the full list.
                    statement.setInt(preparePosition, historyMainRecords.get(x+i).getID());
                }

                if (historySearch.getHistoryField() != null) {
                    preparePosition ++;
                    statement.setString(preparePosition, historySearch.getHistoryField().getFieldName());
                }
                if(historySearch.getHistoryFieldValue() != null) {
                    preparePosition ++;
                    statement.setString(preparePosition,(String)historySearch.getField(HistorySearch.HISTORY_SEARCH_FIELD_VALUE));
                }
                if(historySearch.getEndDate() != null) {
                    preparePosition ++;
                    statement.setObject(preparePosition,new java.sql.Date(historySearch.getEndDate().getTime()));
                }

                // Perform the query:
                ResultSet result = db.executeQuery(statement);
                while (result.next()) {
                    recordList.add(RecordID.getInstance(result.getInt("id")));
                }

            }
            

        } else {

        // Create the base SQL query.
            String sql = "SELECT r.id FROM history AS h LEFT OUTER JOIN record AS r ON h.id = r.id";

            // Type filtering needs the record the history entry belongs to, so that record is
            // joined as r2 and its type is tested.
            if (historySearch.getTypes() != null && historySearch.getTypes().size() > 0) {
                sql = sql + " LEFT OUTER JOIN record AS r2 on r2.id = h.record_id";
            }

            sql = sql + " WHERE r.deleted = 0";

            String separator = " AND ";

            if (historySearch.getRecordID() != null) {
                sql = sql + separator + "h.record_id = ?";
                separator = " AND ";
            }

            if (historySearch.getHistoryField() != null) {
                sql = sql + separator + "h.field = ?";
                separator = " AND ";
            }

            if (historySearch.getHistoryFieldValue() != null) {
                sql = sql + separator + "h.value =  ?";
                separator = " AND ";
            }

            if (historySearch.getTypes() != null && historySearch.getTypes().size() > 0) {
                sql = sql + separator + "r2.type IN (";
                separator = "";

                for (TrackerDataObject.Type type : historySearch.getTypes()) {
                    sql += separator + "?";
                    separator = ", ";
                }

                sql = sql + ")";
                separator = " AND ";
            }


            if (historySearch.getEndDate() != null) {
                sql = sql + separator + "r.created_date >= ?";
                separator = " AND ";
            }
        
            // Sort the history by date:
            sql = sql + " ORDER BY r.created_date ASC";

            PreparedStatement statement = db.prepareDebuggableStatement(sql);
            int preparePosition = 0;

            if (historySearch.getRecordID() != null) {
                preparePosition ++;
                statement.setInt(preparePosition, historySearch.getRecordID().getNumber());
            }
            if (historySearch.getHistoryField() != null) {
                preparePosition ++;
                statement.setString(preparePosition, historySearch.getHistoryField().getFieldName());
            }
            if(historySearch.getHistoryFieldValue() != null) {
                preparePosition ++;
                statement.setString(preparePosition,(String)historySearch.getField(HistorySearch.HISTORY_SEARCH_FIELD_VALUE));
            }
            if (historySearch.getTypes() != null && historySearch.getTypes().size() > 0) {
                for (TrackerDataObject.Type type : historySearch.getTypes()) {
                    preparePosition ++;
                    statement.setString(preparePosition, type.typeString());
                }
            }
            if(historySearch.getEndDate() != null) {
                preparePosition ++;
                statement.setObject(preparePosition,new java.sql.Date(historySearch.getEndDate().getTime()));
            }

            if (historySearch.getTypes() != null && historySearch.getTypes().size() > 0) {
                System.out.println(statement);
            }

            // Perform the query:
            ResultSet result = db.executeQuery(statement);
            while (result.next()) {
                recordList.add(RecordID.getInstance(result.getInt("id")));
            }
        }

        return recordList;
    }

    /**
     * Returns non-deleted comments attached to the given record; the search must carry a record
     * id.
     */
    private List<RecordID> findComments(DatabaseResourceProvider db, CommentSearch commentSearch) throws SQLException {
        String sql = "SELECT r.id FROM comment AS c LEFT OUTER JOIN record AS r ON c.id = r.id WHERE r.deleted = 0 AND c.record_id = ?";
        PreparedStatement statement = db.prepareStatement(sql);
        statement.setObject(1, commentSearch.getRecordID().getID());
        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }
        return recordList;
    }

    /**
     * Returns non-deleted attachments of the given record. The comma join acts as an inner join,
     * so attachments without a record row are left out.
     */
    private List<RecordID> findAttachments(DatabaseResourceProvider db, AttachmentSearch attachmentSearch) throws SQLException {
        String sql = "SELECT r.id FROM attachment AS a, record AS r WHERE a.id = r.id AND r.deleted = 0 AND a.record_id = ?";
        PreparedStatement statement = db.prepareStatement(sql);
        statement.setObject(1, attachmentSearch.getRecordID().getID());
        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }
        return recordList;
    }

    /**
     * Lists ids of records changed at or after a timestamp and at or above a revision, either
     * filter optional, highest revision first. Deleted records are included. The limit is appended
     * as literal text and uses the LIMIT clause syntax.
     */
    private List<RecordID> findModifiedRecords(DatabaseResourceProvider db, ModifiedRecordSearch search) throws SQLException {
        String sql = "SELECT id FROM record";
        String separator = " WHERE ";

        if (search.getTimestamp() != null) {
            sql = sql + separator + "modified_date >= ?";
            separator = " AND ";
        }

        if (search.getRevision() != null) {
            sql = sql + separator + "revision >= ?";
            separator = " AND ";
        }

        sql = sql + " ORDER BY revision DESC";

        if (search.getLimit() != null) {
            sql = sql + " LIMIT " + search.getLimit();
        }

        PreparedStatement statement = db.prepareStatement(sql);
        int parameter = 0;

        if (search.getTimestamp() != null) {
            parameter ++;
            statement.setObject(parameter, new java.sql.Timestamp(search.getTimestamp().getTime()));
        }

        if (search.getRevision() != null) {
            parameter ++;
            statement.setInt(parameter, search.getRevision().getNumber());
        }

        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }
        return recordList;
    }

    /**
     * Always throws, so a RecordTreeSearch passed to findRecords ends in
     * UnsupportedOperationException.
     */
    private List<RecordID> findRecordTreeRecords(DatabaseResourceProvider db, RecordTreeSearch search) throws SQLException {
        // Not supported:
        throw new UnsupportedOperationException("This method is not supported.");
    }

    /**
     * Both filters use LIKE, so the state name may be a pattern. The unqualified record_type
     * column is found in the state table, the only joined table that has it.
     */
    private List<RecordID> findStates(DatabaseResourceProvider db, StateSearch statesSearch) throws SQLException {

        String sql = "SELECT r.id FROM state AS i LEFT OUTER JOIN record AS r ON i.id = r.id WHERE r.deleted = 0";
        String separator = " AND ";

        if (statesSearch.getStateType()!= null) {
            sql = sql + separator + "record_type like ?";
        }
        if (statesSearch.getState() != null) {
            sql = sql + separator + "r.name like ?";
        }

        PreparedStatement statement = db.prepareStatement(sql);
        int parameter = 0;

        if (statesSearch.getStateType()!= null) {
            parameter ++;
            statement.setString(parameter, statesSearch.getStateType().typeString());
        }
        if (statesSearch.getState() != null) {
            parameter ++;
            statement.setString(parameter, statesSearch.getState());
        }
        
        ResultSet result = db.executeQuery(statement);
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        while (result.next()) {
            recordList.add(RecordID.getInstance(result.getInt("id")));
        }
        return recordList;
    }

    private String toString(Object object) {
        if (object != null) {
            return object.toString();
        } else {
            return null;
        }
    }

    /**
     * These helpers convert between java.util.Date and the JDBC types while keeping null as null,
     * so a missing date binds as SQL NULL instead of throwing.
     */
    private Timestamp toTimestamp(Date date) {
        if (date != null) {
            return new Timestamp(date.getTime());
        } else {
            return null;
        }
    }

    private java.sql.Date toSqlDate(Date date) {
        if (date != null) {
            return new java.sql.Date(date.getTime());
        } else {
            return null;
        }
    }

    /**
     * The from helpers copy into a plain Date, so record fields hold java.util.Date rather than
     * the JDBC subclasses.
     */
    private Date fromSqlDate(Date date) {
        if (date != null) {
            return new Date(date.getTime());
        } else {
            return null;
        }
    }

    private Date fromSqlTimestamp(Timestamp date) {
        if (date != null) {
            return new Date(date.getTime());
        } else {
            return null;
        }
    }

    /**
     * Maps each record field to its database table, its column name and its
     * tracker field definition.
     */
    private enum RecordFieldMap {
        /**
         * Every table's id column below maps to Record.RECORD_ID, so a record's id is written to
         * and read from each table of its mapping alike.
         */
        RECORD_ID("record", "id",  syrelor.data.record.Record.RECORD_ID),
        RECORD_TYPE("record", "type", syrelor.data.TrackerDataObject.DATA_TYPE),
        RECORD_CREATED_BY("record", "created_by", syrelor.data.record.Record.RECORD_CREATED_BY),
        RECORD_CREATED_DATE("record", "created_date", syrelor.data.record.Record.RECORD_CREATED_DATE),
        RECORD_MODIFIED_DATE("record", "modified_date", syrelor.data.record.Record.RECORD_MODIFIED_DATE),
        RECORD_REVISION("record", "revision", syrelor.data.record.Record.RECORD_REVISION),
        RECORD_DELETED("record", "deleted", syrelor.data.record.Record.RECORD_DELETED),
        RECORD_NAME("record", "name", syrelor.data.record.Record.RECORD_NAME),

        COMMENT_ID("comment", "id",  syrelor.data.record.Record.RECORD_ID),
        COMMENT_CONTENT("comment", "content", syrelor.data.record.Comment.COMMENT_CONTENT),
        COMMENT_RECORD_ID("comment", "record_id", syrelor.data.record.Comment.COMMENT_RECORD_ID),

        ATTACHMENT_ID("attachment", "id",  syrelor.data.record.Record.RECORD_ID),
        ATTACHMENT_DESCRIPTION("attachment", "description", syrelor.data.record.Attachment.ATTACHMENT_DESCRIPTION),
        ATTACHMENT_MIME_TYPE("attachment", "mime_type", syrelor.data.record.Attachment.ATTACHMENT_MIME_TYPE),
        ATTACHMENT_SIZE("attachment", "size", syrelor.data.record.Attachment.ATTACHMENT_SIZE),
        ATTACHMENT_RECORD_ID("attachment", "record_id", syrelor.data.record.Attachment.ATTACHMENT_RECORD_ID),
        /**
         * data_id links an attachment to the separate attachment_data record that holds its bytes.
         */
        ATTACHMENT_ATTACHMENT_DATA_ID("attachment", "data_id", syrelor.data.record.Attachment.ATTACHMENT_DATA_ID),

        ATTACHMENT_DATA_ID("attachment_data", "id",  syrelor.data.record.Record.RECORD_ID),
        ATTACHMENT_DATA("attachment_data", "data", syrelor.data.record.AttachmentData.ATTACHMENT_DATA),

        SUBSCRIPTION_ID("subscription", "id",  syrelor.data.record.Record.RECORD_ID),
        SUBSCRIPTION_EVENTS("subscription", "events", syrelor.data.record.Subscription.SUBSCRIPTION_EVENTS),
        SUBSCRIPTION_USER_ID("subscription", "user_id", syrelor.data.record.Subscription.SUBSCRIPTION_USER_ID),
        SUBSCRIPTION_RECORD_ID("subscription", "record_id", syrelor.data.record.Subscription.SUBSCRIPTION_RECORD_ID),

        NOTIFICATION_ID("notification", "id",  syrelor.data.record.Record.RECORD_ID),
        NOTIFICATION_MESSAGE("notification", "message", syrelor.data.record.Notification.NOTIFICATION_MESSAGE),
        NOTIFICATION_RECIPIENTS("notification", "recipients", syrelor.data.record.Notification.NOTIFICATION_RECIPIENTS),
        NOTIFICATION_SENT("notification", "sent", syrelor.data.record.Notification.NOTIFICATION_SENT),

        MESSAGE_TEMPLATE_ID("message_template", "id",  syrelor.data.record.Record.RECORD_ID),
        MESSAGE_TEMPLATE_TYPES("message_template", "types", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_TYPES),
        MESSAGE_TEMPLATE_EVENTS("message_template", "events", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_EVENTS),
        MESSAGE_TEMPLATE_CONTENT("message_template", "content", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_CONTENT),
        MESSAGE_TEMPLATE_SUBJECT("message_template", "subject", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_SUBJECT),

        ROLE_ID("role", "id",  syrelor.data.record.Record.RECORD_ID),
        ROLE_PERMISSIONS("role", "permissions", syrelor.data.record.Role.ROLE_PERMISSIONS),

        TIME_ID("time", "id",  syrelor.data.record.Record.RECORD_ID),
        TIME_ELAPSED("time", "elapsed_time", syrelor.data.record.Time.TIME_ELAPSED),
        TIME_DATE("time", "time_date", syrelor.data.record.Time.TIME_DATE),
        TIME_START_TIME("time", "start_time", syrelor.data.record.Time.TIME_START_TIME),
        TIME_END_TIME("time", "end_time", syrelor.data.record.Time.TIME_END_TIME),
        TIME_ISSUE_ID("time", "issue_id", syrelor.data.record.Time.TIME_ISSUE_ID),
        TIME_PAIRED("time", "paired", syrelor.data.record.Time.TIME_PAIRED),

        HISTORY_ID("history", "id", syrelor.data.record.Record.RECORD_ID),
        HISTORY_RECORD_ID("history", "record_id", syrelor.data.record.History.HISTORY_RECORD_ID),
        HISTORY_FIELD("history", "field", History.HISTORY_FIELD),
        HISTORY_VALUE("history", "value", History.HISTORY_VALUE),

        USER_ID("user", "id", syrelor.data.record.Record.RECORD_ID),
        USER_ENABLED("user", "enabled", syrelor.data.record.User.USER_ENABLED),
        USER_LICENSE_STATUS("user", "license_status", syrelor.data.record.User.USER_LICENSE_STATUS),
        USER_USERNAME("user", "username", syrelor.data.record.User.USER_USERNAME),
        USER_PHONE("user", "phone", syrelor.data.record.User.USER_PHONE),
        USER_CELL("user", "cell", syrelor.data.record.User.USER_CELL),
        USER_EMAIL("user", "email", syrelor.data.record.User.USER_EMAIL),
        USER_INSTANT_MESSENGER("user", "instant_messenger", syrelor.data.record.User.USER_INSTANT_MESSENGER),
        USER_ROLES("user", "roles", syrelor.data.record.User.USER_ROLES),
        USER_PROJECTS("user", "projects", syrelor.data.record.User.USER_PROJECTS),

        USER_STATUS_ID("user_status", "id", syrelor.data.record.Record.RECORD_ID),
        USER_STATUS_USER_ID("user_status", "user_id", syrelor.data.record.UserStatus.USER_STATUS_USER_ID),
        /**
         * The column name and the field differ here: active_job_id holds
         * USER_STATUS_ACTIVE_ISSUE_ID.
         */
        USER_STATUS_ACTIVE_JOB_ID("user_status", "active_job_id", UserStatus.USER_STATUS_ACTIVE_ISSUE_ID),
        USER_STATUS_MESSAGE("user_status", "message", UserStatus.USER_STATUS_MESSAGE),
        USER_STATUS_ACTIVITY_MESSAGE("user_status", "activity_message", UserStatus.USER_STATUS_ACTIVITY_MESSAGE),

        PROJECT_ID("project", "id", syrelor.data.record.Record.RECORD_ID),
        PROJECT_USER_ID("project", "user_id", syrelor.data.record.Project.PROJECT_USER_ID),
        PROJECT_DESCRIPTION("project", "description", syrelor.data.record.Project.PROJECT_DESCRIPTION),
        PROJECT_TIME_ESTIMATE("project", "time_estimate", syrelor.data.record.Project.PROJECT_TIME_ESTIMATE),
        PROJECT_CLOSED("project", "closed", syrelor.data.record.Project.PROJECT_CLOSED),
        PROJECT_STATE("project", "state", syrelor.data.record.Project.PROJECT_STATE),
        PROJECT_PRIORITY("project", "priority", syrelor.data.record.Project.PROJECT_PRIORITY),
        PROJECT_DEPENDENCIES("project", "dependencies", Project.PROJECT_DEPENDENCIES),
        PROJECT_DUE_DATE("project", "due_date", Project.PROJECT_DUE_DATE),
        PROJECT_PARENT_PROJECT_ID("project", "parent_project_id", Project.PROJECT_PARENT_PROJECT_ID),

        RELEASE_ID("release", "id", syrelor.data.record.Record.RECORD_ID),
        RELEASE_DESCRIPTION("release", "description", syrelor.data.record.Release.RELEASE_DESCRIPTION),
        RELEASE_PROJECT_ID("release", "project_id", syrelor.data.record.Release.RELEASE_PROJECT_ID),
        RELEASE_PLANNED_DATE("release", "planned_date", syrelor.data.record.Release.RELEASE_PLANNED_DATE),
        RELEASE_RELEASE_DATE("release", "release_date", syrelor.data.record.Release.RELEASE_RELEASE_DATE),

        ITERATION_ID("iteration", "id", syrelor.data.record.Record.RECORD_ID),
        ITERATION_START_DATE("iteration", "start_date", syrelor.data.record.Iteration.ITERATION_START_DATE),
        ITERATION_END_DATE("iteration", "end_date", syrelor.data.record.Iteration.ITERATION_END_DATE),
        ITERATION_DESCRIPTION("iteration", "description", syrelor.data.record.Iteration.ITERATION_DESCRIPTION),
        ITERATION_RELEASE_ID("iteration", "release_id", Iteration.ITERATION_RELEASE_ID),
        ITERATION_PROJECT_ID("iteration", "project_id", Iteration.ITERATION_PROJECT_ID),
        ITERATION_STARTED("iteration", "started", Iteration.ITERATION_STARTED),
        ITERATION_FINISHED("iteration", "finished", Iteration.ITERATION_FINISHED),

        ITERATION_STATS_ID("iteration_stats", "id", Record.RECORD_ID),
        ITERATION_STATS_ITERATION_ID("iteration_stats", "iteration_id", IterationStats.ITERATION_STATS_ITERATION_ID),
        ITERATION_STATS_DATE("iteration_stats", "date", IterationStats.ITERATION_STATS_DATE),
        ITERATION_STATS_ACTUAL_TIME("iteration_stats", "actual_time", IterationStats.ITERATION_STATS_ACTUAL_TIME),
        ITERATION_STATS_ESTIMATE_TIME("iteration_stats", "estimate_time", IterationStats.ITERATION_STATS_ESTIMATE_TIME),
        ITERATION_STATS_COMPLETE_TIME("iteration_stats", "complete_time", IterationStats.ITERATION_STATS_COMPLETE_TIME),
        ITERATION_STATS_ISSUES("iteration_stats", "issues", IterationStats.ITERATION_STATS_ISSUES),
        ITERATION_STATS_TESTED("iteration_stats", "tested", IterationStats.ITERATION_STATS_TESTED),
        ITERATION_STATS_VERIFIED("iteration_stats", "verified", IterationStats.ITERATION_STATS_VERIFIED),

        ISSUE_ID("issue", "id", syrelor.data.record.Record.RECORD_ID),
        /**
         * issue_id holds ISSUE_ISSUE_NUMBER, which is separate from the record id in the id
         * column; findIssues filters and sorts on it.
         */
        ISSUE_ISSUE_ID("issue", "issue_id", syrelor.data.record.Issue.ISSUE_ISSUE_NUMBER),
        ISSUE_DESCRIPTION("issue", "description", syrelor.data.record.Issue.ISSUE_DESCRIPTION),
        ISSUE_TIME_ESTIMATE("issue", "time_estimate", syrelor.data.record.Issue.ISSUE_TIME_ESTIMATE),
        ISSUE_STATE("issue", "state", syrelor.data.record.Issue.ISSUE_STATE),
        ISSUE_IMPORTANCE("issue", "importance", syrelor.data.record.Issue.ISSUE_IMPORTANCE),
        ISSUE_SEVERITY("issue", "severity", Defect.ISSUE_SEVERITY),
        ISSUE_FREQUENCY("issue", "frequency", Defect.ISSUE_FREQUENCY),
        ISSUE_URGENCY("issue", "urgency", syrelor.data.record.Issue.ISSUE_URGENCY),
        ISSUE_DEPENDENCIES("issue", "dependencies", syrelor.data.record.Issue.ISSUE_DEPENDENCIES),
        ISSUE_USER_ID("issue", "user_id", Issue.ISSUE_USER_ID),
        ISSUE_ITERATION_ID("issue", "iteration_id", Issue.ISSUE_ITERATION_ID),
        ISSUE_RELEASE_ID("issue", "release_id", Issue.ISSUE_RELEASE_ID),
        ISSUE_PROJECT_ID("issue", "project_id", Issue.ISSUE_PROJECT_ID),
        /**
         * The tested_verified column stores ISSUE_UNIT_TESTED.
         */
        ISSUE_UNIT_TESTED("issue", "tested_verified",  syrelor.data.record.Issue.ISSUE_UNIT_TESTED),
        ISSUE_CLOSED("issue", "closed", syrelor.data.record.Issue.ISSUE_CLOSED),
        /**
         * parent_issue_id is what findIssues uses to tell subtasks from top-level issues.
         */
        ISSUE_PARENT_ISSUE_ID("issue", "parent_issue_id", SubTask.ISSUE_PARENT_ISSUE_ID),
        ISSUE_SUMMARY_TIME_ACTUAL_ITERATION("issue", "summary_time_iteration", Issue.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION),
        ISSUE_SUMMARY_TIME_ACTUAL_TOTAL("issue", "summary_time_total", Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL),
        ISSUE_SUMMARY_COMMENT_COUNT("issue", "summary_comment_count", Issue.ISSUE_SUMMARY_COMMENT_COUNT),
        ISSUE_SUMMARY_ATTACHMENT_COUNT("issue", "summary_attachment_count", Issue.ISSUE_SUMMARY_ATTACHMENT_COUNT),

        TEMPLATE_ID("template", "id",  syrelor.data.record.Record.RECORD_ID),
        TEMPLATE_DESCRIPTION("template", "description", syrelor.data.record.Template.TEMPLATE_DESCRIPTION),
        TEMPLATE_PROJECT_ID("template", "project_id", Template.TEMPLATE_PROJECT_ID),
        TEMPLATE_ISSUE_TYPE("template", "issue_type", Template.TEMPLATE_ISSUE_TYPE),

        STATE_ID("state", "id",  syrelor.data.record.Record.RECORD_ID),
        STATE_RECORD_TYPE("state", "record_type", syrelor.data.record.State.STATE_RECORD_TYPE),
        STATE_PURPOSE("state", "purpose", State.STATE_PURPOSE),
        STATE_NEXT_STATES("state", "next_states", syrelor.data.record.State.STATE_NEXT_STATES),

        REPORT_ID("report", "id", Record.RECORD_ID),
        REPORT_USER_ID("report", "user_id", syrelor.data.record.Report.REPORT_USER_ID),
        REPORT_SOURCES("report", "sources", syrelor.data.record.Report.REPORT_SOURCES),
        REPORT_INQUIRY_ID("report", "inquiry_id", syrelor.data.record.Report.REPORT_INQUIRY_ID),
        REPORT_TIME_SPAN("report", "time_span", syrelor.data.record.Report.REPORT_TIME_SPAN),
        REPORT_START_DATE("report", "start_date", syrelor.data.record.Report.REPORT_START_DATE),
        REPORT_END_DATE("report", "end_date", syrelor.data.record.Report.REPORT_END_DATE),

        INQUIRY_ID("inquiry", "id", Record.RECORD_ID),
        INQUIRY_GROUPING("inquiry", "grouping", syrelor.data.record.Inquiry.INQUIRY_GROUPING),
        INQUIRY_DATA("inquiry", "inquiry_data", syrelor.data.record.Inquiry.INQUIRY_DATA),

        QUERY_ID("query", "id", Record.RECORD_ID),
        QUERY_USER_ID("query", "user_id", Query.QUERY_USER_ID),
        QUERY_SEARCH_TEXT("query", "search_text", Query.QUERY_SEARCH_TEXT),
        QUERY_PROJECT_IDS("query", "project_ids", Query.QUERY_PROJECT_IDS),
        QUERY_ITERATION_IDS("query", "iteration_ids", Query.QUERY_ITERATION_IDS),
        QUERY_USER_IDS("query", "user_ids", Query.QUERY_USER_IDS),
        QUERY_STATES("query", "states", Query.QUERY_STATES),
        QUERY_IMPORTANCES("query", "importances", Query.QUERY_IMPORTANCES),
        QUERY_URGENCIES("query", "urgencies", Query.QUERY_URGENCIES),
        QUERY_TYPES("query", "types", Query.QUERY_TYPES);

        /**
         * These private fields are still read directly by the outer class, since Java lets an
         * enclosing class reach the private members of its nested types.
         */
        private String tableName;
        private String fieldName;
        private syrelor.data.TrackerDataField.Field field;

        private RecordFieldMap(String tableName, String fieldName, syrelor.data.TrackerDataField.Field field) {
                this.tableName = tableName;
                this.fieldName = fieldName;
                this.field = field;
        }
    }

    /* *********************************************************************** */
    /* Map domain objects to SQL tables */

    private enum RecordMapping {
        /**
         * RECORD has no type of its own and only serves as the inherited part of the other
         * mappings; its constructor still registers it under a null key.
         */
        RECORD(null, new RecordFieldMap[] { RecordFieldMap.RECORD_ID, RecordFieldMap.RECORD_TYPE,
                                           RecordFieldMap.RECORD_CREATED_BY, RecordFieldMap.RECORD_CREATED_DATE,
                                           RecordFieldMap.RECORD_MODIFIED_DATE, RecordFieldMap.RECORD_REVISION,
                                           RecordFieldMap.RECORD_DELETED, RecordFieldMap.RECORD_NAME }),
        /**
         * Each concrete mapping inherits RECORD's columns, so loading and saving always touch the
         * record table as well as the type's own tables.
         */
        USER(User.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.USER_ID, RecordFieldMap.USER_ENABLED,
                                    RecordFieldMap.USER_LICENSE_STATUS, RecordFieldMap.USER_USERNAME,
                                    RecordFieldMap.USER_PHONE, RecordFieldMap.USER_CELL, RecordFieldMap.USER_EMAIL,
                                    RecordFieldMap.USER_INSTANT_MESSENGER,
                                    RecordFieldMap.USER_ROLES, RecordFieldMap.USER_PROJECTS }),
        USER_STATUS(UserStatus.TYPE, new RecordMapping[] { RECORD },
                    new RecordFieldMap[] { RecordFieldMap.USER_STATUS_ID, RecordFieldMap.USER_STATUS_USER_ID,
                                           RecordFieldMap.USER_STATUS_ACTIVE_JOB_ID,
                                           RecordFieldMap.USER_STATUS_MESSAGE,
                                           RecordFieldMap.USER_STATUS_ACTIVITY_MESSAGE}),
        /**
         * Defects add the severity and frequency columns. The task-like types below add the parent
         * issue column instead.
         */
        DEFECT(Defect.TYPE, new RecordMapping[] { RECORD },
               new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                      RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                      RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                      RecordFieldMap.ISSUE_ISSUE_ID,
                                      RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                      RecordFieldMap.ISSUE_DEPENDENCIES,
                                      RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                      RecordFieldMap.ISSUE_PROJECT_ID,
                                      RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                      RecordFieldMap.ISSUE_SEVERITY,
                                      RecordFieldMap.ISSUE_FREQUENCY, RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                      RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                      RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                      RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        STORY(Story.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                     RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                     RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                     RecordFieldMap.ISSUE_ISSUE_ID,
                                     RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                     RecordFieldMap.ISSUE_DEPENDENCIES,
                                     RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                     RecordFieldMap.ISSUE_PROJECT_ID,
                                     RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                     RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        SUPPORT(Support.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                       RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                       RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                       RecordFieldMap.ISSUE_ISSUE_ID,
                                       RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                       RecordFieldMap.ISSUE_DEPENDENCIES,
                                       RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                       RecordFieldMap.ISSUE_PROJECT_ID,
                                       RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                       RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                       RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                       RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                       RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        TOPIC(Topic.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                     RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                     RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                     RecordFieldMap.ISSUE_ISSUE_ID,
                                     RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                     RecordFieldMap.ISSUE_DEPENDENCIES,
                                     RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                     RecordFieldMap.ISSUE_PROJECT_ID,
                                     RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                     RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        /**
         * TASK, TEST_CASE and IMPEDIMENT also store the parent issue, so only these types can
         * appear as subtasks in issue searches.
         */
        TASK(Task.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                    RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                    RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                    RecordFieldMap.ISSUE_ISSUE_ID,
                                    RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                    RecordFieldMap.ISSUE_DEPENDENCIES,
                                    RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                    RecordFieldMap.ISSUE_PROJECT_ID,
                                    RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                    RecordFieldMap.ISSUE_PARENT_ISSUE_ID,
                                    RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                    RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                    RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                    RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        TEST_CASE(TestCase.TYPE, new RecordMapping[] { RECORD },
                  new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                         RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                         RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                         RecordFieldMap.ISSUE_ISSUE_ID,
                                         RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                         RecordFieldMap.ISSUE_DEPENDENCIES,
                                         RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                         RecordFieldMap.ISSUE_PROJECT_ID,
                                         RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                         RecordFieldMap.ISSUE_PARENT_ISSUE_ID,
                                         RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                         RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                         RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                         RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        IMPEDIMENT(Impediment.TYPE, new RecordMapping[] { RECORD },
                   new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                          RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                          RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                          RecordFieldMap.ISSUE_ISSUE_ID,
                                          RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                          RecordFieldMap.ISSUE_DEPENDENCIES, RecordFieldMap.ISSUE_STATE,
                                          RecordFieldMap.ISSUE_USER_ID,
                                          RecordFieldMap.ISSUE_PROJECT_ID, RecordFieldMap.ISSUE_ITERATION_ID,
                                          RecordFieldMap.ISSUE_RELEASE_ID, RecordFieldMap.ISSUE_PARENT_ISSUE_ID,
                                          RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                          RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                          RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                          RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        TEMPLATE(Template.TYPE, new RecordMapping[] { RECORD },
                 new RecordFieldMap[] { RecordFieldMap.TEMPLATE_ID, RecordFieldMap.TEMPLATE_DESCRIPTION,
                                        RecordFieldMap.TEMPLATE_PROJECT_ID,
                                        RecordFieldMap.TEMPLATE_ISSUE_TYPE }),
        STATE(State.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.STATE_ID, RecordFieldMap.STATE_RECORD_TYPE,
                                     RecordFieldMap.STATE_PURPOSE,
                                     RecordFieldMap.STATE_NEXT_STATES }),
        ITERATION(Iteration.TYPE, new RecordMapping[] { RECORD },
                  new RecordFieldMap[] { RecordFieldMap.ITERATION_ID, RecordFieldMap.ITERATION_START_DATE,
                                         RecordFieldMap.ITERATION_END_DATE, RecordFieldMap.ITERATION_DESCRIPTION,
                                         RecordFieldMap.ITERATION_RELEASE_ID, RecordFieldMap.ITERATION_PROJECT_ID,
                                         RecordFieldMap.ITERATION_STARTED, RecordFieldMap.ITERATION_FINISHED }),
        ITERATION_STATS(IterationStats.TYPE, new RecordMapping[] { RECORD },
                        new RecordFieldMap[] { RecordFieldMap.ITERATION_STATS_ID,
                                               RecordFieldMap.ITERATION_STATS_ITERATION_ID,
                                               RecordFieldMap.ITERATION_STATS_DATE,
                                               RecordFieldMap.ITERATION_STATS_ACTUAL_TIME,
                                               RecordFieldMap.ITERATION_STATS_ESTIMATE_TIME,
                                               RecordFieldMap.ITERATION_STATS_COMPLETE_TIME,
                                               RecordFieldMap.ITERATION_STATS_ISSUES,
                                               RecordFieldMap.ITERATION_STATS_TESTED,
                                               RecordFieldMap.ITERATION_STATS_VERIFIED }),
        PROJECT(Project.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                       RecordFieldMap.PROJECT_DESCRIPTION,
                                       RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                       RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                       RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                       RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        /**
         * PRODUCT, FORUM, COMPONENT and ORGANIZATION reuse the project table and columns, so
         * findProjects returns them too and can tell them apart only through its type filter.
         */
        PRODUCT(Product.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                       RecordFieldMap.PROJECT_DESCRIPTION,
                                       RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                       RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                       RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                       RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        FORUM(Forum.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                     RecordFieldMap.PROJECT_DESCRIPTION,
                                     RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                     RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                     RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                     RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        COMPONENT(Component.TYPE, new RecordMapping[] { RECORD },
                  new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                         RecordFieldMap.PROJECT_DESCRIPTION,
                                         RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                         RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                         RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                         RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        ORGANIZATION(Organization.TYPE, new RecordMapping[] { RECORD },
                     new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                            RecordFieldMap.PROJECT_DESCRIPTION,
                                            RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                            RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                            RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                            RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        RELEASE(Release.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.RELEASE_ID, RecordFieldMap.RELEASE_DESCRIPTION,
                                       RecordFieldMap.RELEASE_PROJECT_ID, RecordFieldMap.RELEASE_PLANNED_DATE,
                                       RecordFieldMap.RELEASE_RELEASE_DATE }),
        QUERY(Query.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.QUERY_ID, RecordFieldMap.QUERY_USER_ID,
                                     RecordFieldMap.QUERY_SEARCH_TEXT,
                                     RecordFieldMap.QUERY_ITERATION_IDS, RecordFieldMap.QUERY_PROJECT_IDS,
                                     RecordFieldMap.QUERY_USER_IDS,
                                     RecordFieldMap.QUERY_STATES, RecordFieldMap.QUERY_TYPES,
                                     RecordFieldMap.QUERY_IMPORTANCES,
                                     RecordFieldMap.QUERY_URGENCIES }),
        INQUIRY(Inquiry.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.INQUIRY_ID, RecordFieldMap.INQUIRY_GROUPING,
                                       RecordFieldMap.INQUIRY_DATA }),
        REPORT(Report.TYPE, new RecordMapping[] { RECORD },
               new RecordFieldMap[] { RecordFieldMap.REPORT_ID, RecordFieldMap.REPORT_USER_ID,
                                      RecordFieldMap.REPORT_SOURCES,
                                      RecordFieldMap.REPORT_INQUIRY_ID, RecordFieldMap.REPORT_TIME_SPAN,
                                      RecordFieldMap.REPORT_START_DATE, RecordFieldMap.REPORT_END_DATE }),
        /**
         * loadRecords compares the mapping to this constant by identity to skip the custom-data
         * query for history entries.
         */
        HISTORY(History.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.HISTORY_ID, RecordFieldMap.HISTORY_RECORD_ID,
                                       RecordFieldMap.HISTORY_FIELD,
                                       RecordFieldMap.HISTORY_VALUE }),
        COMMENT(Comment.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.COMMENT_ID, RecordFieldMap.COMMENT_CONTENT,
                                       RecordFieldMap.COMMENT_RECORD_ID }),
        ATTACHMENT(Attachment.TYPE, new RecordMapping[] { RECORD },
                   new RecordFieldMap[] { RecordFieldMap.ATTACHMENT_ID, RecordFieldMap.ATTACHMENT_DESCRIPTION,
                                          RecordFieldMap.ATTACHMENT_MIME_TYPE, RecordFieldMap.ATTACHMENT_SIZE,
                                          RecordFieldMap.ATTACHMENT_RECORD_ID,
                                          RecordFieldMap.ATTACHMENT_ATTACHMENT_DATA_ID }),
        ATTACHMENT_DATA(AttachmentData.TYPE, new RecordMapping[] { RECORD },
                        new RecordFieldMap[] { RecordFieldMap.ATTACHMENT_DATA_ID, RecordFieldMap.ATTACHMENT_DATA }),
        SUBSCRIPTION(Subscription.TYPE, new RecordMapping[] { RECORD },
                     new RecordFieldMap[] { RecordFieldMap.SUBSCRIPTION_ID, RecordFieldMap.SUBSCRIPTION_EVENTS,
                                            RecordFieldMap.SUBSCRIPTION_USER_ID,
                                            RecordFieldMap.SUBSCRIPTION_RECORD_ID }),
        NOTIFICATION(Notification.TYPE, new RecordMapping[] { RECORD },
                     new RecordFieldMap[] { RecordFieldMap.NOTIFICATION_ID, RecordFieldMap.NOTIFICATION_MESSAGE,
                                            RecordFieldMap.NOTIFICATION_RECIPIENTS,
                                            RecordFieldMap.NOTIFICATION_SENT }),
        MESSAGE_TEMPLATE(MessageTemplate.TYPE, new RecordMapping[] { RECORD },
                         new RecordFieldMap[] { RecordFieldMap.MESSAGE_TEMPLATE_ID,
                                                RecordFieldMap.MESSAGE_TEMPLATE_TYPES,
                                                RecordFieldMap.MESSAGE_TEMPLATE_EVENTS,
                                                RecordFieldMap.MESSAGE_TEMPLATE_CONTENT,
                                                RecordFieldMap.MESSAGE_TEMPLATE_SUBJECT }),
        ROLE(Role.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.ROLE_ID, RecordFieldMap.ROLE_PERMISSIONS }),
        TIME(Time.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.TIME_ID, RecordFieldMap.TIME_ELAPSED, RecordFieldMap.TIME_DATE,
                                    RecordFieldMap.TIME_START_TIME,
                                    RecordFieldMap.TIME_END_TIME, RecordFieldMap.TIME_ISSUE_ID,
                                    RecordFieldMap.TIME_PAIRED });

        private TrackerDataObject.Type type;
        private RecordFieldMap[] fields;
        /**
         * Fields grouped by table name. The map is filled once in the constructor and only read
         * afterwards, which keeps its iteration order stable.
         */
        private Map<String,List<RecordFieldMap>> tableFields = new HashMap<>();
        /**
         * Type-to-mapping registry. It must stay without an initializer: one would run after the
         * constants had registered themselves and replace the map, leaving every lookup empty.
         */
        private static Map<TrackerDataObject.Type, RecordMapping> recordTypeMapping;

        RecordMapping(TrackerDataObject.Type type, RecordFieldMap[] fields) {
            this(type, null, fields);
        }

        /**
         * Registers the mapping before copying fields. A later constant with the same type would
         * replace the earlier one in the registry.
         */
        RecordMapping(TrackerDataObject.Type type, RecordMapping[] mappings, RecordFieldMap[] fields) {
            getRecordTypeMapping().put(type, this);
            this.type = type;

            // combine the inherited mappings' fields and the own fields into one array
            int totalFields = fields.length;
            if(mappings != null) {
                for(RecordMapping mapping : mappings) {
                    totalFields += mapping.fields.length;
                }
            }
            // Inherited fields come first, then the type's own; DEFECT, for example, gets the 8
            // record fields followed by its 20 issue fields, 28 in all.
            this.fields = new RecordFieldMap[totalFields];
            int field = 0;
            if(mappings != null) {
                for(RecordMapping mapping : mappings) {
                    for(RecordFieldMap map : mapping.fields) {
                        this.fields[field++] = map;
                    }
                }
            }
            for(RecordFieldMap map : fields) {
                this.fields[field++] = map;
            }

            // Grouping runs after the fields array is complete, because it walks that array.
            initTableFields();
        }

        /**
         * Keeps field order within each table. That order fixes the column order of the INSERT,
         * UPDATE and SELECT statements generated from the mapping.
         */
        private void initTableFields() {
            for(RecordFieldMap field : fields) {
                if(!tableFields.containsKey(field.tableName)) {
                    tableFields.put(field.tableName, new ArrayList<>());
                }
                List<RecordFieldMap> fieldsList = tableFields.get(field.tableName);
                fieldsList.add(field);
            }
        }

        /**
         * Get the list of tables.
         * @return the list of tables
         */
        public List<String> getTableList() {
            // Returns a new list on each call, in HashMap key order. The load code relies on that
            // order being the same every time for a given mapping.
            return new ArrayList<>(tableFields.keySet());
        }

        /**
         * Get the list of fields belonging to the specified table.
         * @param table name of the table
         * @return list of fields
         */
        public List<RecordFieldMap> getFieldList(String table) {
            // Returns the internal list, not a copy, so callers must not modify it. An unknown
            // table name yields null.
            return tableFields.get(table);
        }

        /**
         * Look up the mapping of tracker record and persisted database field definitions.
         * @param recordType type for which the mapping is sought
         * @return the map describing the tracker record to database field mapping
         */
        public static RecordMapping lookupRecordMapping(TrackerDataObject.Type recordType) {
            // A type with no mapping gives null, so the callers' first use of the result throws
            // NullPointerException.
            return getRecordTypeMapping().get(recordType);
        }

        // created lazily because enum constructors run before static field initializers
        private static Map<TrackerDataObject.Type, RecordMapping> getRecordTypeMapping() {
            if (recordTypeMapping == null) {
                recordTypeMapping = new HashMap<>();
            }
            return recordTypeMapping;
        }
    }
}
