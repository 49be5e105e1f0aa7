/*
 * Keeps a separate context, holding a user ID and a model, for each thread in a static map keyed
 * by the calling thread, which server code reads through the static accessors. Each getter or
 * setter creates the thread's entry on first use, so a read before any set returns null.
 */
package syrelor.server.controller;

import syrelor.data.id.RecordID;
import syrelor.server.TrackerModel;
import syrelor.server.persistence.TrackerPersistence;

import java.util.HashMap;

public class TrackerGlobalContext
   {
   private static HashMap<Thread,TrackerGlobalContext> contextMap = new HashMap<Thread,TrackerGlobalContext>();

   private static synchronized TrackerGlobalContext getContext()
      {
      Thread thread = Thread.currentThread();
      TrackerGlobalContext context = contextMap.get(thread);
      if (context == null)
         {
         context = new TrackerGlobalContext();
         contextMap.put(thread,context);
         }
      return context;
      }

   public static synchronized void clearContext()
      {
      Thread thread = Thread.currentThread();
      contextMap.remove(thread);
      }

   public static void initContext()
      {
      // Removing the entry means the next accessor call builds a fresh, empty context for this
      // thread.
      clearContext();
      }

   public static RecordID contextUserID()
      {
      return getContext().userID;
      }

   public static TrackerModel contextModel()
      {
      return getContext().model;
      }

   public static void setContextUserID(RecordID userID)
      {
      getContext().userID = userID;
      }

   public static void setContextModel(TrackerModel model)
      {
      getContext().model = model;
      }

   private RecordID userID;
   private TrackerModel model;
   private TrackerPersistence persistence;
   }
