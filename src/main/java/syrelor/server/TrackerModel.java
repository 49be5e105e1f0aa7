/*
 * Serves as the server-side data model over a TrackerPersistence. The constructor checks the
 * persistence version, can wrap the store in a cache, seeds default roles, an administrator user
 * and workflow states into an empty store, and then assigns licenses. Public operations read the
 * calling user from TrackerGlobalContext, so a context user must be set first, as authenticateUser
 * does; each then checks that user's license and, for most, a permission through
 * TrackerDataSecurity. saveRecord is the write path: it stamps a unique timestamp and revision
 * number, sanitizes and persists the record, then writes history, recomputes iteration statistics,
 * touches or re-summarizes related records, sends notifications and cascades deletes, and some of
 * these steps call saveRecord again for related records. Read paths apply derived values in
 * processRecordData, expand record tree searches recursively, and bundle related searches for one
 * record into a DataObjectCache.
 */
package syrelor.server;

import syrelor.data.DataObjectCache;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataLoader;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Attachment;
import syrelor.data.record.Comment;
import syrelor.data.record.Component;
import syrelor.data.record.Defect;
import syrelor.data.record.Forum;
import syrelor.data.record.History;
import syrelor.data.record.Impediment;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.Organization;
import syrelor.data.record.Product;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.Role;
import syrelor.data.record.State;
import syrelor.data.record.Story;
import syrelor.data.record.SubTask;
import syrelor.data.record.Support;
import syrelor.data.record.Task;
import syrelor.data.record.TestCase;
import syrelor.data.record.Time;
import syrelor.data.record.Topic;
import syrelor.data.record.User;
import syrelor.data.record.UserStatus;
import syrelor.data.search.AttachmentSearch;
import syrelor.data.search.CommentSearch;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.IterationStatsSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.RecordTreeSearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.data.search.RoleSearch;
import syrelor.data.search.StateSearch;
import syrelor.data.search.SubscriptionSearch;
import syrelor.data.search.TimeSearch;
import syrelor.data.search.UserSearch;
import syrelor.server.controller.TrackerGlobalContext;
import syrelor.server.license.LicenseModel;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerCachedPersistence;
import syrelor.server.persistence.TrackerPersistence;
import syrelor.server.persistence.TrackerPersistenceParameters;
import syrelor.server.persistence.TrackerPersistenceVersion;
import syrelor.server.security.TrackerDataSecurity;
import syrelor.util.MD5;

import java.net.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements TrackerDataLoader. Every persistence access goes through the persistence field. The
 * license model, security object and configuration are obtained once in the constructor and kept;
 * only saveConfiguration refreshes the configuration.
 */
public class TrackerModel implements TrackerDataLoader {

    /**
     * Holds the given persistence or, when caching is requested, the caching wrapper around it.
     * Every method after construction reads and writes through this field.
     */
    private TrackerPersistence persistence;
    private TrackerDataSecurity security;
    /**
     * Stays null until setTrackerNotification is called. saveRecord skips notifications while it
     * is null, and getTrackerNotifications can return null.
     */
    private TrackerNotifications notifications;
    private LicenseModel licenses;
    /**
     * Cached system configuration whose feature switches steer saves and reads. saveConfiguration
     * replaces it with what persistence returns after storing.
     */
    private SystemConfiguration config;

    // Generates strictly increasing timestamps, so that no two saved items share the same date.
    private long lastTime = 0;
    
    /**
     * Returns the clock time unless that is not past the last value handed out, in which case it
     * adds one millisecond. With lastTime 1000 and a clock reading of 1000 or 995, the result is
     * 1001 and lastTime becomes 1001. Saved records, history entries and touches all take their
     * dates from here, so successive stamps from one model differ.
     */
    private Date getUniqueTimestamp() {
        long newTime = System.currentTimeMillis();
        if (newTime <= lastTime) {
            newTime = lastTime + 1;
        }
        lastTime = newTime;
        return new Date(newTime);
    }

    /**
     * The entry point for the data model
     * @param persistence - The specific persistence class that defines how data is stored
     * @param cachePersistence - Set to true to wrap the persistence in a caching layer
     */
    public TrackerModel(TrackerPersistence persistence, boolean cachePersistence) throws ConnectException {

        // A null persistence is reported as ConnectException, the same checked type as a version
        // mismatch, so callers handle both kinds of unusable store in one place.
        if (persistence == null) {
            throw new ConnectException("Cannot initialize model with a null persistence object.");
        }

        this.persistence = persistence;

        // The store's version string is compared with the model's expected one before any wrapping
        // or reads. On a mismatch the constructor stops and nothing is seeded.
        if (!TrackerPersistenceVersion.PERSISTENCE_VERSION.equals(persistence.getPersistenceVersion())) {
            throw new ConnectException("The tracker model and persistence provider have incompatible versions: "
                    + "model=15.6 persistence=" + persistence.getPersistenceVersion());
        }

        // Wrapping comes after the version check. From here on the field refers to the wrapper,
        // while the local parameter still names the unwrapped store.
        if (cachePersistence) {
            this.persistence = new TrackerCachedPersistence(persistence);
        }

        // Initialize all general data
        List<RecordID> roleList = persistence.findRecords(new RoleSearch());
        // These emptiness searches, and the security and configuration lookups below, call the
        // unwrapped parameter, while the add methods write through the field. Only an empty list
        // triggers seeding; a null result leaves the store as it is. Roles are seeded before users
        // because addUsers looks up the roles that hold SYSTEM_ADMINISTRATOR.
        if (roleList!=null && roleList.size() == 0) {
            addRoles();
        }
        // When users are seeded on a store that already had roles, the administrator gets
        // whichever existing roles carry SYSTEM_ADMINISTRATOR.
        List<RecordID> userList = persistence.findRecords(new UserSearch());
        if (userList!=null && userList.size() == 0) {
            addUsers();
        }
        // States do not depend on roles or users, so their place in this sequence does not matter.
        List<RecordID> stateList = persistence.findRecords(new StateSearch());
        if (stateList!=null && stateList.size() == 0) {
            addStates();
        }

        // Both come from the unwrapped persistence. The configuration is kept in config and
        // refreshed only by saveConfiguration.
        this.security = persistence.getTrackerDataSecurity();
        this.config = persistence.getSystemConfiguration();

        // Built on the field, so license lookups go through the caching wrapper when one is in
        // use.
        licenses = new LicenseModel(this.persistence);

        // Points security at the same, possibly cached, store the model uses, so its own record
        // loads see the same data.
        security.setLoader(this.persistence);
        
        // Runs last, so the administrator seeded above is included when licenses are handed out.
        assignLicenses();
    }

    /**
     * Convenience form in which the parameters build the persistence, with
     * updatePersistenceVersion passed through. A PersistenceVersionException from that step
     * propagates unchanged.
     */
    public TrackerModel(boolean updatePersistenceVersion, TrackerPersistenceParameters parameters, boolean cachePersistence) throws ConnectException, PersistenceVersionException {
        this(parameters.instantiatePersistence(updatePersistenceVersion), cachePersistence);
    }

    public TrackerNotifications getTrackerNotifications() {
        return notifications;
    }

    public TrackerPersistence getTrackerPersistence() {
        return this.persistence;
    }

    /**
     * Closes whichever persistence the field holds, which is the caching wrapper when one was
     * created.
     */
    public void close() {
        persistence.close();
    }

    /**
     * Configure tracker in order to start processing change notifications.
     */
    public void setTrackerNotification(TrackerNotificationParameters parameters) {
        // Replaces any earlier notifications instance. Saves that complete before this call send
        // no notifications.
        this.notifications = new TrackerNotifications(parameters, persistence);
    }

    public TrackerDataSecurity getSecurity() {
        return security;
    }

    /**
     * Public so licenses can be redistributed on demand. saveRecord also calls it after each User
     * save.
     */
    public void assignLicenses() {
        licenses.assignLicenses();
    }

    public boolean isUserLicensed(RecordID userID) {
        return licenses.isUserLicensed(userID);
    }

    public boolean isUserLicenseExpired(RecordID userID) {
        return licenses.isUserLicenseExpired(userID);
    }

    public void checkLicense(RecordID userID) {
        // Throws an unchecked RuntimeException instead of returning false. Most public methods
        // call this first, so an unlicensed context user can neither read nor write through the
        // model.
        if (!isUserLicensed(userID)) {
            throw new RuntimeException("Your user does not have a license in the system.  Please visit http://vendor.example.");
        }
    }
    
    public void checkLicenseExpiration(RecordID userID) {
        // Throws when the license model reports the user's license as expired.
        if (isUserLicenseExpired(userID)) {
            throw new RuntimeException("You user license has expired.  Please visit http://vendor.example to purchase a new license.");
        }
    }

    public boolean hasPermission(Permission permission) {
        // Checks a permission for the context user. No context gives false. An unlicensed user
        // throws from checkLicense. A user record that is missing or flagged deleted gives false,
        // so a deleted account loses every permission even while its context is still set.
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);
            // Returns false if the user themselves has been deleted from the system
            User user = (User)persistence.loadRecord(userID);
            if (user != null && !user.isDeleted()) {               
                return getSecurity().hasPermission(permission, user);
            } else {
                return false;
            }
        } else {
            return false;
        }    
    }

    /**
     * Wipes the store and reseeds the defaults in the constructor's order, with roles first so
     * addUsers finds the System Administrator role. Licenses are not reassigned here.
     */
    public void clearPersistence() {
        persistence.clearPersistence();
        addRoles();
        addUsers();
        addStates();
    }

    public SystemConfiguration getConfiguration() {
        // Requires a context user and a license but no permission. Returns the cached config
        // object itself rather than reloading it.
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            User user = (User)persistence.loadRecord(userID);

            return config;
        } else {
            throw new RuntimeException("No user context");
        }
    }

    public void saveConfiguration(SystemConfiguration configuration) {
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            User user = (User)persistence.loadRecord(userID);

            // Only EDIT_SYSTEM_CONFIGURATION allows the write. Otherwise both the stored
            // configuration and the cached copy stay unchanged.
            if (security.hasPermission(Permission.EDIT_SYSTEM_CONFIGURATION, user)) {
                persistence.setSystemConfiguration(configuration);
                // Re-reads after storing, so the cached copy matches what persistence kept rather
                // than the caller's object.
                config = persistence.getSystemConfiguration();
            } else {
                throw new RuntimeException("No permission to save system configuration");
            }
        } else {
            throw new RuntimeException("No user context");
        }
    }

    // The following methods are used to initialize the data model.
    private void addRole(String name, Permission[] permissionArray) {
        // Gives each seed role a freshly reserved ID, a unique timestamp and a revision number.
        // The role is written directly to persistence, so saveRecord's security checks, history
        // and notifications do not run.
        Role role = new Role(null);
        role.setID(persistence.reserveRecordID());
        role.setModifiedDate(getUniqueTimestamp());
        role.setName(name);
        // The permission array is copied into a list, the form that setPermissions takes.
        ArrayList<Permission> permissionList = new ArrayList<Permission>();
        for (Permission permission : permissionArray) {
            permissionList.add(permission);
        }
        role.setRevisionNumber(persistence.reserveRevisionNumber());
        role.setPermissions(permissionList);
        persistence.saveRecord(role);
        persistence.setPassword(role.getID(), "admin".getBytes(), TrackerPersistence.PLAIN);
    }

    private void addUser(String name, String username, String password, List<RecordID> roles) {
        // Writes a seed user straight to persistence with the given role IDs, then stores the
        // password with type PLAIN.
        User user = new User(null);
        user.setID(persistence.reserveRecordID());
        user.setName(name);
        user.setUsername(username);
        user.setModifiedDate(getUniqueTimestamp());
        user.setRevisionNumber(persistence.reserveRevisionNumber());
        user.setRoles(roles);
        persistence.saveRecord(user);
        persistence.setPassword(user.getID(), password.getBytes(), TrackerPersistence.PLAIN);
    }

    private void addState(Type type, String name, State.Purpose purpose, String[] nextStates) {

        // Creates one workflow state for a record type. Next states are listed by name, so they
        // refer to the names given in other addState calls for the same type.
        State state = new State();
        state.setID(persistence.reserveRecordID());
        state.setName(name);
        state.setRecordType(type);
        state.setPurpose(purpose);

        ArrayList<String> next = new ArrayList<String>();
        for (String string : nextStates) {
            next.add(string);
        }
        state.setNextStates(next);

        state.setModifiedDate(getUniqueTimestamp());
        state.setRevisionNumber(persistence.reserveRevisionNumber());

        persistence.saveRecord(state);
    }

    private void addRoles() {

        // Permission.values() gives this role every permission, including SYSTEM_ADMINISTRATOR,
        // which addUsers searches for. None of the four lists below includes it, so among the
        // seeded roles only this one matches that search.
        Permission[] systemAdministrator = Permission.values();

        // Administrators may access, create, edit, save and delete most record kinds. The list
        // does not grant EDIT_SYSTEM_CONFIGURATION or EDIT_USERS_PASSWORD, so saving the
        // configuration and setting other users' passwords stay with the System Administrator
        // role.
        Permission[] administrator = new Permission[] {
            Permission.ACCESS_QUERIES,
            Permission.ACCESS_TIME_LOGS,
            Permission.ACCESS_COMMENTS,
            Permission.ACCESS_HISTORIES,
            Permission.ACCESS_TEMPLATES,
            Permission.ACCESS_ISSUES,
            Permission.ACCESS_PROJECTS,
            Permission.ACCESS_ITERATIONS,
            Permission.ACCESS_RELEASES,            
            Permission.ACCESS_STATES,
            Permission.ACCESS_USERS,
            Permission.ACCESS_ROLES,
            Permission.ACCESS_USER_STATUSES,
            Permission.CREATE_QUERIES,
            Permission.CREATE_ISSUES,
            Permission.CREATE_TEMPLATES,
            Permission.CREATE_PROJECTS,
            Permission.CREATE_ITERATIONS,
            Permission.CREATE_RELEASES,
            Permission.CREATE_TIME_LOGS,
            Permission.CREATE_COMMENTS,
            Permission.EDIT_QUERIES,
            Permission.EDIT_TEMPLATES,
            Permission.EDIT_PROJECTS,
            Permission.EDIT_ITERATIONS,
            Permission.EDIT_RELEASES,
            Permission.EDIT_ISSUE_DETAILS,
            Permission.EDIT_ISSUE_CLASSIFICATION,
            Permission.EDIT_ISSUE_ASSIGNMENT,
            Permission.EDIT_ISSUE_COMPLETION,
            Permission.ACCESS_OWN_QUERIES,
            Permission.ACCESS_OWN_TIME_LOGS,
            Permission.ACCESS_OWN_ISSUES,
            Permission.SAVE_OWN_USER,
            Permission.SAVE_OWN_USER_STATUS,
            Permission.SAVE_TIME_LOGS,
            Permission.SAVE_QUERIES,
            Permission.SAVE_TEMPLATES,
            Permission.SAVE_ISSUES,
            Permission.SAVE_PROJECTS,
            Permission.SAVE_ITERATIONS,
            Permission.SAVE_RELEASES,
            Permission.DELETE_QUERIES,
            Permission.DELETE_ISSUES,
            Permission.DELETE_TEMPLATES,
            Permission.DELETE_PROJECTS,
            Permission.DELETE_ITERATIONS,
            Permission.DELETE_RELEASES,
            Permission.DELETE_TIME_LOGS,
            Permission.DELETE_COMMENTS,
            Permission.CREATE_OWN_TIME_LOGS,
            Permission.CREATE_OWN_USER_STATUS,
            Permission.EDIT_OWN_QUERIES,
            Permission.EDIT_OWN_USER_STATUS,
            Permission.EDIT_OWN_PASSWORD,
        };

        // Developers get issue, query and template rights plus rights over their own time logs and
        // status. They may delete projects, iterations and releases but hold no CREATE, EDIT or
        // SAVE permission for those kinds.
        Permission[] developer = new Permission[] {
            Permission.ACCESS_OWN_QUERIES,
            Permission.ACCESS_OWN_TIME_LOGS,
            Permission.ACCESS_ISSUES,
            Permission.ACCESS_ROLES,
            Permission.ACCESS_PROJECTS,
            Permission.ACCESS_COMMENTS,
            Permission.ACCESS_HISTORIES,
            Permission.ACCESS_ITERATIONS,
            Permission.ACCESS_RELEASES,
            Permission.ACCESS_TEMPLATES,
            Permission.ACCESS_STATES,
            Permission.ACCESS_USERS,
            Permission.ACCESS_USER_STATUSES,
            Permission.CREATE_QUERIES,
            Permission.CREATE_COMMENTS,
            Permission.CREATE_ISSUES,
            Permission.CREATE_TEMPLATES,
            Permission.CREATE_OWN_TIME_LOGS,
            Permission.CREATE_OWN_USER_STATUS,
            Permission.DELETE_QUERIES,
            Permission.DELETE_ISSUES,
            Permission.DELETE_TEMPLATES,
            Permission.DELETE_PROJECTS,
            Permission.DELETE_ITERATIONS,
            Permission.DELETE_RELEASES,
            Permission.DELETE_TIME_LOGS,
            Permission.SAVE_OWN_USER,
            Permission.SAVE_OWN_USER_STATUS,
            Permission.SAVE_OWN_TIME_LOGS,
            Permission.SAVE_QUERIES,
            Permission.SAVE_TEMPLATES,
            Permission.SAVE_ISSUES,
            Permission.EDIT_OWN_PASSWORD,
            Permission.EDIT_OWN_USER_STATUS,
            Permission.EDIT_QUERIES,
            Permission.EDIT_TEMPLATES,
            Permission.EDIT_ISSUE_DETAILS,
            Permission.EDIT_ISSUE_CLASSIFICATION,
            Permission.EDIT_ISSUE_ASSIGNMENT,
            Permission.EDIT_ISSUE_COMPLETION,
        };

        // Limited users may read most record kinds and create issues and comments, but hold no
        // EDIT, SAVE or DELETE permission.
        Permission[] limited = new Permission[] {
            Permission.ACCESS_QUERIES,
            Permission.ACCESS_COMMENTS,
            Permission.ACCESS_HISTORIES,
            Permission.ACCESS_TIME_LOGS,
            Permission.ACCESS_ISSUES,
            Permission.ACCESS_STATES,
            Permission.ACCESS_TEMPLATES,
            Permission.ACCESS_PROJECTS,
            Permission.ACCESS_RELEASES,
            Permission.ACCESS_ITERATIONS,
            Permission.ACCESS_ROLES,
            Permission.ACCESS_USER_STATUSES,
            Permission.ACCESS_USERS,
            Permission.CREATE_ISSUES,
            Permission.CREATE_COMMENTS,
        };

        // View-only users hold access permissions only. Unlike Limited, this list also leaves out
        // ACCESS_HISTORIES and every CREATE permission.
        Permission[] viewOnly = new Permission[] {
            Permission.ACCESS_QUERIES,
            Permission.ACCESS_COMMENTS,
            Permission.ACCESS_TIME_LOGS,
            Permission.ACCESS_ISSUES,
            Permission.ACCESS_STATES,
            Permission.ACCESS_TEMPLATES,
            Permission.ACCESS_PROJECTS,
            Permission.ACCESS_RELEASES,
            Permission.ACCESS_ITERATIONS,
            Permission.ACCESS_USER_STATUSES,
            Permission.ACCESS_USERS,
            Permission.ACCESS_ROLES,
        };

        // System Administrator
        addRole("System Administrator", systemAdministrator);

        // Administrator
        addRole("Administrator", administrator);

        // Developer
        addRole("Developer", developer);

        // Limited access
        addRole("Limited", limited);

        // View only
        addRole("View Only", viewOnly);
    }

    private void addUsers() {

        // Finds roles by permission rather than by name, so the administrator gets every role that
        // carries SYSTEM_ADMINISTRATOR. On a freshly seeded store that is only the System
        // Administrator role.
        RoleSearch search = new RoleSearch();
        List<Permission> permissions = new ArrayList<Permission>();
        permissions.add(Permission.SYSTEM_ADMINISTRATOR);
        search.setPermissions(permissions);

        List<RecordID> roles = persistence.findRecords(search);
        // Creates the default administrator account with whatever role list the search returned.
        addUser("Administrator", "admin", "admin", roles);
    }

    /**
     * Every record type gets the same shape: Prepare leads only to Open; Open leads back to
     * Prepare or to one or more RESOLVED states; and each RESOLVED state leads only back to Open.
     * The purpose, not the name, marks a state as resolved, so Later counts as resolved here.
     */
    private void addStates() {

        // Tasks
        addState(Task.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Task.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Complete" });
        addState(Task.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Task.TYPE, "Complete", State.Purpose.RESOLVED, new String[] { "Open" });

        // Stories
        addState(Story.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Story.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Implemented" });
        addState(Story.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Story.TYPE, "Implemented", State.Purpose.RESOLVED, new String[] { "Open" });

        // Defects
        addState(Defect.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        // Defects have six resolved outcomes, and each can be reached from Open in one step.
        addState(Defect.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Fixed", "Duplicate", "Not Reproducible", "Will Not Fix", "Works As Designed" });
        addState(Defect.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Defect.TYPE, "Fixed", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Defect.TYPE, "Duplicate", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Defect.TYPE, "Not Reproducible", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Defect.TYPE, "Will Not Fix", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Defect.TYPE, "Works As Designed", State.Purpose.RESOLVED, new String[] { "Open" });

        // Tests
        addState(TestCase.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(TestCase.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Complete" });
        addState(TestCase.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(TestCase.TYPE, "Complete", State.Purpose.RESOLVED, new String[] { "Open" });

        // Impediment
        addState(Impediment.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Impediment.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Resolved" });
        addState(Impediment.TYPE, "Resolved", State.Purpose.RESOLVED, new String[] { "Open" });

        // Support
        addState(Support.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Support.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Resolved", "Unsolved" });
        addState(Support.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Support.TYPE, "Resolved", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Support.TYPE, "Unsolved", State.Purpose.RESOLVED, new String[] { "Open" });

        // Topics
        addState(Topic.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Topic.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Closed" });
        addState(Topic.TYPE, "Closed", State.Purpose.RESOLVED, new String[] { "Open" });

        // Projects
        addState(Project.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Project.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Complete" });
        addState(Project.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Project.TYPE, "Complete", State.Purpose.RESOLVED, new String[] { "Open" });

        // Products
        addState(Product.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Product.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Complete" });
        addState(Product.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Product.TYPE, "Complete", State.Purpose.RESOLVED, new String[] { "Open" });

        // Forum
        addState(Forum.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Forum.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Closed" });
        addState(Forum.TYPE, "Closed", State.Purpose.RESOLVED, new String[] { "Open" });

        // Component
        addState(Component.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Component.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Complete" });
        addState(Component.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Component.TYPE, "Complete", State.Purpose.RESOLVED, new String[] { "Open" });

        // Organization
        addState(Organization.TYPE, "Prepare", State.Purpose.PREPARE, new String[] { "Open" });
        addState(Organization.TYPE, "Open", State.Purpose.OPEN, new String[] { "Prepare", "Later", "Complete" });
        addState(Organization.TYPE, "Later", State.Purpose.RESOLVED, new String[] { "Open" });
        addState(Organization.TYPE, "Complete", State.Purpose.RESOLVED, new String[] { "Open" });
    }

    // USERS
    public RecordID authenticateUser(String username, byte[] passwordBytes) throws UnsupportedOperationException {
        // Picks the password type by length. Sixteen bytes, the size of an MD5 digest, is taken as
        // a client-side digest and handled as DOUBLE_MD5; any other length is PLAIN. A 5-byte
        // password takes the PLAIN route, while any 16-byte input, even typed text, takes the
        // digest route.
        if (passwordBytes.length != 16) {
            return authenticateUser(username, passwordBytes,
                TrackerPersistence.PLAIN);
        } else {
            return authenticateUser(username, passwordBytes,
                TrackerPersistence.DOUBLE_MD5);
        }
    }

    public RecordID authenticateUser(String username, byte[] passwordBytes,
            TrackerPersistence.PasswordType type) throws UnsupportedOperationException {

        // For DOUBLE_MD5 the model applies the second MD5 itself before asking persistence to
        // compare. PLAIN bytes are passed on unchanged.
        if (type == TrackerPersistence.DOUBLE_MD5) {
            // The given bytes are already an MD5 digest; hash them once more
            passwordBytes = MD5.digestBytes(passwordBytes);
        }
        RecordID userID = persistence.authenticate(username, passwordBytes,
            type);
        // A failed login returns null and leaves the global context untouched. A successful one
        // checks the license first, so an unlicensed user gets an exception and no context is set.
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            // Set the global user context (this has to be non-null for further tracker calls)
            TrackerGlobalContext.setContextUserID(userID);
            // Stores the user and this model in the global context. Every later call that reads
            // contextUserID depends on this.
            TrackerGlobalContext.setContextModel(this);
        }
        return userID;
    }

    public void setPassword(RecordID recordID, byte[] passwordBytes) throws UnsupportedOperationException {
        // Uses the same 16-byte rule as authenticateUser, so a password set from a digest is later
        // checked against a digest.
        if (passwordBytes.length != 16) {
            setPassword(recordID, passwordBytes,
                TrackerPersistence.PLAIN);
        } else {
            setPassword(recordID, passwordBytes,
                TrackerPersistence.DOUBLE_MD5);
        }
    }

    public void setPassword(RecordID recordID, byte[] passwordBytes,
            TrackerPersistence.PasswordType type) throws UnsupportedOperationException  {
        // Requires a context user who holds a license.
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            // The caller may change any user's password with EDIT_USERS_PASSWORD. With
            // EDIT_OWN_PASSWORD they may change only the record whose ID equals their own. Setting
            // someone else's password with only the own-password right throws before any hashing
            // takes place.
            User user = (User)persistence.loadRecord(userID);
            // Perform security check
            if (security.hasPermission(Permission.EDIT_USERS_PASSWORD, user)
                    || (security.hasPermission(Permission.EDIT_OWN_PASSWORD, user)
                            && userID.equals(recordID))) {
                // Allow setting of the password
            } else {
                // Throw a runtime exception so that invalid access attempts can be easily
                // seen by the developer.
                throw new RuntimeException("No permission to set users\' passwords");
            }

            // Hashing is repeated here, after the permission check, so the value handed to
            // persistence has the same double-digest form that authenticateUser produces before
            // comparing.
            if (type == TrackerPersistence.DOUBLE_MD5) {
                // The given bytes are already an MD5 digest; hash them once more
                passwordBytes = MD5.digestBytes(passwordBytes);
            }

            // The record ID, not the context user, decides whose password persistence updates.
            persistence.setPassword(recordID, passwordBytes, type);
        } else {
            throw new RuntimeException("No user context");
        }
    }

    // REVISION NUMBER SYNCHRONIZATION
    public RevisionNumber currentRevisionNumber() {
        // Reads the store's current revision number without reserving a new one, and requires a
        // licensed context user.
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);
            
            return persistence.currentRevisionNumber();
        } else {
            throw new RuntimeException("No user context");
        }
    }

    /**
     * Single write path for user-initiated saves. A record with a null ID that is not flagged
     * deleted is created, and everything else takes the update path. Both paths check permission,
     * derive computed fields, reject records that report empty fields, sanitize and persist. The
     * follow-ups then run in a fixed order: history, iteration stats, touches, notifications,
     * cascade delete, and license reassignment for users.
     */
    public RecordID saveRecord(Record record) throws IllegalAccessException, ConnectException {
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            // The user record is loaded once and passed to every security check below.
            User user = (User)persistence.loadRecord(userID);

            // Stamp the record with a unique modified date and a new revision number
            record.setModifiedDate(getUniqueTimestamp());
            // Stamping happens before any check, so even a save that is then refused has used up a
            // revision number.
            record.setRevisionNumber(persistence.reserveRevisionNumber());

            // Records without an ID that are not deleted are new records
            if (record.getID() == null && !record.isDeleted()) {

                // Perform security check
                if (security.canCreateRecord(record, user)) {
                    // You can create this type of record, proceed with saving it
                } else {
                    // Throw a runtime exception so that invalid access attempts can be easily
                    // seen by the developer.
                    throw new RuntimeException("You do not have permission to create this record: " + record.getType());
                }

                // Runs before hasEmptyFields, so the issue number, creator, created date and any
                // derived iteration or release already count as filled when that check runs.
                prepareNewRecord(record, userID);

                // Check to make sure the record is valid to be saved
                if (!record.hasEmptyFields()) {

                    // A null result from sanitizing a new record is reported as having no changed
                    // fields, and the save is refused.
                    Record sanitizedRecord = security.sanitizeRecord(record, user);
                    if (sanitizedRecord != null) {

                        // Assign new record id and save new record
                        RecordID newRecordID = persistence.reserveRecordID();
                        // The record ID is reserved only after every check has passed, so a
                        // refused creation does not use up a record ID.
                        sanitizedRecord.setID(newRecordID);
                        persistence.saveRecord(sanitizedRecord);

                        // Get all user modified fields
                        List<Field> modifiedFields = sanitizedRecord.getFields();

                        // With no original record, every field of the new record is passed as
                        // modified, so each history-trackable field gets an initial entry. Stats
                        // then receive a null field list, which saveStatsChanges treats as a
                        // creation, and touches receive an empty list.
                        saveHistoryChanges(modifiedFields, sanitizedRecord, null, userID);

                        // Update iteration stats (if necessary)
                        saveStatsChanges(null, record, null);

                        // Touch parent records
                        saveTouches(sanitizedRecord);

                        // Send notifications
                        if (notifications != null) {
                            // Notifications use the new-record overload, which takes no field list
                            // and no original.
                            notifications.saveNotifications(sanitizedRecord);
                        }

                        // Handle any cascade-delete requirements
                        saveCascadeDelete(sanitizedRecord);

                        // Reassign licenses after saving a user
                        if (record instanceof User) {
                            // Any saved User, new or changed, triggers a full license reassignment
                            // after every other follow-up has run.
                            User sanitizedUser =
                                    (User)record;
                            assignLicenses();
                        }

                        // Return the new record ID
                        return newRecordID;
                    } else {
                        throw new RuntimeException("No changed fields.  Cannot save record.");
                    }
                } else {
                    throw new RuntimeException("Missing fields.  Cannot save new record.");
                }
            } else {
                // For an existing record, derived fields such as the release taken from the
                // iteration and the summed sub-task estimate are recomputed before validation, so
                // values sent by the caller in those fields are replaced.
                prepareExistingRecord(record, userID);

                // Check to make sure the record is valid to be saved
                if (!record.hasEmptyFields()) {

                    // The helpers called below declare IllegalAccessException and
                    // ConnectException. The catches rethrow them as RuntimeException with the
                    // original as cause, so the update path surfaces only unchecked exceptions.
                    try {

                        // Perform security check
                        if (security.canSaveRecord(record, user)) {
                            // You can save this type of record, proceed with saving it
                        } else {
                            // Throw a runtime exception so that invalid access attempts can be easily
                            // seen by the developer.
                            throw new RuntimeException("You do not have permission to save this record: " + record.getType());
                        }

                        Record sanitizedRecord = security.sanitizeRecord(record, user);

                        // A null sanitized record skips the write and every follow-up. Otherwise
                        // the stored copy is loaded for the diff. Delete permission is demanded
                        // only for a change from not deleted to deleted: stored false with
                        // incoming true needs canDeleteRecord, while stored true or incoming false
                        // passes without it. Editing or restoring an already deleted record
                        // therefore never asks for delete rights.
                        if (sanitizedRecord != null) {

                            // Load the stored record to compute the modified fields
                            Record originalRecord = persistence.loadRecord(record.getID());

                            // Check delete permissions when a record is newly marked as deleted
                            if (originalRecord.isDeleted() || !record.isDeleted() || security.canDeleteRecord(originalRecord, user)) {
                                // You can delete this type of record or are not marking a record as deleted, proceed with saving it
                            } else {
                                // Throw a runtime exception so that invalid access attempts can be easily
                                // seen by the developer.
                                throw new RuntimeException("You do not have permission to delete this record: " + record.getType());
                            }

                            // Get only user modified fields
                            List<Field> modifiedFields = sanitizedRecord.getModifiedFields(originalRecord);

                            // Save modified record
                            persistence.saveRecord(sanitizedRecord);

                            // The diff against the stored copy drives history and every follow-up
                            // below. A field left unchanged creates no history entry and triggers
                            // none of the field-based updates.
                            saveHistoryChanges(modifiedFields, sanitizedRecord, originalRecord, userID);

                            // Update iteration stats (if necessary)
                            saveStatsChanges(modifiedFields, sanitizedRecord, originalRecord);

                            // Touch parent records
                            saveTouches(modifiedFields, sanitizedRecord, originalRecord);

                            // Send notifications
                            if (notifications != null) {
                                // The update overload receives the diff and the stored copy as
                                // well as the saved record.
                                notifications.saveNotifications(modifiedFields, sanitizedRecord, originalRecord);
                            }

                            // Handle any cascade-delete requirements
                            saveCascadeDelete(sanitizedRecord);

                            // Reassign licenses after saving a user
                            if (record instanceof User) {
                                User sanitizedUser =
                                        (User)record;
                                assignLicenses();
                            }

                            // Return the existing record ID
                            return record.getID();

                        } else {
                            // If the record was not modified, then just return an ID

                            // Reassign licenses after saving a user
                            if (record instanceof User) {
                                // Even when nothing is written, a User still triggers license
                                // reassignment, and the existing ID is returned.
                                assignLicenses();
                            }

                            // Return the ID since nothing changed
                            return record.getID();
                        }
                    } catch (IllegalAccessException e) {
                        // Checked exceptions from the follow-up helpers end up here, with a
                        // message prefix added and the cause kept.
                        throw new RuntimeException("Cannot save record.  " + e.getMessage(), e);
                    } catch (ConnectException e) {
                        throw new RuntimeException("Cannot save record.  " + e.getMessage(), e);
                    }
                } else {
                    throw new RuntimeException("Missing fields.  Cannot save record.");
                }
            }
        } else {
            throw new RuntimeException("No user context");
        }
    }
    // Sets up necessary calculated fields for a new record
    protected void prepareNewRecord(Record record, RecordID userID) {
        // Acts only while the record has no ID, so calling it for an existing record does nothing.
        if (record.getID() == null) {
            // Set default fields (only applies to new records)
            if (record instanceof Query) {
                Query query = (Query)record;
                query.setUserID(userID);
            }
            if (record instanceof Report) {
                Report report = (Report)record;
                report.setUserID(userID);
            }
            if (record instanceof Issue) {
                Issue issue = (Issue)record;
                // Every new issue gets the next issue number from persistence, separate from its
                // record ID. Because this happens before the empty-field and sanitize checks, a
                // creation refused later has still used up a number.
                issue.setIssueID(persistence.reserveIssueNumber());
                
                // With iterations and releases both enabled, an open, non-deleted issue placed in
                // an iteration takes that iteration's release. An iteration without a release
                // leaves the issue's release as given.
                if (config.useFeatureIterations() && config.useFeatureReleases()) {
                    if (issue.getIterationID() != null && !issue.isClosed() && !issue.isDeleted()) {
                        Iteration iteration = (Iteration)persistence.loadRecord(issue.getIterationID());
                        if (iteration.getReleaseID() != null) {
                            issue.setReleaseID(iteration.getReleaseID());
                        }
                    }
                }
            }

            // Automatically assign the same iteration ID as the parent issue
            if (record instanceof SubTask) {
                SubTask task = (SubTask)record;
                if (task.getParentIssueID() != null) {
                    // When configured, a new sub-task takes its parent's iteration, which is null
                    // when the parent has none. A parent that cannot be loaded leaves the
                    // iteration as given.
                    if (config.useSubTaskParentIteration()) {
                        Issue issue = (Issue)persistence.loadRecord(task.getParentIssueID());
                        if (issue != null) {
                            task.setIterationID(issue.getIterationID());
                        }
                    }
                }
            }

            // All new records get these basic fields assigned to them
            record.setCreatedBy(userID);
            // The creator comes from the context user and the created date from the unique
            // timestamp. Because saveRecord stamped the modified date first, created is later,
            // e.g. modified 1000 and created 1001.
            record.setCreatedDate(getUniqueTimestamp());
        }
    }

    protected void prepareExistingRecord(Record record, RecordID userID) {
        // Acts only on records that already have an ID.
        if (record.getID() != null) {

            if (record instanceof Issue) {
                Issue issue = (Issue)record;

                if (config.useFeatureIterations() && config.useFeatureReleases()) {
                    if (issue.getIterationID() != null && !issue.isClosed() && !issue.isDeleted()) {
                        Iteration iteration = (Iteration)persistence.loadRecord(issue.getIterationID());
                        if (iteration.getReleaseID() != null) {
                            issue.setReleaseID(iteration.getReleaseID());
                        }
                    }
                }

                // Estimate summation runs for issues and for sub-tasks without a parent. A
                // sub-task with a parent keeps its own estimate, and saveTouches re-saves that
                // parent so the parent's sum is refreshed.
                if (config.useIssueEstimateSummation()
                        && (!(record instanceof SubTask) || ((SubTask)record).getParentIssueID() == null)) {   // Do not auto-sum this field for sub-tasks with parents
                    // Sum the estimates of all sub-tasks
                    IssueSearch subTaskSearch = new IssueSearch();
                    subTaskSearch.setParentIssueID(record.getID());

                    List<RecordID> subTasks = persistence.findRecords(subTaskSearch);
                    Integer timeEstimate = null;
                    // Only non-null sub-task estimates are summed: estimates 3, null and 5 give 8.
                    // If there are no sub-tasks, or all have null estimates, the total stays null
                    // and the issue's own estimate is kept rather than cleared.
                    if (subTasks.size() > 0) {
                        for (RecordID recordID : subTasks) {
                            Issue subTask = (Issue)persistence.loadRecord(recordID);
                            if (subTask.getTimeEstimate() != null) {
                                if (timeEstimate == null) {
                                    timeEstimate = 0;
                                }
                                timeEstimate += subTask.getTimeEstimate();
                            }
                        }
                    }
                    if (timeEstimate != null) {
                        issue.setTimeEstimate(timeEstimate);
                    }
                }
            }
        }
    }

    protected void saveTouches(Record record) throws IllegalAccessException, ConnectException {
        // Used for new records. An empty field list means only the branches that do not look at
        // modified fields act, such as a time log, comment or attachment updating its parent, or a
        // new sub-task touching its parent.
        saveTouches(new ArrayList<Field>(), record, null);
    }

    // Touch any records, if necessary
    protected void saveTouches(List<Field> modifiedFields, Record record, Record originalRecord) throws IllegalAccessException, ConnectException {

        // Dispatches on the saved record's type, and each branch updates or touches related
        // records. Several branches call saveRecord or updateIssueSummaryData, so one save can
        // cascade into further saves of parents, sub-tasks or issues.
        if (record instanceof Issue) {
            Issue issue = (Issue)record;
            Issue originalIssue = (Issue)originalRecord;

            // Touch the parent to summarize all the estimates
            if (issue instanceof SubTask) {
                SubTask task = (SubTask)issue;
                if (task.getParentIssueID() != null) {
                    // When estimates are summed and this sub-task's estimate changed, the parent
                    // goes through the full saveRecord path, where prepareExistingRecord
                    // recomputes its total.
                    if (config.useIssueEstimateSummation() && modifiedFields.contains(Issue.ISSUE_TIME_ESTIMATE)) {
                        this.saveRecord(persistence.loadRecord(task.getParentIssueID()));
                    }

                    // A change of iteration recomputes the parent's time summaries. Any other
                    // change only bumps the parent's revision number and modified date.
                    if (modifiedFields.contains(Issue.ISSUE_ITERATION_ID)) {
                        // Update all summary fields of the parent when the subtask changes iteration
                        updateIssueSummaryData(Arrays.asList(task.getParentIssueID()));
                    } else {
                        // Otherwise just touch the parent
                        persistence.touchRecord(
                                task.getParentIssueID(),
                                persistence.reserveRevisionNumber(),
                                getUniqueTimestamp());
                    }
                }
            }

            // Update the summary data of the original parent issue
            if (originalIssue instanceof SubTask) {
                // Uses the stored copy, so when a sub-task moves to another parent the former
                // parent is re-summarized too. New records have no original, so this step is
                // skipped for them.
                SubTask task = (SubTask)originalIssue;
                if (task.getParentIssueID() != null) {
                    updateIssueSummaryData(Arrays.asList(task.getParentIssueID()));
                }
            }

            // Handle iteration ID changes
            if (config.useSubTaskParentIteration()) {
                // When sub-tasks follow their parent's iteration, an iteration change on the
                // parent is pushed through saveRecord to each open child, and closed children keep
                // their iteration. The children are searched even when the iteration did not
                // change.
                IssueSearch subTaskSearch = new IssueSearch();
                subTaskSearch.setParentIssueID(issue.getID());
                List<RecordID> subTasks = persistence.findRecords(subTaskSearch);
                for (RecordID recordID : subTasks) {
                    Issue subTask = (Issue)persistence.loadRecord(recordID);
                    if (!subTask.isClosed() && modifiedFields.contains(Issue.ISSUE_ITERATION_ID)) {
                        subTask.setIterationID(issue.getIterationID());
                        saveRecord(subTask);
                    } 
                }
            }

            // Update the summary data when switching iterations so time is
            // properly summarized
            if (modifiedFields.contains(Issue.ISSUE_ITERATION_ID)) {
                // Recomputes this issue's own time summaries, since iteration time counts only
                // logs that fall inside the new iteration's dates.
                updateIssueSummaryData(Arrays.asList(issue.getID()));
            }

        } else if (record instanceof Time) {
            Time time = (Time)record;

            // A time log linked to an issue touches that issue and refreshes its summaries. When
            // the issue is a sub-task with a parent, the parent is touched and refreshed as well.
            if (time.getIssueID() != null) {
                persistence.touchRecord(
                        time.getIssueID(),
                        persistence.reserveRevisionNumber(),
                        getUniqueTimestamp());

                // Update aggregated time fields
                Record issue = persistence.loadRecord(time.getIssueID());
                updateIssueSummaryData(Arrays.asList(time.getIssueID()));

                // Touch the parent
                if (issue instanceof SubTask) {
                    SubTask task = (SubTask)issue;
                    if (task.getParentIssueID() != null) {
                        persistence.touchRecord(
                                task.getParentIssueID(),
                                persistence.reserveRevisionNumber(),
                                getUniqueTimestamp());
                        updateIssueSummaryData(Arrays.asList(task.getParentIssueID()));
                    }
                }
            }

        } else if (record instanceof Comment) {
            Comment comment = (Comment)record;
            // The parent may be of any record type. Only an issue parent gets its comment count
            // refreshed, but the parent is touched in every case.
            Record commentParentRecord = persistence.loadRecord(comment.getCommentRecordID());
            if (commentParentRecord instanceof Issue) {
                Issue issue = (Issue)commentParentRecord;

                CommentSearch commentSearch = new CommentSearch();
                commentSearch.setRecordID(issue.getID());
                // The count comes from the model's findRecords, so it goes through the context
                // user's search permission check, and a refused search yields 0.
                issue.setCommentCount(findRecords(commentSearch).size());
                issue.setRevisionNumber(persistence.reserveRevisionNumber());
                issue.setModifiedDate(getUniqueTimestamp());

                // The issue is written directly, skipping saveRecord's history and notifications.
                // The touch below then reserves a second revision number.
                persistence.saveRecord(issue);
            }
            persistence.touchRecord(
                    comment.getCommentRecordID(),
                    persistence.reserveRevisionNumber(),
                    getUniqueTimestamp());

        } else if (record instanceof Attachment) {
            Attachment attachment = (Attachment)record;
            // Attachments refresh the count on an issue parent but, unlike comments, do not touch
            // the parent.
            Record attachmentParentRecord = persistence.loadRecord(attachment.getAttachmentRecordID());
            if (attachmentParentRecord instanceof Issue) {
                Issue issue = (Issue)attachmentParentRecord;

                AttachmentSearch attachmentSearch = new AttachmentSearch();
                attachmentSearch.setRecordID(attachment.getAttachmentRecordID());
                issue.setAttachmentCount(findRecords(attachmentSearch).size());
                issue.setRevisionNumber(persistence.reserveRevisionNumber());
                issue.setModifiedDate(getUniqueTimestamp());

                persistence.saveRecord(issue);
            }
            // Attachments do not touch the parent record

        } else if (record instanceof Iteration) {
            Iteration iteration = (Iteration)record;

            // If the release ID is updated, move all issues in that iteration to be part of this release
            if (modifiedFields.contains(Iteration.ITERATION_RELEASE_ID) && iteration.getReleaseID() != null) {
                // When an iteration's release is set, each open, non-deleted issue in it is
                // re-saved through saveRecord so that its release follows. Clearing the release to
                // null moves nothing.
                IssueSearch issueSearch = new IssueSearch();
                List<RecordID> iterations = new ArrayList<RecordID>();
                iterations.add(record.getID());
                issueSearch.setIterations(iterations);
                List<RecordID> issues = persistence.findRecords(issueSearch);
                for (RecordID issueID : issues) {
                    Issue issue = (Issue)persistence.loadRecord(issueID);
                    if (!issue.isClosed() && !issue.isDeleted()) {
                        issue.setReleaseID(iteration.getReleaseID());
                        // Each issue save runs the full pipeline, including a history entry when
                        // the release actually differs.
                        saveRecord(issue);
                    }
                }
            }

            // Update summary data for all issues in this iteration, if the date changes
            if (modifiedFields.contains(Iteration.ITERATION_START_DATE)
                    || modifiedFields.contains(Iteration.ITERATION_END_DATE)) {
                // A changed start or end date changes which time logs fall inside the iteration,
                // so every issue in it is re-summarized.
                IssueSearch issueSearch = new IssueSearch();
                List<RecordID> iterations = new ArrayList<RecordID>();
                iterations.add(record.getID());
                issueSearch.setIterations(iterations);
                List<RecordID> issues = persistence.findRecords(issueSearch);

                // Touch all issues
                updateIssueSummaryData(issues);
            }
        }
    }

    // Delete any child records from this record (if necessary)
    protected void saveCascadeDelete(Record record) throws IllegalAccessException, ConnectException {

        // Delete all sub-tasks if this issue is marked as deleted
        if (record.isDeleted() && (record instanceof Issue)) {

            // Mark all sub tasks as deleted
            IssueSearch subTaskSearch = new IssueSearch();
            // Deleting an issue flags each sub-task deleted and saves it through saveRecord, which
            // recurses into that sub-task's own cascade. This runs on every save of a deleted
            // issue, not only when the flag first changes.
            subTaskSearch.setParentIssueID(record.getID());
            List<RecordID> subTasks = persistence.findRecords(subTaskSearch);
            for (RecordID subTaskID : subTasks) {
                Task subTask = (Task)persistence.loadRecord(subTaskID);
                subTask.setDeleted(true);
                saveRecord(subTask);
            }

            // Mark all time as deleted
            List<RecordID> issueIDList = new ArrayList<RecordID>();
            // The issue's time logs are then flagged deleted one by one. Each goes through
            // saveRecord, so history, stats and touches run for every log.
            issueIDList.add(record.getID());
            TimeSearch timeSearch = new TimeSearch();
            timeSearch.setIssues(issueIDList);
            List<RecordID> times = persistence.findRecords(timeSearch);
            for (RecordID timeID : times) {
                Time time = (Time)persistence.loadRecord(timeID);
                time.setDeleted(true);
                saveRecord(time);
            }
        }
    }

    // Add history items to the record
    protected void saveHistoryChanges(List<Field> modifiedFields, Record record, Record originalRecord, RecordID userID) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Writes one history entry per modified field, holding the value from the saved record, so
        // entries hold new values. Fields not marked trackable are dropped inside saveHistory.
        RecordID recordID = record.getID();

        for (Field field : modifiedFields) {
            Object value = record.getField(field);
            saveHistory(recordID, userID, field, value);
        }
    }

    // Update iteration stats, if necessary
    protected void saveStatsChanges(List<Field> modifiedFields, Record record, Record originalRecord) {

        // Affected iteration IDs are collected in a set, so an iteration hit by several fields is
        // recomputed once. Null IDs may enter the set, and updateIterationStats ignores them.
        final Set<RecordID> iterationsToUpdate = new HashSet<RecordID>();

        // A null list means a creation: a new issue updates its own iteration, and a new iteration
        // updates itself.
        if (modifiedFields == null) {
            if (record instanceof Issue) {
                iterationsToUpdate.add(((Issue)record).getIterationID());
            } else if (record instanceof Iteration) {
                iterationsToUpdate.add(record.getID());
            }
        } else {
            // Moving an issue updates both iterations; moving from A to B means A's totals lose
            // the issue and B's gain it. This check and the estimate, unit-tested and closed
            // checks cast the record to Issue, so those fields are expected only on issue records.
            if (modifiedFields.contains(Issue.ISSUE_ITERATION_ID)) {
                iterationsToUpdate.add(((Issue)record).getIterationID());
                // The iteration from which the record is being moved also has to be updated
                iterationsToUpdate.add(((Issue)originalRecord).getIterationID());
            }

            // Starting or finishing an iteration refreshes that iteration's own stats.
            if (modifiedFields.contains(Iteration.ITERATION_STARTED)) {
                iterationsToUpdate.add(record.getID());
            }
            if (modifiedFields.contains(Iteration.ITERATION_FINISHED)) {
                iterationsToUpdate.add(record.getID());
            }
            if (modifiedFields.contains(Issue.ISSUE_TIME_ESTIMATE)) {
                iterationsToUpdate.add(((Issue)record).getIterationID());
            }
            // Unit tested flag
            if (modifiedFields.contains(Issue.ISSUE_UNIT_TESTED)) {
                iterationsToUpdate.add(((Issue)record).getIterationID());
            }
            // Also add for closed flag
            if (modifiedFields.contains(Issue.ISSUE_CLOSED)) {
                iterationsToUpdate.add(((Issue)record).getIterationID());
            }
            // Time log changes update the iteration of the logged issue
            if ((modifiedFields.contains(Time.TIME_START_TIME) || modifiedFields.contains(Time.TIME_END_TIME))
                    && ((Time)record).getIssueID() != null) {
                // A change to a time log's start or end affects the iteration of its issue. The
                // issue is loaded to find that iteration, and a missing issue adds nothing.
                Issue issue = (Issue)persistence.loadRecord(((Time)record).getIssueID());
                if (issue != null) {
                    iterationsToUpdate.add(issue.getIterationID());
                }
            }
        }

        // Each iteration is recomputed on its own background thread, so this method returns before
        // the stats are written.
        for (RecordID iterationID : iterationsToUpdate) {
            updateIterationStats(iterationID);
        }
    }

    protected void saveHistory(RecordID recordID, RecordID userID, Field field, Object value) {

        // Only fields that report themselves as trackable produce an entry; other fields are
        // skipped without notice.
        if (field.isHistoryTrackable()) {
            // Database history entries
            History history = new History(null);
            history.setID(persistence.reserveRecordID());
            history.setRecordID(recordID);
            // Created and modified dates come from separate calls, so modified is at least one
            // millisecond later, e.g. 1001 and 1002.
            history.setCreatedDate(getUniqueTimestamp());
            history.setRevisionNumber(persistence.reserveRevisionNumber());
            history.setCreatedBy(userID);
            history.setHistoryField(field);
            // The value is stored through the field's own converter rather than as the raw object.
            history.setHistoryValue(field.getConverter().encodeValue(value));
            history.setName(null);
            history.setModifiedDate(getUniqueTimestamp());

            persistence.saveRecord(history);
        }
    }


    // RECORDS
    public Record getRecord(RecordID recordID) {
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            // processRecordData runs before the null check. Given null it matches none of its
            // instanceof branches and does nothing, so a missing record is logged and returned as
            // null.
            Record record = persistence.loadRecord(recordID);
            processRecordData(record);

            if (record == null) {
                System.err.println("Unable to load record: " + recordID);
            }

            return record;
        } else {
            throw new RuntimeException("No user context");
        }
    }

    // RECORDS
    public List<Record> getRecords(List<RecordID> recordIDs) {
        RecordID userID = TrackerGlobalContext.contextUserID();
        List<Record> records = new ArrayList<Record>();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            // Applies the same derived-value processing as getRecord to each loaded record. Unlike
            // getRecord it logs nothing, and the list holds whatever loadRecords returns.
            for (Record record : persistence.loadRecords(recordIDs)) {
                processRecordData(record);
                records.add(record);
            }

            return records;
        } else {
            throw new RuntimeException("No user context");
        }
    }

    protected void processRecordData(Record record) {

        // Clear user status data that has not been modified for over a minute
        if (record instanceof UserStatus) {
            UserStatus userStatus = (UserStatus)record;
            // A status last modified more than 60000 ms ago has its activity, active issue and
            // message cleared on the loaded object, and nothing is saved back. Modified 90 seconds
            // ago gives 90000, which is over 60000, so the fields are blanked; at exactly 60000
            // they are kept.
            long startCurrentTime = System.currentTimeMillis();
            if ((startCurrentTime - userStatus.getModifiedDate().getTime() > 60000L)) {
                userStatus.setActivityMessage(null);
                userStatus.setActiveIssueID(null);
                userStatus.setMessage(null);
            }

        } else if (record instanceof Issue) {
            Issue issue = (Issue)record;

            // Calculate the release based on the iteration
            if (config.useFeatureIterations() && config.useFeatureReleases()) {
                // Applies the same release derivation as saving, on every read, so an open issue
                // shows its iteration's release even when the stored release differs. Here a
                // missing iteration is tolerated.
                if (issue.getIterationID() != null && !issue.isClosed() && !issue.isDeleted()) {
                    Iteration iteration = (Iteration)persistence.loadRecord(issue.getIterationID());
                    if (iteration != null && iteration.getReleaseID() != null) {
                        issue.setReleaseID(iteration.getReleaseID());
                    }
                }
            }

            if (record instanceof SubTask) {
                SubTask task = (SubTask)record;

                // Use the parent issue's iteration for open sub-tasks
                if (config.useSubTaskParentIteration() && task.getParentIssueID() != null) {
                    // With parent iterations in use, an open sub-task shows its parent's iteration
                    // whenever the parent has one. getRecord runs the license check again and
                    // processes the parent too.
                    Issue parentIssue = (Issue)getRecord(task.getParentIssueID());
                    if (!task.isClosed() && parentIssue.getIterationID() != null) {
                        task.setIterationID(parentIssue.getIterationID());
                    }
                }

                // Overwrite sub-task parent values with the values from the parent
                if (!config.useSubTaskCompleteData() && task.getParentIssueID() != null) {
                    // When sub-tasks do not keep their own data, project, importance and urgency
                    // are read from the parent and the state reads as an empty string.
                    Issue parentIssue = (Issue)getRecord(task.getParentIssueID());
                    task.setProjectID(parentIssue.getProjectID());
                    task.setImportance(parentIssue.getImportance());
                    task.setUrgency(parentIssue.getUrgency());
                    task.setState("");  // Don't let the state be set
                }
            }
        }
    }

    public List<RecordID> findRecords(RecordSearch recordSearch) {
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            User user = (User)persistence.loadRecord(userID);

            // When the user may not run this search the list stays null and an empty list is
            // returned, so callers cannot tell a refused search from one with no hits.
            List<RecordID> records = null;
            if (security.canExecuteRecordSearch(recordSearch, user)) {
                // Tree searches are expanded here in the model rather than in persistence, and
                // each level runs its own permission-checked findRecords.
                if (recordSearch instanceof RecordTreeSearch) {
                    records = new ArrayList<RecordID>(findRecordTreeRecords(null, (RecordTreeSearch)recordSearch));
                } else {
                    records = persistence.findRecords(recordSearch);
                }
            }

            // Never returns null: a null from persistence is also turned into an empty list.
            return records != null ? records : new ArrayList<RecordID>();
        } else {
            throw new RuntimeException("No user context");
        }
    }

    public List<String> getCustomData(String key) {
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            // Passes the key to persistence after the license check; no permission is checked.
            return persistence.getCustomData(key);
        } else {
            throw new RuntimeException("No user context");
        }
    }

    public DataObjectCache getDataObjectCache(RecordID recordID) {
        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            User user = (User)persistence.loadRecord(userID);

            // Starts an empty cache. A record that cannot be loaded yields a cache with no record
            // and no searches.
            DataObjectCache cache = new DataObjectCache();

            Record record = getRecord(recordID);
            if (record != null) {
                // The record is given the access store computed for the context user before it
                // enters the cache. Computing that store loads the record again through getRecord.
                record.setAccess(getTrackerDataObjectAccess(recordID));
                cache.addRecord(record);

                // Prepare various kinds of data object caches based on the type of record
                if (record instanceof Issue) {
                    // Only these four types get related searches, and any other type is cached on
                    // its own. Each helper stores searches together with their results, all run
                    // through findRecords, so refused searches are cached as empty.
                    prepareIssueDataObjectCache(cache, (Issue)record);
                } else if (record instanceof Project) {
                    prepareProjectDataObjectCache(cache, (Project)record);
                } else if (record instanceof Iteration) {
                    prepareIterationDataObjectCache(cache, (Iteration)record);
                } else if (record instanceof Release) {
                    prepareReleaseDataObjectCache(cache, (Release)record);
                }
            }

            cache.getRecordSearchCount();
            return cache;
        } else {
            throw new RuntimeException("No user context");
        }
    }

    public TrackerDataObjectAccess getTrackerDataObjectAccess(RecordID recordID) {

        RecordID userID = TrackerGlobalContext.contextUserID();
        if (userID != null) {
            // Ensure user is still licensed, otherwise throws a RunTimeException
            this.checkLicense(userID);

            User user = (User)persistence.loadRecord(userID);

            // setRecordFieldAccess fills the record's access store for this user, and that store
            // is read back. An IllegalAccessException is rethrown as a RuntimeException with a
            // fixed message and no cause.
            Record record = getRecord(recordID);
            try {
                // Update security access to the current record
                security.setRecordFieldAccess(record, user);

                // Return the security access store
                return record.getTrackerDataObjectAccess();
            } catch (IllegalAccessException e) {
                // Throw a runtime exception so that invalid access attempts can be easily
                // seen by the developer.
                throw new RuntimeException("Access to the specified record is not permitted");
            }
        } else {
            throw new RuntimeException("No user context");
        }
    }

    protected Set<RecordID> findRecordTreeRecords(Set<RecordID> recordSet, RecordTreeSearch recordSearch) {

        // The result set is shared by the whole recursion and keeps insertion order. findRecords
        // copies it into a list.
        if (recordSet == null) {
            recordSet = new LinkedHashSet<RecordID>();
        }

        // Find all top-level records
        Map<Type, Set<RecordID>> rootRecords = new HashMap<Type, Set<RecordID>>();

        // All five buckets are created up front, so later code can call get for any of these types
        // without a null check.
        rootRecords.put(Task.TYPE, new LinkedHashSet<RecordID>());
        rootRecords.put(Project.TYPE, new LinkedHashSet<RecordID>());
        rootRecords.put(Release.TYPE, new LinkedHashSet<RecordID>());
        rootRecords.put(Iteration.TYPE, new LinkedHashSet<RecordID>());
        rootRecords.put(User.TYPE, new LinkedHashSet<RecordID>());

        // Get a list of all root records first
        for (RecordID recordID : recordSearch.getRootRecords()) {

            Record record = this.getRecord(recordID);
            Type type = null;
            // Any Issue, whatever its subclass, is filed under Task.TYPE, so the tree treats all
            // issues alike. Root IDs of other types, and IDs whose record cannot be loaded, are
            // dropped.
            if (record instanceof Issue) {
                type = Task.TYPE;
            } else if (record instanceof Project) {
                type = Project.TYPE;
            } else if (record instanceof Release) {
                type = Release.TYPE;
            } else if (record instanceof Iteration) {
                type = Iteration.TYPE;
            } else if (record instanceof User) {
                type = User.TYPE;
            } else {
                // Other record types are ignored
            }

            if (type != null) {
                rootRecords.get(type).add(recordID);
            }
        }

        findRecordTreeChildRecords(recordSet, recordSearch, rootRecords);

        return recordSet;
    }

    protected void mergeTypedRecordMap(Map<Type, Set<RecordID>> destSet, Map<Type, Set<RecordID>> sourceSet) {

        // Merges each source bucket into the destination bucket of the same type, creating missing
        // destination sets. Null source buckets are skipped, and duplicates collapse because the
        // buckets are sets.
        for (Map.Entry<Type, Set<RecordID>> entry : sourceSet.entrySet()) {
            if (entry.getValue() != null) {
                Set<RecordID> recordSet = destSet.get(entry.getKey());
                if (recordSet == null) {
                    recordSet = new LinkedHashSet<RecordID>();
                    destSet.put(entry.getKey(), recordSet);
                }
                recordSet.addAll(entry.getValue());
            }
        }
    }

    /**
     * Processes one level of the tree. For each record in each bucket it gathers that record's
     * children, which recurse further, and decides whether the record's subtree is kept. A kept
     * record is added to the result set and its descendants to the returned map. Because a record
     * is added only after its children have been processed, descendants appear in the result
     * before their ancestors.
     */
    protected Map<Type, Set<RecordID>> findRecordTreeChildRecords(Set<RecordID> recordSet, RecordTreeSearch recordSearch, Map<Type, Set<RecordID>> rootRecords) {

        RecordTreeSearch newSearch = (RecordTreeSearch) recordSearch.duplicate();

        Map<Type, Set<RecordID>> subTreeRecords = new HashMap<Type, Set<RecordID>>();

        subTreeRecords.put(Task.TYPE, new LinkedHashSet<RecordID>());
        subTreeRecords.put(Project.TYPE, new LinkedHashSet<RecordID>());
        subTreeRecords.put(Release.TYPE, new LinkedHashSet<RecordID>());
        subTreeRecords.put(Iteration.TYPE, new LinkedHashSet<RecordID>());
        subTreeRecords.put(User.TYPE, new LinkedHashSet<RecordID>());

        // The issue filter is read only to match root releases, iterations and users against its
        // explicit lists below.
        IssueSearch issueFilter = newSearch.getIssueFilter();

        for (Map.Entry<Type, Set<RecordID>> entry : rootRecords.entrySet()) {

            Type type = entry.getKey();

            for (RecordID recordID : entry.getValue()) {

                // Flag to determine if this sub-tree is to be included in the result set
                boolean keepSubTree = false;

                Map<Type, Set<RecordID>> childRootRecords = findRecordTreeChildRecords(recordSet, recordSearch, type, recordID);

                // An issue is always kept. With issues excluded from the search, every project,
                // release, iteration and user is kept as well. Otherwise a project needs at least
                // one issue among its gathered descendants, and a release, iteration or user is
                // also kept when the issue filter names it.
                if (type == Task.TYPE) {
                    // Always keep all children
                    keepSubTree = true;
                } else if (type == Project.TYPE) {
                    // Example: a project with no issues of its own but a sub-project holding one
                    // issue is kept, because the sub-project's kept subtree was merged into this
                    // project's Task bucket before this check.
                    if (!recordSearch.getIncludeIssues()) {
                        keepSubTree = true;
                    } else if (childRootRecords.get(Task.TYPE).size() > 0) {
                        keepSubTree = true;
                    }
                } else if (type == Release.TYPE) {
                    if (!recordSearch.getIncludeIssues()) {
                        keepSubTree = true;
                    } else if (issueFilter.getReleases() != null && issueFilter.getReleases().size() > 0 && issueFilter.getReleases().contains(recordID)) {
                        keepSubTree = true;
                    } else if (childRootRecords.get(Task.TYPE).size() > 0) {
                        keepSubTree = true;
                    }
                } else if (type == Iteration.TYPE) {
                    if (!recordSearch.getIncludeIssues()) {
                        keepSubTree = true;
                    } else if (issueFilter.getIterations() != null && issueFilter.getIterations().size() > 0  && issueFilter.getIterations().contains(recordID)) {
                        keepSubTree = true;
                    } else if (childRootRecords.get(Task.TYPE).size() > 0) {
                        keepSubTree = true;
                    }

                } else if (type == User.TYPE) {
                    if (!recordSearch.getIncludeIssues()) {
                        keepSubTree = true;
                    } else if (issueFilter.getUsers() != null && issueFilter.getUsers().size() > 0  && issueFilter.getUsers().contains(recordID)) {
                        keepSubTree = true;
                    } else if (childRootRecords.get(Task.TYPE).size() > 0) {
                        keepSubTree = true;
                    }
                }

                // For a record that is dropped, any kept descendants are already in the result set
                // from the recursion; only the record itself and its returned buckets are left
                // out.
                if (keepSubTree) {
                    mergeTypedRecordMap(subTreeRecords, childRootRecords);
                    recordSet.add(recordID);
                }
            }
        }

        return subTreeRecords;
    }

    /**
     * Gathers the direct children of one record by type, then recurses over them through the map
     * version and merges their kept descendants into the returned buckets; recursion stops at a
     * level that gathers no children. Projects yield issues and sub-projects, iterations and users
     * yield issues including sub-tasks, issues yield sub-tasks only when the filter asks to
     * recurse, and releases yield iterations.
     */
    protected Map<Type, Set<RecordID>> findRecordTreeChildRecords(Set<RecordID> recordSet, RecordTreeSearch recordSearch, Type type, RecordID recordID) {

        RecordTreeSearch newSearch = (RecordTreeSearch) recordSearch.duplicate();

        Map<Type, Set<RecordID>> childRootRecords = new HashMap<Type, Set<RecordID>>();

        childRootRecords.put(Task.TYPE, new LinkedHashSet<RecordID>());
        childRootRecords.put(Project.TYPE, new LinkedHashSet<RecordID>());
        childRootRecords.put(Release.TYPE, new LinkedHashSet<RecordID>());
        childRootRecords.put(Iteration.TYPE, new LinkedHashSet<RecordID>());
        childRootRecords.put(User.TYPE, new LinkedHashSet<RecordID>());

        if (type == Project.TYPE) {
            if (recordSearch.getIncludeIssues()) {
                IssueSearch issueSearch = recordSearch.getIssueFilter();
                // The shared issue filter is duplicated before being narrowed to this project, so
                // the caller's filter keeps its own project list. A missing filter means an
                // unrestricted issue search.
                issueSearch = issueSearch == null ? new IssueSearch() : (IssueSearch) issueSearch.duplicate();

                List<RecordID> projectList = new ArrayList<RecordID>();
                projectList.add(recordID);
                issueSearch.setProjects(projectList);

                childRootRecords.get(Task.TYPE).addAll(this.findRecords(issueSearch));
            }
            if (recordSearch.getIncludeProjects()) {
                // When a project filter is given, it is used as is with its parent project set to
                // this record.
                ProjectSearch projectSearch = recordSearch.getProjectFilter() == null ? new ProjectSearch() : recordSearch.getProjectFilter();
                projectSearch.setParentProjectID(recordID);

                childRootRecords.get(Project.TYPE).addAll(this.findRecords(projectSearch));
            }

        } else if (type == Iteration.TYPE) {
            if (recordSearch.getIncludeIssues()) {
                IssueSearch issueSearch = recordSearch.getIssueFilter();
                issueSearch = issueSearch == null ? new IssueSearch() : (IssueSearch) issueSearch.duplicate();

                List<RecordID> iterationList = new ArrayList<RecordID>();
                iterationList.add(recordID);
                issueSearch.setIterations(iterationList);
                // For iterations, and for users below, sub-tasks are included in the search
                // itself, unlike the project search.
                issueSearch.setIncludeSubTasks(true);

                childRootRecords.get(Task.TYPE).addAll(this.findRecords(issueSearch));
            }

        } else if (type == Task.TYPE) {
            if (recordSearch.getIncludeIssues()) {
                IssueSearch issueSearch = recordSearch.getIssueFilter();
                // Sub-tasks are gathered only when an issue filter exists and asks to recurse;
                // without a filter an issue has no children here.
                if (issueSearch != null && issueSearch.getRecurseSubTasks()) {

                    IssueSearch subTaskSearch = new IssueSearch();
                    subTaskSearch.setParentIssueID(recordID);

                    childRootRecords.get(Task.TYPE).addAll(this.findRecords(subTaskSearch));
                }
            }

        } else if (type == User.TYPE) {
            if (recordSearch.getIncludeIssues()) {
                IssueSearch issueSearch = recordSearch.getIssueFilter();
                issueSearch = issueSearch == null ? new IssueSearch() : (IssueSearch) issueSearch.duplicate();

                List<RecordID> userList = new ArrayList<RecordID>();
                userList.add(recordID);
                issueSearch.setUsers(userList);
                issueSearch.setIncludeSubTasks(true);

                childRootRecords.get(Task.TYPE).addAll(this.findRecords(issueSearch));
            }

        } else if (type == Release.TYPE) {
            if (recordSearch.getIncludeIterations()) {
                // Releases gather only iterations. Their issues are reached one level down through
                // those iterations, and only when iterations are included.
                IterationSearch iterationSearch = recordSearch.getIterationFilter() == null ? new IterationSearch() : recordSearch.getIterationFilter();
                iterationSearch.setReleaseID(recordID);
                childRootRecords.get(Iteration.TYPE).addAll(this.findRecords(iterationSearch));
            }
        }

        // Process all child records recursively
        mergeTypedRecordMap(childRootRecords, findRecordTreeChildRecords(recordSet, recordSearch, childRootRecords));

        return childRootRecords;
    }

    // Synchronization mechanism to prevent multiple iteration stats from being saved
    // for same time period.
    private Object updateIterationStatsLock = new Object();

    // Update all stats for an iteration
    protected void updateIterationStats(final RecordID iterationID) {

        // A null ID, as collected for an issue without an iteration, does nothing. Otherwise the
        // recomputation runs on a new thread, and the caller does not wait for it.
        if (iterationID != null) {
            // Save the user context here, so we can set this in a new thread
            final RecordID currentUserID = TrackerGlobalContext.contextUserID();

            // Update iteration stats in another thread
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // The new thread sets the saving user's ID as its context before doing any
                    // work.
                    TrackerGlobalContext.setContextUserID(currentUserID);

                    Iteration iteration = (Iteration)persistence.loadRecord(iterationID);
                    // Deleted or missing iterations get no stats. The lock below is held around
                    // the whole compute-and-save, so two concurrent updates cannot both find no
                    // record for today and each create one.
                    if (iteration != null && !iteration.isDeleted()) {

                        // Synchronize updates to statistics to avoid duplicate stats time periods
                        synchronized (updateIterationStatsLock) {

                            // Get all issues of this iteration, including sub-tasks
                            IssueSearch issueSearch = new IssueSearch();
                            List<RecordID> iterations = new ArrayList<RecordID>();
                            iterations.add(iterationID);
                            issueSearch.setIterations(iterations);
                            issueSearch.setIncludeSubTasks(true);
                            // Issues are found with a direct persistence call, so no permission
                            // check applies in this thread.
                            List<RecordID> issues = persistence.findRecords(issueSearch);

                            // Calculate totals
                            List<RecordID> unitTestedIssues = new ArrayList<RecordID>();
                            List<RecordID> verifiedIssues = new ArrayList<RecordID>();
                            int timeEstimate = 0;
                            int timeActual = 0;
                            int timeComplete = 0;

                            int totalCount = issues.size();
                            int testedCountVal = 0;
                            int verifiedCountVal = 0;

                            for (RecordID issueID : issues) {
                                Issue issue = (Issue)persistence.loadRecord(issueID);

                                if (issue != null) {

                                    // Check if this is a sub-task
                                    boolean includeTime = true;
                                    if (issue instanceof SubTask) {
                                        SubTask task = (SubTask)issue;
                                        // A sub-task's estimate is left out when its parent is in
                                        // the same iteration and has a positive estimate, because
                                        // the parent already carries the figure. A parent of 10
                                        // with sub-tasks of 4 and 6 adds 10, not 20; with a parent
                                        // estimate of 0 or null all three are added.
                                        if (task.getParentIssueID() != null && issues.contains(task.getParentIssueID())) {

                                            // Skip the sub-task estimate when the parent in this iteration
                                            // already has an estimate
                                            Issue parentIssue = (Issue)persistence.loadRecord(task.getParentIssueID());
                                            if (parentIssue.getTimeEstimate() != null && parentIssue.getTimeEstimate() > 0) {
                                                includeTime = false;
                                            }
                                        }
                                    }

                                    // Increase test count
                                    testedCountVal += issue.isUnitTested() ? 1 : 0;

                                    // Increase completed count
                                    verifiedCountVal += issue.isClosed() ? 1 : 0;

                                    // Add estimated time
                                    if (includeTime && issue.getTimeEstimate() != null) {
                                        timeEstimate += issue.getTimeEstimate();
                                    }

                                    // Add actual time
                                    if (issue.getTimeActualIteration() != null) {
                                        timeActual += issue.getTimeActualIteration();
                                    }

                                    // Add record to list of unit tested issues
                                    if (issue.isUnitTested()) {
                                        unitTestedIssues.add(issueID);
                                    }

                                    // Calculate completed time
                                    if (issue.isClosed()) {
                                        // Completed time adds the full estimate of each closed
                                        // issue, including sub-tasks left out of the estimate
                                        // total: a closed parent of 10 with a closed sub-task of 4
                                        // gives 14 complete against 10 estimated.
                                        verifiedIssues.add(issueID);
                                        if (issue.getTimeEstimate() != null) {
                                            timeComplete += issue.getTimeEstimate();
                                        }
                                    }
                                }
                            }

                            // Try to find the iteration stats for this date
                            IterationStats stats = null;
                            IterationStatsSearch statsSearch = new IterationStatsSearch();
                            // Looks for an existing stats record for this iteration and the
                            // current date and reuses the first match.
                            statsSearch.setDate(new Date());
                            statsSearch.setIterationID(iterationID);
                            List<RecordID> iterationStats = persistence.findRecords(statsSearch);
                            if (iterationStats.size() > 0) {
                                stats = (IterationStats)persistence.loadRecord(iterationStats.get(0));
                            }

                            // If not found, create a new iteration stats
                            if (stats == null) {
                                // A new stats record with a fresh ID is created only when the
                                // search found none.
                                stats = new IterationStats();
                                stats.setID(persistence.reserveRecordID());
                            }

                            // Save complete data for this iteration
                            stats.setActualTime(timeActual);
                            stats.setCompleteTime(timeComplete);
                            stats.setEstimateTime(timeEstimate);
                            stats.setIssues(issues);
                            stats.setVerified(verifiedIssues);
                            stats.setTested(unitTestedIssues);
                            stats.setIterationID(iterationID);
                            // The date is reset to now on every update, and each save reserves a
                            // new revision number.
                            stats.setDate(new Date());

                            stats.setRevisionNumber(persistence.reserveRevisionNumber());
                            stats.setModifiedDate(getUniqueTimestamp());

                            persistence.saveRecord(stats);
                        }
                    }
                }
            });

            // Start the thread
            thread.start();
        }
    }

    /**
     * Recomputes total and iteration time for each issue in the list. The work is wrapped in a
     * Thread but started with run(), so it executes on the caller's thread and is finished when
     * this method returns. Each issue is written directly through persistence, so these updates
     * create no history and no notifications.
     */
    protected void updateIssueSummaryData(final List<RecordID> recordIDs) {
        if (recordIDs != null) {
            // Save the user context here, so the runnable can set it
            final RecordID currentUserID = TrackerGlobalContext.contextUserID();

            // Touch all issues
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    TrackerGlobalContext.setContextUserID(currentUserID);

                    // Touch all issues
                    for (RecordID recordID : recordIDs) {
                        Issue issue = (Issue)persistence.loadRecord(recordID);
                        if (issue != null && !issue.isDeleted()) {

                            IssueSearch subtaskSearch = new IssueSearch();
                            subtaskSearch.setParentIssueID(issue.getID());
                            // The list includes the issue's direct sub-tasks, so time logged on
                            // sub-tasks counts toward the parent. The searches use findRecords, so
                            // they are permission-checked for the context user.
                            List<RecordID> subtasks = findRecords(subtaskSearch);

                            List<RecordID> issueList = new ArrayList<RecordID>();
                            issueList.add(issue.getID());
                            issueList.addAll(subtasks);

                            // Get all iteration hour details
                            int actualTime = 0;
                            // Only count time logged within the iteration's start and end dates
                            if (issue.getIterationID() != null) {
                                // Iteration time counts only logs inside the iteration's start and
                                // end dates. An issue without an iteration, or whose iteration is
                                // missing, gets 0 here.
                                Iteration iteration = (Iteration)persistence.loadRecord(issue.getIterationID());
                                if (iteration != null) {
                                    TimeSearch timeSearch = new TimeSearch();
                                    timeSearch.setIssues(issueList);
                                    timeSearch.setStartTime(iteration.getStartDate());
                                    timeSearch.setEndTime(iteration.getEndDate());
                                    List<RecordID> times = findRecords(timeSearch);
                                    for (RecordID timeID : times) {
                                        Time time = (Time)persistence.loadRecord(timeID);
                                        actualTime += time.getElapsed();
                                    }
                                }
                            }

                            // Get total time
                            TimeSearch timeSearch = new TimeSearch();
                            timeSearch.setIssues(issueList);
                            // Total time counts every log of the issue and its sub-tasks, whatever
                            // its date.
                            List<RecordID> times = findRecords(timeSearch);
                            int totalActualTime = 0;
                            for (RecordID timeID : times) {
                                Time time = (Time)persistence.loadRecord(timeID);
                                totalActualTime += time.getElapsed();
                            }

                            // Update summary data
                            issue.setTimeActualTotal(totalActualTime > 0 ? totalActualTime : null);
                            // Zero is stored as null. Logs of 30 and 45 with only the first inside
                            // the iteration give a total of 75 and an iteration time of 30, while
                            // no logs leave both fields null.
                            issue.setTimeActualIteration(actualTime > 0 ? actualTime : null);
                            issue.setRevisionNumber(persistence.reserveRevisionNumber());
                            issue.setModifiedDate(getUniqueTimestamp());

                            persistence.saveRecord(issue);
                        }
                    }
                }
            });

            // Run the update in the current thread
            thread.run();
        }
    }

    /**
     * Adds the searches a client needs to show an issue, each gated by its configuration switch.
     * getConfiguration requires a context user and throws without one.
     */
    protected void prepareIssueDataObjectCache(DataObjectCache cache, Issue issue) {

        // System configuration
        SystemConfiguration configuration = getConfiguration();

        // Project pull-downs always use root projects
        if (configuration.useFeatureProjects()) {
            ProjectSearch projectSearch = new ProjectSearch();
            projectSearch.setRootOnly(true);
            // Root projects only, for the project pull-down, whatever project the issue belongs
            // to.
            cache.addRecordSearch(projectSearch, findRecords(projectSearch));
        }

        // Load subscriptions
        if (configuration.useFeatureEmailNotifications()) {
            // Load the subscriptions for the logged-in user on the selected issue
            SubscriptionSearch subscriptionSearch = new SubscriptionSearch();
            // Subscriptions are limited to the context user on this issue.
            subscriptionSearch.setUserID(TrackerGlobalContext.contextUserID());
            subscriptionSearch.setRecordID(issue.getID());
            cache.addRecordSearch(subscriptionSearch, findRecords(subscriptionSearch));
        }

        // Load attachments
        if (configuration.useAttachments()) {
            AttachmentSearch attachmentSearch = new AttachmentSearch();
            attachmentSearch.setRecordID(issue.getID());
            cache.addRecordSearch(attachmentSearch, findRecords(attachmentSearch));
        }

        // Load comments
        if (configuration.useComments()) {
            CommentSearch commentSearch = new CommentSearch();
            commentSearch.setRecordID(issue.getID());
            cache.addRecordSearch(commentSearch, findRecords(commentSearch));
        }

        // Load the state of this issue
        if (configuration.useIssueStates()) {
            // Loads the state record matching this issue's type and state name.
            StateSearch stateSearch = new StateSearch();
            stateSearch.setStateType(issue.getType());
            stateSearch.setState(issue.getState());
            cache.addRecordSearch(stateSearch, findRecords(stateSearch));
        }

        List<RecordID> subTasks = null;

        // Load all sub-tasks
        if (configuration.useSubTasks()) {
            IssueSearch subTaskSearch = new IssueSearch();
            subTaskSearch.setParentIssueID(issue.getID());
            // Save this list so that we can use it to load all time logs for this issue
            subTasks = findRecords(subTaskSearch);
            // The sub-task list is kept for the time search below. When sub-tasks are disabled it
            // stays null, and only the issue's own logs are loaded.
            cache.addRecordSearch(subTaskSearch, subTasks);
        }

        // Load time tracking (must be done after sub-tasks are loaded)
        if (configuration.useFeatureTimeTracking()) {
            TimeSearch timeSearch = new TimeSearch();
            List<RecordID> timeIssueList = new ArrayList<RecordID>();
            if (subTasks != null) {
                timeIssueList.addAll(subTasks);
            }
            timeIssueList.add(issue.getID());
            timeSearch.setIssues(timeIssueList);
            cache.addRecordSearch(timeSearch, findRecords(timeSearch));
        }
    }

    /**
     * Adds searches for showing a project. Comments, subscriptions and releases depend on
     * configuration, while sub-projects, the project's state and its issues are always loaded.
     */
    protected void prepareProjectDataObjectCache(DataObjectCache cache, Project project) {

        // System configuration
        SystemConfiguration configuration = getConfiguration();

        // Load comments
        if (configuration.useComments()) {
            CommentSearch commentSearch = new CommentSearch();
            commentSearch.setRecordID(project.getID());
            cache.addRecordSearch(commentSearch, findRecords(commentSearch));
        }

        // Load subscriptions
        if (configuration.useFeatureEmailNotifications()) {
            // Load the subscriptions for the logged-in user on the selected project
            SubscriptionSearch subscriptionSearch = new SubscriptionSearch();
            subscriptionSearch.setRecordID(project.getID());
            subscriptionSearch.setUserID(TrackerGlobalContext.contextUserID());
            cache.addRecordSearch(subscriptionSearch, findRecords(subscriptionSearch));
        }

        if (configuration.useFeatureReleases()) {
            // Release pull-downs
            ReleaseSearch releaseSearch = new ReleaseSearch();
            releaseSearch.setProjectID(project.getID());
            cache.addRecordSearch(releaseSearch, findRecords(releaseSearch));
        }

        // Get the list of sub-projects, so that we can load all issues
        List<RecordID> projectList = new ArrayList<RecordID>();

        // Always add self
        projectList.add(project.getID());

        // Load all sub-projects
        ProjectSearch search = new ProjectSearch();
        search.setParentProjectID(project.getID());
        // Only direct sub-projects are found, so issues are loaded for this project and one level
        // below, not for deeper descendants.
        List<RecordID> foundList = findRecords(search);
        cache.addRecordSearch(search, foundList);
        projectList.addAll(foundList);

        // Load the state of this project
        StateSearch stateSearch = new StateSearch();
        stateSearch.setStateType(project.getType());
        stateSearch.setState(project.getState());
        cache.addRecordSearch(stateSearch, findRecords(stateSearch));

        // Load all issues
        IssueSearch issueSearch = new IssueSearch();
        // Top-level issues only, with old verified issues kept in the list.
        issueSearch.setIncludeSubTasks(false);
        issueSearch.setRecurseSubTasks(false);
        issueSearch.setExcludeOldVerified(false);
        issueSearch.setProjects(projectList);
        cache.addRecordSearch(issueSearch, findRecords(issueSearch));
    }

    /**
     * Adds searches for showing an iteration. The stats search sets no date, so it covers stats
     * recorded on any date.
     */
    protected void prepareIterationDataObjectCache(DataObjectCache cache, Iteration iteration) {

        // System configuration
        SystemConfiguration configuration = getConfiguration();

        // Load subscriptions
        if (configuration.useFeatureEmailNotifications()) {
            // Load the subscriptions for the logged-in user on the selected iteration
            SubscriptionSearch subscriptionSearch = new SubscriptionSearch();
            subscriptionSearch.setRecordID(iteration.getID());
            subscriptionSearch.setUserID(TrackerGlobalContext.contextUserID());
            cache.addRecordSearch(subscriptionSearch, findRecords(subscriptionSearch));
        }

        // Get iteration stats
        IterationStatsSearch iterationStatsSearch = new IterationStatsSearch();
        iterationStatsSearch.setIterationID(iteration.getID());
        cache.addRecordSearch(iterationStatsSearch, findRecords(iterationStatsSearch));

        // Load comments
        if (configuration.useComments()) {
            CommentSearch commentSearch = new CommentSearch();
            commentSearch.setRecordID(iteration.getID());
            cache.addRecordSearch(commentSearch, findRecords(commentSearch));
        }

        // Load all issues
        IssueSearch issueSearch = new IssueSearch();
        issueSearch.setIncludeSubTasks(false);
        issueSearch.setRecurseSubTasks(false);
        issueSearch.setExcludeOldVerified(false);
        List<RecordID> iterationList = new ArrayList<RecordID>();
        iterationList.add(iteration.getID());
        issueSearch.setIterations(iterationList);
        cache.addRecordSearch(issueSearch, findRecords(issueSearch));

        if (configuration.useFeatureReleases()) {
            // Release pull-downs
            ReleaseSearch releaseSearch = new ReleaseSearch();
            // The release search has no filter, so every release is offered, not only the one tied
            // to this iteration.
            cache.addRecordSearch(releaseSearch, findRecords(releaseSearch));
        }
    }

    /**
     * Adds searches for showing a release: subscriptions and comments, its iterations and their
     * top-level issues, and the project tree.
     */
    protected void prepareReleaseDataObjectCache(DataObjectCache cache, Release release) {

        // System configuration
        SystemConfiguration configuration = getConfiguration();

        // Load subscriptions
        if (configuration.useFeatureEmailNotifications()) {
            // Load the subscriptions for the logged-in user on the selected release
            SubscriptionSearch subscriptionSearch = new SubscriptionSearch();
            subscriptionSearch.setRecordID(release.getID());
            subscriptionSearch.setUserID(TrackerGlobalContext.contextUserID());
            cache.addRecordSearch(subscriptionSearch, findRecords(subscriptionSearch));
        }

        // Load comments
        if (configuration.useComments()) {
            CommentSearch commentSearch = new CommentSearch();
            commentSearch.setRecordID(release.getID());
            cache.addRecordSearch(commentSearch, findRecords(commentSearch));
        }

        // Get the list of iterations, so we can load all the issues
        if (configuration.useFeatureIterations()) {

            // All iterations in this release (for the grid)
            IterationSearch iterationSearch = new IterationSearch();
            iterationSearch.setReleaseID(release.getID());
            List<RecordID> iterationList = findRecords(iterationSearch);
            cache.addRecordSearch(iterationSearch, iterationList);

            IssueSearch issueSearch = null;

            // Load all issues in every iteration on this release
            if (iterationList.size() > 0) {
                // The issue search is built only when the release has iterations, so no search
                // with an empty iteration list is run or cached.
                issueSearch = new IssueSearch();
                issueSearch.setIncludeSubTasks(false);
                issueSearch.setRecurseSubTasks(false);
                issueSearch.setExcludeOldVerified(false);
                issueSearch.setIterations(iterationList);
            }
            if (issueSearch != null) {
                cache.addRecordSearch(issueSearch, findRecords(issueSearch));
            }
        }

        if (configuration.useFeatureProjects()) {
            // Project pull-downs
            ProjectSearch projectSearch = new ProjectSearch();
            projectSearch.setRootOnly(true);
            List<RecordID> projectList = findRecords(projectSearch);
            cache.addRecordSearch(projectSearch, projectList);

            // Sub-projects
            RecordTreeSearch recordTreeSearch = new RecordTreeSearch();
            // A projects-only tree rooted at the root projects. With issues excluded every project
            // subtree is kept, so the result holds all root projects and their descendants, with
            // descendants listed before their ancestors.
            recordTreeSearch.setIncludeIssues(false);
            recordTreeSearch.setIncludeProjects(true);
            recordTreeSearch.setIncludeIterations(false);
            recordTreeSearch.setIncludeUsers(false);
            recordTreeSearch.setIncludeSubProjects(true);
            recordTreeSearch.setRootRecords(projectList);

            cache.addRecordSearch(recordTreeSearch, findRecords(recordTreeSearch));
        }
    }
}
