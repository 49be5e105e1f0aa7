/*
 * Holds every user-visible string of the application as an enum constant, using the declared text
 * as the fallback and letting a shared string table supply translations keyed by each constant's
 * name(). While the enum initializes, each constructor stores its declared text in the table
 * returned by getStringTableManager(), so that table starts with one entry per constant. Display
 * code reads through text(), menuText() and mnemonic(), and toString() delegates to text(); all of
 * these consult whatever table is current and fall back to the declared text.
 * loadDefaultLanguage() imports a classpath language file for the JVM locale into the shared
 * table, and setStringTableManager() replaces that table outright. getLanguageList() and
 * exportLanguages() scan the bundled language files and keep only those that define a LANGUAGE
 * entry. main() writes the current table to a file.
 */
package syrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public enum CommonString {
    /**
     * The text of this constant names the language of a table. getLanguageList() uses each table's
     * LANGUAGE entry as its map key. Both getLanguageList() and exportLanguages() ignore any
     * imported file whose table has no LANGUAGE entry, so every language file needs one to be
     * picked up.
     */
    LANGUAGE("English"),
    AUTHOR("Jordan Miles"),
    TITLE_SYRELOR("SyreLor"),

    /**
     * Constants are grouped by a name prefix that tells where the text appears, but the prefix has
     * no effect in this class: lookups use the full name() as the key. Every translation entry is
     * therefore keyed by the exact constant name. Renaming a constant leaves its entries in
     * language files unused, and text() then shows the declared text instead.
     */
    SYSTEM_CONFIGURATION("System Configuration"),

    /**
     * Display names for record kinds. Texts repeat across groups: RECORD_USER, GROUPING_USER and
     * COLUMN_GROUPING_USER all read "User". Each is still its own table key, so a translation can
     * word them differently.
     */
    RECORD_USER("User"),
    RECORD_USER_STATUS("User Status"),
    RECORD_USER_PASSWORD("Password"),
    RECORD_DEFECT("Defect"),
    RECORD_STORY("Story"),
    RECORD_SUPPORT("Support"),
    RECORD_TOPIC("Topic"),
    RECORD_TASK("Task"),
    RECORD_SUBTASK("Sub-Task"),
    RECORD_TEMPLATE("Template"),
    RECORD_TEST_CASE("Test Case"),
    RECORD_IMPEDIMENT("Impediment"),
    RECORD_STATE("States"),
    RECORD_ITERATION("Iteration"),
    RECORD_ITERATION_STATS("Iteration Stats"),
    RECORD_PROJECT("Project"),
    RECORD_QUERY("Query"),
    RECORD_ROLE("Role"),
    RECORD_HISTORY("History"),
    RECORD_COMMENT("Comment"),
    RECORD_ATTACHMENT("Attachment"),
    RECORD_ATTACHMENT_DATA("Attachment Data"),
    RECORD_MESSAGE_TEMPLATE("Message Template"),
    RECORD_SUBSCRIPTION("Subscription"),
    RECORD_NOTIFICATION("Notification"),
    RECORD_RELEASE("Release"),
    RECORD_PRODUCT("Product"),
    RECORD_FORUM("Forum"),
    RECORD_COMPONENT("Component"),
    RECORD_ORGANIZATION("Organization"),
    RECORD_TIME("Time"),
    RECORD_OPTION("Option"),
    RECORD_REPORT("Report"),
    RECORD_INQUIRY("Inquiry"),

    /**
     * Search view titles. Each constant is a separate key from the matching RECORD_* name even
     * when the words overlap, so translating one does not change the other.
     */
    SEARCH_ATTACHMENT("Attachment Search"),
    SEARCH_COMMENT("Comment Search"),
    SEARCH_HISTORY("History Search"),
    SEARCH_ISSUE("Issue Search"),
    SEARCH_ITERATION("Iteration Search"),
    SEARCH_ITERATION_STATS("Iteration Stats Search"),
    SEARCH_MODIFIED_RECORDS("Modified Record Search"),
    SEARCH_RECORD_TREE("Record Tree Search"),
    SEARCH_MESSAGE_TEMPLATE("Message Template Search"),
    SEARCH_NOTIFICATION("Notification Search"),
    SEARCH_PROJECT("Project Search"),
    SEARCH_TEMPLATE("Template Search"),
    SEARCH_RELEASE("Release Search"),
    SEARCH_QUERY("Query Search"),
    SEARCH_INQUIRY("Inquiry Search"),
    SEARCH_REPORT("Report Search"),
    SEARCH_STATES("States Search"),
    SEARCH_SUBSCRIPTION("Subscription Search"),
    SEARCH_SUBTASK("Sub-task Search"),
    SEARCH_TIME("Time Search"),
    SEARCH_USER("User Search"),
    SEARCH_ROLE("Role Search"),
    SEARCH_USER_STATUS("User Status Search"),

    /**
     * Summary titles for five record kinds. They are plain text, and nothing here ties them to the
     * record constants above.
     */
    SUMMARY_ISSUE("Issue Summary"),
    SUMMARY_PROJECT("Project Summary"),
    SUMMARY_ITERATION("Iteration Summary"),
    SUMMARY_USER("User Summary"),
    SUMMARY_RELEASE("Release Summary"),

    /**
     * Field display names. Some texts coincide: FIELD_TESTED and FIELD_UNIT_TESTED both read
     * "Tested", and FIELD_STATUS_MESSAGE and FIELD_ACTIVITY_MESSAGE both read "Status". Because
     * toString() returns text(), such constants print the same, and only name() or identity tells
     * them apart.
     */
    FIELD_ID("ID"),
    FIELD_CREATED_BY("Created By"),
    FIELD_CREATED_DATE("Created Date"),
    FIELD_TYPE("Type"),
    FIELD_PURPOSE("Purpose"),
    FIELD_NAME("Name"),
    FIELD_DELETED("Deleted"),
    FIELD_ENABLED("Enabled"),
    FIELD_LICENSE("License"),
    FIELD_LICENSE_STATUS("License Status"),
    FIELD_MODIFIED_DATE("Modified Date"),
    FIELD_REVISION("Revision"),
    FIELD_SUMMARY("Summary"),
    FIELD_ACCESS("Access"),
    FIELD_CUSTOM_DATA("Custom Data"),
    FIELD_CONTENT("Content"),
    FIELD_COMMENT_COUNT("Comment Count"),
    FIELD_ATTACHMENT_COUNT("Attachment Count"),
    FIELD_MIME_TYPE("Mime-Type"),
    FIELD_SIZE("Size"),
    FIELD_DATE("Date"),
    FIELD_EVENTS("Events"),
    FIELD_SUBJECT("Subject"),
    FIELD_SENDER("Sender"),
    FIELD_RECIPIENTS("Recipients"),
    FIELD_MESSAGE("Message"),
    FIELD_SENT("Sent"),
    FIELD_RECEIVED("Received"),
    FIELD_USER_ID("User ID"),
    FIELD_PERMISSIONS("Permissions"),
    FIELD_ISSUE_NUMBER("Issue ID"),
    FIELD_PAIRED("Paired"),
    FIELD_HISTORY_FIELD("History Field"),
    FIELD_HISTORY_VALUE("History Value"),
    FIELD_DETAILS("Details"),
    FIELD_RECORD_ID("Record ID"),
    FIELD_START_TIME("Start Time"),
    FIELD_STARTED("Started"),
    FIELD_FINISHED("Finished"),
    FIELD_END_TIME("End Time"),
    FIELD_START_DATE("Start Date"),
    FIELD_END_DATE("End Date"),
    FIELD_DUE_DATE("Due Date"),
    FIELD_PLANNED_DATE("Planned Date"),
    FIELD_RELEASE_DATE("Release Date"),
    FIELD_RELEASE_ID("Release ID"),
    FIELD_ACTUAL_TIME("Actual Hours"),
    FIELD_ESTIMATE_TIME("Estimate Hours"),
    FIELD_COMPLETE_TIME("Complete Hours"),
    FIELD_ISSUES("Tasks"),
    FIELD_TESTED("Tested"),
    FIELD_VERIFIED("Verified"),
    FIELD_JOB_ID("Job ID"),
    FIELD_DESCRIPTION("Description"),
    FIELD_DATA("Data"),
    FIELD_TIME_ELAPSED("Time Elapsed"),
    FIELD_TIME_ESTIMATE("Time Estimate"),
    FIELD_TIME_ACTUAL("Time Actual"),
    FIELD_TIME_COMPLETE("Time Complete"),
    FIELD_PRIORITY("Priority"),
    FIELD_DEPENDENCIES("Dependencies"),
    FIELD_UNIT_TESTED("Tested"),
    FIELD_CLOSED("Closed"),
    FIELD_SEARCH_TEXT("Search Text"),
    FIELD_PROJECT_IDS("Project IDs"),
    FIELD_ITERATION_IDS("Iteration IDs"),
    FIELD_USER_IDS("User IDs"),
    FIELD_STATES("States"),
    FIELD_IMPORTANCES("Importances"),
    FIELD_URGENCIES("Urgencies"),
    FIELD_TYPES("Types"),
    FIELD_STATE("State"),
    FIELD_NEXT_STATES("Next States"),
    FIELD_IMPORTANCE("Importance"),
    FIELD_URGENCY("Urgency"),
    FIELD_ITERATION_ID("Iteration ID"),
    FIELD_PROJECT_ID("Project ID"),
    FIELD_ISSUE_TYPE("Issue Type"),
    FIELD_PARENT_ISSUE_ID("Parent Issue ID"),
    FIELD_PARENT_PROJECT_ID("Parent Project ID"),
    FIELD_SEVERITY("Severity"),
    FIELD_FREQUENCY("Frequency"),
    FIELD_USERNAME("Username"),
    FIELD_PASSWORD("Password"),
    FIELD_PHONE("Phone"),
    FIELD_CELL("Cell"),
    FIELD_EMAIL("Email"),
    FIELD_INSTANT_MESSENGER("Instant Messenger"),
    FIELD_ROLES("Roles"),
    FIELD_PROJECTS("Projects"),
    FIELD_STATUS_MESSAGE("Status"),
    FIELD_ACTIVITY_MESSAGE("Status"),
    FIELD_ACTIVE_JOB("Active Job"),
    FIELD_OPTION("Option"),

    /**
     * Three state labels. The same three words reappear as the PREPARE, OPEN and RESOLVED counts
     * in the INQUIRY_DATA_* and COLUMN_DATA_* groups, each under its own key.
     */
    STATE_PREPARE("Prepare"),
    STATE_OPEN("Open"),
    STATE_RESOLVED("Resolved"),

    /**
     * Importance levels are declared from lowest to highest. As with every constant here,
     * ordinal() counts all constants declared above, so any value positioned by ordinal shifts
     * when a constant is inserted earlier in the list.
     */
    IMPORTANCE_LOWEST("Maybe"),
    IMPORTANCE_LOW("Would be nice"),
    IMPORTANCE_NORMAL("Wanted"),
    IMPORTANCE_HIGH("Required"),
    IMPORTANCE_HIGHEST("Critical"),

    /**
     * Severity levels in rising order, from no effect to catastrophic.
     */
    SEVERITY_NO_EFFECT("No Effect"),
    SEVERITY_MINOR("Minor"),
    SEVERITY_MAJOR("Major"),
    SEVERITY_SEVERE("Severe"),
    SEVERITY_CATASTROPHIC("Catastrophic"),

    /**
     * Frequency levels in falling order, from constant to rare, which runs the opposite way to the
     * severity group above.
     */
    FREQUENCY_CONSTANT("Constant"),
    FREQUENCY_FREQUENT("Frequent"),
    FREQUENCY_SOMETIMES("Sometimes"),
    FREQUENCY_INFREQUENT("Infrequent"),
    FREQUENCY_RARE("Rare"),

    /**
     * Urgency levels from soonest to latest. The texts give a time horizon rather than a level
     * word, so URGENCY_NORMAL reads "Three months" and URGENCY_SOONEST reads "Yesterday".
     */
    URGENCY_SOONEST("Yesterday"),
    URGENCY_SOONER("This week"),
    URGENCY_SOON("This month"),
    URGENCY_NORMAL("Three months"),
    URGENCY_LATE("Six months"),
    URGENCY_LATEST("One year"),

    /**
     * Grouping choices. COLUMN_GROUPING_* further down holds a largely matching set of header
     * words under separate keys. GROUPING_STATE_PURPOSE and GROUPING_ROOT_PROJECTS show that the
     * two sets are not identical.
     */
    GROUPING_USER("User"),
    GROUPING_PROJECT("Project"),
    GROUPING_ROOT_PROJECTS("Root Projects"),
    GROUPING_ITERATION("Iteration"),
    GROUPING_RELEASE("Release"),
    GROUPING_DAY("Day"),
    GROUPING_WEEK("Week"),
    GROUPING_MONTH("Month"),
    GROUPING_YEAR("Year"),
    GROUPING_URGENCY("Urgency"),
    GROUPING_IMPORTANCE("Importance"),
    GROUPING_SEVERITY("Severity"),
    GROUPING_FREQUENCY("Frequency"),
    GROUPING_COMPLETION("Completion"),
    GROUPING_UNIT_TESTED("Unit Tested"),
    GROUPING_TYPE("Type"),
    GROUPING_STATE("State"),
    GROUPING_STATE_PURPOSE("State Purpose"),
    GROUPING_ISSUE("Issue"),
    GROUPING_TIME("Time"),
    GROUPING_COMMENT("Comment"),
    GROUPING_ATTACHMENT("Attachment"),

    /**
     * Data source kinds, worded as plural nouns, unlike the singular RECORD_* names.
     */
    REPORT_DATA_SOURCE_QUERIES("Queries"),
    REPORT_DATA_SOURCE_PROJECTS("Projects"),
    REPORT_DATA_SOURCE_ITERATIONS("Iterations"),
    REPORT_DATA_SOURCE_RELEASES("Releases"),
    REPORT_DATA_SOURCE_USERS("Users"),

    EVENT_CREATED("Created"),
    EVENT_COMPLETED("Completed"),
    EVENT_TESTED("Tested"),
    EVENT_MODIFIED("Modified"),

    /**
     * Inquiry data options. The counts come in pairs of a state and its negation, such as PREPARE
     * and NOT_PREPARE. These are labels only, and no count is computed in this class.
     */
    INQUIRY_DATA_TIME_SPENT("Time Spent"),
    INQUIRY_DATA_TIME_SPENT_CUMULATIVE("Cumulative Time Spent"),
    INQUIRY_DATA_TIME_ESTIMATE("Estimated Time"),
    INQUIRY_DATA_TIME_COMPLETE("Completed Time"),
    INQUIRY_DATA_ISSUE_COUNT("Issues"),
    INQUIRY_DATA_COMMENT_COUNT("Comments"),
    INQUIRY_DATA_ATTACHMENT_COUNT("Attachments"),
    INQUIRY_DATA_NOT_PREPARE_COUNT("Not Preparing"),
    INQUIRY_DATA_NOT_OPEN_COUNT("Not Open"),
    INQUIRY_DATA_NOT_RESOLVED_COUNT("Unresolved"),
    INQUIRY_DATA_PREPARE_COUNT("Prepare"),
    INQUIRY_DATA_OPEN_COUNT("Open"),
    INQUIRY_DATA_RESOLVED_COUNT("Resolved"),
    INQUIRY_DATA_VERIFIED_COUNT("Verified"),
    INQUIRY_DATA_UNVERIFIED_COUNT("Unverified"),
    INQUIRY_DATA_UNIT_TESTED_COUNT("Unit Tested"),
    INQUIRY_DATA_RESOLVED_PERCENTAGE("Resolved Percentage"),
    INQUIRY_DATA_ISSUE_NAME("Issue Name"),
    INQUIRY_DATA_ISSUE_NUMBER("Issue #"),
    INQUIRY_DATA_ISSUE_DESCRIPTION("Issue Description"),
    INQUIRY_DATA_ISSUE_STATE("Issue State"),
    INQUIRY_DATA_ISSUE_IMPORTANCE("Issue Importance"),
    INQUIRY_DATA_ISSUE_URGENCY("Issue Urgency"),
    INQUIRY_DATA_ISSUE_DEPENDENCIES("Issue Dependencies"),
    INQUIRY_DATA_ISSUE_ITERATION("Issue Iteration"),
    INQUIRY_DATA_ISSUE_RELEASE("Issue Release"),
    INQUIRY_DATA_ISSUE_PROJECT("Issue Project"),
    INQUIRY_DATA_ISSUE_UNIT_TESTED("Issue Unit Tested"),
    INQUIRY_DATA_ISSUE_CLOSED("Issue Closed"),
    INQUIRY_DATA_PROJECT_NAME("Project Name"),
    INQUIRY_DATA_PROJECT_DUE_DATE("Project Due Date"),
    INQUIRY_DATA_PROJECT_DESCRIPTION("Project Description"),
    INQUIRY_DATA_PROJECT_TIME_ESTIMATE("Project Time Estimate"),
    INQUIRY_DATA_PROJECT_PRIORITY("Project Priority"),
    INQUIRY_DATA_PROJECT_CLOSED("Project Closed"),
    INQUIRY_DATA_PROJECT_PARENT_NAME("Project Parent"),
    INQUIRY_DATA_ITERATION_NAME("Iteration Name"),
    INQUIRY_DATA_ITERATION_DESCRIPTION("Iteration Description"),
    INQUIRY_DATA_ITERATION_START_DATE("Iteration Start Date"),
    INQUIRY_DATA_ITERATION_END_DATE("Iteration End Date"),
    INQUIRY_DATA_ITERATION_STARTED("Iteration Started"),
    INQUIRY_DATA_ITERATION_FINISHED("Iteration Finished"),
    INQUIRY_DATA_RELEASE_NAME("Release Name"),
    INQUIRY_DATA_RELEASE_DESCRIPTION("Release Description"),
    INQUIRY_DATA_RELEASE_PLANNED_DATE("Release Planned Date"),
    INQUIRY_DATA_RELEASE_RELEASED_DATE("Release Released Date"),
    INQUIRY_DATA_USER_NAME("User Name"),
    INQUIRY_DATA_USER_EMAIL("User Email"),
    INQUIRY_DATA_USER_ROLE("User Role"),
    INQUIRY_DATA_COMMENT("Comment"),
    INQUIRY_DATA_ATTACHMENT_LABEL("Attachment Label"),
    INQUIRY_DATA_ATTACHMENT_DESCRIPTION("Attachment Description"),

    /**
     * Time span choices. Nothing here attaches dates to them, so TIME_SPAN_CUSTOM differs from the
     * rest only in its text.
     */
    TIME_SPAN_TODAY("Today"),
    TIME_SPAN_THIS_WEEK("This Week"),
    TIME_SPAN_LAST_WEEK("Last Week"),
    TIME_SPAN_THIS_MONTH("This Month"),
    TIME_SPAN_LAST_MONTH("Last Month"),
    TIME_SPAN_THIS_YEAR("This Year"),
    TIME_SPAN_LAST_YEAR("Last Year"),
    TIME_SPAN_ACTIVE_ITERATIONS("Active Iterations"),
    TIME_SPAN_ISSUE_ITERATIONS("Issue Iterations"),
    TIME_SPAN_CUSTOM("Custom"),

    /**
     * Permission labels. Within the create, save, edit and delete groups the text leaves out the
     * action: PERMISSION_CREATE_QUERIES, PERMISSION_SAVE_QUERIES, PERMISSION_EDIT_QUERIES and
     * PERMISSION_DELETE_QUERIES all read "Queries". Only the constant name carries the action.
     */
    PERMISSION_SYSTEM_ADMINISTRATOR("System Administrator"),

    /**
     * Access labels here start with "All", while the *_OWN_* groups further down start with "Own".
     * That prefix is the only difference a reader of the text sees.
     */
    PERMISSION_ACCESS_SUBSCRIPTIONS("All Subscriptions"),
    PERMISSION_ACCESS_QUERIES("All Queries"),
    PERMISSION_ACCESS_INQUIRIES("All Inquiries"),
    PERMISSION_ACCESS_REPORTS("All Reports"),
    PERMISSION_ACCESS_TIME_LOGS("All Time Logs"),
    PERMISSION_ACCESS_COMMENTS("All Comments"),
    PERMISSION_ACCESS_HISTORIES("All Histories"),
    PERMISSION_ACCESS_TEMPLATES("All Templates"),
    PERMISSION_ACCESS_ISSUES("All Issues"),
    PERMISSION_ACCESS_PROJECTS("All Projects"),
    PERMISSION_ACCESS_ITERATIONS("All Iterations"),
    PERMISSION_ACCESS_RELEASES("All Releases"),
    PERMISSION_ACCESS_STATES("All States"),
    PERMISSION_ACCESS_USERS("All Users"),
    PERMISSION_ACCESS_ROLES("All Roles"),
    PERMISSION_ACCESS_ATTACHMENTS("All Attachments"),
    PERMISSION_ACCESS_USER_STATUSES("All User Statuses"),
    PERMISSION_ACCESS_MESSAGE_TEMPLATES("All Message Templates"),

    PERMISSION_CREATE_QUERIES("Queries"),
    PERMISSION_CREATE_INQUIRIES("Inquiries"),
    PERMISSION_CREATE_REPORTS("Reports"),
    PERMISSION_CREATE_ISSUES("Issues"),
    PERMISSION_CREATE_TEMPLATES("Templates"),
    PERMISSION_CREATE_PROJECTS("Projects"),
    PERMISSION_CREATE_ITERATIONS("Iterations"),
    PERMISSION_CREATE_RELEASES("Releases"),
    PERMISSION_CREATE_USERS("Users"),
    PERMISSION_CREATE_ROLES("Roles"),
    PERMISSION_CREATE_STATES("States"),
    PERMISSION_CREATE_TIME_LOGS("Time Logs"),
    PERMISSION_CREATE_COMMENTS("Comments"),
    PERMISSION_CREATE_ATTACHMENTS("Attachments"),
    PERMISSION_CREATE_MESSAGE_TEMPLATES("Message Templates"),

    PERMISSION_SAVE_QUERIES("Queries"),
    PERMISSION_SAVE_INQUIRIES("Inquiries"),
    PERMISSION_SAVE_REPORTS("Reports"),
    PERMISSION_SAVE_ISSUES("Issues"),
    PERMISSION_SAVE_TEMPLATES("Templates"),
    PERMISSION_SAVE_PROJECTS("Projects"),
    PERMISSION_SAVE_ITERATIONS("Iterations"),
    PERMISSION_SAVE_RELEASES("Releases"),
    PERMISSION_SAVE_USERS("Users"),
    PERMISSION_SAVE_ROLES("Roles"),
    PERMISSION_SAVE_STATES("States"),
    PERMISSION_SAVE_TIME_LOGS("Logs"),
    PERMISSION_SAVE_COMMENTS("Comments"),
    PERMISSION_SAVE_ATTACHMENTS("Attachments"),
    PERMISSION_SAVE_MESSAGE_TEMPLATES("Message Templates"),

    /**
     * The four PERMISSION_EDIT_ISSUE_* labels split issue editing into details, classification,
     * assignment and completion. Like every entry here they are text only.
     */
    PERMISSION_EDIT_SYSTEM_CONFIGURATION("System Configuration"),
    PERMISSION_EDIT_QUERIES("Queries"),
    PERMISSION_EDIT_INQUIRIES("Inquiries"),
    PERMISSION_EDIT_REPORTS("Reports"),
    PERMISSION_EDIT_TEMPLATES("Templates"),
    PERMISSION_EDIT_PROJECTS("Projects"),
    PERMISSION_EDIT_ITERATIONS("Iterations"),
    PERMISSION_EDIT_RELEASES("Releases"),
    PERMISSION_EDIT_ATTACHMENTS("Attachments"),
    PERMISSION_EDIT_USERS("Users"),
    PERMISSION_EDIT_ROLES("Roles"),
    PERMISSION_EDIT_STATES("States"),
    PERMISSION_EDIT_MESSAGE_TEMPLATES("Message Templates"),
    PERMISSION_EDIT_USERS_PASSWORD("User Passwords"),
    PERMISSION_EDIT_ISSUE_DETAILS("Issue Details"),
    PERMISSION_EDIT_ISSUE_CLASSIFICATION("Issue Classification"),
    PERMISSION_EDIT_ISSUE_ASSIGNMENT("Issue Assignment"),
    PERMISSION_EDIT_ISSUE_COMPLETION("Issue Completion"),

    PERMISSION_DELETE_QUERIES("Queries"),
    PERMISSION_DELETE_INQUIRIES("Inquiries"),
    PERMISSION_DELETE_REPORTS("Reports"),
    PERMISSION_DELETE_ISSUES("Issues"),
    PERMISSION_DELETE_TEMPLATES("Templates"),
    PERMISSION_DELETE_PROJECTS("Projects"),
    PERMISSION_DELETE_ITERATIONS("Iterations"),
    PERMISSION_DELETE_RELEASES("Releases"),
    PERMISSION_DELETE_USERS("Users"),
    PERMISSION_DELETE_ROLES("Roles"),
    PERMISSION_DELETE_STATES("States"),
    PERMISSION_DELETE_TIME_LOGS("Time Logs"),
    PERMISSION_DELETE_COMMENTS("Comments"),
    PERMISSION_DELETE_ATTACHMENTS("Attachments"),
    PERMISSION_DELETE_MESSAGE_TEMPLATES("Message Tempaltes"),

    /**
     * The Own groups are sparser than the All groups. Not every record kind has an Own variant for
     * each action; deletion, for example, has only subscriptions.
     */
    PERMISSION_ACCESS_OWN_SUBSCRIPTIONS("Own Subscriptions"),
    PERMISSION_ACCESS_OWN_PROJECTS("Own Projects"),
    PERMISSION_ACCESS_OWN_ITERATIONS("Own Iterations"),
    PERMISSION_ACCESS_OWN_RELEASES("Own Releases"),
    PERMISSION_ACCESS_OWN_QUERIES("Own Queries"),
    PERMISSION_ACCESS_OWN_TIME_LOGS("Own Time Logs"),
    PERMISSION_ACCESS_OWN_ISSUES("Own Issues"),

    PERMISSION_CREATE_OWN_SUBSCRIPTIONS("Own Subscriptions"),
    PERMISSION_CREATE_OWN_TIME_LOGS("Own Time Logs"),
    PERMISSION_CREATE_OWN_USER_STATUS("Own User Status"),

    PERMISSION_SAVE_OWN_SUBSCRIPTIONS("Own Subscriptions"),
    PERMISSION_SAVE_OWN_TIME_LOGS("Own Time Logs"),
    PERMISSION_SAVE_OWN_USER_STATUS("Own User Status"),
    PERMISSION_SAVE_OWN_USER("Own User"),

    PERMISSION_EDIT_OWN_QUERIES("Own Queries"),
    PERMISSION_EDIT_OWN_USER_STATUS("Own User Status"),
    PERMISSION_EDIT_OWN_PASSWORD("Own Password"),

    PERMISSION_DELETE_OWN_SUBSCRIPTIONS("Own Subscriptions"),

    /**
     * Button captions. None of these contains '&', so mnemonic() returns null for them and
     * menuText() equals text(), unless a loaded translation adds an ampersand.
     */
    BUTTON_LOGIN("Login"),
    BUTTON_SETTINGS("Settings..."),
    BUTTON_OK("Ok"),
    BUTTON_CANCEL("Cancel"),
    BUTTON_PREVIOUS("Previous"),
    BUTTON_NEXT("Next"),
    BUTTON_CLOSE("Close"),

    BUTTON_ISSUE_NEW("New Issue"),
    BUTTON_RELEASE_NEW("New Release"),
    BUTTON_PROJECT_NEW("New Project"),
    BUTTON_USER_NEW("New User"),
    BUTTON_ROLE_NEW("New Role"),
    BUTTON_MESSAGE_TEMPLATE_NEW("New Message Template"),
    BUTTON_QUERY_NEW("New Search"),
    BUTTON_ITERATION_NEW("New Iteration"),
    BUTTON_INQUIRY_NEW("New Inquiry"),
    BUTTON_REPORT_NEW("New Report"),
    BUTTON_STATE_NEW("New State"),

    BUTTON_RECORD_CLEAR("Clear"),
    BUTTON_RECORD_NEW("New"),
    BUTTON_RECORD_CREATE("Create"),
    BUTTON_RECORD_CREATE_ISSUE("Create Issue"),
    BUTTON_RECORD_SAVE("Save"),
    BUTTON_RECORD_RELOAD("Reload"),
    BUTTON_RECORD_DELETE("Delete"),
    BUTTON_RECORD_DELETE_TEMPLATE("Delete"),
    BUTTON_RECORD_REFRESH("Refresh"),
    BUTTON_EXECUTE_SEARCH("Execute Search"),
    BUTTON_BROWSE("Browse..."),
    BUTTON_ATTACH("Attach"),
    BUTTON_SAVE_ATTACHMENT("Save Attachment"),
    BUTTON_ADD_TIME_LOG("Add Log"),
    BUTTON_SET_TIME("Set Time"),
    BUTTON_START_TIMER("Start Timer"),
    BUTTON_STOP_TIMER("Stop Timer"),
    BUTTON_SUBSCRIBE("Subscribe"),
    BUTTON_UNSUBSCRIBE("Unsubscribe"),
    BUTTON_TEMPLATE_CREATE("Template"),
    BUTTON_TEMPLATE_SAVE("Template"),
    BUTTON_EXECUTE_REPORT("Execute"),
    BUTTON_ADD_DATA_SOURCE("Add"),
    BUTTON_REMOVE_DATA_SOURCE("Remove"),

    /**
     * Menu texts mark the mnemonic letter with '&'. menuText() strips every ampersand, and
     * mnemonic() returns the character after the first one. "Du&plicate" gives the menu text
     * "Duplicate" and the mnemonic 'p', and "&File" gives 'F'. A translation that drops the '&'
     * makes mnemonic() return null.
     */
    MENU_FILE("&File"),
    MENU_EDIT("&Edit"),
    MENU_WINDOW("&Window"),
    MENU_HELP("&Help"),

    MENU_RECORD_OPEN("&Open"),
    MENU_RECORD_SAVE("&Save"),
    MENU_RECORD_DELETE("&Delete"),
    MENU_RECORD_DUPLICATE("Du&plicate"),
    MENU_RECORD_REFRESH("&Refresh"),
    MENU_RECORD_START_TIMER("S&tart Timer"),
    MENU_RECORD_STOP_TIMER("Sto&p Timer"),

    MENU_TIMER_STOP("&Stop Timer"),
    MENU_MAIN_TOGGLE_FRAME("Toggle Window &Frame"),
    MENU_MAIN_CLEAR_CACHE("Clear &Cache"),
    MENU_MAIN_TIP("&Tip Of The Day..."),
    MENU_MAIN_UPDATE("Check For &Updates..."),
    MENU_MAIN_ADMINISTRATION("Show A&dministration"),
    MENU_MAIN_ABOUT("&About SyreLor"),
    MENU_MAIN_QUIT("&Quit"),
    MENU_MAIN_ADMIN("Ad&ministration"),
    /**
     * These last four menu texts carry no '&', so mnemonic() returns null for them. The two column
     * entries end with a colon.
     */
    MENU_TREE_EXPAND_ALL("Expand All"),
    MENU_TREE_COLLAPSE_ALL("Collapse All"),
    MENU_TABLE_HIDE_COLUMN("Hide Column:"),
    MENU_TABLE_SHOW_COLUMN("Show Column:"),

    /**
     * Tooltip texts. Most repeat the matching BUTTON_RECORD_* caption but are separate keys, so a
     * button and its tooltip can be translated independently.
     */
    TOOLTIP_RECORD_CLEAR("Clear"),
    TOOLTIP_RECORD_NEW("New"),
    TOOLTIP_RECORD_CREATE("Create"),
    TOOLTIP_RECORD_SAVE("Save"),
    TOOLTIP_RECORD_RELOAD("Reload"),
    TOOLTIP_RECORD_DELETE("Delete"),
    TOOLTIP_RECORD_REFRESH("Refresh"),
    TOOLTIP_EXECUTE_SEARCH("Execute search"),
    TOOLTIP_START_TIMER("Start Timer"),
    TOOLTIP_STOP_TIMER("Stop Timer"),
    TOOLTIP_SUBSCRIBE("Subscribe to changes"),
    TOOLTIP_UNSUBSCRIBE("Unsubscribe from changes"),
    TOOLTIP_TEMPLATE("Template"),
    TOOLTIP_EXECUTE_REPORT("Execute Report"),
    /**
     * License state tooltips, one each for a valid license, an expired license and too few
     * licenses.
     */
    TOOLTIP_LICENSE_VALID("License valid."),
    TOOLTIP_LICENSE_EXPIRED("License expired.  Visit http://vendor-site.example to purchase a valid license."),
    TOOLTIP_LICENSE_MISSING("Insufficient licenses.  To purchase additional licenses, please visit http://vendor-site.example."),

    /**
     * Form labels. Most end with a colon, while flag labels such as LABEL_LOGIN_REMEMBER_PASSWORD
     * and LABEL_ITERATION_ACTIVE do not.
     */
    LABEL_LOGIN_PROFILE("Profile:"),
    LABEL_LOGIN_USERNAME("Username:"),
    LABEL_LOGIN_PASSWORD("Password:"),
    LABEL_LOGIN_LANGUAGE("Language:"),
    LABEL_LOGIN_REMEMBER_PASSWORD("Remember Password"),
    LABEL_SETTINGS_CONNECTION_TYPE("Connection Type:"),
    LABEL_TIP_SHOW_ON_START("Show tips on startup"),
    LABEL_CHECK_FOR_UPDATES("Check for updates"),

    LABEL_ITERATION_NEW("New Iteration"),
    LABEL_ITERATION_TITLE("Title:"),
    LABEL_ITERATION_DATERANGE("Date Range:"),
    LABEL_ITERATION_RELEASE("Release:"),
    LABEL_ITERATION_PROJECT("Project:"),
    LABEL_ITERATION_CHART("Chart:"),
    LABEL_ITERATION_ACTIVE("Active"),
    LABEL_ITERATION_STARTED("Started"),
    LABEL_ITERATION_FINISHED("Finished"),
    LABEL_ITERATION_SORT("Sort:"),
    LABEL_ITERATION_SHOW_ALL_TIME("Show All Time"),
    LABEL_ITERATION_SHOW_FINISHED("Show Finished"),

    LABEL_USER_NEW("New User"),
    LABEL_USER_ENABLED("Enabled"),
    LABEL_USER_USERNAME("Username:"),
    LABEL_USER_NAME("Name:"),
    LABEL_USER_PASSWORD("Password:"),
    LABEL_USER_PASSWORD_CONFIRM("Confirm:"),
    LABEL_USER_EXPIRATION("Expiration:"),
    LABEL_USER_PHONE("Phone:"),
    LABEL_USER_CELL("Cell:"),
    LABEL_USER_EMAIL("Email:"),
    LABEL_USER_IM("Instant Messenger:"),
    LABEL_USER_AVAILABLE_PROJECTS("Available Projects:"),
    LABEL_USER_ASSIGNED_PROJECTS("Assigned Projects:"),

    LABEL_PROJECT_NEW("New Project"),
    LABEL_PROJECT_TITLE("Title:"),
    LABEL_PROJECT_DESCRIPTION("Description:"),
    LABEL_PROJECT_CLOSED("Closed"),
    LABEL_PROJECT_OWNER("Owner:"),
    LABEL_PROJECT_PRIORITY("Priority:"),
    LABEL_PROJECT_PARENT_PROJECT("Parent:"),
    LABEL_PROJECT_ESTIMATE("Estimate:"),
    LABEL_PROJECT_DUE_DATE("Due Date:"),
    LABEL_PROJECT_STATE("State:"),
    LABEL_PROJECT_TYPE("Type:"),
    LABEL_PROJECT_SHOW_CLOSED("Show Closed"),
    LABEL_PROJECT_TEXT_FILTER("Search:"),

    LABEL_RELEASE_NEW("New Release"),
    LABEL_RELEASE_TITLE("Title:"),
    LABEL_RELEASE_DESCRIPTION("Description:"),
    LABEL_RELEASE_PROJECT("Project:"),
    LABEL_RELEASE_PLANNED("Planned:"),
    LABEL_RELEASE_RELEASED("Released:"),

    LABEL_INQUIRY_NEW("New Inquiry"),
    LABEL_INQUIRY_TITLE("Title:"),
    LABEL_INQUIRY_GROUPING_OPTIONS("Grouping Options:"),
    LABEL_INQUIRY_GROUPING_SELECTION("Selected:"),
    LABEL_INQUIRY_DATA_OPTIONS("Data Options:"),
    LABEL_INQUIRY_DATA_SELECTION("Selected:"),

    LABEL_REPORT_NEW("New Report"),
    LABEL_REPORT_TITLE("Title:"),
    LABEL_REPORT_INQUIRY("Inquiry:"),
    LABEL_REPORT_TIME_SPAN("Time Span:"),
    LABEL_REPORT_START_DATE("Start Date:"),
    LABEL_REPORT_END_DATE("End Date:"),

    LABEL_ISSUE_SUBSCRIPTION("Subscribe"),
    LABEL_ISSUE_NEW("New Issue"),
    LABEL_ISSUE_TITLE("Title:"),
    LABEL_ISSUE_DESCRIPTION("Description:"),
    LABEL_ISSUE_PROJECT("Project:"),
    LABEL_ISSUE_DEPENDENCIES("Dependencies:"),
    LABEL_ISSUE_DETAILS("Details:"),
    LABEL_ISSUE_ITERATION("Iteration:"),
    LABEL_ISSUE_RELEASE("Release:"),
    LABEL_ISSUE_OWNER("Owner:"),
    LABEL_ISSUE_PRIORITY("Importance:"),
    LABEL_ISSUE_URGENCY("Urgency:"),
    LABEL_ISSUE_DUE_DATE("Due Date:"),
    LABEL_ISSUE_SEVERITY("Severity:"),
    LABEL_ISSUE_FREQUENCY("Frequency:"),
    LABEL_ISSUE_STATE("State:"),
    LABEL_ISSUE_ESTIMATE("Estimate:"),
    LABEL_ISSUE_TYPE("Type:"),
    LABEL_ISSUE_SEARCH("Search:"),
    LABEL_ISSUE_TESTED("Unit Tested"),
    LABEL_ISSUE_VERIFIED("Verified"),

    LABEL_QUERY_NEW("New Query"),
    LABEL_QUERY_NAME("Query Name:"),
    LABEL_QUERY_SEARCH_STRING("Search String:"),
    LABEL_QUERY_PROJECTS("Projects:"),
    LABEL_QUERY_ITERATIONS("Iterations:"),
    LABEL_QUERY_USERS("Users:"),
    LABEL_QUERY_STATES("States:"),
    LABEL_QUERY_PRIORITIES("Importances:"),
    LABEL_QUERY_URGENCIES("Urgencies:"),
    LABEL_QUERY_TYPES("Types:"),
    LABEL_QUERY_TITLE("Title:"),
    LABEL_QUERY_DETAILS("Details:"),
    LABEL_QUERY_COMMENTS("Comments:"),

    LABEL_MESSAGE_TEMPLATE_NEW("New Message Template"),
    LABEL_MESSAGE_TEMPLATE_NAME("Name:"),
    LABEL_MESSAGE_TEMPLATE_SUBJECT("Subject:"),
    LABEL_MESSAGE_TEMPLATE_EVENTS("Events:"),
    LABEL_MESSAGE_TEMPLATE_TYPES("Types:"),

    LABEL_UPDATE_INSTALLED_VERSION("Installed Version:"),
    LABEL_UPDATE_LATEST_VERSION("Latest Version:"),
    LABEL_UPDATE_BUILD("Build:"),
    LABEL_UPDATE_DATE("Date:"),
    LABEL_UPDATE_DOWNLOAD_URL("Download URL:"),

    LABEL_ROLE_NEW("New Role"),
    LABEL_ROLE_NAME("Role Name:"),

    /**
     * Names of predefined roles. They are display text only, and no permission set is attached to
     * them in this class.
     */
    LABEL_ROLE_SYSTEM_ADMINISTRATOR("System Administrator"),
    LABEL_ROLE_ISSUE_ADMINISTRATOR("Issue Administrator"),
    LABEL_ROLE_PROJECT_ADMINISTRATOR("Project Administrator"),
    LABEL_ROLE_ITERATION_ADMINISTRATOR("Iteration Administrator"),
    LABEL_ROLE_RELEASE_ADMINISTRATOR("Release Administrator"),
    LABEL_ROLE_PROGRAMMER("Programmer"),
    LABEL_ROLE_VIEW_ONLY("View Only"),
    LABEL_ROLE_LIMITED("Limited"),
    LABEL_ROLE_DEMONSTRATION("Demonstration"),

    LABEL_STATE_TITLE("State Name:"),
    LABEL_STATE_TYPE("Type:"),
    LABEL_STATE_PURPOSE("Purpose:"),
    LABEL_STATE_NEW("New State"),

    /**
     * Window titles. Each one contains the product name as literal text instead of reading
     * TITLE_SYRELOR, so changing the name means editing each text and each translation.
     */
    TITLE_SYRELOR_LOGIN("SyreLor Login"),
    TITLE_SYRELOR_UPDATE("SyreLor Update"),
    TITLE_SYRELOR_SETTINGS("SyreLor Settings"),
    TITLE_SYRELOR_SYSTEM_CONFIGURATION("SyreLor System Configuration"),
    TITLE_USAGE_TIPS("SyreLor Tips"),
    TITLE_ABOUT("About SyreLor"),

    /**
     * Option page names, SETTINGS_OPTION_* for settings and CONFIGURATION_OPTION_* for
     * configuration.
     */
    SETTINGS_OPTION_CONNECTION("Connection"),
    SETTINGS_OPTION_PERSISTENCE("Persistence"),
    SETTINGS_OPTION_HTTP_SERVER("HTTP Server"),
    SETTINGS_OPTION_JSON_SERVER("JSON Server"),

    CONFIGURATION_OPTION_FEATURES("Features"),
    CONFIGURATION_OPTION_RECORD_TYPES("Record Types"),
    CONFIGURATION_OPTION_ISSUE_DATA("Issue Data"),
    CONFIGURATION_OPTION_DATA_WORKFLOW("Data Workflow"),
    CONFIGURATION_OPTION_CUSTOM_DATA("Custom Data"),

    /**
     * Tab titles, grouped by the view named in the constant. Singular and plural forms such as
     * TAB_ISSUE_COMMENT and TAB_ISSUE_COMMENTS are separate keys, and so are the NO_DESCRIPTION
     * variants.
     */
    TAB_ISSUE_DESCRIPTION("Description"),
    TAB_ISSUE_NO_DESCRIPTION("No Description"),
    TAB_ISSUE_SUBTASKS("Sub-Tasks"),
    TAB_ISSUE_COMMENT("Comment"),
    TAB_ISSUE_COMMENTS("Comments"),
    TAB_ISSUE_ATTACHMENT("Attachment"),
    TAB_ISSUE_ATTACHMENTS("Attachments"),
    TAB_ISSUE_TIME("Time"),
    TAB_ISSUE_HISTORY("History"),

    TAB_RELEASE_DESCRIPTION("Description"),
    TAB_RELEASE_NO_DESCRIPTION("No Description"),
    TAB_RELEASE_ISSUES("Issues"),
    TAB_RELEASE_ITERATIONS("Iterations"),
    TAB_RELEASE_COMMENT("Comment"),
    TAB_RELEASE_COMMENTS("Comments"),
    TAB_RELEASE_ATTACHMENT("Attachment"),
    TAB_RELEASE_ATTACHMENTS("Attachments"),
    TAB_RELEASE_HISTORY("History"),

    TAB_PROJECT_DESCRIPTION("Description"),
    TAB_PROJECT_NO_DESCRIPTION("No Description"),
    TAB_PROJECT_ISSUES("Issues"),
    TAB_PROJECT_RELEASES("Releases"),
    TAB_PROJECT_COMMENT("Comment"),
    TAB_PROJECT_COMMENTS("Comments"),
    TAB_PROJECT_ATTACHMENT("Attachment"),
    TAB_PROJECT_ATTACHMENTS("Attachments"),
    TAB_PROJECT_HISTORY("History"),

    TAB_ITERATION_CALENDAR("Calendar"),
    TAB_ITERATION_DESCRIPTION("Description"),
    TAB_ITERATION_ISSUES("Issues"),
    TAB_ITERATION_COMMENT("Comment"),
    TAB_ITERATION_COMMENTS("Comments"),
    TAB_ITERATION_CHARTS("Charts"),
    TAB_ITERATION_ATTACHMENT("Attachment"),
    TAB_ITERATION_ATTACHMENTS("Attachments"),
    TAB_ITERATION_HISTORY("History"),

    TAB_USER_CONTACT("Contact"),
    TAB_USER_RIGHTS("Rights"),
    TAB_USER_ATTACHMENTS("Attachments"),
    TAB_USER_PROJECTS("Projects"),

    TAB_ROLE_PERMISSIONS_CREATE("Create"),
    TAB_ROLE_PERMISSIONS_LOAD("Load"),
    TAB_ROLE_PERMISSIONS_SAVE("Save"),
    TAB_ROLE_PERMISSIONS_DELETE("Delete"),
    TAB_ROLE_PERMISSIONS_EDIT("Edit"),

    TAB_QUERY_CLASSIFICATION("Classification"),
    TAB_QUERY_ASSIGNMENT("Assignment"),

    TAB_INQUIRY_GROUPING("Grouping"),
    TAB_INQUIRY_DATA("Data"),

    TAB_REPORT_SOURCES("Sources"),
    TAB_REPORT_TABLE("Table"),
    TAB_REPORT_CHART("Chart"),

    TAB_STATE_NEXT_STATES("Next States"),

    TAB_MESSAGE_TEMPLATE_CONDITION("Condition"),
    TAB_MESSAGE_TEMPLATE_CONTENT("Content"),

    TAB_MAIN_HOME("Home"),
    TAB_MAIN_SEARCH("Queries"),
    TAB_MAIN_ISSUES("Issues"),
    TAB_MAIN_CREATE("Create"),
    TAB_MAIN_TIME("Time"),
    TAB_MAIN_PROJECTS("Projects"),
    TAB_MAIN_ITERATIONS("Iterations"),
    TAB_MAIN_RELEASES("Releases"),
    TAB_MAIN_USERS("Users"),
    TAB_MAIN_ROLES("Roles"),
    TAB_MAIN_MESSAGES("Messages"),
    TAB_MAIN_ADMINISTRATION("Administration"),
    TAB_MAIN_INQUIRIES("Inquiries"),
    TAB_MAIN_STATES("States"),
    TAB_MAIN_CONFIGURATION("Configuration"),
    TAB_MAIN_REPORTS("Reports"),

    TAB_ABOUT_ABOUT("About"),
    TAB_ABOUT_ACKNOWLEDGMENTS("Acknowledgements"),
    TAB_ABOUT_LANGUAGES("Languages"),

    TAB_UPDATE_UPDATE("Update"),
    TAB_UPDATE_NOTES("Notes"),
    TAB_UPDATE_RELEASE_DETAILS("Release Details"),

    /**
     * Issue list views. For some entries the text and the constant name differ:
     * ISSUE_LIST_PROJECT_TREE reads "Component Tree" and ISSUE_LIST_FLAT_PROJECT_TREE reads
     * "Project List".
     */
    ISSUE_LIST_ISSUE_TREE("Issue Tree"),
    ISSUE_LIST_CURRENT_ITERATION("Current Iteration"),
    ISSUE_LIST_DEFECT_LIST("Defect List"),
    ISSUE_LIST_FLAT_PROJECT_TREE("Project List"),
    ISSUE_LIST_ITERATION_TREE("Iteration Tree"),
    ISSUE_LIST_PROJECT_TREE("Component Tree"),
    ISSUE_LIST_USER_TREE("User Tree"),
    ISSUE_LIST_RELEASE_TREE("Release Tree"),
    ISSUE_LIST_TOPIC_LIST("Forum Topics"),

    /**
     * List placeholders. The *_LIST_NONE texts all read "<None>", and the *_LIST_ANY texts name an
     * unrestricted choice. Because toString() returns text(), these constants can go straight into
     * a list model and display their current text.
     */
    REPORT_LIST_NONE("<None>"),
    INQUIRY_LIST_NONE("<None>"),
    QUERY_LIST_NONE("<None>"),
    PROJECT_LIST_NONE("<None>"),
    ITERATION_LIST_NONE("<None>"),
    USER_LIST_NONE("<None>"),
    RELEASE_LIST_NONE("<None>"),
    IMPORTANCE_LIST_NONE("<None>"),
    PRIORITY_LIST_NONE("<None>"),
    URGENCY_LIST_NONE("<None>"),
    SEVERITY_LIST_NONE("<None>"),
    FREQUENCY_LIST_NONE("<None>"),
    QUERY_LIST_ANY("No Query"),
    PROJECT_LIST_ANY("Any Project"),
    ITERATION_LIST_ANY("Any Iteration"),
    USER_LIST_ANY("Any User"),
    STATE_LIST_ANY("Any State"),

    /**
     * Iteration sort choices, by date or by name.
     */
    OPTION_ITERATION_SORT_DATE("By Date"),
    OPTION_ITERATION_SORT_NAME("By Name"),

    /**
     * Chart choices. Each OPTION_CHART_* text differs from the matching CHART_TITLE_* text, for
     * example "Burn Down Stories" versus "Burn Down Issues", so each pair is two separately
     * translated strings.
     */
    OPTION_CHART_BURN_DOWN_TASKS_LINE("Burn Down Stories"),
    OPTION_CHART_BURN_UP_TASKS_LINE("Burn Up Stories"),
    OPTION_CHART_BURN_DOWN_TIME_LINE("Burn Down Time"),
    OPTION_CHART_COMPLETION_TIME_PIE("Time Completion Pie"),
    OPTION_CHART_COMPLETION_TASKS_PIE("Task Completion Pie"),

    /**
     * Summary report choices. Each text names the grouping and the measure in a short phrase.
     */
    OPTION_SUMMARY_REPORT_USER_PROGRESS("User Progress"),
    OPTION_SUMMARY_REPORT_USER_PROJECT_PROGRESS("User Project Progress"),
    OPTION_SUMMARY_REPORT_DAILY_USER_PROGRESS("Daily User Progress"),
    OPTION_SUMMARY_REPORT_DAILY_ROOT_PROJECT_PROGRESS("Daily Root Project Progress"),
    OPTION_SUMMARY_REPORT_DAILY_PROJECT_PROGRESS("Daily Project Progress"),
    OPTION_SUMMARY_REPORT_ROOT_PROJECT_PROGRESS("Root Project Progress"),
    OPTION_SUMMARY_REPORT_PROJECT_PROGRESS("Project Progress"),
    OPTION_SUMMARY_REPORT_PRIORITY_PROGRESS("Priority Progress"),
    OPTION_SUMMARY_REPORT_ISSUE_STATE("Issue Statuses"),

    CHART_TITLE_BURN_DOWN_TASKS_LINE("Burn Down Issues"),
    CHART_TITLE_BURN_UP_TASKS_LINE("Burn Up Issues"),
    CHART_TITLE_BURN_DOWN_TIME_LINE("Burn Down Time"),
    CHART_TITLE_COMPLETION_TIME_PIE("Iteration Time Progress"),
    CHART_TITLE_COMPLETION_TASKS_PIE("Iteration Issue Progress"),

    /**
     * Axis and legend labels for charts. The PIE_* entries name the completed and remaining slices
     * in issues or estimated hours.
     */
    CHART_LABEL_DATE("Date"),
    CHART_LABEL_HOURS("Hours"),
    CHART_LABEL_ISSUES("Number Of Issues"),
    CHART_LABEL_PIE_ISSUES_COMPLETED("Issues Completed"),
    CHART_LABEL_PIE_ISSUES_REMAINING("Issues Remaining"),
    CHART_LABEL_PIE_ESTIMATED_HOURS_COMPLETED("Estimated Hours Completed"),
    CHART_LABEL_PIE_ESTIMATED_HOURS_REMAINING("Estimated Hours Remaining"),
    CHART_LABEL_PLANNED_TASKS("Planned"),
    CHART_LABEL_REMAINING_TASKS("Remaining"),
    CHART_LABEL_COMPLETED_TASKS("Completed"),
    CHART_LABEL_ESTIMATED_HOURS("Estimated Hours"),
    CHART_LABEL_REMAINING_HOURS("Remaining Hours"),

    /**
     * Column headers for grouping choices, using the same words as the GROUPING_* constants but
     * under their own keys.
     */
    COLUMN_GROUPING_USER("User"),
    COLUMN_GROUPING_ROOT_PROJECTS("Root Projects"),
    COLUMN_GROUPING_PROJECT("Project"),
    COLUMN_GROUPING_ITERATION("Iteration"),
    COLUMN_GROUPING_RELEASE("Release"),
    COLUMN_GROUPING_ISSUE("Issue"),
    COLUMN_GROUPING_TIME("Time"),
    COLUMN_GROUPING_COMMENT("Comment"),
    COLUMN_GROUPING_ATTACHMENT("Attachment"),

    COLUMN_GROUPING_DAY("Day"),
    COLUMN_GROUPING_WEEK("Week"),
    COLUMN_GROUPING_MONTH("Month"),
    COLUMN_GROUPING_YEAR("Year"),

    COLUMN_GROUPING_URGENCY("Urgency"),
    COLUMN_GROUPING_IMPORTANCE("Importance"),
    COLUMN_GROUPING_FREQUENCY("Frequency"),
    COLUMN_GROUPING_SEVERITY("Severity"),
    COLUMN_GROUPING_COMPLETION("Completion"),
    COLUMN_GROUPING_UNIT_TESTED("Unit Tested"),
    COLUMN_GROUPING_TYPE("Type"),
    COLUMN_GROUPING_STATE("State"),

    /**
     * Column headers for inquiry data. They cover the same quantities as INQUIRY_DATA_* with
     * shorter wording in places, such as "Percent Resolved" against "Resolved Percentage".
     */
    COLUMN_DATA_TIME_SPENT("Time Spent"),
    COLUMN_DATA_TIME_SPENT_CUMULATIVE("Time Spent Cumulative"),
    COLUMN_DATA_TIME_ESTIMATE("Time Estimate"),
    COLUMN_DATA_TIME_COMPLETE("Time Complete"),
    COLUMN_DATA_ISSUE_COUNT("Issues"),
    COLUMN_DATA_NOT_PREPARE_COUNT("Not Preparing"),
    COLUMN_DATA_NOT_OPEN_COUNT("Not Open"),
    COLUMN_DATA_NOT_RESOLVED_COUNT("Unresolved"),
    COLUMN_DATA_PREPARE_COUNT("Prepare"),
    COLUMN_DATA_OPEN_COUNT("Open"),
    COLUMN_DATA_RESOLVED_COUNT("Resolved"),
    COLUMN_DATA_VERIFIED_COUNT("Verified"),
    COLUMN_DATA_UNVERIFIED_COUNT("Unverified"),
    COLUMN_DATA_UNIT_TESTED_COUNT("Unit Tested"),
    COLUMN_DATA_RESOLVED_PERCENTAGE("Percent Resolved"),

    /**
     * General table column headers. Some are abbreviations, such as "PID" for the parent issue
     * number and "Due" for the due date.
     */
    COLUMN_PARENT_ISSUE_NUMBER("PID"),
    COLUMN_ISSUE_NUMBER("ID"),
    COLUMN_RECORD_TYPE("Type"),
    COLUMN_CLOSED("Closed"),
    COLUMN_ATTACHMENTS("Attachments"),
    COLUMN_TESTED("Tested"),
    COLUMN_IMPORTANCE("Importance"),
    COLUMN_URGENCY("Urgency"),
    COLUMN_DUE_DATE("Due"),
    COLUMN_SEVERITY("Severity"),
    COLUMN_FREQUENCY("Frequency"),
    COLUMN_ESTIMATE("Estimate"),
    COLUMN_LOGGED("Logged"),
    COLUMN_COMMENTS("Comments"),
    COLUMN_RECORD_NAME("Title"),
    COLUMN_MODIFIED("Modified"),
    COLUMN_CREATED("Created"),
    COLUMN_STATE("State"),
    COLUMN_PROJECT("Project"),
    COLUMN_PROJECT_PARENT("Parent Project"),
    COLUMN_OWNER("Owner"),
    COLUMN_CREATOR("Creator"),
    COLUMN_ITERATION("Iteration"),
    COLUMN_RELEASE("Release"),
    COLUMN_USER_NAME("Name"),
    COLUMN_USER_STATUS_MESSAGE("Message"),
    COLUMN_USER("User"),
    COLUMN_ISSUE("Issue"),
    COLUMN_DATE("Date"),
    COLUMN_SIZE("Size"),
    COLUMN_START("Start"),
    COLUMN_END("End"),
    COLUMN_PLANNED("Planned"),
    COLUMN_RELEASED("Released"),
    COLUMN_DUE("Due"),
    COLUMN_TIME("Time"),
    COLUMN_DESCRIPTION("Description"),
    COLUMN_DETAILS("Details"),
    COLUMN_PAIRED("Paired"),

    /**
     * Short weekday names, starting with Sunday.
     */
    CALENDAR_DAY_SUNDAY_SHORT("Sun"),
    CALENDAR_DAY_MONDAY_SHORT("Mon"),
    CALENDAR_DAY_TUESDAY_SHORT("Tue"),
    CALENDAR_DAY_WEDNESDAY_SHORT("Wed"),
    CALENDAR_DAY_THURSDAY_SHORT("Thu"),
    CALENDAR_DAY_FRIDAY_SHORT("Fri"),
    CALENDAR_DAY_SATURDAY_SHORT("Sat"),

    /**
     * Month names in calendar order, starting with January.
     */
    CALENDAR_MONTH_JANUARY("January"),
    CALENDAR_MONTH_FEBRUARY("February"),
    CALENDAR_MONTH_MARCH("March"),
    CALENDAR_MONTH_APRIL("April"),
    CALENDAR_MONTH_MAY("May"),
    CALENDAR_MONTH_JUNE("June"),
    CALENDAR_MONTH_JULY("July"),
    CALENDAR_MONTH_AUGUST("August"),
    CALENDAR_MONTH_SEPTEMBER("September"),
    CALENDAR_MONTH_OCTOBER("October"),
    CALENDAR_MONTH_NOVEMBER("November"),
    CALENDAR_MONTH_DECEMBER("December"),

    /**
     * A date pattern rather than display text, written in the usual java.text pattern letters: MM
     * for month, dd for day, yyyy for year. It is returned through text() like any other entry, so
     * a language file can change the field order, for example to dd/MM/yyyy.
     */
    CALENDAR_DATE_FORMAT("MM/dd/yyyy"),

    /**
     * Unit abbreviations. Months and minutes use two letters, "mo" and "mi", while years and days
     * use one. The long forms follow.
     */
    TIME_YEARS_SHORT("y"),
    TIME_MONTHS_SHORT("mo"),
    TIME_WEEKS_SHORT("wk"),
    TIME_DAYS_SHORT("d"),
    TIME_HOURS_SHORT("hr"),
    TIME_MINUTES_SHORT("mi"),
    TIME_DAYS("Days"),
    TIME_HOURS("Hours"),
    TIME_MINUTES("Minutes"),
    TIME_SPAN("Time Span"),

    /**
     * Patterns for time and attachment tables. hh is the 12-hour clock hour and a is the AM/PM
     * marker, so "hh:mm a" shows a time such as 02:05 PM. "0.0" and "0.00" are decimal patterns
     * with one and two fraction digits.
     */
    TIME_TABLE_DATE_FORMAT("MM/dd/yyyy"),
    TIME_TABLE_TIME_FORMAT("hh:mm a"),
    TIME_TABLE_TIME_DATE_FORMAT("MM/dd/yyyy hh:mm a"),
    TIME_TABLE_DECIMAL_FORMAT("0.0"),
    ATTACHMENT_TABLE_DECIMAL_FORMAT("0.00"),
    ATTACHMENT_TABLE_TIME_DATE_FORMAT("MM/dd/yyyy"),

    /**
     * Configuration setting names. Each CONFIG_* name in this part has a CONFIG_DESCRIPTION_*
     * counterpart below with the same suffix that holds the longer explanation.
     */
    CONFIG_HOURS_IN_DAY("Hours In Day"),
    CONFIG_DAYS_TO_SHOW_OLD_ISSUES("Days To Show Old Issues"),
    CONFIG_ISSUE_CUSTOM_DATA_FIELDS("Custom Issue Data Fields"),
    CONFIG_PROJECT_CUSTOM_DATA_FIELDS("Custom Project Data Fields"),
    CONFIG_RELEASE_CUSTOM_DATA_FIELDS("Custom Release Data Fields"),
    CONFIG_ITERATION_CUSTOM_DATA_FIELDS("Custom Iteration Data Fields"),
    CONFIG_USER_CUSTOM_DATA_FIELDS("Custom User Data Fields"),

    /**
     * Names of on/off settings. The split into behaviour, record types, features and issue data
     * follows the blank-line groups, and each group is plain text.
     */
    CONFIG_USE_SUB_TASK_PARENT_ITERATION("Sub-Task Auto-Iteration"),
    CONFIG_USE_STATE_PROGRESSION("State Progression"),
    CONFIG_USE_ISSUE_ESTIMATE_SUMMATION("Issue Estimate Summation"),

    CONFIG_USE_SUB_TASK_COMPLETE_DATA("Sub-Task Complete Data"),
    CONFIG_USE_FORUMS_AND_TOPICS("Forums And Topics"),
    CONFIG_USE_TEST_CASES("Test Cases"),
    CONFIG_USE_IMPEDIMENTS("Impediments"),
    CONFIG_USE_SUPPORTS("Support Issues"),
    CONFIG_USE_DEFECTS("Defects"),
    CONFIG_USE_TASKS("Tasks"),
    CONFIG_USE_SUB_TASKS("Sub-Tasks"),
    CONFIG_USE_STORIES("Stories"),
    CONFIG_USE_COMPONENTS("Components"),
    CONFIG_USE_ORGANIZATIONS("Organizations"),
    CONFIG_USE_PRODUCTS("Products"),
    CONFIG_USE_PROJECTS("Projects"),

    CONFIG_USE_FEATURE_PROJECTS("Projects Feature"),
    CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES("Project Dependencies"),
    CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS("Email Notifications"),
    CONFIG_USE_FEATURE_ITERATIONS("Iterations Feature"),
    CONFIG_USE_FEATURE_RELEASES("Releases Feature"),
    CONFIG_USE_FEATURE_REPORTS("Reports Feature"),
    CONFIG_USE_FEATURE_TIME_TRACKING("Time Tracking Feature"),
    CONFIG_USE_FEATURE_STATUS_MONITORING("Status Monitoring"),

    CONFIG_USE_COMMENTS("Comments"),
    CONFIG_USE_ATTACHMENTS("Attachments"),
    CONFIG_USE_ISSUE_STATES("States"),
    CONFIG_USE_ISSUE_DEPENDENCIES("Dependencies"),
    CONFIG_USE_ISSUE_URGENCY("Urgency"),
    CONFIG_USE_ISSUE_URGENCY_DUE_DATE("Urgency Due Date"),
    CONFIG_USE_ISSUE_IMPORTANCE("Importance"),
    CONFIG_USE_ISSUE_USER("User Assignment"),
    CONFIG_USE_ISSUE_UNIT_TESTED("Unit Tested"),
    CONFIG_USE_ISSUE_TIME_ESTIMATE("Time Estimate"),
    CONFIG_USE_ISSUE_RELEASE("Release"),
    CONFIG_USE_DEFECT_SEVERITY("Severity"),
    CONFIG_USE_DEFECT_FREQUENCY("Frequency"),

    /**
     * The descriptions contain real line breaks written as Java \n escapes. text() converts only
     * the two-character sequence backslash-n that a loaded table may contain, so both forms end up
     * as line breaks when displayed.
     */
    CONFIG_DESCRIPTION_HOURS_IN_DAY("Time estimates are stored as minutes.  For selecting the time estimates on projects, this is the number of work hours in a day."),
    CONFIG_DESCRIPTION_DAYS_TO_SHOW_OLD_ISSUES("Completed issues will automatically be removed from the main issue list after this number of days."),
    /**
     * The longest text in the enum. It contains escaped double quotes and a JSON sample whose keys
     * (key, label, type, records) are the words the text tells users to type, so a translation
     * that changes them would describe a different format.
     */
    CONFIG_DESCRIPTION_CUSTOM_DATA_FIELDS("Custom data fields are described in JSON format specifying a field key, label, data type, and an optional list of specific record types to which the field applies.\n\nValid data types are: _'String', 'Number', 'Minutes', 'Date', 'Project', 'User'_\n\nValid issue record types are: _'Story', 'Defect', 'Task', 'Support', 'Test Case', 'Impediment', 'Topic'_\nValid project record types are: _'Project', 'Component', 'Product', 'Forum', 'Organization'_\n\nAn example of a valid data field string for defining two custom fields:\n\n_[ {key:\"color\", label:\"Color\", type:\"String\"}, {key:\"rank\", label:\"Rank\", type:\"Number\", records:[\"Task\",\"Defect\"]} ]_\n"),
    CONFIG_DESCRIPTION_ISSUE_CUSTOM_DATA_FIELDS("A list of custom fields that are available for issues."),
    CONFIG_DESCRIPTION_PROJECT_CUSTOM_DATA_FIELDS("A list of custom fields that are available for projects."),
    CONFIG_DESCRIPTION_RELEASE_CUSTOM_DATA_FIELDS("A list of custom fields that are available for releases."),
    CONFIG_DESCRIPTION_ITERATION_CUSTOM_DATA_FIELDS("A list of custom fields that are available for iterations."),
    CONFIG_DESCRIPTION_USER_CUSTOM_DATA_FIELDS("A list of custom fields that are available for users."),
    CONFIG_DESCRIPTION_USE_SUB_TASK_PARENT_ITERATION("Sub-tasks automatically are assigned to the same iteration when their parent issue is assigned."),
    CONFIG_DESCRIPTION_USE_STATE_PROGRESSION("The available states displayed for issues is limited to a state which is a single transition in the workflow."),
    CONFIG_DESCRIPTION_USE_ISSUE_ESTIMATE_SUMMATION("Parent issues have their time estimates auto-calculated by summing the estimates of their sub-tasks."),
    CONFIG_DESCRIPTION_USE_SUB_TASK_COMPLETE_DATA("Extended data such as urgency and importance are available for sub-tasks."),
    CONFIG_DESCRIPTION_USE_FORUMS_AND_TOPICS("The 'Forum' project type is available for project classification, and the 'Topic' issue type is available for issues."),
    CONFIG_DESCRIPTION_USE_TEST_CASES("The 'Test Case' issue type is available for issue classification."),
    CONFIG_DESCRIPTION_USE_IMPEDIMENTS("The 'Impediment' issue type is available for issue classification."),
    CONFIG_DESCRIPTION_USE_SUPPORTS("The 'Support' issue type is available for issue classification."),
    CONFIG_DESCRIPTION_USE_DEFECTS("The 'Defect' issue type is available for issue classification."),
    CONFIG_DESCRIPTION_USE_TASKS("The 'Task' issue type is available for issue classification."),
    CONFIG_DESCRIPTION_USE_SUB_TASKS("Tasks can be assigned as sub-tasks of other issues."),
    CONFIG_DESCRIPTION_USE_STORIES("The 'Story' issue type is available for issue classification."),
    CONFIG_DESCRIPTION_USE_COMPONENTS("The 'Component' project type is available for project classification."),
    CONFIG_DESCRIPTION_USE_ORGANIZATIONS("The 'Organization' project type is available for project classification."),
    CONFIG_DESCRIPTION_USE_PRODUCTS("The 'Product' project type is available for project classification."),
    CONFIG_DESCRIPTION_USE_PROJECTS("The 'Project' project type is available for project classification."),
    CONFIG_DESCRIPTION_USE_FEATURE_PROJECTS("This allows issues and releases to be assigned to projects.  Also allows project searches, filters, and views to be available."),
    CONFIG_DESCRIPTION_USE_FEATURE_PROJECT_DEPENDENCIES("Allows projects to track which other projects are dependencies."),
    CONFIG_DESCRIPTION_USE_FEATURE_EMAIL_NOTIFICATIONS("This allows email notifications to sent in response to changes in the system.  Allows users to subscribe to notifications.  Requires ."),
    CONFIG_DESCRIPTION_USE_FEATURE_ITERATIONS("This allows issues to be assigned to iterations.  Also allows iteration searches, filters, and views to be available."),
    CONFIG_DESCRIPTION_USE_FEATURE_RELEASES("This allows iterations to be assigned to releases.  Also allows release searches, filters, and views to be available."),
    CONFIG_DESCRIPTION_USE_FEATURE_REPORTS("This allows inquiries and reports to be created and executed.."),
    CONFIG_DESCRIPTION_USE_FEATURE_TIME_TRACKING("This allows time logs for issues to be created."),
    CONFIG_DESCRIPTION_USE_FEATURE_STATUS_MONITORING("Status of connected users is tracked and displayed in Home view."),
    CONFIG_DESCRIPTION_USE_COMMENTS("Allows comments to be added to issues, projects, releases, and iterations."),
    CONFIG_DESCRIPTION_USE_ATTACHMENTS("Allows attachments to be added to issues, projects, releases, and iterations."),
    CONFIG_DESCRIPTION_USE_ISSUE_STATES("Allows issues to be given a state such as 'Open', 'Closed', etc."),
    CONFIG_DESCRIPTION_USE_ISSUE_DEPENDENCIES("Allows issues to be assigned issues on which they depend."),
    CONFIG_DESCRIPTION_USE_ISSUE_URGENCY("Allows issues to be assigned an urgency."),
    CONFIG_DESCRIPTION_USE_ISSUE_URGENCY_DUE_DATE("Allows issues to be assigned a due date (require Urgency be enabled)."),
    CONFIG_DESCRIPTION_USE_ISSUE_IMPORTANCE("Allows issues to be assigned an importance value."),
    CONFIG_DESCRIPTION_USE_ISSUE_USER("Allows issues to be assigned to users."),
    CONFIG_DESCRIPTION_USE_ISSUE_RELEASE("Allows issues to be assigned to releases."),
    CONFIG_DESCRIPTION_USE_ISSUE_UNIT_TESTED("Makes available the 'Unit Tested' flag for issues."),
    CONFIG_DESCRIPTION_USE_ISSUE_TIME_ESTIMATE("Issues can be given time estimates."),
    CONFIG_DESCRIPTION_USE_DEFECT_SEVERITY("Allows defects to be categorized by severity of the error."),
    CONFIG_DESCRIPTION_USE_DEFECT_FREQUENCY("Allows defects to be categorized by the frequency of the errors."),

    /**
     * Login messages. MESSAGE_LOGIN_CONNECTION_TROUBLE ends with a colon and carries no detail of
     * its own.
     */
    MESSAGE_LOGIN_DATABASE_OUT_OF_SYNC("The database version is out of sync with the code."),
    MESSAGE_LOGIN_DATABASE_UPDATE_PROMPT("Do you want to update the database persistence now?"),
    MESSAGE_LOGIN_DATABASE_UPDATE_FAILURE("The database version update was unable to bring the database up to the correct version."),
    MESSAGE_LOGIN_CONNECTION_TROUBLE("Login cannot be performed.  Trouble connecting to the SyreLor server:"),
    MESSAGE_LOGIN_PERSISTENCE_VERSION_FAILURE("You may not login to SyreLor until the persistence version is up to date."),
    MESSAGE_LOGIN_FAILURE("Login failed.  Username may be invalid, or database connection is not functioning."),

    /**
     * Update check title and outcomes. The longer update texts below contain real line breaks from
     * Java escapes.
     */
    MESSAGE_UPDATE_TITLE("SyreLor Update Check"),
    MESSAGE_UPDATE_LATEST("You already have the latest release of SyreLor."),
    MESSAGE_UPDATE_ERROR("An error occurred trying to check for updates."),

    MESSAGE_UPDATE_CHECK("SyreLor has the ability to automatically check for new releases.  If enabled, once every week, SyreLor will check http://vendor-site.example to see if a new release is available.\n\nWould you like to enable checks for updates?"),
    MESSAGE_UPDATE_AVAILABLE("SyreLor Update\n\nAn updated version of SyreLor has been detected.  You may read about the release by looking at the 'Notes' and 'Release Details' tabs.\n\nIf you would like to disable future update notifications, simply uncheck the 'Check for updates' box.\n\nTo update your installation to the latest release, copy and paste the download URL into your web browser and download the appropriate version for your configuration."),

    MESSAGE_CONFIGURATION_SAVE_CONFIRM("The core system configuration has been modified.  If you save the changes now, keep in mind that it may be necessary to restart the SyreLor client for all changes to take effect.\n\nDo you want to save the new configuration?"),

    MESSAGE_LICENSE_EXPIRED_BORDER("License expired.  Please visit http://vendor-site.example to purchase a valid license."),
    MESSAGE_RENEW_LICENSE("The license assigned to your user has expired and needs to be renewed.\n\nPlease visit http://vendor-site.example to purchase an updated license."),
    MESSAGE_INSUFFICIENT_LICENSES("There are insufficient licenses to enable the user.\n\nPlease visit http://vendor-site.example to purchase additional licenses."),

    MESSAGE_ABOUT_LANGUAGES("Language translations provided:"),
    MESSAGE_ABOUT_ACKNOWLEDGEMENTS("This product includes software developed by:"),
    MESSAGE_ABOUT_ACKNOWLEDGEMENTS_LICENSE("Please read the different LICENSE files present in the license directory of this distribution for license details."),

    /**
     * Startup progress texts. MESSAGE_LOADING_INITIALIZE ends with ": ", and the step texts after
     * it are lowercase and end with an ellipsis.
     */
    MESSAGE_LOADING_INITIALIZE("Initialize data: "),
    MESSAGE_LOADING_UPDATE_CHECK("checking for updates..."),
    MESSAGE_LOADING_RECORD_CACHE("loading record cache..."),
    MESSAGE_LOADING_USERS("loading users..."),
    MESSAGE_LOADING_ITERATIONS("loading iterations..."),
    MESSAGE_LOADING_PROJECTS("loading projects..."),
    MESSAGE_LOADING_STATUSES("loading statuses..."),
    MESSAGE_LOADING_ISSUES("pre-loading issues..."),
    MESSAGE_LOADING_INTERFACE("Initializing user interface..."),

    /**
     * Sentence fragments with no subject, such as "was set to", plus the words true and false.
     */
    MESSAGE_HISTORY_RESET("was reset"),
    MESSAGE_HISTORY_SET("was set to"),
    MESSAGE_HISTORY_TRUE("true"),
    MESSAGE_HISTORY_FALSE("false"),

    MESSAGE_REPORT_MISSING_INQUIRY("No inquiry was found for the report."),
    MESSAGE_REPORT_MISSING_INQUIRY_GROUPING_DATA("The provided inquiry has no record groupings or output data."),

    /**
     * Confirmation prompts, one for each record kind that can be deleted, plus prompts for
     * overwriting and discarding changes.
     */
    MESSAGE_ATTACHMENT_OVERWRITE("Are you sure you want overwrite the attachment file in the database?"),
    MESSAGE_TEMPLATE_CONFIRM_CHANGE("If you change templates now, you will lose your current changes.  Are you sure you want to change templates?"),
    MESSAGE_RECORD_CONFIRM_CHANGE("The record has been been modified but not saved.  Click 'Yes' to save now, or 'No' to discard changes."),
    MESSAGE_ISSUE_CONFIRM_DELETE("Are you sure you want to delete this issue?"),
    MESSAGE_ITERATION_CONFIRM_DELETE("Are you sure you want to delete this iteration?"),
    MESSAGE_RELEASE_CONFIRM_DELETE("Are you sure you want to delete this release?"),
    MESSAGE_PROJECT_CONFIRM_DELETE("Are you sure you want to delete this project?"),
    MESSAGE_INQUIRY_CONFIRM_DELETE("Are you sure you want to delete this inquiry?"),
    MESSAGE_REPORT_CONFIRM_DELETE("Are you sure you want to delete this report?"),
    MESSAGE_STATE_CONFIRM_DELETE("Are you sure you want to delete this state?"),
    MESSAGE_USER_CONFIRM_DELETE("Are you sure you want to delete this user?"),
    MESSAGE_QUERY_CONFIRM_DELETE("Are you sure you want to delete this query?"),
    MESSAGE_ROLE_CONFIRM_DELETE("Are you sure you want to delete this role?"),
    MESSAGE_TEMPLATE_CONFIRM_DELETE("Are you sure you want to delete this template?"),
    MESSAGE_MESSAGE_TEMPLATE_CONFIRM_DELETE("Are you sure you want to delete this email notification template?"),
    MESSAGE_TIME_CONFIRM_DELETE("Are you sure you want to delete this time log?"),
    MESSAGE_ATTACHMENT_CONFIRM_DELETE("Are you sure you want to delete this attachment?"),
    /**
     * Plural forms of the delete prompts, used for a selection of records, each under its own key.
     */
    MESSAGE_ISSUES_CONFIRM_DELETE("Are you sure you want to delete the selected issue(s)?"),
    MESSAGE_ITERATIONS_CONFIRM_DELETE("Are you sure you want to delete the selected iteration(s)?"),
    MESSAGE_SUB_TASKS_CONFIRM_DELETE("Are you sure you want to delete the selected sub-task(s)?"),
    MESSAGE_TIMES_CONFIRM_DELETE("Are you sure you want to delete the selected time log(s)?"),
    /**
     * The semicolon after the last constant ends the list. A constant added anywhere in the list
     * has its default registered by the constructor with no further step.
     */
    MESSAGE_ATTACHMENTS_CONFIRM_DELETE("Are you sure you want to delete the selected attachment(s)?");

    /**
     * Assigned only after every constant has been constructed, because static initializers run
     * after the enum constants. It is still null inside the constructor.
     */
    private static Log LOG = LogFactoryImpl.getLog(CommonString.class);
    /**
     * Has no initializer, so the table created by the constructors while the constants are built
     * survives class initialization. An explicit "= null" here would run after the constants and
     * drop every registered default.
     */
    private static StringTableManager manager;
    /**
     * The declared text of the constant. text() falls back to it when the current table lacks the
     * key, and exportLanguages() copies it into exported tables. Nothing in this class reassigns
     * it after construction.
     */
    private String defaultString;

    /**
     * Runs once per constant, in declaration order, while the enum initializes. The first call to
     * getStringTableManager() creates the shared table, and every constructor then stores its
     * declared text under name(). After initialization the table holds, for example, key
     * "BUTTON_OK" with value "Ok".
     */
    private CommonString(String value)
    {
        defaultString = value;
        getStringTableManager().setString(name(), value);
    }

    /**
     * Returns the current text of this constant. It reads the current table on every call, so a
     * later setStringTableManager() or loadDefaultLanguage() takes effect at the next call, and no
     * result is cached per constant.
     */
    public String text()
    {
        String value = getStringTableManager().getString(name());
        // A null entry occurs when the current table lacks this key, for example after
        // setStringTableManager() installs one without it. Since every declared default is a
        // non-null literal, text() does not return null.
        value = value == null ? defaultString : value;
        // Turns the two-character sequences backslash-n and backslash-r, as they can appear in a
        // loaded table entry, into real newline and carriage return. A stored value of Yes\nNo
        // with a literal backslash becomes two lines. Declared defaults already hold real newlines
        // and pass through unchanged.
        return value.replace("\\n", "\n").replace("\\r", "\r");
    }

    /**
     * Text for places that show a label without its mnemonic marker. It goes through text(), so
     * the same lookup and fallback apply.
     */
    public String menuText()
    {
        String value = text();
        // replaceAll takes a regular expression, but '&' has no special meaning in one, so every
        // ampersand is removed: "Sto&p Timer" becomes "Stop Timer".
        value = value.replaceAll("&", "");
        return value;
    }

    public Character mnemonic()
    {
        String value = text();
        // Only the first ampersand counts. "&File" gives 'F' and "Du&plicate" gives 'p', returned
        // as written, with no change of case.
        int index = value.indexOf('&');
        // The length check covers a trailing ampersand. "Save&" has index 4 and length 5, so there
        // is no next character and null is returned, as it is when no '&' is present at all.
        if (index != -1 && value.length() > index + 1) {
            return value.charAt(index + 1);
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Lets a constant be placed directly in labels, list models or string concatenation and
        // show its current text. Code that needs the stable key must call name(), because
        // valueOf() expects the name, not this text.
        return text();
    }

    public static void setStringTableManager(StringTableManager manager)
    {
        // Replaces the shared table for all constants at once. This class puts no defaults into
        // the new table, so any key it lacks falls back to the declared text in text(). Passing
        // null makes the next getStringTableManager() create a new table, and that table gets no
        // defaults either because the constructors have already run.
        CommonString.manager = manager;
    }

    public static StringTableManager getStringTableManager()
    {
        // Creates the table on first use. During class initialization this happens in the
        // constructor of LANGUAGE, the first constant.
        if (manager == null) {
            manager = new StringTableManager();
        }

        return manager;
    }

    /**
     * Writes each bundled translation to languages_export, filling in the declared default for
     * every key the translation lacks. It works on newly imported tables only, so the shared table
     * and the current language stay as they are.
     */
    public static void exportLanguages()
    {
        // A relative path, resolved against the process working directory. mkdir creates only this
        // last directory level.
        File exportDir = new File("languages_export");
        if (!exportDir.exists()) {
            exportDir.mkdir();
        }
        try {
            // First pass: for every ISO 639 language code, try a classpath resource named after
            // it, such as "languages/fr". Codes without a resource give null and are skipped.
            for (String language : Locale.getISOLanguages()) {
                try {
                    InputStream file = CommonString.class.getClassLoader().getResourceAsStream("languages/" + language);
                    if (file != null) {
                        Reader reader = new InputStreamReader(file, "UTF8");
                        // This local variable hides the static field of the same name, so the
                        // import and the filling below touch only this copy.
                        StringTableManager manager = new StringTableManager();
                        manager.importStrings(reader);
                        // A table without a LANGUAGE entry is not treated as a translation, and
                        // nothing is written for it.
                        if (manager.getString(CommonString.LANGUAGE.name()) != null) {

                            // The output is named after the language code, such as fr.lang.txt,
                            // and an existing file of that name is overwritten.
                            OutputStream outFile = new FileOutputStream(new File(exportDir, language + ".lang.txt"));
                            Writer writer = new OutputStreamWriter(outFile, "UTF8");
                            // fill in untranslated entries with the default strings
                            for (CommonString commonString : CommonString.values()) {
                                // Uses defaultString rather than text(), because text() reads the
                                // shared table, which may already hold another language.
                                if (manager.getString(commonString.name()) == null) {
                                    manager.setString(commonString.name(), commonString.defaultString);
                                }
                            }
                            manager.exportStrings(writer);
                            // Pushes the characters still buffered in the writer into the stream
                            // before that stream is closed. Closing outFile alone would not write
                            // text held in the writer.
                            writer.flush();
                            outFile.close();
                        }
                    }
                }
                catch (Exception e) {
                    // An error in one language is logged, and the loop moves on to the next code.
                    LOG.error("Problem exporting language file: " + language, e);
                }
            }
        }
        catch (Exception e) {
            // Only a failure outside the per-language handling reaches this point, and it ends the
            // first pass.
            LOG.error("Unexpected problem.", e);
        }

        try {
            // Second pass: locate the resource "languages/languages" and treat the directory that
            // contains it as a folder of language files. This needs the resource to resolve to a
            // plain file. If the resource is missing, languages is null and the exception goes to
            // the outer catch, which skips this pass.
            URL languages = CommonString.class.getClassLoader().getResource("languages/languages");
            File languageDir = new File(new File(languages.getFile()).getParent());
            // Every file in that directory is tried, including languages itself, and the LANGUAGE
            // check below decides which are exported. A file found by both passes, such as one
            // named fr, is exported twice under the same output name, and the second write
            // replaces the first.
            for (File file : languageDir.listFiles()) {
                try {
                    Reader reader = new InputStreamReader(new FileInputStream(file), "UTF8");
                    StringTableManager manager = new StringTableManager();
                    manager.importStrings(reader);
                    if (manager.getString(CommonString.LANGUAGE.name()) != null) {

                        // The output name is the file name plus ".lang.txt".
                        OutputStream outFile = new FileOutputStream(new File(exportDir, file.getName() + ".lang.txt"));
                        Writer writer = new OutputStreamWriter(outFile, "UTF8");
                        // The same filling rule as in the first pass, again applied only to this
                        // local table.
                        for (CommonString commonString : CommonString.values()) {
                            if (manager.getString(commonString.name()) == null) {
                                manager.setString(commonString.name(), commonString.defaultString);
                            }
                        }
                        manager.exportStrings(writer);
                        writer.flush();
                        outFile.close();
                    }
                }
                catch (Exception e) {
                    // A failure in one file is logged with that file's name, and the next file is
                    // tried.
                    LOG.error("Problem exporting language file: " + file.getName(), e);
                }
            }
        }
        catch (Exception e) {
            LOG.error("Unexpected problem.", e);
        }
    }

    /**
     * Maps each available language's display name, taken from its LANGUAGE entry, to a table
     * holding that language. The shared table is added first, so the map always has at least one
     * entry.
     */
    public static Map<String, StringTableManager> getLanguageList()
    {
        Map<String, StringTableManager> languageMap = new HashMap<String, StringTableManager>();
        // Keyed by LANGUAGE.text(), which is "English" while no translation has been loaded, or
        // the loaded language's own name otherwise.
        languageMap.put(LANGUAGE.text(), getStringTableManager());
        try {
            // The same classpath scan as in exportLanguages(), but each table is kept in the map
            // instead of being written out.
            for (String language : Locale.getISOLanguages()) {
                // Each language is read in its own try, so a file that fails is left out of the
                // map with no log entry and the scan goes on.
                try {
                    InputStream file = CommonString.class.getClassLoader().getResourceAsStream("languages/" + language);
                    if (file != null) {
                        Reader reader = new InputStreamReader(file, "UTF8");
                        StringTableManager manager = new StringTableManager();
                        manager.importStrings(reader);
                        if (manager.getString(CommonString.LANGUAGE.name()) != null) {
                            // HashMap.put replaces an earlier entry with the same key. A file that
                            // declares the same LANGUAGE text as the shared table, or as a file
                            // found earlier, therefore replaces that entry, and the directory
                            // pass, which runs last, wins.
                            languageMap.put(manager.getString(CommonString.LANGUAGE.name()), manager);
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
        catch (Exception e) {
            // Only a failure outside the per-language handling reaches this point. It is printed,
            // and the map built so far is kept.
            e.printStackTrace();
        }

        try {
            // The directory pass, as in exportLanguages(). A missing "languages/languages"
            // resource leads to the catch below and leaves only the classpath results.
            URL languages = CommonString.class.getClassLoader().getResource("languages/languages");
            File languageDir = new File(new File(languages.getFile()).getParent());
            // listFiles() returns null when the path is not a readable directory, for example when
            // the resource lies inside a jar, and the loop is then skipped.
            if (languageDir != null && languageDir.listFiles() != null) {
                for (File file : languageDir.listFiles()) {
                    try {
                        // Each file is read as UTF-8, as in the other passes.
                        InputStream inputStream = new FileInputStream(file);
                        Reader reader = new InputStreamReader(inputStream, "UTF8");
                        StringTableManager manager = new StringTableManager();
                        manager.importStrings(reader);
                        if (manager.getString(CommonString.LANGUAGE.name()) != null) {
                            languageMap.put(manager.getString(CommonString.LANGUAGE.name()), manager);
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Apart from the first entry, the returned tables are separate from the shared one.
        // Passing one of them to setStringTableManager() switches every constant's text to that
        // language.
        return languageMap;
    }

    /**
     * Imports the translation for the JVM's default locale into the shared table, which already
     * holds the declared defaults. Nothing here refreshes text that has already been read, so the
     * call needs to come before labels are built.
     */
    public static void loadDefaultLanguage()
    {
        try {
            Locale locale = Locale.getDefault();
            // Uses only the language part of the locale, such as "de" for de_CH, so no regional
            // file is looked up. With no matching resource, nothing is imported and the declared
            // defaults stay in effect.
            InputStream file = CommonString.class.getClassLoader().getResourceAsStream("languages/" + locale.getLanguage());
            if (file != null) {
                Reader reader = new InputStreamReader(file, "UTF8");
                // Imports into the shared table itself rather than a copy, so the imported entries
                // apply to every constant on the next text() call.
                getStringTableManager().importStrings(reader);
            }
        }
        catch (Exception ex) {
            // A read or parse failure is logged, and the program carries on with whatever the
            // table holds.
            LOG.error("Unable to load default language.  Will use static instead.", ex);
        }
    }

    /**
     * Writes the shared table to default.str in the working directory as UTF-8. main runs after
     * class initialization and loads no language, so the table holds every constant's declared
     * default, keyed by its name.
     */
    public static void main(String[] args) throws Exception
    {
        File outFile = new File("default.str");
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF8");
        getStringTableManager().exportStrings(writer);
        writer.flush();
        // Closing the writer also closes the file stream underneath it.
        writer.close();
    }
}
