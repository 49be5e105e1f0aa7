package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordTable;
import syrelor.client.view.widgets.ReleaseTable;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.ReleaseSearch;

/**
 * List panel of the releases whose project ID equals the shown record.
 */
public class ProjectReleaseListPanel extends RecordRecordListPanel
{
	/**
	 * Create a project release list panel with the indicated parent.
	 * 
	 * @param parentPanel the parent panel to fire events to
	 */
	public ProjectReleaseListPanel(RecordPanel parentPanel)
	{
		super(parentPanel, true, false);
	}
	
	/**
	 * Releases offer no selectable record types.
	 * 
	 * @return always null
	 */
	@Override public TrackerDataObject.Type[] getAvailableTypes()
	{
		return null;
	}
		
	/**
	 * Create and configure a release record search for find the records
	 * in this panel.
	 * 
	 * @param recordID the record ID to find within
	 * @return the configured record search
	 */	
	@Override public RecordSearch createRecordSearch(RecordID recordID)
	{
		ReleaseSearch releaseSearch = new ReleaseSearch();
		
		// Only releases of this exact project are found. Sub-projects are not searched.
		releaseSearch.setProjectID(recordID);
		
		return releaseSearch;
	}
	
	/**
	 * Create a record table instance for this panel implementation.
	 * 
	 * @return the record table instance
	 */
	@Override public RecordTable createRecordTable()
	{
		return ReleaseTable.getAllColumnsInstance(TrackerSession.getInstance().getConfiguration());
	}
	
	/**
	 * Determine the active record count for this instance.  A release
	 * is active while it has no release date.
	 * 
	 * @return the number of active records in the panel
	 */
	@Override public int getActiveRecordCount()
	{
		// The row count bounds the index, so every row of the table model is examined once.
		int issueCount = getRecordCount();
		int activeCount = 0;
				
		for (int index = 0; index < issueCount; index++)
		{
			RecordID recordID = getRecordTable().getRecordTableModel().getRecordID(index);
			Record record = TrackerSession.getInstance().getRecord(recordID);
					
			if (record instanceof Release)
			{
				Release release = (Release) record;
					
				// A release with no release date counts as active. Rows that are not releases are
				// skipped.
				if (release.getReleaseDate() == null)
					activeCount++;
			}	
		}
		
		return activeCount;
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
		return true;
	}
	
	/**
	 * Check if two records are related in the current context.  Relationships
	 * generally differ in tabs and subtrees.
	 * 
	 * @param record the record to check the relationship for
	 * @param parentID the record ID to check to
	 * @return true if the record and parentID are related 
	 */	
	@Override public boolean isRelatedRecord(Record record, RecordID parentID)
	{
		boolean relatedRecord = false;
		
		if (record instanceof Release)
		{
			Release release = (Release) record;
			boolean sameProject = parentID.equals(release.getProjectID());
			
			relatedRecord = sameProject;		
		}
		
		return relatedRecord;
	}
	
	/**
	 * Determine if this instance allows the creation of new records.
	 * 
	 * @param recordID the parent record ID for the new record
	 * @return true if records can be created
	 */
	@Override public boolean canCreateRecords(RecordID recordID)
	{
		// Both create and edit permission are required for new releases.
		return (TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_RELEASES) &&
				TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_RELEASES));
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
		// A new release gets only its name and parent project. Every other attribute passed here
		// is null.
		return TrackerSession.getInstance().createRelease(name, null, recordID, null, null, null);
	}	
}
