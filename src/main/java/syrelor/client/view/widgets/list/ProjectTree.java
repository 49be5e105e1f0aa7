package syrelor.client.view.widgets.list;

import syrelor.client.view.widgets.RecordTree;
import syrelor.data.id.RecordID;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.RecordTreeSearch;

import java.util.ArrayList;
import java.util.List;

/**
 ******************************************************************************
 * Provides a Swing Tree that specifically displays Projects. This is
 * an extension to <em>RecordTree</em> which will record record IDs as
 * the current selection, and display the tree of records found under
 * that record's tree.
 ******************************************************************************
 */
public class ProjectTree extends RecordTree
{
    /** The search filter to apply to the project tree. */
    private RecordTreeSearch projectTreeFilter = null;

    /**
    * Class constructor.
    */
    public ProjectTree()
    {

        // Set the list to inculded high-level types only
        // This causes the list to return only records
        // associated with the given projects
        projectTreeFilter = this.treeModel.getRecordTreeSearch();
        // The model's own search object is changed in place and kept, so later project filters
        // reuse these exclusions.
        projectTreeFilter.setIncludeIssues(false);
        projectTreeFilter.setIncludeIterations(false);
        projectTreeFilter.setIncludeUsers(false);
        // The tree starts unfiltered. The prepared filter is attached only when a project search
        // is set.
        this.treeModel.setRecordTreeSearch(null);
    }

    public void setProjectList(List<RecordID> projectIDs, String noSelection) 
    {
        // A null list becomes an empty one, which clears the tree instead of throwing.
        ArrayList<RecordID> recordIDs = (projectIDs != null)?
                                new ArrayList<RecordID>(projectIDs):
                                new ArrayList<RecordID>();
        setRecords(recordIDs);
    }

    public void setProjectSearchFilter(ProjectSearch search)
    {
        // The search is stored even when null, so a cleared filter carries no stale project
        // search.
        projectTreeFilter.setProjectFilter(search);
        if (search != null)
        {
            // The same prepared filter is reattached, keeping issues, iterations and users
            // excluded.
            this.treeModel.setRecordTreeSearch(projectTreeFilter);  // apply filter
        }
        else
        {
            // remove filter to cancel whitelist
            this.treeModel.setRecordTreeSearch(null);
        }
    }

    public void setTextFilter(String textFilter)
    {
        // The text filter is independent of the project filter and stays in force when that filter
        // is removed.
        this.treeModel.setTextFilter(textFilter);
    }

    /** Get the RecordID for the selected Project.
     * @return the RecordID or null for no selection.
     */
    public RecordID getSelectedProjectID()
    {
        return getSelectedRecord();
    }

    /** Set the selected RecordID in the tree.
     * @param projectID the RecordID of the Project to select.
     */
    public void setSelectedProjectID(RecordID projectID)
    {
        setSelectedRecord(projectID);
    }

    /** Set the selected RecordIDs in the tree.
     * @param projectList the list of RecordID of the Project to select.
     */
    public void setSelectedProjects(List<RecordID> projectList)
    {
        setSelectedRecords(projectList);
    }
}
