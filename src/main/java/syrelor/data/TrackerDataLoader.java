package syrelor.data;

import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;

import java.net.ConnectException;
import java.util.List;

/**
 * The TrackerDataLoader interface provide data loading and saving, as well as
 * configuration methods.
 */
public interface TrackerDataLoader {
  /**
   * Fetch a specific data object from the server. This is used to retrieve
   * a single data set element.
   * 
   * @param recordID The request record ID.
   * @return the requested Record object.
   * @throws ConnectException if the connection to the server is broken (or
   *                          cannot be connected).
   */
  public Record getRecord(
    RecordID recordID) throws ConnectException;
  
  /**
   * Fetch a set of data objects from the server. This is used to retrieve
   * large data sets from the server.
   * 
   * @param recordIDs The request record ID list.
   * @return the results matching the Record object.
   * @throws ConnectException if the connection to the server is broken (or
   *                         cannot be connected).
   */
  public List<Record> getRecords(
    List<RecordID> recordIDs) throws ConnectException;

  /**
   * Save a specific data object to the server.
   * 
   * @param record The record data set to save.
   * @return The record ID of the saved data object.
   * @throws IllegalAccessException if the user does not have privileges to
   * complete the requested operation.
   * @throws ConnectException the connection to the server is broken (or
   *                          cannot be connected).
   */
  public RecordID saveRecord(
    Record record) throws IllegalAccessException, ConnectException;

  /**
   * Perform the desired search on the records and return the matching results.
   * 
   * @param search The search to perform.
   * @return the list of matching record ID's.
   * @throws ConnectException if the connection to the server is broken (or
   *                          cannot be connected).
   */
  public List<RecordID> findRecords(
    RecordSearch search) throws ConnectException;

  /**
   * Fetch a parsed list of custom data from the server.
   * 
   * @param dataFile The custom data file to fetch.
   * @return the parsed custom data set.
   * @throws ConnectException if the connection to the server is broken (or
   *                          cannot be connected).
   */
  public List<String> getCustomData(
    String dataFile) throws ConnectException;

  /**
   * Fetch the access control information for a specific record.
   * 
   * @param recordID The record ID to load access control for.
   * @return the access control for the record.
   * @throws ConnectException if the connection to the server is broken (or
   *                          cannot be connected).
   */
  public TrackerDataObjectAccess getTrackerDataObjectAccess(
    RecordID recordID) throws ConnectException;
  
  /**
   * Load the system configuration.
   * 
   * @return the system configuration.
   * @throws ConnectException if the connection to the server is broken (or
   *                          cannot be connected).
   */
  public SystemConfiguration getConfiguration() throws ConnectException;

  /**
   * Save the system configuration.
   * 
   * @param config The configuration object to save.
   * @throws ConnectException if the connection to the server is broken (or
   *                          cannot be connected).
   */
  public void saveConfiguration(
    SystemConfiguration config) throws ConnectException;
}
