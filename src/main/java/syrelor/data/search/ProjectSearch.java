package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Importance;
import syrelor.data.record.Urgency;
import syrelor.util.CommonString;

import java.util.List;

/**
 * This class is used to specify criteria for searching the project database.
 */
public class ProjectSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE                              = TrackerDataObject.Type.defineType( "ProjectSearch", ProjectSearch.class, CommonString.SEARCH_PROJECT, null );

  /**
   * This field specifies whether or not the search should be limited to folder records and root project records only.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_ROOT_ONLY          = TrackerDataField.Field.defineField( "projectSearchRootOnly", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, false );

  /**
   * This field specifies the text which must be contained in either or the name or summary fields of any matching record. Leave blank or null to not
   * include this criteria.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_SEARCH_TEXT        = TrackerDataField.Field.defineField( "projectSearchText", null, null, true, false, TrackerDataField.CONVERT_STRING, null );

  /**
   * This field specifies the parent record ID which must be the parent of any matching record.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_PARENT_PROJECT_ID  = TrackerDataField.Field.defineField( "projectSearchParentProjectID", null, null, true, false, TrackerDataField.CONVERT_RECORDID, null );

  /**
   * This field specifies which states should be included in the search. Leave blank or null to not include this criteria.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_STATES             = TrackerDataField.Field.defineField( "projectSearchStates", null, null, true, false, TrackerDataField.CONVERT_LIST_STATE, null );

  /**
   * This field specifies which types should be included in the search. Leave blank or null to not include this criteria.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_TYPES              = TrackerDataField.Field.defineField( "projectSearchTypes", null, null, true, false, TrackerDataField.CONVERT_LIST_TYPE, null );

  /**
   * This field specifies which user IDs may be assigned to any matching record. Leave blank or null to not include this criteria.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_USERS              = TrackerDataField.Field.defineField( "projectSearchUsers", null, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null );

  /**
   * This field specifies whether or not old verified records should be excluded from the search.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_EXCLUDE_OLD_VERIFIED = TrackerDataField.Field.defineField( "projectSearchExcludeOldVerified", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, false );

  /**
   * This field specifies the priorities for a matching record. Leave blank or null to not include this criteria.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_PRIORITIES         = TrackerDataField.Field.defineField( "projectSearchPriorities", null, null, true, false, TrackerDataField.CONVERT_LIST_IMPORTANCE, null );

  /**
   * This field specifies the urgencies for a matching record. Leave blank or null to not include this criteria.
   */
  public static final TrackerDataField.Field PROJECT_SEARCH_URGENCIES          = TrackerDataField.Field.defineField( "projectSearchUrgencies", null, null, true, false, TrackerDataField.CONVERT_LIST_URGENCY, null );

  /**
   * Default constructor.
   */
  public ProjectSearch() {

    // Tags the base object with this class's project search type before any of its criteria are
    // registered.
    super( TYPE );
    // Registers every criterion defined above, and each accessor in this class reads or writes one
    // of them. The root-only and exclude-old-verified flags start as false. Every other criterion
    // starts as null, which the field descriptions treat as not applying that criterion.
    this.initFields( new TrackerDataField.Field[] { PROJECT_SEARCH_ROOT_ONLY, PROJECT_SEARCH_SEARCH_TEXT, PROJECT_SEARCH_PARENT_PROJECT_ID, PROJECT_SEARCH_STATES, PROJECT_SEARCH_TYPES, PROJECT_SEARCH_USERS, PROJECT_SEARCH_EXCLUDE_OLD_VERIFIED, PROJECT_SEARCH_PRIORITIES, PROJECT_SEARCH_URGENCIES } );
  } // !ctor

  /**
   * This method gets the value of the "root only" field.
   * 
   * @return Returns the value of the "root only" field.
   */
  public boolean isRootOnly() {

    // Unboxes the stored Boolean. The field defaults to false and setRootOnly takes a primitive,
    // so values set through this class are never null here.
    return ( (Boolean)this.getField( PROJECT_SEARCH_ROOT_ONLY ) ).booleanValue();
  } // !isRootOnly()

  /**
   * This method gets the value of the "search text" field.
   * 
   * @return Returns the value of the "search text" field.
   */
  public String getSearchText() {

    // Null until set. Per the field description, null or blank text means the name and summary
    // criterion is not applied.
    return (String)this.getField( PROJECT_SEARCH_SEARCH_TEXT );
  } // !getSearchText()

  /**
   * This method gets the value of the "parent project ID" field.
   * 
   * @return Returns the value of the "parent project ID" field.
   */
  public RecordID getParentProjectID() {

    // Null until a parent is set.
    return (RecordID)this.getField( PROJECT_SEARCH_PARENT_PROJECT_ID );
  } // !getParentProjectID()

  /**
   * This method gets the value of the "states" field.
   * 
   * @return Returns the value of the "states" field.
   */
  public List<String> getStates() {

    // Unchecked cast: generics are erased, so the element type is not verified here. A list
    // holding other element types fails only where an element is used.
    return (List<String>)this.getField( PROJECT_SEARCH_STATES );
  } // getStates()

  /**
   * This method gets the value of the "types" field.
   * 
   * @return Returns the value of the "types" field.
   */
  public List<TrackerDataObject.Type> getTypes() {

    // Unchecked cast; the element type is not verified until an element is used.
    return (List<TrackerDataObject.Type>)this.getField( PROJECT_SEARCH_TYPES );
  } // !getTypes()

  /**
   * This method gets the value of the "users" field.
   * 
   * @return Returns the value of the "users" field.
   */
  public List<RecordID> getUsers() {

    // Unchecked cast; null until set, meaning no user criterion.
    return (List<RecordID>)this.getField( PROJECT_SEARCH_USERS );
  } // !getUsers()

  /**
   * This method gets the value of the "exclude old verified" field.
   * 
   * @return Returns the value of the "exclude old verified" field.
   */
  public boolean getExcludeOldVerified() {

    // Auto-unboxes. The false default and the primitive setter keep the value non-null when set
    // through this class.
    return (Boolean)this.getField( PROJECT_SEARCH_EXCLUDE_OLD_VERIFIED );
  } // !getExcludeOldVerified()

  /**
   * This method gets the value of the "priorities" field.
   * 
   * @return Returns the value of the "priorities" field.
   */
  public List<Importance> getPriorities() {

    // Unchecked cast; null until set, meaning no priority criterion.
    return (List<Importance>)this.getField( PROJECT_SEARCH_PRIORITIES );
  } // !getPriorities()

  /**
   * This method gets the value of the "urgencies" field.
   * 
   * @return Returns the value of the "urgencies" field.
   */
  public List<Urgency> getUrgencies() {

    // Unchecked cast; null until set, meaning no urgency criterion.
    return (List<Urgency>)this.getField( PROJECT_SEARCH_URGENCIES );
  } // !getUrgencies()

  /**
   * This method sets the value of the "root only" field.
   * 
   * @param rootOnly The new value for the "root only" field.
   */
  public void setRootOnly( boolean rootOnly ) {

    // The primitive is boxed to Boolean when stored, which isRootOnly relies on to unbox.
    setField( PROJECT_SEARCH_ROOT_ONLY, rootOnly );
  } // !setRootOnly()

  /**
   * This method sets the value of the "search text" field.
   * 
   * @param searchText The new value for the "search text" field.
   */
  public void setSearchText( String searchText ) {

    // Passing null or blank text drops the text criterion.
    this.setField( PROJECT_SEARCH_SEARCH_TEXT, searchText );
  } // !setSearchText()

  /**
   * This method sets the value of the "parent project ID" field.
   * 
   * @param projectID The new value for the "parent project ID" field.
   */
  public void setParentProjectID( RecordID projectID ) {

    // Passing null drops the parent criterion.
    this.setField( PROJECT_SEARCH_PARENT_PROJECT_ID, projectID );
  } // !setParentProjectID()

  /**
   * This method sets the value of the "states" field.
   * 
   * @param states The new value for the "states" field.
   */
  public void setStates( List<String> states ) {

    // Passing null or an empty list drops the state criterion.
    this.setField( PROJECT_SEARCH_STATES, states );
  } // !setStates()

  /**
   * This method sets the value of the "types" field.
   * 
   * @param types The new value for the "types" field.
   */
  public void setTypes( List<TrackerDataObject.Type> types ) {

    this.setField( PROJECT_SEARCH_TYPES, types );
  } // !setTypes()

  /**
   * This method sets the value of the "users" field.
   * 
   * @param users The new value for the "users" field.
   */
  public void setUsers( List<RecordID> users ) {

    this.setField( PROJECT_SEARCH_USERS, users );
  } // !setUsers()

  /**
   * This method sets the value of the "exclude old verified" field.
   * 
   * @param excludeOldVerified The new value for the "exclude old verified" field.
   */
  public void setExcludeOldVerified( boolean excludeOldVerified ) {

    // Boxed when stored; getExcludeOldVerified relies on this to unbox.
    this.setField( PROJECT_SEARCH_EXCLUDE_OLD_VERIFIED, excludeOldVerified );
  } // !setExcludeOldVerified()

  /**
   * This method sets the value of the "priorities" field.
   * 
   * @param priorities The new value for the "priorities" field.
   */
  public void setPriorities( List<Importance> priorities ) {

    this.setField( PROJECT_SEARCH_PRIORITIES, priorities );
  } // !setPriorities()

  /**
   * This method sets the value of the "urgencies" field.
   * 
   * @param urgencies The new value for the "urgencies" field.
   */
  public void setUrgencies( List<Urgency> urgencies ) {

    this.setField( PROJECT_SEARCH_URGENCIES, urgencies );
  } // !setUrgencies()

} // !ProjectSearch
