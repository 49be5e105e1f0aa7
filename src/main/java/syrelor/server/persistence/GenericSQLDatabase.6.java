package syrelor.server.persistence;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.search.AttachmentSearch;
import syrelor.data.search.CommentSearch;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.InquirySearch;
import syrelor.data.search.ModifiedRecordSearch;
import syrelor.data.search.RecordTreeSearch;
import syrelor.data.search.ReportSearch;
import syrelor.data.search.StateSearch;
import syrelor.data.search.SubscriptionSearch;
import syrelor.data.search.TimeSearch;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {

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

    private List<RecordID> findHistory(DatabaseResourceProvider db, HistorySearch historySearch) throws SQLException {

        ArrayList<RecordID> recordList = new ArrayList<RecordID>();

        List<RecordID> historyMainRecords = historySearch.getRecordIDs();
        RecordID historyMainRecordID = historySearch.getRecordID();

        //If both are set add one to the other
        if(historyMainRecords != null && historyMainRecords.size() > 0 && 
            historyMainRecordID != null && !historyMainRecords.contains(historyMainRecordID)) {
            historyMainRecords.add(historyMainRecordID);
        }

        //If several records are searched, query them in batches
        if(historyMainRecords != null && historyMainRecords.size() > 1) {
            int totalSize = historyMainRecords.size();

            //How many records to check for per query.
            int batchSize = 100;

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

    private List<RecordID> findRecordTreeRecords(DatabaseResourceProvider db, RecordTreeSearch search) throws SQLException {
        // Not supported:
        throw new UnsupportedOperationException("This method is not supported.");
    }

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
}
