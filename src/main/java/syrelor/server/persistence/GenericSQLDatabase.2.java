package syrelor.server.persistence;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Comment;
import syrelor.data.record.Component;
import syrelor.data.record.Defect;
import syrelor.data.record.Forum;
import syrelor.data.record.History;
import syrelor.data.record.Impediment;
import syrelor.data.record.Inquiry;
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
import syrelor.data.record.State;
import syrelor.data.record.Story;
import syrelor.data.record.Subscription;
import syrelor.data.record.Support;
import syrelor.data.record.Task;
import syrelor.data.record.Template;
import syrelor.data.record.TestCase;
import syrelor.data.record.Time;
import syrelor.data.record.Topic;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault
{
    private static long INDEXER_DELAY;

    private String delimiterLeft = "";

    private String delimiterRight = "";

    private TrackerFullTextIndexer indexer;

    private List<Record> loadRecords( DatabaseResourceProvider db, List<RecordID> recordIDs ) throws SQLException
    {
        Map<TrackerDataObject.Type, List<RecordID>> recordTypes = new HashMap<TrackerDataObject.Type, List<RecordID>>();
        Map<RecordID, Record> mappedRecords = new HashMap<RecordID, Record>();

        int size = recordIDs.size();

        // Record types are looked up in batches of at most 100 ids
        for (int offset = 0; offset < size; offset += 100)
        {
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

        for (RecordID recordID : recordIDs)
        {
            Record record = mappedRecords.get( recordID );

            if (record != null)
                sortedRecords.add( record );
        }

        return sortedRecords;
    }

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

            if (record != null)
            {
                for (RecordFieldMap fieldMap : recordMapping.fields)
                    record.setField( fieldMap.field, recordData.get( fieldMap.field ) );

                record.setField( Record.RECORD_CUSTOM_DATA, recordData.get( Record.RECORD_CUSTOM_DATA ) );

                records.add( record );
            }
        }

        return records;
    }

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

    private synchronized int selectSequenceID( String selectSQL, String updateSQL, boolean reserve )
    {
        DatabaseResourceProvider db = getDatabaseResourceProvider();

        try
        {
            PreparedStatement getStatement = db.prepareStatement( selectSQL );

            ResultSet getSet = db.executeQuery( getStatement );

            if (!getSet.next())
                throw new SQLException( "Couldn't get the next sequence id." );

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

    private Map<RecordID, Map<TrackerDataField.Field, Object>> loadRecords( DatabaseResourceProvider db,
        RecordMapping mapping, RecordID[] recordIDs ) throws SQLException
    {
        Map<RecordID, Map<TrackerDataField.Field, Object>> maps =
            new HashMap<RecordID, Map<TrackerDataField.Field, Object>>();

        String queryName = mapping.name() + recordIDs.length;
        String sql = loadQueries.get( queryName );

        if (sql == null)
        {
            StringBuffer sqlFields = new StringBuffer();
            StringBuffer sqlFrom = new StringBuffer();
            StringBuffer sqlWhere = new StringBuffer();

            int tableNum = 0;
            String lastTableAlias = null;

            for (String table : mapping.getTableList())
            {
                String tableAlias = "t" + tableNum;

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

                if (lastTableAlias == null)
                {
                    sqlWhere.append( delimiterLeft ).append( tableAlias ).append( delimiterRight ).append(
                        "." ).append( delimiterLeft ).append( "id" ).append( delimiterRight );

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
            int index = 1;
            Map<TrackerDataField.Field, Object> map = new HashMap<TrackerDataField.Field, Object>();

            for (String table : mapping.getTableList())
            {
                List<RecordFieldMap> fields = mapping.getFieldList( table );

                for (RecordFieldMap field : fields)
                    map.put( field.field, getLoadIndex( index++ , result, field ) );
            }

            Map<String, String> customData = new HashMap<String, String>();
            map.put( Record.RECORD_CUSTOM_DATA, customData );

            RecordID recordID = (RecordID) map.get( Record.RECORD_ID );
            maps.put( recordID, map );
        }

        db.cleanup( result );
        db.cleanup( statement );

        if (mapping != RecordMapping.HISTORY)
        {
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
                RecordID recordID = new RecordID( customResult.getInt( 1 ) );

                Map<String, String> customData = (Map<String, String>) maps.get( recordID ).get(
                    Record.RECORD_CUSTOM_DATA );

                String key = customResult.getString( 2 );
                String value = customResult.getString( 3 );

                if ((key != null) && (value != null))
                    customData.put( key, value );
            }

            db.cleanup( customResult );
            db.cleanup( customStatement );
        }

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
}
