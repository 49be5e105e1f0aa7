/*
 * Stores a saved search as a record: the owner's ID plus text, project, iteration, user, state,
 * importance, urgency and type criteria, each held as a field value read and written through
 * getField and setField. The constructor registers these fields after the Record base fields, and
 * each getter casts whatever value its field holds. getIssueSearch and getProjectSearch build
 * fresh search objects from the stored criteria, and setIssueSearch and setProjectSearch copy a
 * search's criteria back, so the record converts both ways between its stored form and the search
 * classes.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.List;

public class Query extends Record {
	
	/**
	 * Type descriptor shared by every Query instance and handed to the Record constructor.
	 */
	public static final TrackerDataObject.Type TYPE                 = TrackerDataObject.Type.defineType("Query", Query.class, CommonString.RECORD_QUERY, CommonImage.RECORD_QUERY);
	/**
	 * Owner of the saved search; unlike the other query fields it is neither copied into nor read
	 * back from either search object.
	 */
	public static final TrackerDataField.Field QUERY_USER_ID        = TrackerDataField.Field.defineField("queryUserID", CommonString.FIELD_USER_ID, null, false, false, TrackerDataField.CONVERT_RECORDID, null);
	public static final TrackerDataField.Field QUERY_SEARCH_TEXT    = TrackerDataField.Field.defineField("querySearchText", CommonString.FIELD_SEARCH_TEXT, null, true, false, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field QUERY_PROJECT_IDS    = TrackerDataField.Field.defineField("queryProjectIDs", CommonString.FIELD_PROJECT_IDS, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null);
	public static final TrackerDataField.Field QUERY_ITERATION_IDS  = TrackerDataField.Field.defineField("queryIterationIDs", CommonString.FIELD_ITERATION_IDS, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null);
	public static final TrackerDataField.Field QUERY_USER_IDS       = TrackerDataField.Field.defineField("queryUserIDs", CommonString.FIELD_USER_IDS, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null);
	public static final TrackerDataField.Field QUERY_STATES         = TrackerDataField.Field.defineField("queryStates", CommonString.FIELD_STATES, null, true, false, TrackerDataField.CONVERT_LIST_STATE, null);
	public static final TrackerDataField.Field QUERY_IMPORTANCES    = TrackerDataField.Field.defineField("queryImportances", CommonString.FIELD_IMPORTANCES, null, true, false, TrackerDataField.CONVERT_LIST_IMPORTANCE, null);
	public static final TrackerDataField.Field QUERY_URGENCIES      = TrackerDataField.Field.defineField("queryUrgencies", CommonString.FIELD_URGENCIES, null, true, false, TrackerDataField.CONVERT_LIST_URGENCY, null);
	public static final TrackerDataField.Field QUERY_TYPES          = TrackerDataField.Field.defineField("queryTypes", CommonString.FIELD_TYPES, null, true, false, TrackerDataField.CONVERT_LIST_TYPE, null);

	public                                     Query() {
		super(TYPE);
		// Runs after super(TYPE) has registered the base Record fields, so each Query holds those
		// plus these nine.
		initFields(new TrackerDataField.Field[]{QUERY_IMPORTANCES, QUERY_ITERATION_IDS, QUERY_PROJECT_IDS, QUERY_SEARCH_TEXT, QUERY_STATES, QUERY_TYPES, QUERY_URGENCIES, QUERY_USER_ID, QUERY_USER_IDS});
	}

	public                                     Query(RecordID id) {
		// this() must run first so all fields are registered before setID stores the id.
		this();
		setID(id);
	}

	public RecordID                            getUserID() {
		return (RecordID)getField(QUERY_USER_ID);
	}

	public String                              getSearchText() {
		return (String)getField(QUERY_SEARCH_TEXT);
	}

	public List<RecordID>                      getProjectIDs() {
		// The cast to List<RecordID> is unchecked, so a list holding other element types is not
		// caught here but only where an element is later used as a RecordID.
		return ((List<RecordID>)getField(QUERY_PROJECT_IDS));
	}

	public List<RecordID>                      getIterationIDs() {
		return ((List<RecordID>)getField(QUERY_ITERATION_IDS));
	}

	public List<RecordID>                      getUserIDs() {
		return ((List<RecordID>)getField(QUERY_USER_IDS));
	}

	public List<String>                        getStates() {
		return ((List<String>)getField(QUERY_STATES));
	}

	public List<Importance>                    getImportances() {
		return (List<Importance>)getField(QUERY_IMPORTANCES);
	}

	public List<Urgency>                       getUrgencies() {
		return (List<Urgency>)getField(QUERY_URGENCIES);
	}

	public List<TrackerDataObject.Type>        getTypes() {
		return (List<TrackerDataObject.Type>)getField(QUERY_TYPES);
	}

	public void                                setUserID(RecordID userID) {
		setField(QUERY_USER_ID, userID);
	}

	public void                                setSearchText(String searchText) {
		setField(QUERY_SEARCH_TEXT, searchText);
	}

	public void                                setProjectIDs(List<RecordID> projectIDs) {
		setField(QUERY_PROJECT_IDS, projectIDs);
	}

	public void                                setIterationIDs(List<RecordID> iterationIDs) {
		setField(QUERY_ITERATION_IDS, iterationIDs);
	}

	public void                                setUserIDs(List<RecordID> userIDs) {
		setField(QUERY_USER_IDS, userIDs);
	}

	public void                                setStates(List<String> states) {
		setField(QUERY_STATES, states);
	}

	public void                                setImportances(List<Importance> importances) {
		setField(QUERY_IMPORTANCES, importances);
	}

	public void                                setUrgencies(List<Urgency> urgencies) {
		setField(QUERY_URGENCIES, urgencies);
	}

	public void                                setTypes(List<TrackerDataObject.Type> types) {
		setField(QUERY_TYPES, types);
	}

	/**
	 * Copies each of the eight stored criteria into a new IssueSearch; the query's owner ID is not
	 * part of it.
	 */
	public IssueSearch                         getIssueSearch() {
		IssueSearch search = new IssueSearch();
		search.setSearchText(getSearchText());
		search.setIterations(getIterationIDs());
		search.setProjects(getProjectIDs());
		search.setStates(getStates());
		search.setTypes(getTypes());
		search.setUsers(getUserIDs());
		search.setUrgencies(getUrgencies());
		search.setImportances(getImportances());
		// Always enabled here and never read back by setIssueSearch, so storing a search with
		// sub-tasks excluded and converting it back yields one with sub-tasks included.
		search.setIncludeSubTasks(true);
		return search;
	}

	/**
	 * Overwrites all eight criteria with whatever the search returns, nulls included; the owner ID
	 * and the base Record fields keep their values.
	 */
	public void                                setIssueSearch(IssueSearch search) {
		setSearchText(search.getSearchText());
		setIterationIDs(search.getIterations());
		setProjectIDs(search.getProjects());
		setStates(search.getStates());
		setTypes(search.getTypes());
		setUserIDs(search.getUsers());
		setUrgencies(search.getUrgencies());
		setImportances(search.getImportances());
	}

	/**
	 * Only six criteria are copied because iterations and projects are not set on a ProjectSearch
	 * here, and the stored importances are passed in as priorities.
	 */
	public ProjectSearch                       getProjectSearch() {
		ProjectSearch search = new ProjectSearch();
		search.setSearchText(getSearchText());
		search.setStates(getStates());
		search.setTypes(getTypes());
		search.setUsers(getUserIDs());
		search.setUrgencies(getUrgencies());
		search.setPriorities(getImportances());
		return search;
	}

	/**
	 * Project and iteration IDs are left untouched, so values stored earlier, for example through
	 * setIssueSearch, survive this call; priorities are stored back as importances.
	 */
	public void                                setProjectSearch(ProjectSearch search) {
		setSearchText(search.getSearchText());
		setStates(search.getStates());
		setTypes(search.getTypes());
		setUserIDs(search.getUsers());
		setUrgencies(search.getUrgencies());
		setImportances(search.getPriorities());
	}
}
