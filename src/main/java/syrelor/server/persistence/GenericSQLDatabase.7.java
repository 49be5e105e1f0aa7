package syrelor.server.persistence;

import syrelor.data.record.Defect;
import syrelor.data.record.History;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.State;
import syrelor.data.record.SubTask;
import syrelor.data.record.Template;
import syrelor.data.record.UserStatus;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {

    /**
     * Maps each record field to its database table, its column name and its
     * tracker field definition.
     */
    private enum RecordFieldMap {
        RECORD_ID("record", "id",  syrelor.data.record.Record.RECORD_ID),
        RECORD_TYPE("record", "type", syrelor.data.TrackerDataObject.DATA_TYPE),
        RECORD_CREATED_BY("record", "created_by", syrelor.data.record.Record.RECORD_CREATED_BY),
        RECORD_CREATED_DATE("record", "created_date", syrelor.data.record.Record.RECORD_CREATED_DATE),
        RECORD_MODIFIED_DATE("record", "modified_date", syrelor.data.record.Record.RECORD_MODIFIED_DATE),
        RECORD_REVISION("record", "revision", syrelor.data.record.Record.RECORD_REVISION),
        RECORD_DELETED("record", "deleted", syrelor.data.record.Record.RECORD_DELETED),
        RECORD_NAME("record", "name", syrelor.data.record.Record.RECORD_NAME),

        COMMENT_ID("comment", "id",  syrelor.data.record.Record.RECORD_ID),
        COMMENT_CONTENT("comment", "content", syrelor.data.record.Comment.COMMENT_CONTENT),
        COMMENT_RECORD_ID("comment", "record_id", syrelor.data.record.Comment.COMMENT_RECORD_ID),

        ATTACHMENT_ID("attachment", "id",  syrelor.data.record.Record.RECORD_ID),
        ATTACHMENT_DESCRIPTION("attachment", "description", syrelor.data.record.Attachment.ATTACHMENT_DESCRIPTION),
        ATTACHMENT_MIME_TYPE("attachment", "mime_type", syrelor.data.record.Attachment.ATTACHMENT_MIME_TYPE),
        ATTACHMENT_SIZE("attachment", "size", syrelor.data.record.Attachment.ATTACHMENT_SIZE),
        ATTACHMENT_RECORD_ID("attachment", "record_id", syrelor.data.record.Attachment.ATTACHMENT_RECORD_ID),
        ATTACHMENT_ATTACHMENT_DATA_ID("attachment", "data_id", syrelor.data.record.Attachment.ATTACHMENT_DATA_ID),

        ATTACHMENT_DATA_ID("attachment_data", "id",  syrelor.data.record.Record.RECORD_ID),
        ATTACHMENT_DATA("attachment_data", "data", syrelor.data.record.AttachmentData.ATTACHMENT_DATA),

        SUBSCRIPTION_ID("subscription", "id",  syrelor.data.record.Record.RECORD_ID),
        SUBSCRIPTION_EVENTS("subscription", "events", syrelor.data.record.Subscription.SUBSCRIPTION_EVENTS),
        SUBSCRIPTION_USER_ID("subscription", "user_id", syrelor.data.record.Subscription.SUBSCRIPTION_USER_ID),
        SUBSCRIPTION_RECORD_ID("subscription", "record_id", syrelor.data.record.Subscription.SUBSCRIPTION_RECORD_ID),

        NOTIFICATION_ID("notification", "id",  syrelor.data.record.Record.RECORD_ID),
        NOTIFICATION_MESSAGE("notification", "message", syrelor.data.record.Notification.NOTIFICATION_MESSAGE),
        NOTIFICATION_RECIPIENTS("notification", "recipients", syrelor.data.record.Notification.NOTIFICATION_RECIPIENTS),
        NOTIFICATION_SENT("notification", "sent", syrelor.data.record.Notification.NOTIFICATION_SENT),

        MESSAGE_TEMPLATE_ID("message_template", "id",  syrelor.data.record.Record.RECORD_ID),
        MESSAGE_TEMPLATE_TYPES("message_template", "types", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_TYPES),
        MESSAGE_TEMPLATE_EVENTS("message_template", "events", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_EVENTS),
        MESSAGE_TEMPLATE_CONTENT("message_template", "content", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_CONTENT),
        MESSAGE_TEMPLATE_SUBJECT("message_template", "subject", syrelor.data.record.MessageTemplate.MESSAGE_TEMPLATE_SUBJECT),

        ROLE_ID("role", "id",  syrelor.data.record.Record.RECORD_ID),
        ROLE_PERMISSIONS("role", "permissions", syrelor.data.record.Role.ROLE_PERMISSIONS),

        TIME_ID("time", "id",  syrelor.data.record.Record.RECORD_ID),
        TIME_ELAPSED("time", "elapsed_time", syrelor.data.record.Time.TIME_ELAPSED),
        TIME_DATE("time", "time_date", syrelor.data.record.Time.TIME_DATE),
        TIME_START_TIME("time", "start_time", syrelor.data.record.Time.TIME_START_TIME),
        TIME_END_TIME("time", "end_time", syrelor.data.record.Time.TIME_END_TIME),
        TIME_ISSUE_ID("time", "issue_id", syrelor.data.record.Time.TIME_ISSUE_ID),
        TIME_PAIRED("time", "paired", syrelor.data.record.Time.TIME_PAIRED),

        HISTORY_ID("history", "id", syrelor.data.record.Record.RECORD_ID),
        HISTORY_RECORD_ID("history", "record_id", syrelor.data.record.History.HISTORY_RECORD_ID),
        HISTORY_FIELD("history", "field", History.HISTORY_FIELD),
        HISTORY_VALUE("history", "value", History.HISTORY_VALUE),

        USER_ID("user", "id", syrelor.data.record.Record.RECORD_ID),
        USER_ENABLED("user", "enabled", syrelor.data.record.User.USER_ENABLED),
        USER_LICENSE_STATUS("user", "license_status", syrelor.data.record.User.USER_LICENSE_STATUS),
        USER_USERNAME("user", "username", syrelor.data.record.User.USER_USERNAME),
        USER_PHONE("user", "phone", syrelor.data.record.User.USER_PHONE),
        USER_CELL("user", "cell", syrelor.data.record.User.USER_CELL),
        USER_EMAIL("user", "email", syrelor.data.record.User.USER_EMAIL),
        USER_INSTANT_MESSENGER("user", "instant_messenger", syrelor.data.record.User.USER_INSTANT_MESSENGER),
        USER_ROLES("user", "roles", syrelor.data.record.User.USER_ROLES),
        USER_PROJECTS("user", "projects", syrelor.data.record.User.USER_PROJECTS),

        USER_STATUS_ID("user_status", "id", syrelor.data.record.Record.RECORD_ID),
        USER_STATUS_USER_ID("user_status", "user_id", syrelor.data.record.UserStatus.USER_STATUS_USER_ID),
        USER_STATUS_ACTIVE_JOB_ID("user_status", "active_job_id", UserStatus.USER_STATUS_ACTIVE_ISSUE_ID),
        USER_STATUS_MESSAGE("user_status", "message", UserStatus.USER_STATUS_MESSAGE),
        USER_STATUS_ACTIVITY_MESSAGE("user_status", "activity_message", UserStatus.USER_STATUS_ACTIVITY_MESSAGE),

        PROJECT_ID("project", "id", syrelor.data.record.Record.RECORD_ID),
        PROJECT_USER_ID("project", "user_id", syrelor.data.record.Project.PROJECT_USER_ID),
        PROJECT_DESCRIPTION("project", "description", syrelor.data.record.Project.PROJECT_DESCRIPTION),
        PROJECT_TIME_ESTIMATE("project", "time_estimate", syrelor.data.record.Project.PROJECT_TIME_ESTIMATE),
        PROJECT_CLOSED("project", "closed", syrelor.data.record.Project.PROJECT_CLOSED),
        PROJECT_STATE("project", "state", syrelor.data.record.Project.PROJECT_STATE),
        PROJECT_PRIORITY("project", "priority", syrelor.data.record.Project.PROJECT_PRIORITY),
        PROJECT_DEPENDENCIES("project", "dependencies", Project.PROJECT_DEPENDENCIES),
        PROJECT_DUE_DATE("project", "due_date", Project.PROJECT_DUE_DATE),
        PROJECT_PARENT_PROJECT_ID("project", "parent_project_id", Project.PROJECT_PARENT_PROJECT_ID),

        RELEASE_ID("release", "id", syrelor.data.record.Record.RECORD_ID),
        RELEASE_DESCRIPTION("release", "description", syrelor.data.record.Release.RELEASE_DESCRIPTION),
        RELEASE_PROJECT_ID("release", "project_id", syrelor.data.record.Release.RELEASE_PROJECT_ID),
        RELEASE_PLANNED_DATE("release", "planned_date", syrelor.data.record.Release.RELEASE_PLANNED_DATE),
        RELEASE_RELEASE_DATE("release", "release_date", syrelor.data.record.Release.RELEASE_RELEASE_DATE),

        ITERATION_ID("iteration", "id", syrelor.data.record.Record.RECORD_ID),
        ITERATION_START_DATE("iteration", "start_date", syrelor.data.record.Iteration.ITERATION_START_DATE),
        ITERATION_END_DATE("iteration", "end_date", syrelor.data.record.Iteration.ITERATION_END_DATE),
        ITERATION_DESCRIPTION("iteration", "description", syrelor.data.record.Iteration.ITERATION_DESCRIPTION),
        ITERATION_RELEASE_ID("iteration", "release_id", Iteration.ITERATION_RELEASE_ID),
        ITERATION_PROJECT_ID("iteration", "project_id", Iteration.ITERATION_PROJECT_ID),
        ITERATION_STARTED("iteration", "started", Iteration.ITERATION_STARTED),
        ITERATION_FINISHED("iteration", "finished", Iteration.ITERATION_FINISHED),

        ITERATION_STATS_ID("iteration_stats", "id", Record.RECORD_ID),
        ITERATION_STATS_ITERATION_ID("iteration_stats", "iteration_id", IterationStats.ITERATION_STATS_ITERATION_ID),
        ITERATION_STATS_DATE("iteration_stats", "date", IterationStats.ITERATION_STATS_DATE),
        ITERATION_STATS_ACTUAL_TIME("iteration_stats", "actual_time", IterationStats.ITERATION_STATS_ACTUAL_TIME),
        ITERATION_STATS_ESTIMATE_TIME("iteration_stats", "estimate_time", IterationStats.ITERATION_STATS_ESTIMATE_TIME),
        ITERATION_STATS_COMPLETE_TIME("iteration_stats", "complete_time", IterationStats.ITERATION_STATS_COMPLETE_TIME),
        ITERATION_STATS_ISSUES("iteration_stats", "issues", IterationStats.ITERATION_STATS_ISSUES),
        ITERATION_STATS_TESTED("iteration_stats", "tested", IterationStats.ITERATION_STATS_TESTED),
        ITERATION_STATS_VERIFIED("iteration_stats", "verified", IterationStats.ITERATION_STATS_VERIFIED),

        ISSUE_ID("issue", "id", syrelor.data.record.Record.RECORD_ID),
        ISSUE_ISSUE_ID("issue", "issue_id", syrelor.data.record.Issue.ISSUE_ISSUE_NUMBER),
        ISSUE_DESCRIPTION("issue", "description", syrelor.data.record.Issue.ISSUE_DESCRIPTION),
        ISSUE_TIME_ESTIMATE("issue", "time_estimate", syrelor.data.record.Issue.ISSUE_TIME_ESTIMATE),
        ISSUE_STATE("issue", "state", syrelor.data.record.Issue.ISSUE_STATE),
        ISSUE_IMPORTANCE("issue", "importance", syrelor.data.record.Issue.ISSUE_IMPORTANCE),
        ISSUE_SEVERITY("issue", "severity", Defect.ISSUE_SEVERITY),
        ISSUE_FREQUENCY("issue", "frequency", Defect.ISSUE_FREQUENCY),
        ISSUE_URGENCY("issue", "urgency", syrelor.data.record.Issue.ISSUE_URGENCY),
        ISSUE_DEPENDENCIES("issue", "dependencies", syrelor.data.record.Issue.ISSUE_DEPENDENCIES),
        ISSUE_USER_ID("issue", "user_id", Issue.ISSUE_USER_ID),
        ISSUE_ITERATION_ID("issue", "iteration_id", Issue.ISSUE_ITERATION_ID),
        ISSUE_RELEASE_ID("issue", "release_id", Issue.ISSUE_RELEASE_ID),
        ISSUE_PROJECT_ID("issue", "project_id", Issue.ISSUE_PROJECT_ID),
        ISSUE_UNIT_TESTED("issue", "tested_verified",  syrelor.data.record.Issue.ISSUE_UNIT_TESTED),
        ISSUE_CLOSED("issue", "closed", syrelor.data.record.Issue.ISSUE_CLOSED),
        ISSUE_PARENT_ISSUE_ID("issue", "parent_issue_id", SubTask.ISSUE_PARENT_ISSUE_ID),
        ISSUE_SUMMARY_TIME_ACTUAL_ITERATION("issue", "summary_time_iteration", Issue.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION),
        ISSUE_SUMMARY_TIME_ACTUAL_TOTAL("issue", "summary_time_total", Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL),
        ISSUE_SUMMARY_COMMENT_COUNT("issue", "summary_comment_count", Issue.ISSUE_SUMMARY_COMMENT_COUNT),
        ISSUE_SUMMARY_ATTACHMENT_COUNT("issue", "summary_attachment_count", Issue.ISSUE_SUMMARY_ATTACHMENT_COUNT),

        TEMPLATE_ID("template", "id",  syrelor.data.record.Record.RECORD_ID),
        TEMPLATE_DESCRIPTION("template", "description", syrelor.data.record.Template.TEMPLATE_DESCRIPTION),
        TEMPLATE_PROJECT_ID("template", "project_id", Template.TEMPLATE_PROJECT_ID),
        TEMPLATE_ISSUE_TYPE("template", "issue_type", Template.TEMPLATE_ISSUE_TYPE),

        STATE_ID("state", "id",  syrelor.data.record.Record.RECORD_ID),
        STATE_RECORD_TYPE("state", "record_type", syrelor.data.record.State.STATE_RECORD_TYPE),
        STATE_PURPOSE("state", "purpose", State.STATE_PURPOSE),
        STATE_NEXT_STATES("state", "next_states", syrelor.data.record.State.STATE_NEXT_STATES),

        REPORT_ID("report", "id", Record.RECORD_ID),
        REPORT_USER_ID("report", "user_id", syrelor.data.record.Report.REPORT_USER_ID),
        REPORT_SOURCES("report", "sources", syrelor.data.record.Report.REPORT_SOURCES),
        REPORT_INQUIRY_ID("report", "inquiry_id", syrelor.data.record.Report.REPORT_INQUIRY_ID),
        REPORT_TIME_SPAN("report", "time_span", syrelor.data.record.Report.REPORT_TIME_SPAN),
        REPORT_START_DATE("report", "start_date", syrelor.data.record.Report.REPORT_START_DATE),
        REPORT_END_DATE("report", "end_date", syrelor.data.record.Report.REPORT_END_DATE),

        INQUIRY_ID("inquiry", "id", Record.RECORD_ID),
        INQUIRY_GROUPING("inquiry", "grouping", syrelor.data.record.Inquiry.INQUIRY_GROUPING),
        INQUIRY_DATA("inquiry", "inquiry_data", syrelor.data.record.Inquiry.INQUIRY_DATA),

        QUERY_ID("query", "id", Record.RECORD_ID),
        QUERY_USER_ID("query", "user_id", Query.QUERY_USER_ID),
        QUERY_SEARCH_TEXT("query", "search_text", Query.QUERY_SEARCH_TEXT),
        QUERY_PROJECT_IDS("query", "project_ids", Query.QUERY_PROJECT_IDS),
        QUERY_ITERATION_IDS("query", "iteration_ids", Query.QUERY_ITERATION_IDS),
        QUERY_USER_IDS("query", "user_ids", Query.QUERY_USER_IDS),
        QUERY_STATES("query", "states", Query.QUERY_STATES),
        QUERY_IMPORTANCES("query", "importances", Query.QUERY_IMPORTANCES),
        QUERY_URGENCIES("query", "urgencies", Query.QUERY_URGENCIES),
        QUERY_TYPES("query", "types", Query.QUERY_TYPES);

        private String tableName;
        private String fieldName;
        private syrelor.data.TrackerDataField.Field field;

        private RecordFieldMap(String tableName, String fieldName, syrelor.data.TrackerDataField.Field field) {
                this.tableName = tableName;
                this.fieldName = fieldName;
                this.field = field;
        }
    }
}
