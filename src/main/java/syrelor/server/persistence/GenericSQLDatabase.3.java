package syrelor.server.persistence;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Frequency;
import syrelor.data.record.Importance;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Record;
import syrelor.data.record.Report;
import syrelor.data.record.Severity;
import syrelor.data.record.State;
import syrelor.data.record.Urgency;
import syrelor.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault
{
	private Log log = LogFactoryImpl.getLog(getClass()); 
	private static long INDEXER_DELAY=2500;
	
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
	   
	private String delimiterLeft = "";
	private String delimiterRight="";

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

      if (keys != null && keys.size() > 0)
      {
         PreparedStatement insertStatement = db.prepareStatement("INSERT INTO custom_data (record_id, name, value) VALUES (?, ?, ?)");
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
            insertKeys.remove(key);
         }
      }
      
      db.cleanup(getStatement);

      // Make the inserts
      if (insertKeys.size() > 0)
      {
         PreparedStatement insertStatement = db.prepareStatement("INSERT INTO custom_data (record_id, name, value) VALUES (?, ?, ?)");
         insertStatement.setInt(1, record.getID().getID());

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
    	  statement.setBinaryStream(index, new ByteArrayInputStream(b),b.length);
    	  
      }
      else  if (converter instanceof TrackerDataField.ListFieldConverter)
      {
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
      TrackerDataField.Field loadField = rfm.field;
      TrackerDataField.FieldConverter converter = loadField.getConverter();
      
      try
      {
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
            return fromSqlTimestamp((Timestamp)result.getObject(index));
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
    	  throw new SQLException(ex.getMessage());
      }
      catch (SQLException ex)
      {
    	  // if there is no modified date, make it now.
    	  if (rfm == RecordFieldMap.RECORD_MODIFIED_DATE)
    	  {
    		  return new Date();
    	  } 
    	  else
    	  {
    		  log.error("Could load field: " + rfm, ex);
    		  throw ex;
    	  }    		  
      }
      
      throw new NullPointerException("Cannot match the field '"+loadField.getFieldName() +"' to a known converter.") ;      
   }
   
   
   private Object OPTION_RECURSE_SUBTASKS = new String("RECURSE_SUBTASKS");
   private Object OPTION_CONSIDER_SUBTASK_ASSIGNMENTS = new String("CONSIDER_SUBTASK_ASSSIGNMENTS");
   private static final String PRIMARY_KEY="id";

}
