package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

/**
 * This class is used to filter out or search the release data.
 */
public class ReleaseSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type  TYPE                        = TrackerDataObject.Type.defineType( "ReleaseSearch", ReleaseSearch.class, CommonString.SEARCH_RELEASE, null );

  /**
   * This field specifies whether or not released releases should be excluded from the search.
   */
  public static final TrackerDataField.Field RELEASE_SEARCH_EXCLUDE_RELEASED = TrackerDataField.Field.defineField( "releaseSearchExcludeReleased", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, false );

  /**
   * This field specifies the project ID which all matching releases must belong to. Leave blank or null to not use this criteria.
   */
  public static final TrackerDataField.Field RELEASE_SEARCH_PROJECT_ID   = TrackerDataField.Field.defineField( "releaseSearchProjectID", null, null, true, false, TrackerDataField.CONVERT_RECORDID, null );

  /**
   * Default constructor.
   */
  public ReleaseSearch() {

    // Tags the base object with the release search type.
    super( TYPE );
    // Exclude-released defaults to false, so released releases are included. Project ID defaults
    // to null, which per its description applies no project criterion.
    this.initFields( new TrackerDataField.Field[] { RELEASE_SEARCH_EXCLUDE_RELEASED, RELEASE_SEARCH_PROJECT_ID } );
  } // !ctor

  /**
   * This method gets the value of the "exclude released" field.
   * 
   * @return Returns the value of the "exclude released" field.
   */
  public boolean getExcludeReleased() {

    // Auto-unboxes. The false default and the primitive setter keep it non-null through this
    // class.
    return (Boolean)this.getField( RELEASE_SEARCH_EXCLUDE_RELEASED );
  } // !getExcludeReleased()

  /**
   * This method gets the value of the "project ID" field.
   * 
   * @return Returns the value of the "project ID" field.
   */
  public RecordID getProjectID() {

    // Returns null when no project criterion is set.
    return (RecordID)this.getField( RELEASE_SEARCH_PROJECT_ID );
  } // !getProjectID()

  /**
   * This method sets the value of the "exclude released" field.
   * 
   * @param excludeReleased The new value for the "exclude released" field.
   */
  public void setExcludeReleased( boolean excludeReleased ) {

    this.setField( RELEASE_SEARCH_EXCLUDE_RELEASED, excludeReleased );
  } // !setExcludeReleased()

  /**
   * This method sets the value of the "project ID" field.
   * 
   * @param projectID The new value for the "project ID" field.
   */
  public void setProjectID( RecordID projectID ) {

    // Passing null drops the project criterion.
    this.setField( RELEASE_SEARCH_PROJECT_ID, projectID );
  } // !setProjectID()

} // !ReleaseSearch
