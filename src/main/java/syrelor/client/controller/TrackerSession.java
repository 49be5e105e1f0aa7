/*
 * Provides the client's single entry point to tracker data. createInstance reads the access class
 * and its parameters from local settings, wraps the resulting access in a TrackerServerBridge, and
 * puts a TrackerEnhancedLoaderDefault over that same bridge. Most methods pass straight through to
 * the loader or the bridge. The typed getters share getRecord(RecordID, Class), which flushes the
 * bridge cache and reloads once when a cached record has the wrong class. Several bridge calls
 * turn checked failures into error events on the bridge's view messenger and then rethrow them
 * unchecked; login must succeed before setPassword can re-authenticate the current user.
 */
package syrelor.client.controller;

import syrelor.client.view.message.GlobalViewEvents;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewMessenger;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataLoader;
import syrelor.data.TrackerDataObject;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.TrackerEnhancedLoader;
import syrelor.data.TrackerEnhancedLoaderDefault;
import syrelor.data.access.Permission;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.access.TrackerDataAccessRequirements;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Comment;
import syrelor.data.record.Frequency;
import syrelor.data.record.History;
import syrelor.data.record.Importance;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.Role;
import syrelor.data.record.Severity;
import syrelor.data.record.State;
import syrelor.data.record.Subscription;
import syrelor.data.record.Template;
import syrelor.data.record.Time;
import syrelor.data.record.User;
import syrelor.data.record.UserStatus;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.IterationStatsSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.QuerySearch;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.data.search.RoleSearch;
import syrelor.data.search.StateSearch;
import syrelor.data.search.TimeSearch;
import syrelor.data.search.UserSearch;
import syrelor.data.search.UserStatusSearch;
import syrelor.server.persistence.PersistenceVersionException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * Implements TrackerEnhancedLoader mostly by delegation. The loader and the bridge share one
 * underlying connection, so a cache cleared through the bridge also affects what the loader sees.
 */
public class TrackerSession implements TrackerEnhancedLoader {
	
	/**
	 * Holds the session shared through getInstance; each createInstance call replaces it.
	 */
	private static TrackerSession session = null;

	/**
	 * Builds a new shared session from local settings and also returns it. The unchecked
	 * suppression covers the raw Class used as the access key.
	 */
	@SuppressWarnings("unchecked")
	public static TrackerSession createInstance(boolean updatePersistenceVersion) throws ConnectException, PersistenceVersionException {
		// Cleared first, so if any later step throws, getInstance returns null rather than the
		// previous session.
		session = null;

		String accessClassName = LocalSettings.get(LocalSettings.Setting.ACCESS_CLASS);
		Class key;
		try {
			// A missing class is reported as ConnectException, so callers handle a bad setting the
			// same way as an unreachable server.
			key = Class.forName(accessClassName);
		} catch (ClassNotFoundException e) {
			throw new ConnectException("Unable to find the access key: " + accessClassName);
		}
		// The requirements may be null, in which case only the persistence flag and the access key
		// are set on the parameters.
		TrackerDataAccessRequirements requirements = TrackerDataAccessParameters
				.getAccessRequirements(key);

		TrackerDataAccessParameters parameters = new TrackerDataAccessParameters();
		parameters.setUpdatePersistence(updatePersistenceVersion);
		parameters.setAccessKey(key);
		if (requirements != null) {
			int size = requirements.getParameterCount();

			// Pairs entries by index: the local setting at position i supplies the value stored
			// under the key of requirement i. For example, a count of 2 gives exactly two
			// setAccessParameter calls.
			for (int i = 0; i < size; i++) {
				LocalSettings.Setting setting = requirements.getLocalSettingsKey(i);
				String value = LocalSettings.get(setting);

				parameters.setAccessParameter(requirements.getParameter(i)
						.getKey(), value);
			}
		}

		// The static field is assigned only after both the access and the session are built
		// without throwing.
		session = new TrackerSession(new TrackerServerBridge(parameters
				.instantiateAccess()));
		return session;
	}
	
	/**
	 * Returns null before the first createInstance call and after one that failed.
	 */
	public static TrackerSession getInstance() {
		return session;
	}
	
	private Log log = LogFactoryImpl.getLog(getClass());

	/**
	 * Shared with the loader built in the constructor; setPassword also uses it as a lock.
	 */
	private TrackerServerBridge bridge;
	
	private TrackerEnhancedLoaderDefault loader;

	/**
	 * Set only by a successful login, and later passed to authenticate when the current user
	 * changes their password.
	 */
	private String username = null; //update with authentication	

	/**
	 * Sends a record error event through the session's view messenger. When the exception has no
	 * message, or an empty one, the full stack trace text is sent instead, so the event still
	 * carries detail. The record may be null when no record is involved.
	 */
	private void fireErrorEvent(Exception e, Record record) {
		String message = e.getMessage();
		if (message == null || message.length() == 0) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
			message = stringWriter.toString();
		}
		getSessionViewMessenger().fireViewEvent(new RecordEvents.ErrorMessageEvent(this, record, message));
	}
	
	/**
	 * The loader wraps the same bridge, so both see the same cache and connection.
	 */
	public TrackerSession(TrackerServerBridge bridge) throws ConnectException, PersistenceVersionException {
		this.bridge = bridge;
		loader = new TrackerEnhancedLoaderDefault(bridge);
	}

	/**
	 * View events, including the wait, configuration and error events fired here, all go through
	 * the bridge's messenger.
	 */
	public ViewMessenger getSessionViewMessenger() {
		return bridge.getDataViewMessenger();
	}

	/**
	 * Hands out the bridge itself, so callers of this loader bypass the enhanced loader's logic.
	 */
	public TrackerDataLoader getDataLoader() {
		return bridge;
	}

	/**
	 * Uses the profile name plus "_cache.dat", which is the same file name loadCache reads back.
	 */
	public void saveCache() {
		File cacheFile = new File(LocalSettings.getProfile() + "_cache.dat");
		bridge.saveCache(cacheFile);
	}
	
	public void loadCache() {
		File cacheFile = new File(LocalSettings.getProfile() + "_cache.dat");
		bridge.loadCache(cacheFile);
	}
	
	/**
	 * Meant to be paired with finishWait using the same source object.
	 */
	public void beginWait(Object source) {
		getSessionViewMessenger().fireViewEvent(new GlobalViewEvents.BeginWaitEvent(source));
	}
	
	public void finishWait(Object source) {
		getSessionViewMessenger().fireViewEvent(new GlobalViewEvents.FinishWaitEvent(source));
	}
	
	public void configurationChange(Object source) {
		getSessionViewMessenger().fireViewEvent(new GlobalViewEvents.ConfigurationChangeEvent(source));
	}
	
	public void clearCache() {
		bridge.clearCache();
	}

	/**
	 * The bridge's authenticate result is given to the loader as the current user ID. Login
	 * succeeds only if setCurrentUserID returns non-null. It returns false when the bridge is null
	 * or the loader returns null, and also on an authentication failure, which is logged at info
	 * level and not rethrown.
	 */
	public boolean login(String username, char[] password) {
		try {
			if (bridge != null)
				if (loader.setCurrentUserID(bridge
					.authenticate(username, password)) != null) {
					this.username = username;
					return true;
				}
		} catch (AuthenticationException e) {
			log.info("Failed to authenticate:", e);
		}
		return false;
	}

	public List<Record> loadRecords(List<RecordID> records) {
		return loader.loadRecords(records);
	}

	/**
	 * Preloads one ID at a time through the bridge; an empty list does nothing.
	 */
	public void preloadRecords(List<RecordID> records) {
		for (RecordID recordID : records) {
			bridge.preloadRecord(recordID);
		}
	}

	public void preloadSearch(RecordSearch search) {
		bridge.preloadSearch(search);
	}

	public RecordID getCurrentUserID() {
		return loader.getCurrentUserID();
	}

	/**
	 * Loads the current user, then each of their roles in list order, and returns true at the
	 * first role that grants the permission. A null or empty role list gives false.
	 */
	public boolean hasCurrentPermission(Permission permission) {
		User user = getUser(getCurrentUserID());

		List<RecordID> roles = user.getRoles();
		if (roles != null)
			for (RecordID roleID : roles) {
				Role role = getRole(roleID);
				if (role.hasPermission(permission))
					return true;
			}

		return false;
	}

	/**
	 * Locks on the bridge, so other threads synchronized on it can't use the bridge between the
	 * password change and re-authentication. When users change their own password, the stored
	 * login name is authenticated again with the new password, so the bridge's credentials match.
	 */
	public void setPassword(RecordID userID, char[] password) {
		try {

			// Don't allow other threads to access the bridge until password is
			// set.

			synchronized (bridge) {
				bridge.setPassword(userID, password);

				if (userID.equals(getCurrentUserID())) {
					bridge.authenticate(username, password);
				}

			}
		} catch (AuthenticationException e) {
			fireErrorEvent(e, null);
			throw new RuntimeException(e);
		} catch (ConnectException e) {
			fireErrorEvent(e, null);
			throw new RuntimeException(e);
		}
	}

	/***
	 * Refreshes the record from the server.
	 */
	public void clearRecord(RecordID recordID) {
		// A connection failure is shown to the view as an error event without a record, then
		// rethrown unchecked.
		try {
			bridge.refreshRecord(recordID);
		} catch (ConnectException e) {
			fireErrorEvent(e, null);
			throw new RuntimeException(e);
		}
	}

	public Record getRecord(RecordID recordID) {
		return loader.getRecord(recordID);
	}

	/**
	 * Time of the most recent getDisplayableRecord call, including calls with a null ID.
	 */
	private long lastDisplayableAccess = 0;
	
	/**
	 * Short-lived cache for getDisplayableRecord. It is used only from that method and is not
	 * synchronized.
	 */
	private Map<RecordID, Record> displayableRecordCache = new HashMap<RecordID, Record>();
	
	/**
	 * The displayable cache lifetime in milliseconds, measured from the last access rather than
	 * from when an entry was added.
	 */
	private final static long displayableCacheTime = 250;
	
	/**
	 * Serves repeated lookups during one burst of calls from a small cache. The whole cache is
	 * cleared once more than 250 ms have passed since the previous call. Every call resets the
	 * timer, so calls at 0, 200 and 400 ms reuse entries, while a call at 700 ms starts empty. A
	 * null result from getRecord is cached as well, because the check uses containsKey.
	 */
	public Record getDisplayableRecord(RecordID recordID) {
		if (recordID == null) {
			lastDisplayableAccess = System.currentTimeMillis();
			return null;
		}
		
		if (System.currentTimeMillis() > lastDisplayableAccess + displayableCacheTime) 
			displayableRecordCache.clear();
			
		Record record = null;
		if (displayableRecordCache.containsKey(recordID))
			record = displayableRecordCache.get(recordID);
		else {
			record = getRecord(recordID);
			displayableRecordCache.put(recordID, record);
		}
		lastDisplayableAccess = System.currentTimeMillis();
		return record;
	}

	
	/**
	 * Returns the bridge's result as is; a connection failure is reported and rethrown unchecked.
	 */
	public boolean loadRecordCache(RecordID recordID) {
		try {
			return bridge.loadRecordCache(recordID);
		} catch (ConnectException e) {
			fireErrorEvent(e, null);
			throw new RuntimeException(e);
		}
	}

	public TrackerDataObjectAccess getAccess(RecordID recordID) {
		return loader.getAccess(recordID);
	}

	public List<Record> getRecords(List<RecordID> recordIDs) {
		return loader.getRecords(recordIDs);
	}

	/**
	 * Both failure kinds fire the error event with the record being saved, so the view can link
	 * the message to that record.
	 */
	public RecordID saveRecord(Record record) {
		try {
			return bridge.saveRecord(record);
		} catch (ConnectException e) {
			fireErrorEvent(e, record);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			fireErrorEvent(e, record);
			throw new RuntimeException(e);
		}
	}

	public List<RecordID> findRecords(RecordSearch search) {
		return loader.findRecords(search);
	}

	public List<String> getCustomData(String key) {
		return loader.getCustomData(key);
	}

	/**
	 * When the bridge returns a record that isn't an instance of the expected class, the whole
	 * bridge cache is cleared and the record is fetched once more. The second result is returned
	 * without another type check. A null record skips the check and is returned as null.
	 */
	public Record getRecord(RecordID recordID, Class recordClass) {
		try {
			Record record = bridge.getRecord(recordID);
			if (record != null && !recordClass.isInstance(record)) {
				log.info("Cache appears to be invalid.  Clearing it...");
				bridge.clearCache();
				record = bridge.getRecord(recordID);
			}
			return record;
		} catch (ConnectException e) {
			fireErrorEvent(e, null);
			throw new RuntimeException(e);
		}
	}

	public SystemConfiguration getConfiguration() {
		return loader.getConfiguration();
	}

	public void saveConfiguration(SystemConfiguration configuration) {
		loader.saveConfiguration(configuration);
	}

	public boolean isSubscribed(RecordID recordID) {
		return loader.isSubscribed(recordID);
	}

	public void setSubscription(boolean subscribed, RecordID recordID) {
		loader.setSubscription(subscribed, recordID);
	}

	public List<RecordID> getAvailableStates(RecordID recordID, TrackerDataObject.Type type) {
		return loader.getAvailableStates(recordID, type);
	}

	public RecordID getFirstState(TrackerDataObject.Type type) {
		return loader.getFirstState(type);
	}

	public RecordID getRecordState(RecordID recordID) {
		return loader.getRecordState(recordID);
	}

	public RecordID getState(String state, TrackerDataObject.Type type) {
		return loader.getState(state, type);
	}

	public TrackerDataObject.Type[] getAvailableNotificationTypes() {
		return loader.getAvailableNotificationTypes();
	}

	public TrackerDataObject.Type[] getAvailableIssueTypes() {
		return loader.getAvailableIssueTypes();
	}

	public TrackerDataObject.Type[] getAvailableSubTaskTypes() {
		return loader.getAvailableSubTaskTypes();
	}

	public TrackerDataObject.Type[] getAvailableStateTypes() {
		return loader.getAvailableStateTypes();
	}

	public TrackerDataObject.Type[] getAvailableProjectTypes() {
		return loader.getAvailableProjectTypes();
	}

	/**
	 * Each typed getter here goes through getRecord(RecordID, Class) with its own class, so a
	 * stale cached entry of another type triggers the cache flush and reload.
	 */
	public Attachment getAttachment(RecordID attachmentID) {
		return (Attachment) getRecord(attachmentID, Attachment.class);
	}

	public AttachmentData getAttachmentData(RecordID attachmentDataID) {
		return (AttachmentData) getRecord(attachmentDataID,
				AttachmentData.class);
	}

	public Time getTime(RecordID timeID) {
		return (Time) getRecord(timeID, Time.class);
	}

	public User getUser(RecordID userID) {
		return (User) getRecord(userID, User.class);
	}

	public Role getRole(RecordID roleID) {
		return (Role) getRecord(roleID, Role.class);
	}

	public UserStatus getUserStatus(RecordID userID) {
		return (UserStatus) getRecord(userID, UserStatus.class);
	}

	public Issue getIssue(RecordID issueID) {
		return (Issue) getRecord(issueID, Issue.class);
	}
	
	public Template getTemplate(RecordID templateID) {
		return (Template) getRecord(templateID, Template.class);
	}

	public Project getProject(RecordID projectID) {
		return (Project) getRecord(projectID, Project.class);
	}

	public Release getRelease(RecordID releaseID) {
		return (Release) getRecord(releaseID, Release.class);
	}

	public History getHistory(RecordID historyID) {
		return (History) getRecord(historyID, History.class);
	}

	public Comment getComment(RecordID commentID) {
		return (Comment) getRecord(commentID, Comment.class);
	}

	public Iteration getIteration(RecordID iterationID) {
		return (Iteration) getRecord(iterationID, Iteration.class);
	}

	public IterationStats getIterationStats(RecordID iterationStatsID) {
		return (IterationStats) getRecord(iterationStatsID,
				IterationStats.class);
	}

	public MessageTemplate getMessageTemplate(RecordID messageTemplateID) {
		return (MessageTemplate) getRecord(messageTemplateID,
				MessageTemplate.class);
	}

	public Query getQuery(RecordID queryID) {
		return (Query) getRecord(queryID, Query.class);
	}

	public Inquiry getInquiry(RecordID inquiryID) {
		return (Inquiry) getRecord(inquiryID, Inquiry.class);
	}

	public Report getReport(RecordID reportID) {
		return (Report) getRecord(reportID, Report.class);
	}

	public State getState(RecordID stateID) {
		return (State) getRecord(stateID, State.class);
	}

	public Subscription getSubscription(RecordID subscriptionID) {
		return (Subscription) getRecord(subscriptionID, Subscription.class);
	}

	/***
	 * Creates an issue record.
	 */
	public RecordID createIssue(String title, String description,
			TrackerDataObject.Type type, String state, RecordID userID,
			RecordID projectID, RecordID iterationID, RecordID releaseID,
			Importance importance, Date urgency, Integer timeEstimate, Severity severity,
			Frequency frequency, List<RecordID> dependencies, Map<String, String> customData) {
		// Passes every argument through in the same order; no checks or defaults are applied here.
		return loader.createIssue(title, description, type, state, userID,
				projectID, iterationID, releaseID, importance, urgency, timeEstimate, severity,
				frequency, dependencies, customData);
	}
	
	public RecordID createTemplate(String title, String description, TrackerDataObject.Type type, RecordID projectID) {
		return loader.createTemplate(title, description, type, projectID);
	}

	public RecordID createSubTask(String title, TrackerDataObject.Type type, RecordID userID, RecordID parentIssueID) {
		return loader.createSubTask(title, type, userID, parentIssueID);
	}

	public RecordID createIteration(String title, String description, Date startDate, Date endDate,
			RecordID releaseID, RecordID projectID, Map<String, String> customData) {
		return loader.createIteration(title, description, startDate, endDate, releaseID, projectID, customData);
	}

	public RecordID createProject(String title, String description,
			RecordID userID, String state, boolean closed, Importance priority, Integer timeEstimate, Date dueDate,
			TrackerDataObject.Type type, RecordID parentProjectID, Map<String, String> customData) {
		return loader.createProject(title, description, userID, state, closed, priority, timeEstimate,
				dueDate, type, parentProjectID, customData);
	}

	public RecordID createRelease(String title, String description,
			RecordID projectID, Date plannedDate, Date releasedDate, Map<String, String> customData) {
		return loader.createRelease(title, description, projectID, plannedDate, releasedDate, customData);
	}

	public RecordID createReport(String title, RecordID inquiryID,
			List<RecordID> sources, Report.TimeSpan timeSpan, Date startDate,
			Date endDate) {
		return loader.createReport(title, inquiryID, sources, timeSpan,
				startDate, endDate);
	}

	public RecordID createState(String title, TrackerDataObject.Type type, State.Purpose purpose,
			List<String> nextStates) {
		return loader.createState(title, type, purpose, nextStates);
	}

	public RecordID createQuery(String title, IssueSearch issueSearch) {
		return loader.createQuery(title, issueSearch);
	}

	public RecordID createInquiry(String title, List<Inquiry.Grouping> groupings,
			List<Inquiry.InquiryData> data) {
		return loader.createInquiry(title, groupings, data);
	}

	public RecordID createUser(boolean enabled, String username,
			String name, String phone, String cell, String email,
			String instantMessenger,
			List<RecordID> roles, List<RecordID> assignedProjects, Map<String, String> customData) {
		return loader.createUser(enabled, username, name, phone, cell, email,
				instantMessenger, roles, assignedProjects, customData);
	}

	public RecordID createRole(String name, List<Permission> permissions) {
		return loader.createRole(name, permissions);
	}

	public RecordID createMessageTemplate(String title, String subject,
			String content, List<TrackerDataObject.Type> types, List<String> events) {
		return loader.createMessageTemplate(title, subject, content, types,
				events);
	}

	public RecordID createComment(RecordID recordID, String content) {
		return loader.createComment(recordID, content);
	}

	public RecordID createAttachment(RecordID recordID, String name,
			String description, String mimeType, int size, RecordID attachmentDataID) {
		return loader.createAttachment(recordID, name, description, mimeType,
				size, attachmentDataID);
	}
	
	public RecordID createTimeLog(int elapsed, RecordID issueID, RecordID userID,
			Date date, Integer startTime, Integer endTime, String details) {
		return loader.createTimeLog(elapsed, issueID, userID, date, startTime, endTime,
				details);
	}

	/**
	 * Deletion goes through the loader, unlike saveRecord, which calls the bridge directly and
	 * reports its failures.
	 */
	public void deleteRecord(RecordID recordID) {
		loader.deleteRecord(recordID);
	}
	
	public List<RecordID> getCommentList(RecordID recordID) {
		return loader.getCommentList(recordID);
	}

	public List<RecordID> getAttachmentList(RecordID recordID) {
		return loader.getAttachmentList(recordID);
	}
	
	public List<RecordID> getHistoryList(RecordID recordID) {
		return loader.getHistoryList(recordID);
	}

	/**
	 * The search-based list getters below pass the search object to the loader unchanged. The
	 * no-argument versions further down leave the filtering to the loader.
	 */
	public List<RecordID> getIssueList(IssueSearch issueSearch) {
		return loader.getIssueList(issueSearch);
	}
	
	public List<RecordID> getRoleList(RoleSearch roleSearch) {
		return loader.getRoleList(roleSearch);
	}
	
	public List<RecordID> getIterationList(IterationSearch iterationSearch) {
		return loader.getIterationList(iterationSearch);
	}

	public List<RecordID> getIterationStatsList(IterationStatsSearch iterationStatsSearch) {
		return loader.getIterationStatsList(iterationStatsSearch);
	}

	public List<RecordID> getStateList(StateSearch statesSearch) {
		return loader.getStateList(statesSearch);
	}
	
	public List<RecordID> getQueryList(QuerySearch querySearch) {
		return loader.getQueryList(querySearch);
	}
	
	public List<RecordID> getTimeList(TimeSearch timeSearch) {
		return loader.getTimeList(timeSearch);
	}
	
	public List<RecordID> getProjectList(ProjectSearch projectSearch) {
		return loader.getProjectList(projectSearch);
	}

	public List<RecordID> getReleaseList(ReleaseSearch releaseSearch) {
		return loader.getReleaseList(releaseSearch);
	}

	public List<RecordID> getUserList(UserSearch userSearch) {
		return loader.getUserList(userSearch);
	}
		
	public List<RecordID> getUserStatusList(UserStatusSearch userStatusSearch) {
		return loader.getUserStatusList(userStatusSearch);
	}
	
	public List<RecordID> getUserList() {
		return loader.getUserList();
	}
	
	public List<RecordID> getAssignableUserList() {
		return loader.getAssignableUserList();
	}
	
	public List<RecordID> getProjectList() {
		return loader.getProjectList();
	}

	public List<RecordID> getAssignableProjectList() {
		return loader.getAssignableProjectList();
	}

	public List<RecordID> getReleaseList() {
		return loader.getReleaseList();
	}
	
	public List<RecordID> getAssignableReleaseList() {
		return loader.getAssignableReleaseList();
	}
	
	public List<RecordID> getIterationList() {
		return loader.getIterationList();
	}

	public List<RecordID> getAssignableIterationList() {
		return loader.getAssignableIterationList();
	}

	public List<RecordID> getQueryList() {
		return loader.getQueryList();
	}
	
	public List<String> getStates(TrackerDataObject.Type[] types, State.Purpose[] purposes) {
		return loader.getStates(types, purposes);
	}

	/**
	 * Minimum gap in milliseconds between calls to getCurrentIterationID before the loader is
	 * asked again.
	 */
	private final static long ITERATION_CHECK_INTERVAL = 500; 
	
	/**
	 * Time of the last getCurrentIterationID call. It starts at zero, so the first call always
	 * queries the loader.
	 */
	private long lastCheck = 0;
	
	private RecordID currentIterationID;
	
	/**
	 * Queries the loader only when the gap since the previous call is more than 500 ms. Because
	 * lastCheck is reset on every call, including those that reuse the stored ID, calls every 400
	 * ms keep returning the first value.
	 */
	public RecordID getCurrentIterationID() {
		if ((System.currentTimeMillis() - lastCheck) > ITERATION_CHECK_INTERVAL)
			currentIterationID = loader.getCurrentIterationID();
		lastCheck = System.currentTimeMillis();
		return currentIterationID;
	}
	
	public List<RecordID> findSubProjects(RecordID projectID) {
		return loader.findSubProjects(projectID);
	}
	
	public RecordID lookupUserStatusID(RecordID userID) {
		return loader.lookupUserStatusID(userID);
	}

	public boolean isRootNode(RecordID recordID, Collection<RecordID> searchList) {
		return loader.isRootNode(recordID, searchList);
	}
	
	/**
	 * Listeners register on the bridge directly, so they get record notifications from the same
	 * bridge the loader uses.
	 */
	public void addTrackerRecordListener(TrackerRecordListener listener) {
		bridge.addTrackerRecordListener(listener);
	}

	public void removeTrackerRecordListener(TrackerRecordListener listener) {
		bridge.removeTrackerRecordListener(listener);
	}

	
}
