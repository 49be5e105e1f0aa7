package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

import java.util.List;

/**
 * This class is used to specify the criteria specific to a hierarchical display tree of specific types records.
 */
public class RecordTreeSearch extends RecordSearch {

  /**
   * This field defines the data object type for this class.
   */
  public static final TrackerDataObject.Type TYPE                               = TrackerDataObject.Type.defineType( "RecordTreeSearch", RecordTreeSearch.class, CommonString.SEARCH_RECORD_TREE, null );

  /**
   * This field specifies the root records under which all other records will be rendered within the tree. All other records in the tree will be a descendant of one of the root records here.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_ROOT_RECORDS    = TrackerDataField.Field.defineField( "recordTreeSearchRootRecords", null, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null );

  /**
   * This field specifies the filter criteria for any Issue records in the tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_ISSUE_FILTER    = TrackerDataField.Field.defineField( "recordTreeSearchIssueFilter", null, null, true, false, TrackerDataField.CONVERT_DATA_OBJECT, null );

  /**
   * This field specifies the filter criteria for any Project records in the tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_PROJECT_FILTER  = TrackerDataField.Field.defineField( "recordTreeSearchProjectFilter", null, null, true, false, TrackerDataField.CONVERT_DATA_OBJECT, null );

  /**
   * This field specifies the filter criteria for any Iteration records in the tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_ITERATION_FILTER = TrackerDataField.Field.defineField( "recordTreeSearchIterationFilter", null, null, true, false, TrackerDataField.CONVERT_DATA_OBJECT, null );

  /**
   * This field specifies the filter criteria for any User records in the tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_USER_FILTER     = TrackerDataField.Field.defineField( "recordTreeSearchUserFilter", null, null, true, false, TrackerDataField.CONVERT_DATA_OBJECT, null );

  /**
   * This field specifies if issue records should be included in the display tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_INCLUDE_ISSUES  = TrackerDataField.Field.defineField( "recordTreeSearchIncludeIssues", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, true );

  /**
   * This field specifies if project records should be included in the display tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_INCLUDE_PROJECTS = TrackerDataField.Field.defineField( "recordTreeSearchIncludeProjects", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, true );

  /**
   * This field specifies if iteration records should be included in the display tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_INCLUDE_ITERATIONS = TrackerDataField.Field.defineField( "recordTreeSearchIncludeIterations", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, true );

  /**
   * This field specifies if user records should be included in the display tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_INCLUDE_USERS   = TrackerDataField.Field.defineField( "recordTreeSearchIncludeUsers", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, true );

  /**
   * This field specifies if sub project records should be included in the display tree.
   */
  public static final TrackerDataField.Field RECORD_TREE_SEARCH_INCLUDE_SUB_PROJECTS = TrackerDataField.Field.defineField( "recordTreeSearchIncludeSubProjects", null, null, false, false, TrackerDataField.CONVERT_BOOLEAN, true );

  /**
   * Default constructor.
   */
  public RecordTreeSearch() {

    // Tags the base object with the record tree search type.
    super( TYPE );
    // Registers the root list, four per-kind filters that default to null, and five include flags
    // that default to true. A new tree search therefore includes every record kind and sets no
    // filter object.
    this.initFields( new TrackerDataField.Field[] { RECORD_TREE_SEARCH_ROOT_RECORDS, RECORD_TREE_SEARCH_ISSUE_FILTER, RECORD_TREE_SEARCH_PROJECT_FILTER, RECORD_TREE_SEARCH_ITERATION_FILTER, RECORD_TREE_SEARCH_USER_FILTER, RECORD_TREE_SEARCH_INCLUDE_ISSUES, RECORD_TREE_SEARCH_INCLUDE_PROJECTS, RECORD_TREE_SEARCH_INCLUDE_ITERATIONS, RECORD_TREE_SEARCH_INCLUDE_USERS, RECORD_TREE_SEARCH_INCLUDE_SUB_PROJECTS } );
  } // !ctor

  /**
   * This method gets the value of the "root records" field.
   * 
   * @return Returns the value of the "root records" field.
   */
  @SuppressWarnings("unchecked")
  public List<RecordID> getRootRecords() {

    // The suppressed warning covers the erased element type. A list holding anything other than
    // RecordID fails only where an element is used.
    return (List<RecordID>)this.getField( RECORD_TREE_SEARCH_ROOT_RECORDS );
  } // !getRootRecords()

  /**
   * This method gets the value of the "issue filter" field.
   * 
   * @return Returns the value of the "issue filter" field.
   */
  public IssueSearch getIssueFilter() {

    // The field is converted as a generic data object, so this cast throws ClassCastException if
    // anything other than an IssueSearch was stored. Returns null when unset.
    return (IssueSearch)this.getField( RECORD_TREE_SEARCH_ISSUE_FILTER );
  } // !getIssueFilter()

  /**
   * This method gets the value of the "project filter" field.
   * 
   * @return Returns the value of the "project filter" field.
   */
  public ProjectSearch getProjectFilter() {

    // Cast fails if the stored object is not a ProjectSearch; null when unset.
    return (ProjectSearch)this.getField( RECORD_TREE_SEARCH_PROJECT_FILTER );
  } // !getProjectFilter()

  /**
   * This method gets the value of the "iteration filter" field.
   * 
   * @return Returns the value of the "iteration filter" field.
   */
  public IterationSearch getIterationFilter() {

    // Cast fails if the stored object is not an IterationSearch; null when unset.
    return (IterationSearch)this.getField( RECORD_TREE_SEARCH_ITERATION_FILTER );
  } // !getIterationFilter()

  /**
   * This method gets the value of the "user filter" field.
   * 
   * @return Returns the value of the "user filter" field.
   */
  public UserSearch getUserFilter() {

    // Cast fails if the stored object is not a UserSearch; null when unset.
    return (UserSearch)this.getField( RECORD_TREE_SEARCH_USER_FILTER );
  } // !getUserFilter()

  /**
   * This method gets the value of the "include issues" field.
   * 
   * @return Returns the value of the "include issues" field.
   */
  public boolean getIncludeIssues() {

    // Auto-unboxes. The default is true, so issues are shown unless turned off.
    return (Boolean)this.getField( RECORD_TREE_SEARCH_INCLUDE_ISSUES );
  } // !getIncludeIssues()

  /**
   * This method gets the value of the "include projects" field.
   * 
   * @return Returns the value of the "include projects" field.
   */
  public boolean getIncludeProjects() {

    // Auto-unboxes; defaults to true.
    return (Boolean)this.getField( RECORD_TREE_SEARCH_INCLUDE_PROJECTS );
  } // !getIncludeProjects()

  /**
   * This method gets the value of the "include iterations" field.
   * 
   * @return Returns the value of the "include iterations" field.
   */
  public boolean getIncludeIterations() {

    // Auto-unboxes; defaults to true.
    return (Boolean)this.getField( RECORD_TREE_SEARCH_INCLUDE_ITERATIONS );
  } // !getIncludeIterations()

  /**
   * This method gets the value of the "include users" field.
   * 
   * @return Returns the value of the "include users" field.
   */
  public boolean getIncludeUsers() {

    // Auto-unboxes; defaults to true.
    return (Boolean)this.getField( RECORD_TREE_SEARCH_INCLUDE_USERS );
  } // !getIncludeUsers()

  /**
   * This method gets the value of the "include sub projects" field.
   * 
   * @return Returns the value of the "include sub projects" field.
   */
  public boolean getIncludeSubProjects() {

    // Auto-unboxes; defaults to true. This flag is kept separately from the include-projects flag.
    return (Boolean)this.getField( RECORD_TREE_SEARCH_INCLUDE_SUB_PROJECTS );
  } // !getIncludeSubProjects()

  /**
   * This method sets the value of the "root records" field.
   * 
   * @param rootRecordIDs The new value for the "root records" field.
   */
  public void setRootRecords( List<RecordID> rootRecordIDs ) {

    this.setField( RECORD_TREE_SEARCH_ROOT_RECORDS, rootRecordIDs );
  } // !setRootRecords()

  /**
   * This method sets the value of the "issue filter" field.
   * 
   * @param issueSearch The new value for the "issue filter" field.
   */
  public void setIssueFilter( IssueSearch issueSearch ) {

    // The typed parameter keeps the stored object matching the cast in getIssueFilter.
    this.setField( RECORD_TREE_SEARCH_ISSUE_FILTER, issueSearch );
  } // !setIssueFilter()

  /**
   * This method sets the value of the "project filter" field.
   * 
   * @param projectSearch The new value for the "project filter" field.
   */
  public void setProjectFilter( ProjectSearch projectSearch ) {

    // The typed parameter keeps the stored object matching the cast in getProjectFilter.
    this.setField( RECORD_TREE_SEARCH_PROJECT_FILTER, projectSearch );
  } // !setProjectFilter()

  /**
   * This method sets the value of the "iteration filter" field.
   * 
   * @param iterationSearch The new value for the "iteration filter" field.
   */
  public void setIterationFilter( IterationSearch iterationSearch ) {

    // The typed parameter keeps the stored object matching the cast in getIterationFilter.
    this.setField( RECORD_TREE_SEARCH_ITERATION_FILTER, iterationSearch );
  } // !setIterationFilter()

  /**
   * This method sets the value of the "user filter" field.
   * 
   * @param userSearch The new value for the "user filter" field.
   */
  public void setUserFilter( UserSearch userSearch ) {

    // The typed parameter keeps the stored object matching the cast in getUserFilter.
    this.setField( RECORD_TREE_SEARCH_USER_FILTER, userSearch );
  } // !setUserFilter()

  /**
   * This method sets the value of the "include issues" field.
   * 
   * @param includeIssues The new value for the "include issues" field.
   */
  public void setIncludeIssues( boolean includeIssues ) {

    // Boxed when stored; the include getters rely on a non-null Boolean to unbox.
    this.setField( RECORD_TREE_SEARCH_INCLUDE_ISSUES, includeIssues );
  } // !setIncludeIssues()

  /**
   * This method sets the value of the "include projects" field.
   * 
   * @param includeProjects The new value for the "include projects" field.
   */
  public void setIncludeProjects( boolean includeProjects ) {

    this.setField( RECORD_TREE_SEARCH_INCLUDE_PROJECTS, includeProjects );
  } // !setIncludeProjects()

  /**
   * This method sets the value of the "include iterations" field.
   * 
   * @param includeIterations The new value for the "include iterations" field.
   */
  public void setIncludeIterations( boolean includeIterations ) {

    this.setField( RECORD_TREE_SEARCH_INCLUDE_ITERATIONS, includeIterations );
  } // !setIncludeIterations()

  /**
   * This method sets the value of the "include users" field.
   * 
   * @param includeUsers The new value for the "include users" field.
   */
  public void setIncludeUsers( boolean includeUsers ) {

    this.setField( RECORD_TREE_SEARCH_INCLUDE_USERS, includeUsers );
  } // !setIncludeUsers()

  /**
   * This method sets the value of the "include sub projects" field.
   * 
   * @param includeSubProjects The new value for the "include sub projects" field.
   */
  public void setIncludeSubProjects( boolean includeSubProjects ) {

    this.setField( RECORD_TREE_SEARCH_INCLUDE_SUB_PROJECTS, includeSubProjects );
  } // !setIncludeSubProjects()

} // !RecordTreeSearch
