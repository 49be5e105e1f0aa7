package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

/**
 * This class provides a mechanism for filtering on reports.
 */
public class ReportSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE              = TrackerDataObject.Type.defineType( "ReportSearch", ReportSearch.class, CommonString.SEARCH_REPORT, null );

  /**
   * This field defines the field or property containing the user record ID for a matching report. if this field is blank or null, then a filter is not used.
   */
  public static final TrackerDataField.Field  REPORT_SEARCH_USER_ID = TrackerDataField.Field.defineField( "reportSearchUserID", null, null, true, false, TrackerDataField.CONVERT_RECORDID, null );

  /**
   * Default constructor.
   */
  public ReportSearch() {

    // Tags the base object with the report search type.
    super( TYPE );
    // The only criterion is the owning user's record ID. It defaults to null, which per its
    // description applies no user filter.
    this.initFields( new TrackerDataField.Field[] { REPORT_SEARCH_USER_ID } );
  } // !ctor
  
  /**
   * This method gets the value of the "user ID" field.
   * 
   * @return Returns the value of the "user ID" field.
   */
  public RecordID getUserID() {

    // Returns null when no user filter is set.
    return (RecordID)this.getField( REPORT_SEARCH_USER_ID );
  } // !getUserID

  /**
   * This method sets the value of the "user ID" field.
   * 
   * @param userID The new value for the "user ID" field.
   */
  public void setUserID( RecordID userID ) {

    // Passing null removes the user filter.
    this.setField( REPORT_SEARCH_USER_ID, userID );
  } // !setUserID()

} // !ReportSearch
