package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

/**
 * This class provides a mechanism for filtering on saved queries.
 */
public class QuerySearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE              = TrackerDataObject.Type.defineType( "QuerySearch", QuerySearch.class, CommonString.SEARCH_QUERY, null );

  /**
   * This field defines the field or property containing the user record ID for a matching saved query. if this field is blank or null, then a filter is not used.
   */
  public static final TrackerDataField.Field  QUERY_SEARCH_USER_ID = TrackerDataField.Field.defineField( "querySearchUserID", null, null, true, false, TrackerDataField.CONVERT_RECORDID, null );

  /**
   * Default constructor.
   */
  public QuerySearch() {

    // Tags the base object with the saved-query search type.
    super( TYPE );
    // The only criterion is the owning user's record ID. It defaults to null, which per its
    // description applies no user filter.
    this.initFields( new TrackerDataField.Field[] { QUERY_SEARCH_USER_ID } );
  } // !ctor

  /**
   * This method gets the value of the "user ID" field.
   * 
   * @return Returns the value of the "user ID" field.
   */
  public RecordID getUserID() {

    // Returns null when no user filter is set.
    return (RecordID)this.getField( QUERY_SEARCH_USER_ID );
  } // !getUserID

  /**
   * This method sets the value of the "user ID" field.
   * 
   * @param userID The new value for the "user ID" field.
   */
  public void setUserID( RecordID userID ) {

    // Passing null removes the user filter.
    this.setField( QUERY_SEARCH_USER_ID, userID );
  } // !setUserID()

} // !QuerySearch
