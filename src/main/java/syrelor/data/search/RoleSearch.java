package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.util.CommonString;

import java.util.List;

/**
 * This class is used to filter out or search for roles.
 */
public class RoleSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE                   = TrackerDataObject.Type.defineType( "RoleSearch", RoleSearch.class, CommonString.SEARCH_ROLE, null );

  /**
   * This field is used to specify the name, all or part, of any matching roles. Leave blank or null to not use any filter for this criteria.
   */
  public static final TrackerDataField.Field ROLE_SEARCH_NAME        = TrackerDataField.Field.defineField( "roleSearchName", null, null, true, false, TrackerDataField.CONVERT_STRING, null );

  /**
   * This field is used to specify the permissions which must be used for any matching roles. Leave blank or null to not use this criteria.
   */
  public static final TrackerDataField.Field ROLE_SEARCH_PERMISSIONS = TrackerDataField.Field.defineField( "roleSearchPermissions", null, null, true, false, TrackerDataField.CONVERT_LIST_PERMISSION, null );

  /**
   * Default constructor.
   */
  public RoleSearch() {

    // Tags the base object with the role search type.
    super( TYPE );
    // Both criteria default to null, so a new role search applies neither a name nor a permission
    // criterion.
    this.initFields( new TrackerDataField.Field[] { ROLE_SEARCH_NAME, ROLE_SEARCH_PERMISSIONS } );
  } // !ctor

  /**
   * This method gets the value of the "role name" field.
   * 
   * @return Returns the value of the "role name" field.
   */
  public String getName() {

    // Holds all or part of a role name; null or blank means no name filter.
    return (String)this.getField( ROLE_SEARCH_NAME );
  } // !getName()

  /**
   * This method gets the value of the "permissions" field.
   * 
   * @return Returns the value of the "permissions" field.
   */
  public List<Permission> getPermissions() {

    // Unchecked cast: the erased element type is not verified until an element is used.
    return (List<Permission>)this.getField( ROLE_SEARCH_PERMISSIONS );
  } // !getPermissions()

  /**
   * This method sets the value of the "role name" field.
   * 
   * @param name The new value for the "role name" field.
   */
  public void setName( String name ) {

    // A partial name is accepted; null or blank drops the name criterion.
    this.setField( ROLE_SEARCH_NAME, name );
  } // !setName()

  /**
   * This method sets the value of the "permissions" field.
   * 
   * @param permissions The new value for the "permissions" field.
   */
  public void setPermissions( List<Permission> permissions ) {

    // Passing null drops the permission criterion.
    this.setField( ROLE_SEARCH_PERMISSIONS, permissions );
  } // !setPermissions()

} // !RoleSearch
