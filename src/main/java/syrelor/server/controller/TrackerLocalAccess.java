/*
 * Implements the data access interface by passing each call to one TrackerModel built in the
 * constructor, in the same process as the server. authenticate stores the user ID the model
 * returns on this instance. Every other operation except close first resets this thread's global
 * context, installs that stored ID, calls the model, and then clears the context in a finally
 * block, so the ID never stays on the thread after the call, even when the model throws. Calls
 * made before authenticate therefore run with a null user ID in the context.
 */
package syrelor.server.controller;

import syrelor.data.DataObjectCache;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.server.TrackerModel;
import syrelor.server.license.LicenseModel;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerPersistenceParameters;

import java.net.ConnectException;
import java.util.List;

public class TrackerLocalAccess implements TrackerDataAccess
   {
   public TrackerLocalAccess(boolean updatePersistenceVersion, TrackerPersistenceParameters persistenceParameters) throws ConnectException, PersistenceVersionException
      {
      // Runs before the model constructor, so the default licenses are already installed while it
      // executes.
      LicenseModel.setDefaultLicenses();
      // The constructor arguments are passed to the model unchanged, and its connection and
      // persistence-version exceptions propagate out of this constructor.
      model = new TrackerModel(updatePersistenceVersion, persistenceParameters, true);
      }

   public void close()
      {
      model.close();
      }

   public RecordID authenticate(String accountName, char[] password)
      {
      // The password chars become a String and then bytes in the platform default charset. The
      // result always overwrites the stored user ID, so each authenticate call decides the
      // identity that all later calls on this instance use.
      userID = model.authenticateUser(accountName, new String(password).getBytes());
      return userID;
      }

   /**
    * The userID parameter names the account whose password changes, while the context gets
    * this.userID, the authenticated caller; the two may differ.
    */
   public void setPassword(RecordID userID, char[] password) throws UnsupportedOperationException
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(this.userID);
         model.setPassword(userID, new String(password).getBytes());
         }
      finally
         {
         // Clearing in finally removes this thread's map entry even when the model throws, so no
         // user ID carries over to later work on the same thread.
         TrackerGlobalContext.clearContext();
         }
      }

   public RevisionNumber revision()
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.currentRevisionNumber();
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public RecordID save(Record record) throws IllegalAccessException, ConnectException
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.saveRecord(record);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public Record load(RecordID recordID)
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.getRecord(recordID);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public List<Record> load(List<RecordID> recordIDList)
      {
      // Declared outside the try so the result can be returned after the finally block has cleared
      // the context; the other methods return from inside the try, which has the same effect.
      List<Record> list;
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         list = model.getRecords(recordIDList);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      return list;
      }

   public List<RecordID> search(RecordSearch search)
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.findRecords(search);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public List<String> getCustomData(String key)
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.getCustomData(key);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public DataObjectCache loadObjectCache(RecordID recordID)
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.getDataObjectCache(recordID);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public TrackerDataObjectAccess access(RecordID recordID)
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.getTrackerDataObjectAccess(recordID);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public SystemConfiguration loadConfiguration()
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         return model.getConfiguration();
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   public void saveConfiguration(SystemConfiguration configuration)
      {
      try
         {
         TrackerGlobalContext.initContext();
         TrackerGlobalContext.setContextUserID(userID);
         model.saveConfiguration(configuration);
         }
      finally
         {
         TrackerGlobalContext.clearContext();
         }
      }

   private TrackerModel model;
   private RecordID userID;
   }
