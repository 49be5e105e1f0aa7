/*
 * Opens the direct client access on an HSQL file in a temporary folder, logs in, and saves a
 * project and a task in it. The test loads and searches those records by project, by text and
 * through history. The same file is then opened a second time with the update flag off; that
 * access must still log in and return the saved state. open builds each access from
 * TrackerDataAccessParameters, and the one open at the end is closed in the finally block.
 */
package syrelor.server.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrelor.data.access.TrackerDataAccess;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.id.RecordID;
import syrelor.data.record.History;
import syrelor.data.record.Issue;
import syrelor.data.record.Project;
import syrelor.data.record.Task;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.IssueSearch;
import syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory;

/** The client's direct access on a new HSQL database: create, log in, save, load, search, history, reopen. */
class TrackerLocalAccessTest {
    @TempDir File dir;

    /**
     * Every call points at the same file, so a second access sees what the first one saved.
     */
    private TrackerDataAccess open(boolean update) throws Exception {
        TrackerDataAccessParameters parameters = new TrackerDataAccessParameters();
        parameters.setAccessKey(TrackerHSQLDatabaseFactory.class);
        parameters.setUpdatePersistence(update);
        parameters.setAccessParameter(TrackerHSQLDatabaseFactory.PARAM_DBFILENAME, new File(dir, "syrelor_db").getPath());
        return parameters.instantiateAccess();
    }

    @Test
    void directAccessJob() throws Exception {
        TrackerDataAccess access = open(true);
        try {
            // The direct access answers a wrong password with null, not with an exception.
            assertNull(access.authenticate("admin", "wrong".toCharArray()));
            RecordID admin = access.authenticate("admin", "admin".toCharArray());
            assertNotNull(admin);

            Project project = new Project();
            project.setName("Tracker");
            project.setState("Open");
            RecordID projectID = access.save(project);

            Task task = new Task();
            task.setName("Crash on start");
            task.setDescription("The splash screen freezes");
            task.setState("Open");
            task.setProjectID(projectID);
            RecordID taskID = access.save(task);
            assertTrue(taskID.getNumber() > 100, "ids continue the seeded sequence");

            Issue loaded = (Issue) access.load(taskID);
            assertEquals("The splash screen freezes", loaded.getDescription());
            assertEquals(projectID, loaded.getProjectID());

            IssueSearch byProject = new IssueSearch();
            byProject.setProjects(Arrays.asList(projectID));
            // Only the task belongs to this project, so the search result is exactly that one ID.
            assertEquals(Arrays.asList(taskID), access.search(byProject));

            IssueSearch text = new IssueSearch();
            text.setSearchText("splash");
            // the full-text index is updated in the background once the database has been idle for 2.5 s
            Thread.sleep(4000);
            assertEquals(Arrays.asList(taskID), access.search(text));
            text.setSearchText("keyboard");
            // A word that is not in the task must find nothing.
            assertTrue(access.search(text).isEmpty());

            loaded.setState("Complete");
            access.save(loaded);
            HistorySearch history = new HistorySearch();
            history.setRecordID(taskID);
            history.setHistoryField(Issue.ISSUE_STATE);
            List<RecordID> changes = access.search(history);
            assertFalse(changes.isEmpty());
            // The last history entry for the state field must hold the newest value, Complete.
            assertEquals("Complete", ((History) access.load(changes.get(changes.size() - 1))).getHistoryValue());
            // The first access is closed before the same file is opened again.
            access.close();

            // the existing database opens without migration and keeps its records
            access = open(false);
            assertNotNull(access.authenticate("admin", "admin".toCharArray()));
            assertEquals("Complete", ((Issue) access.load(taskID)).getState());
        } finally {
            // Closes whichever access is open last, which is the reopened one if the test got that
            // far.
            access.close();
        }
    }
}
