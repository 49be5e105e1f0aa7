package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.util.CommonString;

/**
 * This class provides a mechanism for filtering on templates.
 */
public class TemplateSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE              = TrackerDataObject.Type.defineType( "TemplateSearch", TemplateSearch.class, CommonString.SEARCH_TEMPLATE, null );

  /**
   * Default constructor.
   */
  public TemplateSearch() {

    // Tags the base object with the template search type.
    super( TYPE );
    // An empty array registers no criteria, so a template search carries only its type.
    this.initFields( new TrackerDataField.Field[] {} );
  } // !ctor
  
} // !TemplateSearch
