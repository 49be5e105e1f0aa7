package syrelor.server.persistence;

import syrelor.data.access.TrackerDataAccessRequirements;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Handles the key-based persistence object instantiation.
 * It normally consists of a single key, which is the class to be used
 * to instantiate the back-end persistence object, and then a series of
 * optional string parameters to be placed in a map for the back-end.
 * 
 * The persistence class can have a static block which contains a call to
 * setTrackerPersistenceFactory to register itself with this class on initial load.
 */
public class TrackerPersistenceParameters {
  /**
   * Keyed by class; registering the same key again replaces the earlier factory.
   */
  private static Map<Class, TrackerPersistenceFactory> typeFactoryMap = new HashMap<Class, TrackerPersistenceFactory>();
  public static void setTrackerPersistenceFactory(Class key, TrackerPersistenceFactory factory) {
    System.out.println("Registered persistence provider: " + key.getName());
    typeFactoryMap.put(key,factory); 
  }
  public static List<Class> getPersistenceKeys() { return new ArrayList<Class>(typeFactoryMap.keySet()); }
  /**
   * Throws NullPointerException for an unregistered key, so check hasAccessRequirements first.
   */
  public static TrackerDataAccessRequirements getAccessRequirements(Class key) { return (TrackerDataAccessRequirements) (typeFactoryMap.get(key).getTrackerAccessRequirements()); } 
  public static boolean hasAccessRequirements(Class key) { return typeFactoryMap.containsKey(key); }
  
  private Class key;
  private Map<String,String> persistenceParams = new HashMap<String,String>();
  
  static {
    // Class.forName runs each backend's static block, which can register its factory. A backend
    // missing from the classpath is skipped silently.
    try {Class.forName("syrelor.persistence.mysql.TrackerMySQLDatabaseFactory");} catch (ClassNotFoundException ex) {}
    try {Class.forName("syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory");} catch (ClassNotFoundException ex) {}
    try {Class.forName("syrelor.persistence.sqlserver.TrackerSQLServerDatabaseFactory");} catch (ClassNotFoundException ex) {}
    // Iterating the ServiceLoader instantiates each provider listed under META-INF/services, which
    // loads and initialises its class.
    Iterator<TrackerPersistenceFactory> ps = ServiceLoader.load(TrackerPersistenceFactory.class).iterator(); 
    while (ps.hasNext()) {
      TrackerPersistenceFactory factory = ps.next();
    }
  } 
  /**
   * Returns null when no factory is registered for the key, including when no key was set.
   */
  public TrackerPersistence instantiatePersistence(boolean updatePersistenceVersion) throws ConnectException, PersistenceVersionException  {
    TrackerPersistenceFactory factory = typeFactoryMap.get(getPersistenceKey());
    if  (factory != null) {
      return factory.getTrackerPersistenceInstance(updatePersistenceVersion, this);
    }
    return null;
  }
  public void setPersistenceKey(Class key) { this.key = key; }
  public void setPersistenceParameter(String parameter, String value) {
    persistenceParams.put(parameter, value);
  }
  public Class getPersistenceKey() { return key; }
  public String getPersistenceParameter(String parameter) {
    // An unset parameter, or one set to null, reads as an empty string.
    return persistenceParams.get(parameter) != null ? (String) persistenceParams.get(parameter) : "";
  }
  /**
   * Returns the map's live key view, so later setPersistenceParameter calls show up in it.
   */
  public Set<String> getPersistenceParameterKeys() { return persistenceParams.keySet(); }
}
