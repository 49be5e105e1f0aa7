package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.IssueTreeTable;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Forum;
import syrelor.data.record.Issue;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Topic;
import syrelor.data.search.IssueSearch;

import java.util.List;

/**
 * Tree panel listing the issues of a project, searched across the projects returned by
 * findSubProjects.
 */
public class ProjectIssueListPanel extends RecordRecordTreePanel
{
	/**
	 * Create a project issue list panel with the indicated parent.
	 * 
	 * @param parentPanel the parent panel to fire events to
	 */
	public ProjectIssueListPanel(RecordPanel parentPanel)
	{
		super(parentPanel, true, true);
	}
	
	/**
	 * Retrieve the available types for the issues, using the 
	 * user's configuration.
	 * 
	 * @return the types available to the user
	 */
	@Override public TrackerDataObject.Type[] getAvailableTypes()
	{
		return TrackerSession.getInstance().getAvailableIssueTypes();
	}
	
	/**
	 * Determine if this instance allows the creation of new records.
	 * 
	 * @return true if records can be created
	 */
	@Override public boolean canCreateRecords(RecordID recordID)
	{
		// Both permissions are required. If either is missing, no issues can be created here.
		return (TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_ISSUES) &&
				    TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_ISSUE_ASSIGNMENT));
	}
	
	/**
	 * Create and configure a issue record search for find the records 
	 * in this panel.
	 * 
	 * @param recordID the record ID to find within
	 * @return the configured record search
	 */
	@Override public IssueSearch createRecordSearch(RecordID recordID)
	{
		IssueSearch issueSearch = new IssueSearch();
		// Sub-tasks are included and followed recursively, so nested tasks appear in the tree as
		// well.
		List<RecordID> projects = TrackerSession.getInstance().findSubProjects(recordID);
			
		issueSearch.setProjects(projects);
		issueSearch.setIncludeSubTasks(true);
		issueSearch.setRecurseSubTasks(true);
		
		return issueSearch;
	}
	
	/**
	 * Create an issue tree table instance for this panel implementation.
	 * 
	 * @return the record tree table instance
	 */
	@Override public IssueTreeTable createRecordTreeTable()
	{
		return IssueTreeTable.getProjectColumnsInstance(TrackerSession.getInstance().getConfiguration());
	}
	
	/**
	 * Check if the panel implementation can relate records to each other.
	 * Relationships include linking existing records together but also 
	 * creating the records and attaching immediately.
	 * 
	 * @return true if related records can be created
	 */
	@Override public boolean canRelateRecords()
	{
		return false;
	}
	
	/**
	 * Check if two records are related in the current context.  Relationships
	 * generally differ in tabs and subtrees.
	 * 
	 * @param record the record to check the relationship for
	 * @param parentID the record ID to check to
	 * @return true if the object and parentID are related 
	 */
	@Override public boolean isRelatedRecord(Record record, RecordID parentID)
	{
		boolean relatedRecord = false;
		
		if (record instanceof Issue)
		{
			Issue issue = (Issue) record;
			// Only the issue's own project ID is compared. An issue in a sub-project is not
			// related to this parent, even though the search lists it. Records that are not issues
			// are never related.
			boolean sameProject = parentID.equals(issue.getProjectID());
			
			relatedRecord = sameProject;		
		}
		
		return relatedRecord;
	}
	
	/**
	 * Create a new, fully initialized record related to the instance.
	 * 
	 * @param type the type to create
	 * @param name the name of the instance
	 * @param recordID the record ID the instance is related to
	 * @return the new record ID
	 */
	@Override public RecordID createRecord(TrackerDataObject.Type type, String name, RecordID recordID)
	{
		Project project = TrackerSession.getInstance().getProject(recordID);

		// In a forum, the requested type is ignored and a Topic is always created. In both
		// branches the issue starts in "Prepare", with the current user's ID and the parent
		// project.
		if (project instanceof Forum)
			return TrackerSession.getInstance().createIssue(name, null, Topic.TYPE, "Prepare", 
												TrackerSession.getInstance().getCurrentUserID(),
												recordID, null, null, null, null, null, null, null, null, null);
		else
			return TrackerSession.getInstance().createIssue(name, null, type, "Prepare", 
										TrackerSession.getInstance().getCurrentUserID(),
										recordID, null, null, null, null, null, null, null, null, null);
	}	
	
	/**
	 * Determine the number of active records related to the current project.
	 * Any records that are not considered closed are open, and are counted.
	 * If the number of records attached needs to be updated, the record
	 * search is used to count the records and setup an issue record search
	 * is made from the project ID and a filter to include only open records.
	 * If the records do not need to be updated the code walks each record
	 * in the tree table model to count the number of open record entries.
	 *  
	 * @return the number of open records
	 */
	@Override public int getActiveRecordCount()
	{
		// While a refresh is pending, the tree may be stale. The count then comes from a fresh
		// search restricted to open issues, and is 0 when no record is shown.
		if (needsRefresh()) 
		{
			if (getRecordID() != null)
			{
				IssueSearch issueSearch = createRecordSearch(getRecordID());

				if (issueSearch != null)
				{
					issueSearch.setClosed(false);
	
					return TrackerSession.getInstance().findRecords(issueSearch).size();
				}
			}
			
			return 0;
		}
		else
		{
			// With the tree up to date, only loaded Issue records that are not closed are counted.
			// Other record kinds are skipped.
			final List<RecordID> records = getRecordTreeTable().getRecordTreeTableModel().getRecordList();
			int activeCount	= 0;
	
			for (RecordID recordID : records)
			{
				Record record = TrackerSession.getInstance().getRecord(recordID);
		
				if (record instanceof Issue)
				{
					Issue issue = (Issue) record;
			
					if (!issue.isClosed())
						activeCount++;
				}	
			}
	
			return activeCount;
		}
	}

	/**
	 * Check if this panel implementation wants to expand all nodes.
	 * 
	 * @return true if all nodes should be expanded
	 */
	@Override public boolean defaultExpandAll()
	{
		return false;
	}
}
