package syrelor.client.view.widgets.list;

import syrelor.client.sort.ProjectComparator;
import syrelor.data.id.RecordID;
import syrelor.data.record.Project;
import syrelor.data.record.Record;

import java.util.ArrayList;
import java.util.List;

/**
 ******************************************************************************
 * Providing the View for a List of Projects. This is
 * an extension to RecordStandardList that will be able to display
 * projects as well as perform sorting and list building.
 ******************************************************************************
 */
public class ProjectList extends RecordStandardList
{
    /**
     *  Class constructor.
     */
     public ProjectList()
    {
        // The list is sorted with the shared project name comparator.
        setComparator(ProjectComparator.NAME_SORT);
    }

    /** Gets the string representation of a record.
     */
    @Override
    public String getRecordString(Record record)
    {
        if (record instanceof Project)
        {
            return ((Project) record).getNameString();
        }
        else
        {
            // Any other record type, and null, shows as an empty string.
            return "";
        }
    }

    /** Set the list of Project IDs.
     * @param projectIDs the List of Project IDs from which to construct a list.
     * @param noSelection not used by this list.
     */
    public void setProjectList(List<RecordID> projectIDs, String noSelection)
    {
        // The caller's list is copied, and a null list throws here. The noSelection argument is
        // ignored.
        ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(projectIDs);
        setRecords(recordIDs);
    }

    /** Get the RecordID for the selected Project.
     * @return the RecordID or null for no selection.
     */
    public RecordID getSelectedProjectID()
    {
        return getSelectedRecord();
    }

    /** Set the selected RecordID in the list.
     * @param projectID the RecordID of the Project to select.
     */
    public void setSelectedProjectID(RecordID projectID)
    {
        setSelectedRecord(projectID);
    }

    /** Set the selected RecordIDs in the list.
     * @param projectList the list of RecordIDs of the Projects to select.
     */
    public void setSelectedProjects(List<RecordID> projectList)
    {
        setSelectedRecords(projectList);
    }
}
