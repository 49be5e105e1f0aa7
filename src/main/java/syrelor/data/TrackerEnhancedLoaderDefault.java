package syrelor.data;

import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Comment;
import syrelor.data.record.Component;
import syrelor.data.record.Defect;
import syrelor.data.record.Forum;
import syrelor.data.record.Frequency;
import syrelor.data.record.History;
import syrelor.data.record.Impediment;
import syrelor.data.record.Importance;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Organization;
import syrelor.data.record.Product;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.Role;
import syrelor.data.record.Severity;
import syrelor.data.record.State;
import syrelor.data.record.Story;
import syrelor.data.record.SubTask;
import syrelor.data.record.Subscription;
import syrelor.data.record.Support;
import syrelor.data.record.Task;
import syrelor.data.record.Template;
import syrelor.data.record.TestCase;
import syrelor.data.record.Time;
import syrelor.data.record.Topic;
import syrelor.data.record.User;
import syrelor.data.record.UserStatus;
import syrelor.data.search.AttachmentSearch;
import syrelor.data.search.CommentSearch;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.IterationStatsSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.QuerySearch;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.data.search.RoleSearch;
import syrelor.data.search.StateSearch;
import syrelor.data.search.SubscriptionSearch;
import syrelor.data.search.TimeSearch;
import syrelor.data.search.UserSearch;
import syrelor.data.search.UserStatusSearch;
import syrelor.util.DateUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * The default implementation of the enhanced data loader interface.
 *
 */
public class TrackerEnhancedLoaderDefault implements TrackerEnhancedLoader
{
    private Log log = LogFactoryImpl.getLog(getClass());
    
    private TrackerDataLoader loader;
    /**
     * The current user ID stays null until setCurrentUserID is called. Permission, subscription
     * and query lookups use it.
     */
    private RecordID currentUserID = null;
    /**
     * This is the cache behind getStateList, keyed by the search object. It is filled on first use
     * and never emptied here.
     */
    private Map<StateSearch, List<RecordID>> stateSearches = new HashMap<StateSearch, List<RecordID>>();
    
    public TrackerEnhancedLoaderDefault(TrackerDataLoader loader)
    {
        this.loader = loader;
    }
    
    public final TrackerDataLoader getDataLoader()
    {
        return loader;
    }
    
    /**
     * Loads a list of records from the database.
     *
     * @param records
     *            the list of records to load
     * @return the list of record objects
     */
    public final List<Record> loadRecords(List<RecordID> records)
    {
        return getRecords(records);
    }
    
    /**
     * Sets the current user's ID.
     *
     * @param userID
     *            the logged in user's ID
     * @return the user's ID
     */
    public RecordID setCurrentUserID(RecordID userID)
    {
        currentUserID = userID;
        return userID;
    }

    /**
     * Returns the current user's ID.
     *
     * @return the logged in user's ID
     */
    public RecordID getCurrentUserID()
    {
        return currentUserID;
    }
    
    /**
     * Verifies that the current user has the permission.
     *
     * @param permission
     *            - the permission to check
     * @return boolean - whether the user has the permission
     */
    public final boolean hasCurrentPermission(Permission permission)
    {
        // The check uses the ID set by setCurrentUserID. The user has the permission if any one of
        // their roles grants it, and a user with no role list has no permissions.
        User user = getUser(getCurrentUserID());
        List<RecordID> roles = user.getRoles();
        if (roles != null)
        {
            for (RecordID roleID : roles)
            {
                Role role = getRole(roleID);
                if (role.hasPermission(permission))
                {
                    return true;
                }
            }
        }
        return false;
    }    

    public final Record getRecord(RecordID recordID)
    {
        try
        {
            // The checked ConnectException is rethrown unchecked with the original as its cause,
            // so callers of this class need not declare it. The other loader wrappers follow the
            // same pattern.
            return loader.getRecord(recordID);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }

    public final TrackerDataObjectAccess getAccess(RecordID recordID)
    {
        try
        {
            return loader.getTrackerDataObjectAccess(recordID);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }

    public final List<Record> getRecords(List<RecordID> recordIDs)
    {
        try
        {
            return loader.getRecords(recordIDs);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }

    public final RecordID saveRecord(Record record)
    {
        try
        {
            return loader.saveRecord(record);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
        catch (IllegalAccessException e)
        {
        	// IllegalAccessException from the loader is also rethrown unchecked with its cause.
        	throw new RuntimeException(e);
        }
    }
    
    public final List<RecordID> findRecords(RecordSearch search)
    {
        try
        {
            return loader.findRecords(search);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }

    public List<String> getCustomData(String key)
    {
        try
        {
            return loader.getCustomData(key);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }

    /**
     * The class argument is not used to load the record. The typed getters below cast the result,
     * so an ID of another record type ends in ClassCastException there.
     */
    public final Record getRecord(RecordID recordID, Class recordClass)
    {
        try
        {
            return loader.getRecord(recordID);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }
    
    public final SystemConfiguration getConfiguration()
    {
        try
        {
            return loader.getConfiguration();
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }

    public final void saveConfiguration(SystemConfiguration configuration)
    {
        try
        {
            loader.saveConfiguration(configuration);
        } 
        catch (ConnectException e)
        {
        	throw new RuntimeException(e);
        } 
    }
    
    /**
     * Checks whether the current user is currently subscribed to the records.
     *
     * @param recordID
     *            The ID of the record to check for
     * @return true or false
     */
    public final boolean isSubscribed(RecordID recordID)
    {
        if (recordID == null)
        {
            return false;
        }
        // This returns false while email notifications are turned off, even if a subscription
        // record exists.
        if (getConfiguration().useFeatureEmailNotifications())
        {
            SubscriptionSearch search = new SubscriptionSearch();
            search.setUserID(getCurrentUserID());
            search.setRecordID(recordID);
            List<RecordID> records = findRecords(search);
            return (records.size() > 0);
        }
        return false;
    }

    /**
     * Subscribe or unsubscribe to the records.
     * 
     * @param subscribed
     *            Whether the user should be subscribed to a record
     * @param recordID
     *            The ID of the record to subscribe to or unsubscribe from
     */
    public final void setSubscription(boolean subscribed, RecordID recordID)
    {
        if (recordID == null)
        {
            return;
        }
        // Without the matching create or delete permission, the call does nothing and gives no
        // signal to the caller.
        if ((subscribed && hasCurrentPermission(Permission.CREATE_OWN_SUBSCRIPTIONS)) || (!subscribed && hasCurrentPermission(Permission.DELETE_OWN_SUBSCRIPTIONS)))
        {
            SubscriptionSearch search = new SubscriptionSearch();
            search.setUserID(getCurrentUserID());
            search.setRecordID(recordID);
            List<RecordID> records = findRecords(search);
            // An active subscription that already exists is left as it is, and its event list is
            // not reset.
            if (subscribed)
            {
                // Revived and new subscriptions always get this fixed set of event names, and any
                // event choices held by a revived subscription are replaced.
                List<String> events = new ArrayList<String>();
                events.add("Assignment Changed");
                events.add("Classification Changed");
                events.add("Add Comment");
                events.add("Completion Changed");
                events.add("Existence Changed");
                events.add("Details Changed");
                events.add("Issue Added");
                events.add("Issue Removed");

                if (records.size() == 0)
                {
                    // The same search is reused to look only at deleted subscriptions. A
                    // soft-deleted subscription is revived instead of creating a duplicate record.
                    search.setDeleted(true);
                    records = findRecords(search);
                    if (records.size() > 0)
                    {
                        // un-delete the subscription
                        for (RecordID subscriptionID : records)
                        {
                            Subscription subscription = getSubscription(subscriptionID);
                            subscription.setDeleted(false);
                            subscription.setEvents(events);
                            saveRecord(subscription);
                        }
                        
                    } else
                    {
                        // create a new subscription
                        Subscription subscription = new Subscription();
                        subscription.setUserID(getCurrentUserID());
                        subscription.setSubscriptionRecordID(recordID);
                        subscription.setEvents(events);
                        saveRecord(subscription);
                    }
                }
            } else
            {
                // Unsubscribing soft-deletes every active subscription the user has on the record,
                // so a later subscribe can revive them.
                if (records.size() > 0)
                {
                    // delete all subscriptions
                    for (RecordID subscriptionID : records)
                    {
                        Subscription subscription = getSubscription(subscriptionID);
                        subscription.setDeleted(true);
                        saveRecord(subscription);
                    }
                }
            }
        }
    }

    /**
     * Gets a list of the available states to change to based on the state and type.
     * Will always include the current state.
     *
     * @param recordID
     *            the ID of the associated record
     * @param type
     *            the type of state
     * @return a list of state choices
     */
    public List<RecordID> getAvailableStates(RecordID recordID, TrackerDataObject.Type type)
    {
        // A set is used so that the current state and a next state naming the same record count
        // once. The result order is not defined by this method.
        Set<RecordID> statesSet = new HashSet<RecordID>();
        getConfiguration();
        boolean flag = true;
        if (flag)
        {
            Record record = getRecord(recordID);
            // Nothing is added when there is neither a record nor a type, so the result is then an
            // empty list.
            if (record != null || type != null)
            {
                RecordID currentStateID = getRecordState(recordID);

                // if it's a create then the type wouldn't be set
                type = (type == null && record != null) ? record.getType() : type;
                State currentState = getState(currentStateID);

                // check if record state progression feature is enabled
                if (currentState != null && getConfiguration().useStateProgression())
                {
                    statesSet.add(currentState.getID());
                    for (String state : currentState.getNextStates())
                    {
                        // Successors are stored by name and resolved within the same record type.
                        // A name with no matching state is skipped rather than failing.
                        RecordID stateID = getState(state, type);
                        if (stateID != null)
                        {
                            statesSet.add(stateID);
                        }
                    }
                }
                else
                {
                    StateSearch search = new StateSearch();
                    search.setStateType(type);
                    List<RecordID> stateIDs = getStateList(search);
                    if (stateIDs != null)
                    {
                        statesSet.addAll(stateIDs);
                    }
                }
            }
        }
        return new ArrayList<RecordID>(statesSet);
    }

    /**
     * Returns the first valid state
     */
    public RecordID getFirstState(TrackerDataObject.Type type)
    {
        RecordID firstState = null;
        // With a null record ID, the choice comes from the states available for the type alone.
        List<Record> states = getRecords(getAvailableStates(null, type));
        for (Record record : states)
        {
        	if (record instanceof State)
        	{
        		State state = (State)record;
                // A PREPARE state named exactly "Prepare" wins over other PREPARE states.
                // Otherwise the first PREPARE state in list order is kept. For example, from
                // [Draft(PREPARE), Prepare(PREPARE)], Prepare is chosen.
                if (state.getPurpose() == State.Purpose.PREPARE && (firstState == null || state.getName().equals("Prepare")))
                {
                    firstState = state.getID();
                }	
        	}
        }
        // If no state has the PREPARE purpose, the first available state is used, whatever its
        // purpose. The result is null only when the type has no states.
        if (firstState == null && states.size() > 0)
        {
            firstState = states.get(0).getID();
        }
        return firstState;
    }

    /**
     * Returns the record state
     */
    public RecordID getRecordState(RecordID recordID)
    {
        Record record = getRecord(recordID);
        if (record != null)
        {
            String state = null;
            // Only issues and projects carry a state name. For any other record the name stays
            // null and the lookup below returns null.
            if (record instanceof Issue)
            {
                state = ((Issue)record).getState();
            }
            else if (record instanceof Project)
            {
                state = ((Project)record).getState();
            }
            return getState(state, record.getType());
        }
        return null;
    }

    /**
     * Returns the state id of the state.
     *
     * @param state
     *            the state name
     * @param type
     *            the record type of the state
     * @return the ID of the state, or null if none was found
     */
    public RecordID getState(String state, TrackerDataObject.Type type)
    {
    	// A null name or null type gives null without querying. If several states share the name
    	// within the type, the first one found is returned.
    	if (state != null && type != null)
    	{
	        StateSearch search = new StateSearch();
	        search.setStateType(type);
	        search.setState(state);
	        List<RecordID> states = findRecords(search);
	        if (states.size() > 0)
	        {
	        	return states.get(0);
	        }
	        return null;
    	}
    	return null;
    }

    /**
     * Returns all available notification types based on the feature settings.
     *
     * @return the array of available types
     */
    public final TrackerDataObject.Type[] getAvailableNotificationTypes()
    {
        SystemConfiguration config = getConfiguration();
        List<TrackerDataObject.Type> typeList = new ArrayList<TrackerDataObject.Type>();
        // Order here sets display order. Issue types come first, then project-like types, then
        // iterations and releases.
        if (config.useStories())
        {
            // put this first so it appears first in the list
            typeList.add(Story.TYPE);
        }
        if (config.useTasks())
        {
            typeList.add(Task.TYPE);
        }
        if (config.useDefects())
        {
            typeList.add(Defect.TYPE);
        }
        if (config.useTestCases())
        {
            typeList.add(TestCase.TYPE);
        }
        if (config.useImpediments())
        {
            typeList.add(Impediment.TYPE);
        }
        if (config.useSupports())
        {
            typeList.add(Support.TYPE);
        }
        if (config.useForumsAndTopics())
        {
            typeList.add(Topic.TYPE);
        }
        if (config.useProjects())
        {
            typeList.add(Project.TYPE);
        }
        if (config.useComponents())
        {
            typeList.add(Component.TYPE);
        }
        if (config.useProducts())
        {
            typeList.add(Product.TYPE);
        }
        if (config.useOrganizations())
        {
            typeList.add(Organization.TYPE);
        }
        // Forums share the forum-and-topic flag with topics but are listed among the project-like
        // types.
        if (config.useForumsAndTopics())
        {
            typeList.add(Forum.TYPE);
        }
        if (config.useFeatureIterations())
        {
            typeList.add(Iteration.TYPE);
        }
        if (config.useFeatureReleases())
        {
            typeList.add(Release.TYPE);
        }
        return typeList.toArray(new TrackerDataObject.Type[typeList.size()]);
    }

    /**
     * Returns all available issue types based on the feature settings.
     *
     * @return the array of available types
     */
    public final TrackerDataObject.Type[] getAvailableIssueTypes()
    {
        SystemConfiguration config = getConfiguration();
        List<TrackerDataObject.Type> typeList = new ArrayList<TrackerDataObject.Type>();
        if (config.useStories())
        {
            // put this first so it appears first in the list
            typeList.add(Story.TYPE);
        }
        if (config.useTasks())
        {
            typeList.add(Task.TYPE);
        }
        if (config.useDefects())
        {
            typeList.add(Defect.TYPE);
        }
        if (config.useTestCases())
        {
            typeList.add(TestCase.TYPE);
        }
        if (config.useImpediments())
        {
            typeList.add(Impediment.TYPE);
        }
        if (config.useSupports())
        {
            typeList.add(Support.TYPE);
        }
        if (config.useForumsAndTopics())
        {
            typeList.add(Topic.TYPE);
        }
        return typeList.toArray(new TrackerDataObject.Type[typeList.size()]);
    }

    /**
     * Returns all available sub task types based on the feature settings.
     *
     * @return the array of available types
     */
    public final TrackerDataObject.Type[] getAvailableSubTaskTypes()
    {
        SystemConfiguration config = getConfiguration();
        List<TrackerDataObject.Type> typeList = new ArrayList<TrackerDataObject.Type>();
        // These are the only types createSubTask accepts.
        if (config.useTasks())
        {
            typeList.add(Task.TYPE);
        }
        if (config.useTestCases())
        {
            typeList.add(TestCase.TYPE);
        }
        if (config.useImpediments())
        {
            typeList.add(Impediment.TYPE);
        }
        return typeList.toArray(new TrackerDataObject.Type[typeList.size()]);
    }

    /**
     * Returns all available project types based on the feature settings.
     *
     * @return the array of available types
     */
    public final TrackerDataObject.Type[] getAvailableProjectTypes()
    {
        SystemConfiguration config = getConfiguration();
        List<TrackerDataObject.Type> typeList = new ArrayList<TrackerDataObject.Type>();
        if (config.useProjects())
        {
            // put this first so it appears first in the list
            typeList.add(Project.TYPE);
        }
        if (config.useComponents())
        {
            typeList.add(Component.TYPE);
        }
        if (config.useProducts())
        {
            typeList.add(Product.TYPE);
        }
        if (config.useOrganizations())
        {
            typeList.add(Organization.TYPE);
        }
        if (config.useForumsAndTopics())
        {
            typeList.add(Forum.TYPE);
        }
        return typeList.toArray(new TrackerDataObject.Type[typeList.size()]);
    }

    /**
     * Returns all available state types based on the feature settings.
     *
     * @return the array of available types
     */
    public final TrackerDataObject.Type[] getAvailableStateTypes()
    {
        SystemConfiguration config = getConfiguration();
        List<TrackerDataObject.Type> typeList = new ArrayList<TrackerDataObject.Type>();
        if (config.useStories())
        {
            // put this first so it appears first in the list
            typeList.add(Story.TYPE);
        }
        if (config.useTasks())
        {
            typeList.add(Task.TYPE);
        }
        if (config.useDefects())
        {
            typeList.add(Defect.TYPE);
        }
        if (config.useTestCases())
        {
            typeList.add(TestCase.TYPE);
        }
        if (config.useImpediments())
        {
            typeList.add(Impediment.TYPE);
        }
        if (config.useSupports())
        {
            typeList.add(Support.TYPE);
        }
        if (config.useForumsAndTopics())
        {
            typeList.add(Topic.TYPE);
        }
        if (config.useProjects())
        {
            typeList.add(Project.TYPE);
        }
        if (config.useComponents())
        {
            typeList.add(Component.TYPE);
        }
        if (config.useProducts())
        {
            typeList.add(Product.TYPE);
        }
        if (config.useOrganizations())
        {
            typeList.add(Organization.TYPE);
        }
        if (config.useForumsAndTopics())
        {
            typeList.add(Forum.TYPE);
        }
        return typeList.toArray(new TrackerDataObject.Type[typeList.size()]);
    }

    /**
     * Returns the attachment.
     *
     * @param attachmentID
     *            the ID of the attachment to retrieve
     */
    public final Attachment getAttachment(RecordID attachmentID)
    {
        return (Attachment)getRecord(attachmentID, Attachment.class);
    }
    
    /**
     * Returns the given attachment data.
     *
     * @param attachmentDataID
     *            the attachment data
     */
    public final AttachmentData getAttachmentData(RecordID attachmentDataID)
    {
        return (AttachmentData)getRecord(attachmentDataID, AttachmentData.class);
    }

    /**
     * Returns the time object.
     *
     * @param timeID
     *            the ID of the time log
     */
    public final Time getTime(RecordID timeID)
    {
        return (Time)getRecord(timeID, Time.class);
    }

    /**
     * Returns the user object.
     *
     * @param userID
     *            the ID of the user
     */
    public final User getUser(RecordID userID)
    {
        return (User)getRecord(userID, User.class);
    }

    /**
     * Returns the role object.
     *
     * @param roleID
     *            the ID of the role
     */
    public final Role getRole(RecordID roleID)
    {
        return (Role)getRecord(roleID, Role.class);
    }

    /**
     * Returns the user status object.
     *
     * @param userID
     *            the ID of the user status
     */
    public final UserStatus getUserStatus(RecordID userID)
    {
        return (UserStatus)getRecord(userID, UserStatus.class);
    }

    /**
     * Returns the issue.
     *
     * @param issueID
     *            the issue to retrieve
     */
    public final Issue getIssue(RecordID issueID)
    {
        return (Issue)getRecord(issueID, Issue.class);
    }

    /**
     * Returns the template.
     *
     * @param templateID
     *            the template to retrieve
     */
    public final Template getTemplate(RecordID templateID)
    {
        return (Template)getRecord(templateID, Template.class);
    }

    /**
     * Returns the given project.
     *
     * @param projectID
     *            the project to retrieve
     */
    public final Project getProject(RecordID projectID)
    {
        return (Project)getRecord(projectID, Project.class);
    }

    /**
     * Returns the named release.
     *
     * @param releaseID
     *            the release to retrieve
     */
    public final Release getRelease(RecordID releaseID)
    {
        return (Release)getRecord(releaseID, Release.class);
    }

    /**
     * Returns the history record.
     *
     * @param historyID
     *            the history to retrieve
     */
    public final History getHistory(RecordID historyID)
    {
        return (History)getRecord(historyID, History.class);
    }

    /**
     * Returns the comment.
     *
     * @param commentID
     *            the comment to retrieve
     */
    public final Comment getComment(RecordID commentID)
    {
        return (Comment)getRecord(commentID, Comment.class);
    }

    /**
     * Returns the iteration.
     *
     * @param iterationID
     *            the iteration to retrieve
     */
    public final Iteration getIteration(RecordID iterationID)
    {
        return (Iteration)getRecord(iterationID, Iteration.class);
    }
    
    /**
     * Returns the iteration stats.
     *
     * @param iterationStatsID
     *            the iteration stats to retrieve
     */
    public final IterationStats getIterationStats(RecordID iterationStatsID)
    {
        return (IterationStats)getRecord(iterationStatsID, IterationStats.class);
    }

    /**
     * Returns the message template.
     *
     * @param messageTemplateID
     *            the message template to retrieve
     */
    public final MessageTemplate getMessageTemplate(RecordID messageTemplateID)
    {
        return (MessageTemplate)getRecord(messageTemplateID, MessageTemplate.class);
    }

    /**
     * Returns the query.
     *
     * @param queryID
     *            the query to retrieve
     */
    public final Query getQuery(RecordID queryID)
    {
        return (Query)getRecord(queryID, Query.class);
    }

    /**
     * Returns the inquiry.
     *
     * @param inquiryID
     *            the inquiry to retrieve
     */
    public final Inquiry getInquiry(RecordID inquiryID)
    {
        return (Inquiry)getRecord(inquiryID, Inquiry.class);
    }

    /**
     * Returns the given report.
     *
     * @param reportID
     *            the report to retrieve
     */
    public final Report getReport(RecordID reportID)
    {
        return (Report)getRecord(reportID, Report.class);
    }

    /**
     * Returns the given state.
     *
     * @param stateID
     *            the state to retrieve
     */
    public final State getState(RecordID stateID)
    {
        return (State)getRecord(stateID, State.class);
    }

    /**
     * Returns the given subscription.
     *
     * @param subscriptionID
     *            the subscription to retrieve
     */
    public final Subscription getSubscription(RecordID subscriptionID)
    {
        return (Subscription)getRecord(subscriptionID, Subscription.class);
    }
    
    /**
     * Creates an issue of the given type and saves it to the database.
     */
    public final RecordID createIssue(String title, String description, TrackerDataObject.Type type, String state, RecordID userID, RecordID projectID, RecordID iterationID, RecordID releaseID, Importance importance, Date urgency, Integer timeEstimate, Severity severity, Frequency frequency, List<RecordID> dependencies, Map<String, String> customData)
    {
        Issue record = null;
        // Types are compared by identity, so the caller must pass one of the TYPE constants
        // itself. Any other type, including null, saves nothing and returns null.
        if (type == Defect.TYPE)
        {
            record = new Defect((RecordID) null);
            Defect defect = (Defect)record;
            // Severity and frequency are stored only on defects and are ignored for every other
            // type.
            defect.setSeverity(severity);
            defect.setFrequency(frequency);
        }
        else if (type ==  Task.TYPE)
        {
            record = new Task((RecordID) null);
        }
        else if (type == TestCase.TYPE)
        {
            record = new TestCase((RecordID) null);
        }
        else if (type == Impediment.TYPE)
        {
            record = new Impediment((RecordID) null);
        }
        else if (type ==  Support.TYPE)
        {
            record = new Support((RecordID) null);
        }
        else if (type ==  Topic.TYPE)
        {
            record = new Topic((RecordID) null);
        }
        else if (type == Story.TYPE)
        {
            record = new Story((RecordID) null);
        }
        if (record != null)
        {
            record.setName(title);
            record.setState(state);
            record.setDescription(description);
            record.setUserID(userID);
            record.setProjectID(projectID);
            record.setIterationID(iterationID);
            record.setReleaseID(releaseID);
            record.setImportance(importance);
            record.setUrgency(urgency);
            record.setTimeEstimate(timeEstimate);
            record.setDependencies(dependencies);

            // Custom data is copied one key at a time, and a null map leaves it unset.
            if (customData != null)
            {
                for (String key : customData.keySet())
                {
                    record.setCustomData(key, customData.get(key));
                }
            }

            return saveRecord(record);
        }
        return null;
    }

    /**
     * Saves the given template to the database
     */
    public final RecordID createTemplate(String title, String description, TrackerDataObject.Type type, RecordID projectID)
    {
        Template record = null;
        record = new Template();
        record.setName(title);
        record.setDescription(description);
        record.setIssueType(type);
        record.setProjectID(projectID);
        
        return saveRecord(record);
    }

    /**
     * Saves the given subtask to the database
     */
    public final RecordID createSubTask(String title, TrackerDataObject.Type type, RecordID userID, RecordID parentIssueID)
    {
        SubTask record = null;
        // Only Task, TestCase and Impediment can be subtasks, and any other type returns null
        // without saving.
        if (type == Task.TYPE)
        {
            record = new Task((RecordID) null);
        }
        else if (type == TestCase.TYPE)
        {
            record = new TestCase((RecordID) null);
        }
        else if (type == Impediment.TYPE)
        {
            record = new Impediment((RecordID) null);
        }
        if (record != null)
        {
            record.setName(title);
            record.setUserID(userID);
            record.setParentIssueID(parentIssueID);
            // New subtasks always start in the state named "Open", whatever states are configured
            // for the type.
            record.setState("Open");
            return saveRecord(record);
        }
        return null;
    }

    /**
     * Saves the given iteration to the database.
     */
    public RecordID createIteration(String title, String description, Date startDate, Date endDate, RecordID releaseID, RecordID projectID, Map<String, String> customData)
    {
        Iteration iteration = new Iteration(null);
        iteration.setName(title);
        iteration.setDescription(description);
        iteration.setStartDate(startDate);
        iteration.setEndDate(endDate);
        iteration.setReleaseID(releaseID);
        iteration.setProjectID(projectID);

        if (customData != null)
        {
            for (String key : customData.keySet())
            {
                iteration.setCustomData(key, customData.get(key));
            }
        }

        return saveRecord(iteration);
    }

    /**
     * Saves the given project to the database.
     */
    public final RecordID createProject(String title, String description, RecordID userID, String state, boolean closed, Importance priority, Integer timeEstimate, Date dueDate, TrackerDataObject.Type type, RecordID parentProjectID, Map<String, String> customData)
    {
        Project record = null;
        // Only the five project-like types are accepted, and anything else returns null without
        // saving.
        if (type == Project.TYPE)
        {
            record = new Project();
        }
        else if (type == Product.TYPE)
        {
            record = new Product();
        }
        else if (type == Component.TYPE)
        {
            record = new Component();
        }
        else if (type == Organization.TYPE)
        {
            record = new Organization();
        }
        else if (type == Forum.TYPE)
        {
            record = new Forum();
        }
        if (record != null)
        {
            record.setName(title);
            record.setDescription(description);
            record.setParentProjectID(parentProjectID);
            record.setUserID(userID);
            record.setState(state);
            record.setClosed(closed);
            record.setPriority(priority);
            record.setTimeEstimate(timeEstimate);
            record.setDueDate(dueDate);

            if (customData != null)
            {
                for (String key : customData.keySet())
                {
                    record.setCustomData(key, customData.get(key));
                }
            }
            return saveRecord(record);
        }
        return null;
    }

    /**
     * Saves the given release to the database.
     */
    public final RecordID createRelease(String title, String description, RecordID projectID, Date plannedDate, Date releasedDate, Map<String, String> customData)
    {
        Release record = new Release();
        record.setName(title);
        record.setDescription(description);
        record.setProjectID(projectID);
        record.setPlannedDate(plannedDate);
        record.setReleaseDate(releasedDate);

        if (customData != null)
        {
            for (String key : customData.keySet())
            {
                record.setCustomData(key, customData.get(key));
            }
        }

        return saveRecord(record);
    }

    /**
     * Saves the given report to the database.
     */
    public final RecordID createReport(String title, RecordID inquiryID, List<RecordID> sources, Report.TimeSpan timeSpan, Date startDate, Date endDate)
    {
        Report record = new Report();
        record.setName(title);
        record.setInquiryID(inquiryID);
        record.setQueries(sources);
        record.setTimeSpan(timeSpan);
        record.setStartDate(startDate);
        record.setEndDate(endDate);
        return saveRecord(record);
    }

    /**
     * Saves the given state to the database.
     */
    public final RecordID createState(String title, TrackerDataObject.Type type, State.Purpose purpose, List<String> nextStates)
    {
        State record = new State();
        record.setName(title);
        record.setRecordType(type);
        record.setPurpose(purpose);
        record.setNextStates(nextStates);
        return saveRecord(record);
    }

    /**
     * Saves the given query to the database.
     */
    public final RecordID createQuery(String title, IssueSearch issueSearch)
    {
        Query query = new Query(null);
        query.setName(title);
        // A null search produces a query with only a name.
        if (issueSearch != null)
        {
            query.setSearchText(issueSearch.getSearchText());
            query.setProjectIDs(issueSearch.getProjects());
            query.setIterationIDs(issueSearch.getIterations());
            query.setUserIDs(issueSearch.getUsers());
            query.setStates(issueSearch.getStates());
            query.setImportances(issueSearch.getImportances());
            query.setUrgencies(issueSearch.getUrgencies());
            query.setTypes(issueSearch.getTypes());
        }
        return saveRecord(query);
    }

    /**
     * Saves the given Inquiry to the database.
     */
    public final RecordID createInquiry(String title, List<Inquiry.Grouping> groupings, List<Inquiry.InquiryData> data)
    {
        Inquiry inquiry = new Inquiry(null);
        inquiry.setName(title);
        inquiry.setGrouping(groupings);
        inquiry.setReportData(data);
        return saveRecord(inquiry);
    }

    /**
     * Saves the given user to the database.
     */
    public final RecordID createUser(boolean enabled, String username, String name, String phone, String cell, String email, String instantMessenger, List<RecordID> roles, List<RecordID> assignedProjects, Map<String, String> customData)
    {
        User user = new User(null);
        user.setEnabled(enabled);
        user.setUsername(username);
        user.setName(name);
        user.setPhone(phone);
        user.setCell(cell);
        user.setEmail(email);
        user.setInstantMessenger(instantMessenger);
        user.setRoles(roles);
        user.setProjects(assignedProjects);

        if (customData != null)
        {
            for (String key : customData.keySet())
            {
                user.setCustomData(key, customData.get(key));
            }
        }

        return saveRecord(user);
    }

    /**
     * Saves the given role to the database.
     */
    public final RecordID createRole(String name, List<Permission> permissions)
    {
        Role role = new Role(null);
        role.setName(name);
        role.setPermissions(permissions);
        return saveRecord(role);
    }

    /**
     * Saves the given message template to the database.
     */
    public final RecordID createMessageTemplate(String title, String subject, String content, List<TrackerDataObject.Type> types, List<String> events)
    {
        MessageTemplate record = new MessageTemplate();
        record.setName(title);
        record.setSubject(subject);
        record.setContent(content);
        record.setTypes(types);
        record.setEvents(events);
        return saveRecord(record);
    }

    /**
     * Adds a comment to the database.
     *
     * @return the ID of the comment
     */
    public final RecordID createComment(RecordID recordID, String content)
    {
        Comment comment = new Comment(null);
        comment.setContent(content);
        comment.setCommentRecordID(recordID);
        return saveRecord(comment);
    }

    /**
     * Saves the attachment to the database.
     */
    public final RecordID createAttachment(RecordID recordID, String name, String description, String mimeType, int size, RecordID attachmentDataID)
    {
        Attachment attachment = new Attachment(null);
        attachment.setName(name);
        attachment.setDescription(description);
        attachment.setMimeType(mimeType);
        attachment.setSize(size);
        attachment.setAttachmentRecordID(recordID);
        attachment.setAttachmentDataID(attachmentDataID);
        return saveRecord(attachment);
    }

    /**
     * Saves the time log to the database.
     */
    public final RecordID createTimeLog(int elapsed, RecordID issueID, RecordID userID, Date date, Integer startTime, Integer endTime, String details)
    {
        Time time = new Time(null);
        time.setElapsed(elapsed);
        time.setIssueID(issueID);
        time.setDate(date);
        time.setStartTime(startTime);
        time.setEndTime(endTime);
        time.setName(details);
        return saveRecord(time);
    }
    
    /**
     * Marks the given record as deleted.
     *
     * @param recordID
     *            the ID to delete
     */
    public final void deleteRecord(RecordID recordID)
    {
        // Deletion is soft: the record is flagged and saved again. An ID that loads nothing is
        // ignored.
        Record record = getRecord(recordID);
        if (record != null)
        {
            record.setDeleted(true);
            saveRecord(record);
        }
    }
    
    /**
     * Gets the list of comment IDs for this record.
     *
     * @return the list of comment IDs
     */
    public final List<RecordID> getCommentList(RecordID recordID)
    {
        CommentSearch search = new CommentSearch();
        search.setRecordID(recordID);
        return findRecords(search);
    }

    /**
     * Gets the list of attachment IDs for this record.
     *
     * @return the list of attachment IDs
     */
    public final List<RecordID> getAttachmentList(RecordID recordID)
    {
        AttachmentSearch search = new AttachmentSearch();
        search.setRecordID(recordID);
        return findRecords(search);
    }

    /**
     * Gets the list of history IDs for this record.
     *
     * @return the list of history IDs
     */
    public final List<RecordID> getHistoryList(RecordID recordID)
    {
        HistorySearch search = new HistorySearch();
        search.setRecordID(recordID);
        return findRecords(search);
    }

    /**
     * Returns the list of issue IDs that match the specified query.
     *
     * @param issueSearch
     *            the issue query object
     */
    public final List<RecordID> getIssueList(IssueSearch issueSearch)
    {
        return findRecords(issueSearch);
    }
    
    /**
     * Returns the list of role IDs that match the specified query.
     *
     * @param roleSearch
     *            the role query object
     */
    public final List<RecordID> getRoleList(RoleSearch roleSearch)
    {
        return findRecords(roleSearch);
    }
    
    /**
     * Returns the list of iteration IDs that match the specified query.
     *
     * @param iterationSearch
     *            the iteration query object
     */
    public final List<RecordID> getIterationList(IterationSearch iterationSearch)
    {
        return findRecords(iterationSearch);
    }
    
    /**
     * Returns the list of iteration stats IDs that match the specified query.
     *
     * @param iterationStatsSearch
     *            the iteration stats query object
     */
    public final List<RecordID> getIterationStatsList(IterationStatsSearch iterationStatsSearch)
    {
        return findRecords(iterationStatsSearch);
    }
    
    /**
     * Returns the list of state IDs that match the specified query.
     *
     * @param statesSearch
     *            the states query object
     */
    public final List<RecordID> getStateList(StateSearch statesSearch)
    {
        // Results are cached per search for the life of this loader, and no method in this class
        // clears the cache, so states created or renamed after the first lookup of a given search
        // are not seen. A hit depends on how StateSearch behaves as a map key.
        if (!stateSearches.containsKey(statesSearch))
        {
            // On a miss, an unfiltered StateSearch loads every state record, and the name and type
            // filters are applied in memory below.
            StateSearch allStatesSearch = new StateSearch();
            List<Record> allStates = getRecords(findRecords(allStatesSearch));

            List<RecordID> foundStates = new ArrayList<RecordID>();
            for (Record record : allStates)
            {
                // Every record returned by the unfiltered StateSearch is cast to State, so that
                // search must yield only state records or this throws ClassCastException.
                State state = (State) record;
                boolean match = true;

                // A null name or null type in the search acts as a wildcard, so a search with
                // neither set matches every state.
                match = match && (statesSearch.getState() == null || statesSearch.getState().equals(state.getName()));
                match = match && (statesSearch.getStateType() == null || statesSearch.getStateType().equals(state.getRecordType()));
                
                if (match)
                {
                    foundStates.add(state.getID());
                }
            }
            stateSearches.put(statesSearch, foundStates);
        }
        // The cached list object itself is returned to every caller, so callers must treat it as
        // read-only or they change what later lookups see.
        return stateSearches.get(statesSearch);
    }

    /**
     * Returns the list of query IDs that match the specified query.
     *
     * @param querySearch
     *            the query search object
     */
    public final List<RecordID> getQueryList(QuerySearch querySearch)
    {
        return findRecords(querySearch);
    }

    /**
     * Returns the list of time IDs that match the specified query.
     *
     * @param timeSearch
     *            the query object
     */
    public final List<RecordID> getTimeList(TimeSearch timeSearch)
    {
        return findRecords(timeSearch);
    }

    /**
     * Returns the list of project IDs that match the specified query.
     *
     * @param projectSearch
     *            the query object
     */
    public final List<RecordID> getProjectList(ProjectSearch projectSearch)
    {
        return findRecords(projectSearch);
    }

    /**
     * Returns the list of release IDs that match the specified query.
     *
     * @param releaseSearch
     *            the query object
     */
    public final List<RecordID> getReleaseList(ReleaseSearch releaseSearch)
    {
        return findRecords(releaseSearch);
    }

    /**
     * Returns the list of user IDs that match the specified query.
     *
     * @param userSearch
     *            the query object
     */
    public final List<RecordID> getUserList(UserSearch userSearch)
    {
        return findRecords(userSearch);
    }

    /**
     * Returns the list of user statuses that match the specified query.
     *
     * @param userStatusSearch
     *            the query object
     */
    public final List<RecordID> getUserStatusList(UserStatusSearch userStatusSearch)
    {
        return findRecords(userStatusSearch);
    }

    /**
     * Returns the list of available users.
     */
    public List<RecordID> getUserList()
    {
        UserSearch search = new UserSearch();
        return getUserList(search);
    }

    /**
     * Returns the list of enabled users.
     */
    public List<RecordID> getAssignableUserList()
    {
        UserSearch search = new UserSearch();
        search.setByEnabled(true);
        return getUserList(search);
    }
    
    /**
     * Returns the list of available projects.
     */
    public List<RecordID> getProjectList()
    {
        ProjectSearch search = new ProjectSearch();
        return getProjectList(search);
    }

    /**
     * Returns the list of projects in a prepare or open state.
     */
    public List<RecordID> getAssignableProjectList()
    {
        ProjectSearch search = new ProjectSearch();
        List<String> projectStateList = getStates(getAvailableProjectTypes(), new State.Purpose[] {State.Purpose.PREPARE, State.Purpose.OPEN});
        search.setStates(projectStateList);
        return getProjectList(search);
    }

    /**
     * Returns all of the releases.
     */
    public List<RecordID> getReleaseList()
    {
        ReleaseSearch search = new ReleaseSearch();
        return getReleaseList(search);
    }

    /**
     * Returns the list of releases that are not yet released.
     */
    public List<RecordID> getAssignableReleaseList()
    {
        ReleaseSearch search = new ReleaseSearch();
        search.setExcludeReleased(true);
        return getReleaseList(search);
    }
    
    /**
     * Returns all of the iterations.
     */
    public List<RecordID> getIterationList()
    {
        IterationSearch search = new IterationSearch();
        return getIterationList(search);
    }

    /**
     * Returns the unfinished iterations plus those within 60 days of today.
     */
    public List<RecordID> getAssignableIterationList()
    {
        // Unfinished iterations come first, then those in the date window from 60 days back to 60
        // days ahead. The linked set drops repeats and keeps that order.
        IterationSearch search = new IterationSearch();
        search.setExcludeFinished(true);
        LinkedHashSet<RecordID> iterations = new LinkedHashSet<RecordID>(getIterationList(search));
        search = new IterationSearch();
        search.setStartDate(DateUtil.startOfDaysAgo(60));
        search.setEndDate(DateUtil.startOfDaysFromNow(60));
        iterations.addAll(getIterationList(search));
        return new ArrayList<RecordID>(iterations);
    }

    /**
     * Returns the list of available queries for the current user.
     */
    public List<RecordID> getQueryList()
    {
        QuerySearch search = new QuerySearch();
        search.setUserID(getCurrentUserID());
        return getQueryList(search);
    }

    /**
     * Returns the list of state names for the given types and purposes.
     *
     * @param types
     *            the record types
     * @param purposes
     *            the state purposes to include
     * @return the distinct state names
     */
    public final List<String> getStates(TrackerDataObject.Type[] types, State.Purpose[] purposes)
    {
        StateSearch stateSearch = new StateSearch();
        List<RecordID> stateIDs = new ArrayList<RecordID>();
        // State IDs are collected per type in the order the types are given, so the resulting
        // names follow that order.
        for (TrackerDataObject.Type type : types)
        {
            stateSearch = new StateSearch();
            stateSearch.setStateType(type);
            stateIDs.addAll(getStateList(stateSearch));
        }
        List<String> states = new ArrayList<String>();
        List<Record> recordStates = loadRecords(stateIDs);
        for (Record recordState : recordStates)
        {
            State state = (State) recordState;
            for (State.Purpose purpose : purposes)
            {
                if (state.getPurpose() == purpose)
                {
                    // Names are kept once even when states of several types share them. The break
                    // stops checking further purposes once the state has been added.
                    if (!states.contains(state.getName()))
                    {
                        states.add(state.getName());
                        break;
                    }
                }
            }
        }

        return states;
    }
    
    /**
     * Retrieves the current iteration
     *
     * @return the ID of the containing Iteration
     */
    public final RecordID getCurrentIterationID()
    {
        IterationSearch search = new IterationSearch();
        // The time of day is fixed at 12:00:00.000 local time, so every call on the same day
        // searches with the same instant. Passing that instant as both start and end selects
        // iterations around today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        search.setStartDate(calendar.getTime());
        search.setEndDate(calendar.getTime());
        List<RecordID> currentIterationList = getIterationList(search);
        if (currentIterationList != null && currentIterationList.size() > 0)
        {
            // If several iterations match, the first one returned by the search is used.
            return currentIterationList.get(0);
        }
        return null;
    }
    
    /**
     * Returns the project itself followed by its direct sub projects.
     * 
     * @param projectID
     *            the ID of the parent project
     * @return the list of project IDs
     */
    public final List<RecordID> findSubProjects(RecordID projectID)
    {
        List<RecordID> projectList = new ArrayList<RecordID>();
        // The parent comes first, followed only by direct children. Grandchildren are not
        // included.
        projectList.add(projectID);

        ProjectSearch search = new ProjectSearch();
        search.setParentProjectID(projectID);
        projectList.addAll(findRecords(search));

        return projectList;
    }

    /**
     * Returns the ID of the user status for the given user. Returns null if
     * none was found.
     * 
     * @param userID
     *            the ID of the user
     * @return the ID of the user status, or null
     */
    public final RecordID lookupUserStatusID(RecordID userID)
    {
        // find the user status object
        UserStatusSearch search = new UserStatusSearch();
        search.setUserID(userID);
        List<RecordID> records = getUserStatusList(search);

        // check for known user
        if (records.size() > 0)
        {
            // If several statuses exist for the user, the first one found is used.
            return records.get(0);
        }
        return null;
    }

    /**
     * Helper method to determine if the record is a root node for a tree. It
     * is a root node if its parent is not in the search list.
     * 
     * @param recordID
     *            The ID of the record being checked
     * @param searchList
     *            The IDs of the records that were found based on the search parameters
     * @return true if the record is a root node for the tree, otherwise false
     */
    public final boolean isRootNode(RecordID recordID, Collection<RecordID> searchList)
    {
        Record obj = getRecord(recordID);

        // A null or unrecognised record falls through to the last branch and counts as a root.
        if (obj instanceof Project)
        {
            Project project = (Project)obj;
            if (project.getParentProjectID() == null || !searchList.contains(project.getParentProjectID()))
            {
                return true;
            }
        }
        else if (obj instanceof Issue)
        {
            Issue issue = (Issue)obj;

            // An issue that is not a subtask is always a root. A subtask is a root only when its
            // parent is absent from the list.
            if (!(issue instanceof SubTask))
            {
                return true;
            }
            SubTask task = (SubTask)issue;
            if (task.getParentIssueID() == null || !searchList.contains(task.getParentIssueID()))
            {
                return true;
            }
        }
        else if (obj instanceof Iteration)
        {
            Iteration iteration = (Iteration)obj;
            // An iteration sits under its release, so it is a root only when it has no release or
            // the release is not in the list.
            if (iteration.getReleaseID() == null || !searchList.contains(iteration.getReleaseID()))
            {
                return true;
            }
        }
        else if (obj instanceof Release)
        {
            return true;
        }
        else if (obj instanceof User)
        {
            return true;
        }
        else
        {
            return true;
        }
        return false;
    }
}
