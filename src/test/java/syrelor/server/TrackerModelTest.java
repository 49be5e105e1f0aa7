/*
 * Each test gets a new HSQL database in its own temporary folder, a TrackerModel on it with the
 * default licences, an initialised global context and the admin's ID from logging in. The tests
 * save through model.saveRecord and read back through getRecord and findRecords. They check the
 * licence limit on users, the refusal of a save by a role without permission, and that a save
 * writes history and touches the parent issue. After each test the context is cleared before the
 * model is closed.
 */
package syrelor.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrelor.data.id.RecordID;
import syrelor.data.record.History;
import syrelor.data.record.Role;
import syrelor.data.record.Task;
import syrelor.data.record.User;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.RoleSearch;
import syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory;
import syrelor.server.controller.TrackerGlobalContext;
import syrelor.server.license.LicenseModel;
import syrelor.server.persistence.TrackerPersistenceParameters;

/** The rules the model enforces on every save (the licence gate and the role permissions) and what a save leaves behind. */
class TrackerModelTest {
    @TempDir File dir;
    TrackerModel model;
    RecordID admin;

    @BeforeEach
    void open() throws Exception {
        // The default licences are set before the model is built, so the model starts under them.
        LicenseModel.setDefaultLicenses();
        TrackerPersistenceParameters parameters = new TrackerPersistenceParameters();
        parameters.setPersistenceKey(TrackerHSQLDatabaseFactory.class);
        parameters.setPersistenceParameter(TrackerHSQLDatabaseFactory.PARAM_DBFILENAME, new File(dir, "db").getPath());
        model = new TrackerModel(true, parameters, true);
        TrackerGlobalContext.initContext();
        admin = model.authenticateUser("admin", "admin".getBytes());
    }

    @AfterEach
    void close() {
        TrackerGlobalContext.clearContext();
        model.close();
    }

    /**
     * Returns the ID of the role whose name matches exactly, scanning every role; an unknown name
     * throws an AssertionError carrying that name.
     */
    private RecordID role(String name) {
        for (RecordID id : model.findRecords(new RoleSearch())) {
            if (model.getRecord(id).getName().equals(name)) return id;
        }
        throw new AssertionError(name);
    }

    private Task task(String name) {
        Task task = new Task();
        task.setName(name);
        task.setState("Open");
        return task;
    }

    @Test
    void demoLicenceLicensesOnlyOneUser() throws Exception {
        User bob = new User();
        bob.setName("Bob");
        bob.setUsername("bob");
        bob.setEnabled(true);
        bob.setRoles(Arrays.asList(role("Developer")));
        // Bob is saved enabled, yet the assertions expect him back disabled, with status MISSING
        // and unable to log in, while admin stays licensed.
        RecordID bobID = model.saveRecord(bob);
        model.setPassword(bobID, "secret".getBytes());

        User saved = (User) model.getRecord(bobID);
        assertFalse(saved.isEnabled());
        assertEquals("MISSING", saved.getLicenseStatusString());
        assertNull(model.authenticateUser("bob", "secret".getBytes()));
        assertTrue(model.isUserLicensed(admin));
    }

    @Test
    void roleWithoutPermissionCannotSave() throws Exception {
        // This first save succeeds, showing that the refusal below comes from the role change and
        // not from the task itself.
        model.saveRecord(task("Allowed"));

        User self = (User) model.getRecord(admin);
        self.setRoles(Arrays.asList(role("View Only")));
        model.saveRecord(self);

        Task refused = task("Refused");
        RuntimeException e = assertThrows(RuntimeException.class, () -> model.saveRecord(refused));
        assertTrue(e.getMessage().contains("permission"), e.getMessage());
    }

    @Test
    void historyAndTouchFollowTheRecordsSaved() throws Exception {
        RecordID firstID = model.saveRecord(task("First"));
        model.saveRecord(task("Second"));

        HistorySearch search = new HistorySearch();
        search.setRecordIDs(new ArrayList<RecordID>(Arrays.asList(firstID)));
        List<RecordID> found = model.findRecords(search);
        assertFalse(found.isEmpty());
        // Every history record found must belong to the first task, none to the second.
        for (RecordID id : found) assertEquals(firstID, ((History) model.getRecord(id)).getRecordID());

        Date modified = model.getRecord(firstID).getModifiedDate();
        Task sub = task("Sub");
        sub.setParentIssueID(firstID);
        model.saveRecord(sub);
        // Saving a sub-issue whose parent is the first task must move the parent's modified date
        // later.
        assertTrue(model.getRecord(firstID).getModifiedDate().after(modified));
    }
}
