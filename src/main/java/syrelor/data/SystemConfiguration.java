/*
 * Stores system-wide tracker settings as one tracker data object whose values live in fields
 * registered statically through TrackerDataField.Field.defineField. The constructor passes every
 * descriptor to initFields, and the typed getters and setters below read and write those fields
 * through the inherited getField and setField. Boolean switches and two integer counts are stored
 * as plain values. The five custom-data-field lists are stored as lists of JSON strings: setters
 * encode CustomDataField objects into those strings, and getters decode them again on every call.
 * CustomDataField also carries static helpers that turn single values into strings and back.
 */
package syrelor.data;

import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every accessor here goes through the inherited field storage rather than Java instance fields,
 * so a setting exists only if its descriptor was passed to initFields in the constructor.
 */
public class SystemConfiguration extends TrackerDataObject {
	
	/**
	 * The constructor passes this descriptor to the superclass, which ties every instance to the
	 * single type registered under the name "SystemConfiguration".
	 */
	public static final TrackerDataObject.Type TYPE;
	static {
		TYPE = TrackerDataObject.Type.defineType("SystemConfiguration", SystemConfiguration.class, CommonString.SYSTEM_CONFIGURATION, null);
	}
	
	/**
	 * Each static block from here on builds one descriptor from a storage name, a label and a
	 * description taken from CommonString, two false flags, a converter and a trailing value. The
	 * boolean getters cast getField's result to Boolean and unbox it, so every field using
	 * CONVERT_BOOLEAN is expected to hold a Boolean.
	 */
	public static final TrackerDataField.Field CONFIG_USE_SUB_TASK_PARENT_ITERATION;
	static {
		CONFIG_USE_SUB_TASK_PARENT_ITERATION = TrackerDataField.Field.defineField("configUseSubTaskParentIteration", CommonString.CONFIG_USE_SUB_TASK_PARENT_ITERATION, 
				CommonString.CONFIG_DESCRIPTION_USE_SUB_TASK_PARENT_ITERATION, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_STATE_PROGRESSION;
	static {
		CONFIG_USE_STATE_PROGRESSION = TrackerDataField.Field.defineField("configUseStateProgression", CommonString.CONFIG_USE_STATE_PROGRESSION, 
				CommonString.CONFIG_DESCRIPTION_USE_STATE_PROGRESSION, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_ESTIMATE_SUMMATION;
	static {
		CONFIG_USE_ISSUE_ESTIMATE_SUMMATION = TrackerDataField.Field.defineField("configUseIssueEstimateSummation", CommonString.CONFIG_USE_ISSUE_ESTIMATE_SUMMATION, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_ESTIMATE_SUMMATION, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_FORUMS_AND_TOPICS;
	static {
		CONFIG_USE_FORUMS_AND_TOPICS = TrackerDataField.Field.defineField("configUseForumsAndTopics", CommonString.CONFIG_USE_FORUMS_AND_TOPICS, 
				CommonString.CONFIG_DESCRIPTION_USE_FORUMS_AND_TOPICS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_TEST_CASES;
	static {
		CONFIG_USE_TEST_CASES = TrackerDataField.Field.defineField("configUseTestCases", CommonString.CONFIG_USE_TEST_CASES, 
				CommonString.CONFIG_DESCRIPTION_USE_TEST_CASES, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_IMPEDIMENTS;
	static {
		CONFIG_USE_IMPEDIMENTS = TrackerDataField.Field.defineField("configUseImpediments", CommonString.CONFIG_USE_IMPEDIMENTS, 
				CommonString.CONFIG_DESCRIPTION_USE_IMPEDIMENTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_SUPPORTS;
	static {
		CONFIG_USE_SUPPORTS = TrackerDataField.Field.defineField("configUseSupports", CommonString.CONFIG_USE_SUPPORTS, 
				CommonString.CONFIG_DESCRIPTION_USE_SUPPORTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_DEFECTS;
	static {
		CONFIG_USE_DEFECTS = TrackerDataField.Field.defineField("configUseDefects", CommonString.CONFIG_USE_DEFECTS, 
				CommonString.CONFIG_DESCRIPTION_USE_DEFECTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_TASKS;
	static {
		CONFIG_USE_TASKS = TrackerDataField.Field.defineField("configUseTasks", CommonString.CONFIG_USE_TASKS, 
				CommonString.CONFIG_DESCRIPTION_USE_TASKS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_SUB_TASKS;
	static {
		CONFIG_USE_SUB_TASKS = TrackerDataField.Field.defineField("configUseSubTasks", CommonString.CONFIG_USE_SUB_TASKS, 
				CommonString.CONFIG_DESCRIPTION_USE_SUB_TASKS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_STORIES;
	static {
		CONFIG_USE_STORIES = TrackerDataField.Field.defineField("configUseStories", CommonString.CONFIG_USE_STORIES, 
				CommonString.CONFIG_DESCRIPTION_USE_STORIES, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_COMPONENTS;
	static {
		CONFIG_USE_COMPONENTS = TrackerDataField.Field.defineField("configUseComponents", CommonString.CONFIG_USE_COMPONENTS, 
				CommonString.CONFIG_DESCRIPTION_USE_COMPONENTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ORGANIZATIONS;
	static {
		CONFIG_USE_ORGANIZATIONS = TrackerDataField.Field.defineField("configUseOrganizations", CommonString.CONFIG_USE_ORGANIZATIONS, 
				CommonString.CONFIG_DESCRIPTION_USE_ORGANIZATIONS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_PRODUCTS;
	static {
		CONFIG_USE_PRODUCTS = TrackerDataField.Field.defineField("configUseProducts", CommonString.CONFIG_USE_PRODUCTS, 
				CommonString.CONFIG_DESCRIPTION_USE_PRODUCTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_PROJECTS;
	static {
		CONFIG_USE_PROJECTS = TrackerDataField.Field.defineField("configUseProjects", CommonString.CONFIG_USE_PROJECTS, 
				CommonString.CONFIG_DESCRIPTION_USE_PROJECTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	/**
	 * The feature-level switches that follow use the same converter and the same pattern,
	 * differing only in their names, CommonString entries and trailing values.
	 */
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_PROJECTS;
	static {
		CONFIG_USE_FEATURE_PROJECTS = TrackerDataField.Field.defineField("configUseFeatureProjects", CommonString.CONFIG_USE_FEATURE_PROJECTS, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_PROJECTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	/**
	 * Its getter and setter are named useProjectDependencies and setUseProjectDependencies,
	 * without the Feature part that the constant carries.
	 */
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES;
	static {
		CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES = TrackerDataField.Field.defineField("configUseFeatureProjectDependencies", CommonString.CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_PROJECT_DEPENDENCIES, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_ITERATIONS;
	static {
		CONFIG_USE_FEATURE_ITERATIONS = TrackerDataField.Field.defineField("configUseFeatureIterations", CommonString.CONFIG_USE_FEATURE_ITERATIONS, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_ITERATIONS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_RELEASES;
	static {
		CONFIG_USE_FEATURE_RELEASES = TrackerDataField.Field.defineField("configUseFeatureReleases", CommonString.CONFIG_USE_FEATURE_RELEASES, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_RELEASES, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_REPORTS;
	static {
		CONFIG_USE_FEATURE_REPORTS = TrackerDataField.Field.defineField("configUseFeatureReports", CommonString.CONFIG_USE_FEATURE_REPORTS, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_REPORTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_TIME_TRACKING;
	static {
		CONFIG_USE_FEATURE_TIME_TRACKING = TrackerDataField.Field.defineField("configUseFeatureTimeTracking", CommonString.CONFIG_USE_FEATURE_TIME_TRACKING, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_TIME_TRACKING, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_STATUS_MONITORING;
	static {
		CONFIG_USE_FEATURE_STATUS_MONITORING = TrackerDataField.Field.defineField("configUseFeatureStatusMonitoring", CommonString.CONFIG_USE_FEATURE_STATUS_MONITORING, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_STATUS_MONITORING, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS;
	static {
		CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS = TrackerDataField.Field.defineField("configUseFeatureEmailNotifications", CommonString.CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS, 
				CommonString.CONFIG_DESCRIPTION_USE_FEATURE_EMAIL_NOTIFICATIONS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_COMMENTS;
	static {
		CONFIG_USE_COMMENTS = TrackerDataField.Field.defineField("configUseComments", CommonString.CONFIG_USE_COMMENTS, 
				CommonString.CONFIG_DESCRIPTION_USE_COMMENTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ATTACHMENTS;
	static {
		CONFIG_USE_ATTACHMENTS = TrackerDataField.Field.defineField("configUseAttachments", CommonString.CONFIG_USE_ATTACHMENTS, 
				CommonString.CONFIG_DESCRIPTION_USE_ATTACHMENTS, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_STATES;
	static {
		CONFIG_USE_ISSUE_STATES = TrackerDataField.Field.defineField("configUseIssueStates", CommonString.CONFIG_USE_ISSUE_STATES, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_STATES, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_DEPENDENCIES;
	static {
		CONFIG_USE_ISSUE_DEPENDENCIES = TrackerDataField.Field.defineField("configUseIssueDependencies", CommonString.CONFIG_USE_ISSUE_DEPENDENCIES, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_DEPENDENCIES, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_URGENCY;
	static {
		CONFIG_USE_ISSUE_URGENCY = TrackerDataField.Field.defineField("configUseIssueUrgency", CommonString.CONFIG_USE_ISSUE_URGENCY, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_URGENCY, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_URGENCY_DUE_DATE;
	static {
		CONFIG_USE_ISSUE_URGENCY_DUE_DATE = TrackerDataField.Field.defineField("configUseIssueUrgencyDueDate", CommonString.CONFIG_USE_ISSUE_URGENCY_DUE_DATE, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_URGENCY_DUE_DATE, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_IMPORTANCE;
	static {
		CONFIG_USE_ISSUE_IMPORTANCE = TrackerDataField.Field.defineField("configUseIssueImportance", CommonString.CONFIG_USE_ISSUE_IMPORTANCE, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_IMPORTANCE, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_USER;
	static {
		CONFIG_USE_ISSUE_USER = TrackerDataField.Field.defineField("configUseIssueUser", CommonString.CONFIG_USE_ISSUE_USER, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_USER, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_UNIT_TESTED;
	static {
		CONFIG_USE_ISSUE_UNIT_TESTED = TrackerDataField.Field.defineField("configUseIssueUnitTested", CommonString.CONFIG_USE_ISSUE_UNIT_TESTED, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_UNIT_TESTED, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_TIME_ESTIMATE;
	static {
		CONFIG_USE_ISSUE_TIME_ESTIMATE = TrackerDataField.Field.defineField("configUseIssueTimeEstimate", CommonString.CONFIG_USE_ISSUE_TIME_ESTIMATE, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_TIME_ESTIMATE, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	/**
	 * The storage name is the plural "configUseIssueReleases", unlike the singular constant, so
	 * any lookup by storage name must use that exact spelling.
	 */
	public static final TrackerDataField.Field CONFIG_USE_ISSUE_RELEASE;
	static {
		CONFIG_USE_ISSUE_RELEASE = TrackerDataField.Field.defineField("configUseIssueReleases", CommonString.CONFIG_USE_ISSUE_RELEASE, 
				CommonString.CONFIG_DESCRIPTION_USE_ISSUE_RELEASE, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	/**
	 * The storage name inserts "Issue" ("configUseIssueDefectSeverity") even though the constant
	 * and its accessors omit it. The frequency field below follows the same pattern.
	 */
	public static final TrackerDataField.Field CONFIG_USE_DEFECT_SEVERITY;
	static {
		CONFIG_USE_DEFECT_SEVERITY = TrackerDataField.Field.defineField("configUseIssueDefectSeverity", CommonString.CONFIG_USE_DEFECT_SEVERITY, 
				CommonString.CONFIG_DESCRIPTION_USE_DEFECT_SEVERITY, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_DEFECT_FREQUENCY;
	static {
		CONFIG_USE_DEFECT_FREQUENCY = TrackerDataField.Field.defineField("configUseIssueDefectFrequency", CommonString.CONFIG_USE_DEFECT_FREQUENCY, 
				CommonString.CONFIG_DESCRIPTION_USE_DEFECT_FREQUENCY, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	}
	public static final TrackerDataField.Field CONFIG_USE_SUB_TASK_COMPLETE_DATA;
	static {
		CONFIG_USE_SUB_TASK_COMPLETE_DATA = TrackerDataField.Field.defineField("configUseSubTaskCompleteData", CommonString.CONFIG_USE_SUB_TASK_COMPLETE_DATA, 
				CommonString.CONFIG_DESCRIPTION_USE_SUB_TASK_COMPLETE_DATA, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	}
	/**
	 * Uses the integer converter with trailing value 8. getHoursInDay casts the stored value to
	 * Integer and unboxes it.
	 */
	public static final TrackerDataField.Field CONFIG_HOURS_IN_DAY;
	static {
		CONFIG_HOURS_IN_DAY = TrackerDataField.Field.defineField("configHoursInDay", CommonString.CONFIG_HOURS_IN_DAY, 
				CommonString.CONFIG_DESCRIPTION_HOURS_IN_DAY, false, false, TrackerDataField.CONVERT_INTEGER, new Integer(8));
	}
	public static final TrackerDataField.Field CONFIG_DAYS_TO_SHOW_OLD_ISSUES;
	static {
		CONFIG_DAYS_TO_SHOW_OLD_ISSUES = TrackerDataField.Field.defineField("configDaysToShowOldIssues", CommonString.CONFIG_DAYS_TO_SHOW_OLD_ISSUES, 
				CommonString.CONFIG_DESCRIPTION_DAYS_TO_SHOW_OLD_ISSUES, false, false, TrackerDataField.CONVERT_INTEGER, new Integer(10));
	}

	/**
	 * Each custom-data-field setting holds a list of JSON strings rather than objects. Its
	 * trailing value is null, and decodeCustomDataFields turns a null list into an empty result.
	 */
	public static final TrackerDataField.Field CONFIG_ISSUE_CUSTOM_DATA_FIELDS;
	static {
		CONFIG_ISSUE_CUSTOM_DATA_FIELDS = TrackerDataField.Field.defineField("configIssueCustomDataFields", CommonString.CONFIG_ISSUE_CUSTOM_DATA_FIELDS, 
				CommonString.CONFIG_DESCRIPTION_ISSUE_CUSTOM_DATA_FIELDS, false, false, TrackerDataField.CONVERT_LIST_STRING, null);
	}
	public static final TrackerDataField.Field CONFIG_PROJECT_CUSTOM_DATA_FIELDS;
	static {
		CONFIG_PROJECT_CUSTOM_DATA_FIELDS = TrackerDataField.Field.defineField("configProjectCustomDataFields", CommonString.CONFIG_PROJECT_CUSTOM_DATA_FIELDS, 
				CommonString.CONFIG_DESCRIPTION_PROJECT_CUSTOM_DATA_FIELDS, false, false, TrackerDataField.CONVERT_LIST_STRING, null);
	}
	public static final TrackerDataField.Field CONFIG_RELEASE_CUSTOM_DATA_FIELDS;
	static {
		CONFIG_RELEASE_CUSTOM_DATA_FIELDS = TrackerDataField.Field.defineField("configReleaseCustomDataFields", CommonString.CONFIG_RELEASE_CUSTOM_DATA_FIELDS, 
				CommonString.CONFIG_DESCRIPTION_RELEASE_CUSTOM_DATA_FIELDS, false, false, TrackerDataField.CONVERT_LIST_STRING, null);
	}
	public static final TrackerDataField.Field CONFIG_ITERATION_CUSTOM_DATA_FIELDS;
	static {
		CONFIG_ITERATION_CUSTOM_DATA_FIELDS = TrackerDataField.Field.defineField("configIterationCustomDataFields", CommonString.CONFIG_ITERATION_CUSTOM_DATA_FIELDS, 
				CommonString.CONFIG_DESCRIPTION_ITERATION_CUSTOM_DATA_FIELDS, false, false, TrackerDataField.CONVERT_LIST_STRING, null);
	}
	public static final TrackerDataField.Field CONFIG_USER_CUSTOM_DATA_FIELDS;
	static {
		CONFIG_USER_CUSTOM_DATA_FIELDS = TrackerDataField.Field.defineField("configUserCustomDataFields", CommonString.CONFIG_USER_CUSTOM_DATA_FIELDS, 
				CommonString.CONFIG_DESCRIPTION_USER_CUSTOM_DATA_FIELDS, false, false, TrackerDataField.CONVERT_LIST_STRING, null);
	}
	
	/**
	 * Registers each of the 44 descriptors declared above exactly once: 37 booleans, 2 integers
	 * and 5 string lists. A new setting needs both a static descriptor and an entry in this array
	 * before its accessors can read it.
	 */
	public SystemConfiguration() {
		super(TYPE);
		// The order here differs from the declaration order; for example, SUB_TASK_COMPLETE_DATA
		// is second here but declared last among the booleans. Whatever order initFields relies on
		// is this array's order.
		this.initFields(new TrackerDataField.Field[] { CONFIG_USE_SUB_TASK_PARENT_ITERATION, CONFIG_USE_SUB_TASK_COMPLETE_DATA, CONFIG_USE_STATE_PROGRESSION, CONFIG_USE_ISSUE_ESTIMATE_SUMMATION, CONFIG_USE_FORUMS_AND_TOPICS,
				CONFIG_USE_TEST_CASES, CONFIG_USE_IMPEDIMENTS, CONFIG_USE_SUPPORTS, CONFIG_USE_DEFECTS, CONFIG_USE_TASKS, CONFIG_USE_SUB_TASKS, CONFIG_USE_STORIES, CONFIG_USE_COMPONENTS, 
				CONFIG_USE_ORGANIZATIONS, CONFIG_USE_PRODUCTS, CONFIG_USE_PROJECTS, CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES, CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS, 
				CONFIG_USE_FEATURE_PROJECTS, CONFIG_USE_FEATURE_ITERATIONS, CONFIG_USE_FEATURE_RELEASES, CONFIG_USE_FEATURE_REPORTS, CONFIG_USE_FEATURE_TIME_TRACKING, CONFIG_USE_FEATURE_STATUS_MONITORING, 
				CONFIG_USE_COMMENTS, CONFIG_USE_ATTACHMENTS, CONFIG_USE_ISSUE_STATES, CONFIG_USE_ISSUE_DEPENDENCIES, CONFIG_USE_ISSUE_URGENCY, CONFIG_USE_ISSUE_URGENCY_DUE_DATE,
				CONFIG_USE_ISSUE_IMPORTANCE, CONFIG_USE_ISSUE_USER, CONFIG_USE_ISSUE_UNIT_TESTED, CONFIG_USE_ISSUE_TIME_ESTIMATE, CONFIG_USE_ISSUE_RELEASE, CONFIG_USE_DEFECT_SEVERITY, 
				CONFIG_USE_DEFECT_FREQUENCY, CONFIG_HOURS_IN_DAY, CONFIG_DAYS_TO_SHOW_OLD_ISSUES, CONFIG_ISSUE_CUSTOM_DATA_FIELDS, CONFIG_PROJECT_CUSTOM_DATA_FIELDS,
				CONFIG_RELEASE_CUSTOM_DATA_FIELDS, CONFIG_ITERATION_CUSTOM_DATA_FIELDS, CONFIG_USER_CUSTOM_DATA_FIELDS });
	}
	
	/**
	 * Each boolean getter unboxes whatever getField returns for its descriptor, so a stored value
	 * that is not a Boolean fails here with a cast exception.
	 */
	public boolean useSubTaskParentIteration() { return (Boolean) this.getField(CONFIG_USE_SUB_TASK_PARENT_ITERATION); }
	public boolean useSubTaskCompleteData() { return (Boolean) this.getField(CONFIG_USE_SUB_TASK_COMPLETE_DATA); }
	public boolean useStateProgression() { return (Boolean) this.getField(CONFIG_USE_STATE_PROGRESSION); }
	public boolean useIssueEstimateSummation() { return (Boolean) this.getField(CONFIG_USE_ISSUE_ESTIMATE_SUMMATION); }
	public boolean useForumsAndTopics() { return (Boolean) this.getField(CONFIG_USE_FORUMS_AND_TOPICS); }
	public boolean useTestCases() { return (Boolean) this.getField(CONFIG_USE_TEST_CASES); }
	public boolean useImpediments() { return (Boolean) this.getField(CONFIG_USE_IMPEDIMENTS); }
	public boolean useSupports() { return (Boolean) this.getField(CONFIG_USE_SUPPORTS); }
	public boolean useDefects() { return (Boolean) this.getField(CONFIG_USE_DEFECTS); }
	public boolean useTasks() { return (Boolean) this.getField(CONFIG_USE_TASKS); }
	public boolean useSubTasks() { return (Boolean) this.getField(CONFIG_USE_SUB_TASKS); }
	public boolean useStories() { return (Boolean) this.getField(CONFIG_USE_STORIES); }
	public boolean useComponents() { return (Boolean) this.getField(CONFIG_USE_COMPONENTS); }
	public boolean useOrganizations() { return (Boolean) this.getField(CONFIG_USE_ORGANIZATIONS); }
	public boolean useProducts() { return (Boolean) this.getField(CONFIG_USE_PRODUCTS); }
	public boolean useProjects() { return (Boolean) this.getField(CONFIG_USE_PROJECTS); }
	/**
	 * Reads CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES, which is the only descriptor behind this
	 * differently named getter.
	 */
	public boolean useProjectDependencies() { return (Boolean) this.getField(CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES); }
	public boolean useFeatureProjects() { return (Boolean) this.getField(CONFIG_USE_FEATURE_PROJECTS); }
	public boolean useFeatureIterations() { return (Boolean) this.getField(CONFIG_USE_FEATURE_ITERATIONS); }
	public boolean useFeatureReleases() { return (Boolean) this.getField(CONFIG_USE_FEATURE_RELEASES); }
	public boolean useFeatureReports() { return (Boolean) this.getField(CONFIG_USE_FEATURE_REPORTS); }
	public boolean useFeatureTimeTracking() { return (Boolean) this.getField(CONFIG_USE_FEATURE_TIME_TRACKING); }
	public boolean useFeatureEmailNotifications() { return (Boolean) this.getField(CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS); }
	public boolean useFeatureStatusMonitoring() { return (Boolean) this.getField(CONFIG_USE_FEATURE_STATUS_MONITORING); }
	public boolean useComments() { return (Boolean) this.getField(CONFIG_USE_COMMENTS); }
	public boolean useAttachments() { return (Boolean) this.getField(CONFIG_USE_ATTACHMENTS); }
	public boolean useIssueStates() { return (Boolean) this.getField(CONFIG_USE_ISSUE_STATES); }
	public boolean useIssueDependencies() { return (Boolean) this.getField(CONFIG_USE_ISSUE_DEPENDENCIES); }
	public boolean useIssueUrgency() { return (Boolean) this.getField(CONFIG_USE_ISSUE_URGENCY); }
	public boolean useIssueUrgencyDueDate() { return (Boolean) this.getField(CONFIG_USE_ISSUE_URGENCY_DUE_DATE); }
	public boolean useIssueImportance() { return (Boolean) this.getField(CONFIG_USE_ISSUE_IMPORTANCE); }
	public boolean useIssueUser() { return (Boolean) this.getField(CONFIG_USE_ISSUE_USER); }
	public boolean useIssueRelease() { return (Boolean) this.getField(CONFIG_USE_ISSUE_RELEASE); }
	public boolean useIssueUnitTested() { return (Boolean) this.getField(CONFIG_USE_ISSUE_UNIT_TESTED); }
	public boolean useIssueTimeEstimate() { return (Boolean) this.getField(CONFIG_USE_ISSUE_TIME_ESTIMATE); }
	public boolean useDefectSeverity() { return (Boolean) this.getField(CONFIG_USE_DEFECT_SEVERITY); }
	public boolean useDefectFrequency() { return (Boolean) this.getField(CONFIG_USE_DEFECT_FREQUENCY); }
	
	/**
	 * Both integer getters unbox the stored Integer. For example, a stored 8 hours per day comes
	 * back as the primitive 8.
	 */
	public int getHoursInDay() { return (Integer) this.getField(CONFIG_HOURS_IN_DAY); }
	public int getDaysToShowOldIssues() { return (Integer) this.getField(CONFIG_DAYS_TO_SHOW_OLD_ISSUES); }
	
	/**
	 * Decodes the stored JSON strings into new CustomDataField objects on every call. Changing the
	 * returned list leaves the stored setting untouched until the list is passed back to the
	 * matching setter.
	 */
	@SuppressWarnings("unchecked")
	public List<CustomDataField> getIssueCustomDataFields() { return this.decodeCustomDataFields((List<String>) this.getField(CONFIG_ISSUE_CUSTOM_DATA_FIELDS)); }
	@SuppressWarnings("unchecked") 
	public List<CustomDataField> getProjectCustomDataFields() { return this.decodeCustomDataFields((List<String>) this.getField(CONFIG_PROJECT_CUSTOM_DATA_FIELDS)); }
	@SuppressWarnings("unchecked") 
	public List<CustomDataField> getReleaseCustomDataFields() { return this.decodeCustomDataFields((List<String>) this.getField(CONFIG_RELEASE_CUSTOM_DATA_FIELDS)); }
	@SuppressWarnings("unchecked") 
	public List<CustomDataField> getIterationCustomDataFields() { return this.decodeCustomDataFields((List<String>) this.getField(CONFIG_ITERATION_CUSTOM_DATA_FIELDS)); }
	@SuppressWarnings("unchecked") 
	public List<CustomDataField> getUserCustomDataFields() { return this.decodeCustomDataFields((List<String>) this.getField(CONFIG_USER_CUSTOM_DATA_FIELDS)); }
	
	/**
	 * Each boolean setter autoboxes its argument and writes it to the one descriptor named in its
	 * body. The setters are independent: none of them touches another switch.
	 */
	public void setUseSubTaskParentIteration(boolean option) { this.setField(CONFIG_USE_SUB_TASK_PARENT_ITERATION, option); }
	public void setUseSubTaskCompleteData(boolean option) { this.setField(CONFIG_USE_SUB_TASK_COMPLETE_DATA, option); }
	public void setUseStateProgression(boolean option) { this.setField(CONFIG_USE_STATE_PROGRESSION, option); }
	public void setUseIssueEstimateSummation(boolean option) { this.setField(CONFIG_USE_ISSUE_ESTIMATE_SUMMATION, option); }
	public void setUseForumsAndTopics(boolean option) { this.setField(CONFIG_USE_FORUMS_AND_TOPICS, option); }
	public void setUseTestCases(boolean option) { this.setField(CONFIG_USE_TEST_CASES, option); }
	public void setUseImpediments(boolean option) { this.setField(CONFIG_USE_IMPEDIMENTS, option); }
	public void setUseSupports(boolean option) { this.setField(CONFIG_USE_SUPPORTS, option); }
	public void setUseDefects(boolean option) { this.setField(CONFIG_USE_DEFECTS, option); }
	public void setUseTasks(boolean option) { this.setField(CONFIG_USE_TASKS, option); }
	public void setUseSubTasks(boolean option) { this.setField(CONFIG_USE_SUB_TASKS, option); }
	public void setUseStories(boolean option) { this.setField(CONFIG_USE_STORIES, option); }
	public void setUseComponents(boolean option) { this.setField(CONFIG_USE_COMPONENTS, option); }
	public void setUseOrganizations(boolean option) { this.setField(CONFIG_USE_ORGANIZATIONS, option); }
	public void setUseProducts(boolean option) { this.setField(CONFIG_USE_PRODUCTS, option); }
	public void setUseProjects(boolean option) { this.setField(CONFIG_USE_PROJECTS, option); }
	/**
	 * Writes CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES, the same descriptor that
	 * useProjectDependencies reads.
	 */
	public void setUseProjectDependencies(boolean option) { this.setField(CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES, option); }
	public void setUseFeatureProjects(boolean option) { this.setField(CONFIG_USE_FEATURE_PROJECTS, option); }
	public void setUseFeatureIterations(boolean option) { this.setField(CONFIG_USE_FEATURE_ITERATIONS, option); }
	public void setUseFeatureReleases(boolean option) { this.setField(CONFIG_USE_FEATURE_RELEASES, option); }
	public void setUseFeatureReports(boolean option) { this.setField(CONFIG_USE_FEATURE_REPORTS, option); }
	public void setUseFeatureTimeTracking(boolean option) { this.setField(CONFIG_USE_FEATURE_TIME_TRACKING, option); }
	public void setUseFeatureEmailNotifications(boolean option) { this.setField(CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS, option); }
	public void setUseFeatureStatusMonitoring(boolean option) { this.setField(CONFIG_USE_FEATURE_STATUS_MONITORING, option); }
	public void setUseComments(boolean option) { this.setField(CONFIG_USE_COMMENTS, option); }
	public void setUseAttachments(boolean option) { this.setField(CONFIG_USE_ATTACHMENTS, option); }
	public void setUseIssueStates(boolean option) { this.setField(CONFIG_USE_ISSUE_STATES, option); }
	public void setUseIssueDependencies(boolean option) { this.setField(CONFIG_USE_ISSUE_DEPENDENCIES, option); }
	public void setUseIssueUrgency(boolean option) { this.setField(CONFIG_USE_ISSUE_URGENCY, option); }
	public void setUseIssueUrgencyDueDate(boolean option) { this.setField(CONFIG_USE_ISSUE_URGENCY_DUE_DATE, option); }
	public void setUseIssueImportance(boolean option) { this.setField(CONFIG_USE_ISSUE_IMPORTANCE, option); }
	public void setUseIssueUser(boolean option) { this.setField(CONFIG_USE_ISSUE_USER, option); }
	public void setUseIssueRelease(boolean option) { this.setField(CONFIG_USE_ISSUE_RELEASE, option); }
	public void setUseIssueUnitTested(boolean option) { this.setField(CONFIG_USE_ISSUE_UNIT_TESTED, option); }
	public void setUseIssueTimeEstimate(boolean option) { this.setField(CONFIG_USE_ISSUE_TIME_ESTIMATE, option); }
	public void setUseDefectSeverity(boolean option) { this.setField(CONFIG_USE_DEFECT_SEVERITY, option); }
	public void setUseDefectFrequency(boolean option) { this.setField(CONFIG_USE_DEFECT_FREQUENCY, option); }
	
	/**
	 * Stores the int exactly as given; getHoursInDay returns the same number later.
	 */
	public void setHoursInDay(int hoursInDay) { this.setField(CONFIG_HOURS_IN_DAY, hoursInDay); }
	public void setDaysToShowOldIssues(int daysToShow) { this.setField(CONFIG_DAYS_TO_SHOW_OLD_ISSUES, daysToShow); }
	
	/**
	 * Replaces the whole stored list for its record kind with freshly encoded JSON strings. The
	 * argument must be non-null, because encodeCustomDataFields iterates over it directly.
	 */
	public void setIssueCustomDataFields(List<CustomDataField> list) { this.setField(CONFIG_ISSUE_CUSTOM_DATA_FIELDS, this.encodeCustomDataFields(list)); }
	public void setProjectCustomDataFields(List<CustomDataField> list) { this.setField(CONFIG_PROJECT_CUSTOM_DATA_FIELDS, this.encodeCustomDataFields(list)); }
	public void setReleaseCustomDataFields(List<CustomDataField> list) { this.setField(CONFIG_RELEASE_CUSTOM_DATA_FIELDS, this.encodeCustomDataFields(list)); }
	public void setIterationCustomDataFields(List<CustomDataField> list) { this.setField(CONFIG_ITERATION_CUSTOM_DATA_FIELDS, this.encodeCustomDataFields(list)); }
	public void setUserCustomDataFields(List<CustomDataField> list) { this.setField(CONFIG_USER_CUSTOM_DATA_FIELDS, this.encodeCustomDataFields(list)); }
	
	/**
	 * Turns each definition into a JSON object string with "key", "label" and "type". For example,
	 * key "cost", label "Cost" and type NUMBER give an object whose type entry is "Number". The
	 * result has one entry per field that encoded without an exception.
	 */
	private List<String> encodeCustomDataFields(List<CustomDataField> fields) {
		List<String> encoded = new ArrayList<>();
		for(CustomDataField field : fields) {
			try {
				JSONObject json = new JSONObject();
				json.put("key", field.key);
				json.put("label", field.label);
				// Reads DataType's private typeString directly, which is allowed because the enum
				// is nested in this file. A field whose type is null throws here and is dropped by
				// the catch below.
				json.put("type", field.type.typeString);
				
				// "records" is written only for a non-empty set. A null set and an empty set
				// therefore both round-trip as an absent entry, and fieldIsVisible treats both as
				// visible everywhere.
				if(field.records != null && field.records.size() > 0) {
					JSONArray array = new JSONArray();
					for(Type type : field.records) {
						// Each record type is stored as the string from its typeString() method.
						// Type.lookupType performs the reverse mapping during decoding.
						array.put(type.typeString());
					}
					json.put("records", array);
				}
				
				encoded.add(json.toString());
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
		return encoded;
	}
	
	/**
	 * Rebuilds CustomDataField objects from JSON strings and returns a new mutable list. A null
	 * input gives an empty list, so callers never receive null from the custom-field getters.
	 */
	private List<CustomDataField> decodeCustomDataFields(List<String> fields) {
		List<CustomDataField> decoded = new ArrayList<>();
		if(fields != null) {
			for(String field : fields) {
				try {
					JSONObject json = new JSONObject(field);
					
					CustomDataField dataField = new CustomDataField();
					// JSONObject.get throws when "key" or "label" is missing, and the String cast
					// throws when the value is not text. Either exception drops only this entry,
					// through the catch below.
					dataField.key = (String) json.get("key");
					dataField.label = (String) json.get("label");
					// An unrecognised type string does not throw. lookupDataType returns null, so
					// the entry is kept with a null type.
					dataField.type = CustomDataField.DataType.lookupDataType((String) json.get("type"));
					
					// Records are read only when present, an array, and non-empty. In every other
					// case records stays null, which fieldIsVisible reads as visible for every
					// record type.
					if(json.has("records") && json.get("records") instanceof JSONArray && json.getJSONArray("records").length() > 0) {
						// Collecting into a HashSet collapses repeated record types. For example,
						// an array holding the same type string twice yields a set of size 1.
						Set<Type> types = new HashSet<>();
						JSONArray array = json.getJSONArray("records");
						int size = array.length();
						for(int i = 0; i < size; i++) {
							types.add(Type.lookupType(array.getString(i)));
						}
						dataField.records = types;
					}
					
					decoded.add(dataField);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return decoded;
	}

	/**
	 * Describes one user-defined data field: its key, display label, value type and an optional
	 * set of record types it is limited to. Its fields are private with read-only accessors, so
	 * within this file only decodeCustomDataFields fills them in.
	 */
	public static class CustomDataField {
		/**
		 * These type strings are what gets written into the stored JSON. lookupDataType matches
		 * them exactly, so a changed string would make previously stored entries decode with a
		 * null type.
		 */
		public enum DataType {
			STRING			("String"),
			NUMBER			("Number"), 
			DATE			("Date"), 
			MINUTES			("Minutes"), 
			USER			("User"), 
			PROJECT			("Project");
			
			private String typeString;
			
			private DataType(String typeString) {
				this.typeString = typeString;
			}
			
			/**
			 * Scans every constant and compares strings exactly, with case mattering. "Number"
			 * gives NUMBER, while "number", an unknown string or null give null.
			 */
			public static DataType lookupDataType(String typeString) {
				for(DataType type : DataType.values()) {
					if(type.typeString.equals(typeString)) {
						return type;
					}
				}
				return null;
			}
		}
		
		private String key;
		private String label;
		/**
		 * A null or empty set means the field applies to every record type. A non-empty set limits
		 * it to exactly those types.
		 */
		private Set<Type> records;
		private DataType type;
		
		public String getKey() { return this.key; }
		public String getLabel() { return this.label; }
		public Set<Type> getRecords() { return this.records; }
		public DataType getType() { return this.type; }
		
		/**
		 * With no records configured, every type is accepted. Otherwise only set membership
		 * decides; for example, records {A} accept A and reject any other type.
		 */
		public boolean fieldIsVisible(Type type) {
			if(this.records == null || this.records.size() == 0) {
				return true;
			} else {
				return this.records.contains(type);
			}
		}
		
		/**
		 * Applies the same null-or-empty test as the first branch of fieldIsVisible, so a globally
		 * visible field passes fieldIsVisible for any type.
		 */
		public boolean fieldIsGloballyVisible() {
			return (this.records == null || this.records.size() == 0);
		}
		
		/**
		 * Appends a colon for form labels; for example, label "Cost" gives "Cost:". A null label
		 * yields "null:" through string concatenation.
		 */
		public String getLabelText() {
			return (this.label + ":");
		}
		
		public String getHeaderText() {
			return this.label;
		}
		
		public static CustomDataField decodeField(String fieldString) {
			// TODO: decode custom data field string
			
			return null;
		}
		
		public static String encodeField(CustomDataField dataField) {
			// TODO: encode the custom data field
			
			return null;
		}
		
		/**
		 * Writes the record's number in decimal form, and decodeRecordID reverses it. For example,
		 * number 42 gives "42", which decodes back to new RecordID(42). Null passes through as
		 * null.
		 */
		public static String encodeRecordID(RecordID recordID) { return ((null == recordID) ? null : Integer.toString(recordID.getNumber())); }
		/**
		 * Integers and minutes both use plain decimal text; for example, 90 gives "90" and null
		 * stays null.
		 */
		public static String encodeInteger(Integer integer) { return ((null == integer) ? null : integer.toString()); }
		public static String encodeMinutes(Integer integer) { return ((null == integer) ? null : integer.toString()); } 
		/**
		 * Uses a new SimpleDateFormat on each call, since that class keeps mutable state. Only
		 * year, month and day are written, so the time of day is lost.
		 */
		public static String encodeDate(Date date) { return ((null == date) ? null : (new SimpleDateFormat("yyyy-MM-dd")).format(date)); }
		public static String encodeString(String string) { return string; }
		
		/**
		 * Parses a decimal number into a new RecordID. Text such as "abc" makes parseInt throw,
		 * and the catch prints the trace and returns null instead of propagating the exception.
		 */
		public static RecordID decodeRecordID(String string) {
			try {
				return ((null == string) ? null : (new RecordID(Integer.parseInt(string))));
			} catch(Throwable t) {
				t.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Parses with the same pattern that encodeDate uses, in the default time zone, so a
		 * decoded value lands at midnight. SimpleDateFormat is lenient by default, so a month
		 * value of 13 rolls over into the next year instead of failing.
		 */
		public static Date decodeDate(String string) {
			try {
				return ((null == string) ? null : (new SimpleDateFormat("yyyy-MM-dd")).parse(string));
			} catch(Throwable t) {
				t.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Unlike decodeRecordID, this prints nothing on failure. "12" gives 12, while "12.5" or
		 * "x" give null, so null can mean either no value or unparseable text.
		 */
		public static Integer decodeInteger(String string) {
			try {
				return ((null == string) ? null : Integer.parseInt(string));
			} catch(Throwable t) {
				return null;
			}
		}
		
		/**
		 * Minutes are handled as a plain integer count with the same rules as decodeInteger; for
		 * example, "45" gives 45.
		 */
		public static Integer decodeMinutes(String string) {
			try {
				return ((null == string) ? null : Integer.parseInt(string));
			} catch(Throwable t) {
				return null;
			}
		}
		
		/**
		 * Strings are stored unchanged in both directions, so encodeString and decodeString are
		 * exact inverses, including for null.
		 */
		public static String decodeString(String string) { return string; }
	}


}
