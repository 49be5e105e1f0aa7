package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

/**
 * This class provides a mechanism for filtering on Subscriptions.
 */
public class SubscriptionSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE                      = TrackerDataObject.Type.defineType( "SubscriptionSearch", SubscriptionSearch.class, CommonString.SEARCH_SUBSCRIPTION, null );

  /**
   * This field defines the field or property containing the user record ID for a matching subscription. if this field is blank or null, then a filter is not used.
   */
  public static final TrackerDataField.Field  SUBSCRIPTION_SEARCH_USER_ID   = TrackerDataField.Field.defineField( "subscriptionSearchUserID", null, null, true, false, TrackerDataField.CONVERT_RECORDID, null );

  /**
   * This field defines the field or property containing the record ID for a matching subscription. If this field is blank or null, then a filter is not used.
   */
  public static final TrackerDataField.Field  SUBSCRIPTION_SEARCH_RECORD_ID = TrackerDataField.Field.defineField( "subscriptionSearchRecordID", null, null, true, false, TrackerDataField.CONVERT_RECORDID, null );

  /**
   * This field specifies if any deleted subscriptions should be included.
   */
  public static final TrackerDataField.Field  SUBSCRIPTION_SEARCH_DELETED   = TrackerDataField.Field.defineField( "subscriptionSearchDeleted", null, null, true, false, TrackerDataField.CONVERT_BOOLEAN, null );

  /**
   * Default constructor.
   */
  public SubscriptionSearch() {

    // Tags the base object with the subscription search type.
    super( TYPE );
    // Registers the record ID before the user ID, unlike their declaration order. All three
    // criteria default to null.
    this.initFields( new TrackerDataField.Field[] { SUBSCRIPTION_SEARCH_RECORD_ID, SUBSCRIPTION_SEARCH_USER_ID, SUBSCRIPTION_SEARCH_DELETED } );
  } // !ctor

  /**
   * This method gets the value of the "user ID" field.
   * 
   * @return Returns the value of the "user ID" field.
   */
  public RecordID getUserID() {

    // Returns null when no user filter is set.
    return (RecordID)this.getField( SUBSCRIPTION_SEARCH_USER_ID );
  } // !getUserID

  /**
   * This method gets the value of the "record ID" field.
   * 
   * @return Returns the value of the "record ID" field.
   */
  public RecordID getRecordID() {

    // Returns null when no record filter is set.
    return (RecordID)this.getField( SUBSCRIPTION_SEARCH_RECORD_ID );
  } // !getRecordID

  /**
   * This method gets the value of the "deleted" field.
   * 
   * @return Returns the value of the "deleted" field.
   */
  public Boolean getDeleted() {

    // Returns Boolean rather than boolean. The field defaults to null, and unboxing null would
    // throw NullPointerException.
    return (Boolean)this.getField( SUBSCRIPTION_SEARCH_DELETED );
  } // getDeleted()

  /**
   * This method sets the value of the "user ID" field.
   * 
   * @param userID The new value for the "user ID" field.
   */
  public void setUserID( RecordID userID ) {

    // Passing null removes the user filter.
    this.setField( SUBSCRIPTION_SEARCH_USER_ID, userID );
  } // !setUserID()

  /**
   * This method sets the value of the "record ID" field.
   * 
   * @param recordID The new value for the "record ID" field.
   */
  public void setRecordID( RecordID recordID ) {

    // Passing null removes the record filter.
    this.setField( SUBSCRIPTION_SEARCH_RECORD_ID, recordID );
  } // !setRecordID()

  /**
   * This method sets the value of the "deleted" field.
   * 
   * @param deleted The new value for the "deleted" field.
   */
  public void setDeleted( Boolean deleted ) {

    // Takes a Boolean, unlike the primitive flag setters elsewhere, so the flag can be put back to
    // its null default.
    this.setField( SUBSCRIPTION_SEARCH_DELETED, deleted );
  } // setDeleted()

} // !SubscriptionSearch
