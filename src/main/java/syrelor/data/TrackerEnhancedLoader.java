/*
 * Declares the operations a tracker data source offers for reading, creating, finding and deleting
 * records. Nearly every call works in terms of RecordID: the create and list methods return IDs,
 * and those IDs are then handed to getRecord, getRecords or one of the typed getters to fetch the
 * record itself. Per-record field rights come back as a TrackerDataObjectAccess, and workflow
 * states are queried per record type. Permissions, subscriptions and the system configuration are
 * handled through the same interface.
 */
package syrelor.data;

import syrelor.data.access.Permission;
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

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The interface carries no shared state. Each method stands alone, and results pass between calls
 * only as RecordID values or record objects.
 */
public interface TrackerEnhancedLoader {
     TrackerDataLoader getDataLoader();

     List<Record> loadRecords(List<RecordID> ids);

     boolean hasCurrentPermission(Permission permission);

     Record getRecord(RecordID id);

     /**
      * The returned object holds read and write rights per field. A field missing from its table
      * reports false from both canReadField and canWriteField, unless initFields has first added
      * it as readable and writable.
      */
     TrackerDataObjectAccess getAccess(RecordID id);

     List<Record> getRecords(List<RecordID> ids);

     RecordID saveRecord(Record record);

     List<RecordID> findRecords(RecordSearch search);

     List<String> getCustomData(String attribute);

     /**
      * Unlike the one-argument overload, this takes the record class the caller expects. The
      * return type is still the base Record, so a cast is still needed.
      */
     Record getRecord(RecordID recordId, Class recordClass);

     SystemConfiguration getConfiguration();

     void saveConfiguration(SystemConfiguration config);

     boolean isSubscribed(RecordID recordID);

     void setSubscription(boolean subscribe, RecordID recordID);

     /**
      * States are returned as IDs for a given record and record type. Pass those IDs to
      * getState(RecordID) to get the State objects.
      */
     List<RecordID> getAvailableStates(RecordID id,
             TrackerDataObject.Type type);

     RecordID getFirstState(TrackerDataObject.Type type);

     RecordID getRecordState(RecordID id);

     /**
      * This overload finds a state by its name string within a type. getState(RecordID) below
      * looks one up by ID instead.
      */
     RecordID getState(String state, TrackerDataObject.Type type);

     TrackerDataObject.Type[] getAvailableNotificationTypes();
     TrackerDataObject.Type[] getAvailableIssueTypes();
     TrackerDataObject.Type[] getAvailableProjectTypes();

     Attachment getAttachment(RecordID id);

     AttachmentData getAttachmentData(RecordID id);

     Time getTime(RecordID id);

     User getUser(RecordID id);

     Role getRole(RecordID id);

     UserStatus getUserStatus(RecordID id);

     Issue getIssue(RecordID id);

     Template getTemplate(RecordID id);

     Project getProject(RecordID id);

     Release getRelease(RecordID id);

     History getHistory(RecordID id);

     Comment getComment(RecordID id);

     Iteration getIteration(RecordID id);

     IterationStats getIterationStats(RecordID id);

     MessageTemplate getMessageTemplate(RecordID id);

     Query getQuery(RecordID id);

     Inquiry getInquiry(RecordID id);

     Report getReport(RecordID id);

     State getState(RecordID id);

     Subscription getSubscription(RecordID id);

     /**
      * deadline, expectedTime, importance, severity and frequency are object types, so the
      * signature allows null for any of them. The implementation decides how null is treated.
      * Custom properties are plain string-to-string pairs.
      */
     RecordID createIssue(String title, String description,
            TrackerDataObject.Type type, String url, RecordID parentID,
            RecordID projectID, RecordID releaseID, RecordID iterationID,
            Importance importance, Date deadline, Integer expectedTime,
            Severity severity, Frequency frequency,
            List<RecordID> dependencies, Map<String, String> customProperties);

     RecordID createTemplate(String name, String text,
            TrackerDataObject.Type type, RecordID projectID);

     RecordID createSubTask(String description,
            TrackerDataObject.Type type, RecordID projectID,
            RecordID parentIssueID);

     RecordID createIteration(String name, String subiterationOf,
            Date startDate, Date endDate, RecordID currentProjectId,
            RecordID currentReleaseId,
            Map<String, String> customData);

     RecordID createProject(String name, String text,
            RecordID parentID, String parentProjectID, boolean deliverable,
            Importance importance, Integer defaultDuration, Date defaultDeadline,
            TrackerDataObject.Type defaultIssueType,
            RecordID defaultCustomerID, Map<String, String> customProperties);

     RecordID createRelease(String name, String text, RecordID parentID,
            Date startDate, Date deployDate, Map<String, String> customData);

     /**
      * timeSpan comes from Report.TimeSpan, and startDate and stopDate sit beside it as separate
      * arguments. The signature itself does not tie the dates to the span.
      */
     RecordID createReport(String name, RecordID projectID,
             List<RecordID> recordList, Report.TimeSpan timeSpan, Date startDate,
             Date stopDate);

     RecordID createState(String currentState, TrackerDataObject.Type type,
             State.Purpose purpose, List<String> nextStates);

     RecordID createQuery(String queryName, IssueSearch issueSearch);

     RecordID createInquiry(String name, List<Inquiry.Grouping> groupings,
             List<Inquiry.InquiryData> inquiryData);

     RecordID createUser(boolean activeUser, String loginName,
            String firstName, String lastName, String emailAddress,
            String phoneNumber, String description, List<RecordID> userRoles,
            List<RecordID> userProjects, Map<String, String> customData);

     RecordID createRole(String roleTitle, List<Permission> permissions);

     RecordID createMessageTemplate(String name, String subject, String text,
             List<TrackerDataObject.Type> types, List<String> states);

     RecordID createComment(RecordID parentID, String message);

     RecordID createAttachment(RecordID attachmentParent, String fileName,
            String description, String contentType, int originalLength,
            RecordID attDataId);

     /**
      * The time-log type is a raw int here, unlike the other create methods, which take
      * TrackerDataObject.Type. hours and minutes are boxed Integers.
      */
     RecordID createTimeLog(int type, RecordID issueID, RecordID seekUserID,
            Date date, Integer hours, Integer minutes, String message);

     void deleteRecord(RecordID id);

     List<RecordID> getCommentList(RecordID searchID);

     List<RecordID> getAttachmentList(RecordID searchID);

     List<RecordID> getHistoryList(RecordID searchID);

     /**
      * Each search-based list method takes the search class that matches its record kind. It
      * returns IDs rather than records.
      */
     List<RecordID> getIssueList(IssueSearch iSearch);

     List<RecordID> getRoleList(RoleSearch rSearch);

     List<RecordID> getIterationList(IterationSearch iSearch);

     List<RecordID> getIterationStatsList(IterationStatsSearch isSearch);

     List<RecordID> getStateList(StateSearch sSearch);

     List<RecordID> getQueryList(QuerySearch queSearch);

     List<RecordID> getTimeList(TimeSearch tSearch);

     List<RecordID> getProjectList(ProjectSearch pSearch);

     List<RecordID> getReleaseList(ReleaseSearch rSearch);

     List<RecordID> getUserList(UserSearch uSearch);

     List<RecordID> getUserStatusList(UserStatusSearch usSearch);

     /**
      * The no-argument list methods take no search object. Each is paired with an Assignable
      * variant that returns its own ID list.
      */
     List<RecordID> getUserList();

     List<RecordID> getAssignableUserList();

     List<RecordID> getProjectList();

     List<RecordID> getAssignableProjectList();

     List<RecordID> getReleaseList();

     List<RecordID> getAssignableReleaseList();

     List<RecordID> getIterationList();

     List<RecordID> getAssignableIterationList();

     List<RecordID> getQueryList();

     /**
      * Both parameters are arrays, so several types and purposes can be given in one call. The
      * result is state names as strings, not the RecordIDs that getStateList returns.
      */
     List<String> getStates(TrackerDataObject.Type[] stateType,
            State.Purpose[] purposes);

     RecordID getCurrentIterationID();

     List<RecordID> findSubProjects(RecordID parentProjectID);

     RecordID lookupUserStatusID(RecordID currentUser);

     /**
      * The record is tested against the collection of IDs passed in, so the result can depend on
      * which IDs the caller includes.
      */
     boolean isRootNode(RecordID recordID, Collection<RecordID> dataIDs);

}
