package syrelor.data.search;

import syrelor.data.TrackerDataObject;

/**
 * This class serves as the parent class for all search criteria class used for filtering out record data between the client and server for viewing.
 */
public class RecordSearch extends TrackerDataObject {

  /**
   * This constructor creates a new search record of the specified type.
   * 
   * @param type The type for the new search record.
   */
  protected RecordSearch( TrackerDataObject.Type type ) {

    // Protected, so only subclasses or classes in this package construct it, each passing its own
    // type.
    super( type );
  } // !ctor

} // !RecordSearch
