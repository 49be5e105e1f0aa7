package syrelor.server.persistence;

import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.id.SequenceNumber;
import syrelor.data.record.Record;
import syrelor.util.Base64;
import syrelor.util.MD5;
import java.io.IOException;
import java.net.ConnectException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.json.JSONArray;

/** This class is a base implementation of a persistence provider that is based on an SQL database.  */
public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {

    private Log log = LogFactoryImpl.getLog(getClass());

    private SystemConfiguration config = null;

    private String delimiterLeft = "";
    private String delimiterRight = "";

    private int daysToShowOldIssues = 7;

    private TrackerFullTextIndexer indexer;

    private boolean liveIndexing = true;

    private static final int MAX_RECORDS_LOADED = 100;

    /** Time in milliseconds by which indexing is delayed after a record is accessed. */
    private static long INDEXER_DELAY;

    public TrackerFullTextIndexer getFullTextIndexer() {
        return indexer;
    }

    protected GenericSQLDatabase() throws ConnectException {
    }

    /** Get a connection to the desired database. All interactions will take place through this connection. */
    public abstract DatabaseResourceProvider getDatabaseResourceProvider();

    public void setLiveIndexing(boolean live) {
        this.liveIndexing = live;
    }

    public boolean isLiveIndexing() {
        return liveIndexing;
    }

    protected void setDelimiters(String delimiterLeft, String delimiterRight) {
        this.delimiterLeft = delimiterLeft;
        this.delimiterRight = delimiterRight;
    }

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
                        TrackerDataField.Field field = TrackerDataField.Field.lookupField(option);

                        if (field.getConverter() == TrackerDataField.CONVERT_BOOLEAN) {
                            Boolean booleanValue = new Boolean(value);
                            config.setField(field, booleanValue);
                        } else if (field.getConverter() == TrackerDataField.CONVERT_INTEGER) {
                            Integer integerValue = new Integer(value);
                            config.setField(field, integerValue);
                        } else if (field.getConverter() == TrackerDataField.CONVERT_LIST_STRING) {
                            List<String> stringList = new ArrayList<String>();
                            try {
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
                db.dispose();
            }
        }

        daysToShowOldIssues = config.getDaysToShowOldIssues();

        return config;
    }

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
                    if (checkSet.next()) {
                        updateStatement.setString(1, value);
                        updateStatement.setString(2, option);
                        db.executeUpdate(updateStatement);
                    } else {
                        insertStatement.setString(1, option);
                        insertStatement.setString(2, value);
                        db.executeUpdate(insertStatement);
                    }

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

    public RecordID authenticate(String username, byte[] hash, PasswordType passwordType) {
        // Determine which hashing method we're using
        byte[] passwordBytes = hash;
        if (passwordType == PasswordType.PLAIN) {
            passwordBytes = MD5.digestBytes(MD5.digestBytes(passwordBytes));
        } else if (passwordType != PasswordType.DOUBLE_MD5) {
            throw new UnsupportedOperationException("Password type '" + passwordType + "' is not supported.");
        }

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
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

    public void setPassword(RecordID id, byte[] hash, PasswordType passwordType) {
        // Determine which hashing method we're using
        byte[] passwordBytes = hash;
        if (passwordType == PasswordType.PLAIN) {
            passwordBytes = MD5.digestBytes(MD5.digestBytes(passwordBytes));
        } else if (passwordType != PasswordType.DOUBLE_MD5) {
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
        return "15.6";
    }

    public SequenceNumber getSequenceNumber(SequenceType type, boolean reserve) {
        switch (type) {
            case RECORD_ID:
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

    public void saveRecord(Record record) throws NullPointerException {
        if (indexer != null) {
            indexer.delayIndexUntil(System.currentTimeMillis() + INDEXER_DELAY);
        }

        DatabaseResourceProvider db = getDatabaseResourceProvider();
        try {
            String sql = "SELECT " + RecordFieldMap.RECORD_ID.fieldName +
                         " FROM " + delimiterLeft + RecordFieldMap.RECORD_MODIFIED_DATE.tableName + delimiterRight +
                         " WHERE " + RecordFieldMap.RECORD_ID.fieldName + " = ?";
            PreparedStatement statement = db.prepareStatement(sql);
            statement.setInt(1, record.getID().getID());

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
            sql += delimiterLeft + RecordFieldMap.RECORD_REVISION.fieldName + delimiterRight + " = ? ";
            sql += "WHERE " + delimiterLeft + RecordFieldMap.RECORD_ID.fieldName + delimiterRight + " = ?";
            PreparedStatement statement = db.prepareStatement(sql);

            statement.setInt(1, revisionNumber.getNumber());
            statement.setInt(2, recordID.getID());

            db.executeUpdate(statement);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            db.dispose();
        }
    }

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
        Record record = null;

        PreparedStatement statement = db.prepareStatement("SELECT type FROM record WHERE id = ?");
        statement.setInt(1, recordID.getID());
        ResultSet result = db.executeQuery(statement);
        if (result.next()) {
            TrackerDataObject.Type type = TrackerDataObject.Type.lookupType(result.getString(1));
            List<Record> records = loadRecords(db, type, new RecordID[] { recordID });
            if (records.size() == 1) {
                record = records.get(0);
            }
        }
        db.cleanup(statement);
        db.cleanup(result);

        return record;
    }
}
