/*
 * Collects the criteria for an issue search: three boolean switches, an issue number, a closed
 * flag, free text, lists of projects, iterations, releases, users, states, importances, urgencies
 * and types, and a parent issue ID. The constructor passes TYPE up to RecordSearch and registers
 * all fifteen fields with initFields, and each getter and setter goes through the inherited
 * getField and setField. The three switches are set from primitive booleans and read back unboxed,
 * while every other criterion is an object that a caller may set to null.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.record.Importance;
import syrelor.data.record.Urgency;
import syrelor.util.CommonString;

import java.util.List;

public class IssueSearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "IssueSearch", IssueSearch.class, CommonString.SEARCH_ISSUE, null );
	
	/**
	 * This field and the next two are the only ones here with Boolean false as the last argument
	 * and false as the fourth. Their getters unbox the stored value without a null check, so they
	 * depend on that value never being null.
	 */
	public final static Field   ISSUE_SEARCH_EXCLUDE_OLD_VERIFIED = Field.defineField( "issueSearchExcludeOldVerified", null, null, false, false,
	        TrackerDataField.CONVERT_BOOLEAN, Boolean.valueOf( false ) );
	
	/**
	 * Read by getRecurseSubTasks and written only through the primitive-boolean setter below.
	 */
	public final static Field   ISSUE_SEARCH_RECURSE_SUB_TASKS = Field.defineField( "issueSearchRecurseSubTasks", null, null, false, false,
	        TrackerDataField.CONVERT_BOOLEAN, Boolean.valueOf( false ) );
	
	public final static Field   ISSUE_SEARCH_INCLUDE_SUB_TASKS = Field.defineField( "issueSearchIncludeSubTasks", null, null, false, false,
	        TrackerDataField.CONVERT_BOOLEAN, Boolean.valueOf( false ) );
	
	public final static Field	ISSUE_SEARCH_ISSUE_NUMBER	= Field.defineField( "issueSearchIssueNumber", null, null, true, false,
			TrackerDataField.CONVERT_ISSUENUMBER, null					);

	/**
	 * Unlike the three switches above, this flag has a null last argument and is exposed as a
	 * Boolean, so it can hold true, false or null.
	 */
	public final static Field	ISSUE_SEARCH_CLOSED			= Field.defineField( "issueSearchClosed", null, null, true, false,
			TrackerDataField.CONVERT_BOOLEAN, null						);

	public final static Field	ISSUE_SEARCH_SEARCH_TEXT	= Field.defineField( "issueSearchText", null, null, true, false,
			TrackerDataField.CONVERT_STRING, null						);

	public final static Field	ISSUE_SEARCH_PROJECTS		= Field.defineField( "issueSearchProjects", null, null, true, false,
			TrackerDataField.CONVERT_LIST_RECORDID, null				);

	public final static Field	ISSUE_SEARCH_ITERATIONS		= Field.defineField( "issueSearchIterations", null, null, true, false,
			TrackerDataField.CONVERT_LIST_RECORDID, null				);

	public final static Field	ISSUE_SEARCH_RELEASES		= Field.defineField( "issueSearchReleases", null, null, true, false,
			TrackerDataField.CONVERT_LIST_RECORDID, null				);

	public final static Field	ISSUE_SEARCH_USERS			= Field.defineField( "issueSearchUsers", null, null, true, false,
			TrackerDataField.CONVERT_LIST_RECORDID, null				);

	/**
	 * States are handled as plain Strings by getStates and setStates, while importances and
	 * urgencies use their own classes.
	 */
	public final static Field	ISSUE_SEARCH_STATES			= Field.defineField( "issueSearchStates", null, null, true, false,
			TrackerDataField.CONVERT_LIST_STATE, null					);

	public final static Field	ISSUE_SEARCH_IMPORTANCES	= Field.defineField( "issueSearchImportances", null, null, true, false,
			TrackerDataField.CONVERT_LIST_IMPORTANCE, null				);

	public final static Field	ISSUE_SEARCH_URGENCIES		= Field.defineField( "issueSearchUrgencies", null, null, true, false,
			TrackerDataField.CONVERT_LIST_URGENCY, null					);

	public final static Field	ISSUE_SEARCH_TYPES			= Field.defineField( "issueSearchTypes", null, null, true, false,
			TrackerDataField.CONVERT_LIST_TYPE, null					);
	
	public final static Field	ISSUE_SEARCH_PARENT_ISSUE_ID= Field.defineField( "issueSearchParentIssueID", null, null, true, false,
	        TrackerDataField.CONVERT_RECORDID, null					);

	public IssueSearch()
	{
		super( TYPE );
		// All fifteen constants declared above are listed, each one once.
		initFields( new Field[] { 	ISSUE_SEARCH_EXCLUDE_OLD_VERIFIED,
									ISSUE_SEARCH_RECURSE_SUB_TASKS,
									ISSUE_SEARCH_INCLUDE_SUB_TASKS,
									ISSUE_SEARCH_ISSUE_NUMBER,
	                                ISSUE_SEARCH_CLOSED,
	                                ISSUE_SEARCH_SEARCH_TEXT,
	                                ISSUE_SEARCH_PROJECTS,
	                                ISSUE_SEARCH_ITERATIONS,
	                                ISSUE_SEARCH_RELEASES,
	                                ISSUE_SEARCH_USERS,
	                                ISSUE_SEARCH_STATES,
	                                ISSUE_SEARCH_IMPORTANCES,
	                                ISSUE_SEARCH_URGENCIES,
	                                ISSUE_SEARCH_TYPES,
		                            ISSUE_SEARCH_PARENT_ISSUE_ID} );
	}
	
	public boolean getExcludeOldVerified()
	{
		// Example: after setExcludeOldVerified(true) the field holds Boolean.TRUE and this returns
		// true; a null stored value would make the unboxing throw NullPointerException.
		return ((Boolean) getField( ISSUE_SEARCH_EXCLUDE_OLD_VERIFIED )).booleanValue();
	}
	
	public boolean getRecurseSubTasks()
	{
		return ((Boolean) getField( ISSUE_SEARCH_RECURSE_SUB_TASKS )).booleanValue();
	}
	
	public boolean getIncludeSubTasks()
	{
		return ((Boolean) getField( ISSUE_SEARCH_INCLUDE_SUB_TASKS )).booleanValue();
	}
	
	public IssueNumber getIssueNumber()
	{
		return (IssueNumber) getField( ISSUE_SEARCH_ISSUE_NUMBER );
	}
	
	/**
	 * The object is returned as stored, so a caller must check for null before unboxing; null is
	 * distinct from false here.
	 */
	public Boolean getClosed()
	{
		return (Boolean) getField( ISSUE_SEARCH_CLOSED );
	}

	public String getSearchText()
	{
		return (String) getField( ISSUE_SEARCH_SEARCH_TEXT );
	}

	/**
	 * The unchecked cast accepts whatever list is stored, and element types are only checked when
	 * elements are read as RecordID.
	 */
	@SuppressWarnings( "unchecked" )
	public List<RecordID> getProjects()
	{
		return (List<RecordID>) getField( ISSUE_SEARCH_PROJECTS );
	}

	@SuppressWarnings( "unchecked" )
	public List<RecordID> getIterations()
	{
		return (List<RecordID>) getField( ISSUE_SEARCH_ITERATIONS );
	}

	@SuppressWarnings( "unchecked" )
	public List<RecordID> getReleases()
	{
		return (List<RecordID>) getField( ISSUE_SEARCH_RELEASES );
	}

	@SuppressWarnings( "unchecked" )
	public List<RecordID> getUsers()
	{
		return (List<RecordID>) getField( ISSUE_SEARCH_USERS );
	}

	@SuppressWarnings( "unchecked" )
	public List<String> getStates()
	{
		// The element type is String here even though the converter is CONVERT_LIST_STATE.
		return (List<String>) getField( ISSUE_SEARCH_STATES );
	}

	@SuppressWarnings( "unchecked" )
	public List<Importance> getImportances()
	{
		return (List<Importance>) getField( ISSUE_SEARCH_IMPORTANCES );
	}

	@SuppressWarnings( "unchecked" )
	public List<Urgency> getUrgencies()
	{
		return (List<Urgency>) getField( ISSUE_SEARCH_URGENCIES );
	}

	@SuppressWarnings( "unchecked" )
	public List<Type> getTypes()
	{
		return (List<Type>) getField( ISSUE_SEARCH_TYPES );
	}
	
	public RecordID getParentIssueID()
	{
		return (RecordID) getField( ISSUE_SEARCH_PARENT_ISSUE_ID );
	}

	public void setExcludeOldVerified( boolean excludeOldVerified )
	{
		// Boxing with Boolean.valueOf means this setter never stores null, so
		// getExcludeOldVerified can unbox safely after it.
		setField( ISSUE_SEARCH_EXCLUDE_OLD_VERIFIED, Boolean.valueOf( excludeOldVerified ) );
	}
	
	public void setRecurseSubTasks( boolean recurseSubTasks )
	{
		setField( ISSUE_SEARCH_RECURSE_SUB_TASKS, Boolean.valueOf( recurseSubTasks ) );
	}
	
	public void setIncludeSubTasks( boolean includeSubTasks )
	{
		setField( ISSUE_SEARCH_INCLUDE_SUB_TASKS, Boolean.valueOf( includeSubTasks ) );
	}
	
	public void setIssueNumber( IssueNumber issueNumber )
	{
		setField( ISSUE_SEARCH_ISSUE_NUMBER, issueNumber );
	}
	
	public void setClosed( Boolean closed )
	{
		// Passing null stores null, and getClosed returns it as is.
		setField( ISSUE_SEARCH_CLOSED, closed );
	}

	public void setSearchText( String searchText )
	{
		// The text is stored unchanged, with no trimming or case change at this point.
		setField( ISSUE_SEARCH_SEARCH_TEXT, searchText );
	}

	public void setProjects( List<RecordID> projects )
	{
		setField( ISSUE_SEARCH_PROJECTS, projects );
	}

	public void setIterations( List<RecordID> iterations )
	{
		setField( ISSUE_SEARCH_ITERATIONS, iterations );
	}

	public void setReleases( List<RecordID> releases )
	{
		setField( ISSUE_SEARCH_RELEASES, releases );
	}

	public void setUsers( List<RecordID> users )
	{
		setField( ISSUE_SEARCH_USERS, users );
	}

	public void setStates( List<String> states )
	{
		setField( ISSUE_SEARCH_STATES, states );
	}

	public void setImportances( List<Importance> importances )
	{
		setField( ISSUE_SEARCH_IMPORTANCES, importances );
	}

	public void setUrgencies( List<Urgency> urgencies )
	{
		setField( ISSUE_SEARCH_URGENCIES, urgencies );
	}

	public void setTypes( List<Type> types )
	{
		setField( ISSUE_SEARCH_TYPES, types );
	}
	
	/**
	 * The parameter is named subTaskID, but the value is stored as the parent issue ID that
	 * getParentIssueID returns.
	 */
	public void setParentIssueID( RecordID subTaskID )
	{
		setField( ISSUE_SEARCH_PARENT_ISSUE_ID, subTaskID );
	}
}
