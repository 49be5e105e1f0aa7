package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.util.CommonString;

/**
 * This class is used to search the states data.
 */
public class StateSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE                = TrackerDataObject.Type.defineType( "StateSearch", StateSearch.class, CommonString.SEARCH_STATES, null );

  /**
   * This field specifies the type for any matching state.
   */
  public static final TrackerDataField.Field STATES_SEARCH_TYPE   = TrackerDataField.Field.defineField( "stateSearchType", null, null, true, false, TrackerDataField.CONVERT_TYPE, null );

  /**
   * This field specified the state name, all or part, of any matching record. Leave blank or null to exclude this criteria.
   */
  public static final TrackerDataField.Field STATES_SEARCH_STATE  = TrackerDataField.Field.defineField( "stateSearchState", null, null, true, false, TrackerDataField.CONVERT_STRING, null );

  /**
   * Default constructor.
   */
  public StateSearch() {

    // Tags the base object with the state search type.
    super( TYPE );
    // Both the state type and the state name default to null until set.
    this.initFields( new TrackerDataField.Field[] { STATES_SEARCH_TYPE, STATES_SEARCH_STATE } );
  } // !ctor

  /**
   * This method gets the type in use for the search.
   * 
   * @return Returns the type in use for the search.
   */
  public TrackerDataObject.Type getStateType() {

    // Returns null when no type has been set. Throws ClassCastException if the stored value is not
    // a TrackerDataObject.Type.
    return (TrackerDataObject.Type)this.getField( STATES_SEARCH_TYPE );
  } // !getStateType()

  /**
   * This method gets the state filter in use for the search.
   * 
   * @return Returns the state filter in use for the search.
   */
  public String getState() {

    // Holds all or part of a state name; null or blank means no state-name criterion.
    return (String)this.getField( STATES_SEARCH_STATE );
  } // !getState()

  /**
   * This method sets the specified state type to use for any matching states.
   * 
   * @param type Sets the state type to use for any matching states.
   */
  public void setStateType( TrackerDataObject.Type type ) {

    // Matching states must have this type.
    this.setField( STATES_SEARCH_TYPE, type );
  } // !setStateType()

  /**
   * This method sets the state name, all or part, for any matching records. Leave blank or null to not use this criteria.
   * 
   * @param state Sets the state name, all or part, for any matching records.
   */
  public void setState( String state ) {

    // A partial name is accepted, and null or blank drops the criterion.
    this.setField( STATES_SEARCH_STATE, state );
  } // !setState()

} // !StateSearch
