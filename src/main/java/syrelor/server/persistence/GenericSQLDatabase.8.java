package syrelor.server.persistence;
import java.util.HashSet;

import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Comment;
import syrelor.data.record.Component;
import syrelor.data.record.Defect;
import syrelor.data.record.Forum;
import syrelor.data.record.History;
import syrelor.data.record.Impediment;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Notification;
import syrelor.data.record.Organization;
import syrelor.data.record.Product;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.Role;
import syrelor.data.record.State;
import syrelor.data.record.Story;
import syrelor.data.record.Subscription;
import syrelor.data.record.Support;
import syrelor.data.record.Task;
import syrelor.data.record.Template;
import syrelor.data.record.TestCase;
import syrelor.data.record.Time;
import syrelor.data.record.Topic;
import syrelor.data.record.User;
import syrelor.data.record.UserStatus;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {

    /* *********************************************************************** */
    /* Map domain objects to SQL tables */

    private enum RecordMapping {
        RECORD(null, new RecordFieldMap[] { RecordFieldMap.RECORD_ID, RecordFieldMap.RECORD_TYPE,
                                           RecordFieldMap.RECORD_CREATED_BY, RecordFieldMap.RECORD_CREATED_DATE,
                                           RecordFieldMap.RECORD_MODIFIED_DATE, RecordFieldMap.RECORD_REVISION,
                                           RecordFieldMap.RECORD_DELETED, RecordFieldMap.RECORD_NAME }),
        USER(User.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.USER_ID, RecordFieldMap.USER_ENABLED,
                                    RecordFieldMap.USER_LICENSE_STATUS, RecordFieldMap.USER_USERNAME,
                                    RecordFieldMap.USER_PHONE, RecordFieldMap.USER_CELL, RecordFieldMap.USER_EMAIL,
                                    RecordFieldMap.USER_INSTANT_MESSENGER,
                                    RecordFieldMap.USER_ROLES, RecordFieldMap.USER_PROJECTS }),
        USER_STATUS(UserStatus.TYPE, new RecordMapping[] { RECORD },
                    new RecordFieldMap[] { RecordFieldMap.USER_STATUS_ID, RecordFieldMap.USER_STATUS_USER_ID,
                                           RecordFieldMap.USER_STATUS_ACTIVE_JOB_ID,
                                           RecordFieldMap.USER_STATUS_MESSAGE,
                                           RecordFieldMap.USER_STATUS_ACTIVITY_MESSAGE}),
        DEFECT(Defect.TYPE, new RecordMapping[] { RECORD },
               new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                      RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                      RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                      RecordFieldMap.ISSUE_ISSUE_ID,
                                      RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                      RecordFieldMap.ISSUE_DEPENDENCIES,
                                      RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                      RecordFieldMap.ISSUE_PROJECT_ID,
                                      RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                      RecordFieldMap.ISSUE_SEVERITY,
                                      RecordFieldMap.ISSUE_FREQUENCY, RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                      RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                      RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                      RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        STORY(Story.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                     RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                     RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                     RecordFieldMap.ISSUE_ISSUE_ID,
                                     RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                     RecordFieldMap.ISSUE_DEPENDENCIES,
                                     RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                     RecordFieldMap.ISSUE_PROJECT_ID,
                                     RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                     RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        SUPPORT(Support.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                       RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                       RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                       RecordFieldMap.ISSUE_ISSUE_ID,
                                       RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                       RecordFieldMap.ISSUE_DEPENDENCIES,
                                       RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                       RecordFieldMap.ISSUE_PROJECT_ID,
                                       RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                       RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                       RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                       RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                       RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        TOPIC(Topic.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                     RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                     RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                     RecordFieldMap.ISSUE_ISSUE_ID,
                                     RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                     RecordFieldMap.ISSUE_DEPENDENCIES,
                                     RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                     RecordFieldMap.ISSUE_PROJECT_ID,
                                     RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                     RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                     RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        TASK(Task.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                    RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                    RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                    RecordFieldMap.ISSUE_ISSUE_ID,
                                    RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                    RecordFieldMap.ISSUE_DEPENDENCIES,
                                    RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                    RecordFieldMap.ISSUE_PROJECT_ID,
                                    RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                    RecordFieldMap.ISSUE_PARENT_ISSUE_ID,
                                    RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                    RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                    RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                    RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        TEST_CASE(TestCase.TYPE, new RecordMapping[] { RECORD },
                  new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                         RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                         RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                         RecordFieldMap.ISSUE_ISSUE_ID,
                                         RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                         RecordFieldMap.ISSUE_DEPENDENCIES,
                                         RecordFieldMap.ISSUE_STATE, RecordFieldMap.ISSUE_USER_ID,
                                         RecordFieldMap.ISSUE_PROJECT_ID,
                                         RecordFieldMap.ISSUE_ITERATION_ID, RecordFieldMap.ISSUE_RELEASE_ID,
                                         RecordFieldMap.ISSUE_PARENT_ISSUE_ID,
                                         RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                         RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                         RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                         RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        IMPEDIMENT(Impediment.TYPE, new RecordMapping[] { RECORD },
                   new RecordFieldMap[] { RecordFieldMap.ISSUE_ID, RecordFieldMap.ISSUE_DESCRIPTION,
                                          RecordFieldMap.ISSUE_TIME_ESTIMATE,
                                          RecordFieldMap.ISSUE_UNIT_TESTED, RecordFieldMap.ISSUE_CLOSED,
                                          RecordFieldMap.ISSUE_ISSUE_ID,
                                          RecordFieldMap.ISSUE_IMPORTANCE, RecordFieldMap.ISSUE_URGENCY,
                                          RecordFieldMap.ISSUE_DEPENDENCIES, RecordFieldMap.ISSUE_STATE,
                                          RecordFieldMap.ISSUE_USER_ID,
                                          RecordFieldMap.ISSUE_PROJECT_ID, RecordFieldMap.ISSUE_ITERATION_ID,
                                          RecordFieldMap.ISSUE_RELEASE_ID, RecordFieldMap.ISSUE_PARENT_ISSUE_ID,
                                          RecordFieldMap.ISSUE_SUMMARY_ATTACHMENT_COUNT,
                                          RecordFieldMap.ISSUE_SUMMARY_COMMENT_COUNT,
                                          RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                                          RecordFieldMap.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL }),
        TEMPLATE(Template.TYPE, new RecordMapping[] { RECORD },
                 new RecordFieldMap[] { RecordFieldMap.TEMPLATE_ID, RecordFieldMap.TEMPLATE_DESCRIPTION,
                                        RecordFieldMap.TEMPLATE_PROJECT_ID,
                                        RecordFieldMap.TEMPLATE_ISSUE_TYPE }),
        STATE(State.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.STATE_ID, RecordFieldMap.STATE_RECORD_TYPE,
                                     RecordFieldMap.STATE_PURPOSE,
                                     RecordFieldMap.STATE_NEXT_STATES }),
        ITERATION(Iteration.TYPE, new RecordMapping[] { RECORD },
                  new RecordFieldMap[] { RecordFieldMap.ITERATION_ID, RecordFieldMap.ITERATION_START_DATE,
                                         RecordFieldMap.ITERATION_END_DATE, RecordFieldMap.ITERATION_DESCRIPTION,
                                         RecordFieldMap.ITERATION_RELEASE_ID, RecordFieldMap.ITERATION_PROJECT_ID,
                                         RecordFieldMap.ITERATION_STARTED, RecordFieldMap.ITERATION_FINISHED }),
        ITERATION_STATS(IterationStats.TYPE, new RecordMapping[] { RECORD },
                        new RecordFieldMap[] { RecordFieldMap.ITERATION_STATS_ID,
                                               RecordFieldMap.ITERATION_STATS_ITERATION_ID,
                                               RecordFieldMap.ITERATION_STATS_DATE,
                                               RecordFieldMap.ITERATION_STATS_ACTUAL_TIME,
                                               RecordFieldMap.ITERATION_STATS_ESTIMATE_TIME,
                                               RecordFieldMap.ITERATION_STATS_COMPLETE_TIME,
                                               RecordFieldMap.ITERATION_STATS_ISSUES,
                                               RecordFieldMap.ITERATION_STATS_TESTED,
                                               RecordFieldMap.ITERATION_STATS_VERIFIED }),
        PROJECT(Project.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                       RecordFieldMap.PROJECT_DESCRIPTION,
                                       RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                       RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                       RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                       RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        PRODUCT(Product.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                       RecordFieldMap.PROJECT_DESCRIPTION,
                                       RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                       RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                       RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                       RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        FORUM(Forum.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                     RecordFieldMap.PROJECT_DESCRIPTION,
                                     RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                     RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                     RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                     RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        COMPONENT(Component.TYPE, new RecordMapping[] { RECORD },
                  new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                         RecordFieldMap.PROJECT_DESCRIPTION,
                                         RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                         RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                         RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                         RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        ORGANIZATION(Organization.TYPE, new RecordMapping[] { RECORD },
                     new RecordFieldMap[] { RecordFieldMap.PROJECT_ID, RecordFieldMap.PROJECT_USER_ID,
                                            RecordFieldMap.PROJECT_DESCRIPTION,
                                            RecordFieldMap.PROJECT_TIME_ESTIMATE, RecordFieldMap.PROJECT_CLOSED,
                                            RecordFieldMap.PROJECT_STATE, RecordFieldMap.PROJECT_PRIORITY,
                                            RecordFieldMap.PROJECT_DEPENDENCIES, RecordFieldMap.PROJECT_DUE_DATE,
                                            RecordFieldMap.PROJECT_PARENT_PROJECT_ID }),
        RELEASE(Release.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.RELEASE_ID, RecordFieldMap.RELEASE_DESCRIPTION,
                                       RecordFieldMap.RELEASE_PROJECT_ID, RecordFieldMap.RELEASE_PLANNED_DATE,
                                       RecordFieldMap.RELEASE_RELEASE_DATE }),
        QUERY(Query.TYPE, new RecordMapping[] { RECORD },
              new RecordFieldMap[] { RecordFieldMap.QUERY_ID, RecordFieldMap.QUERY_USER_ID,
                                     RecordFieldMap.QUERY_SEARCH_TEXT,
                                     RecordFieldMap.QUERY_ITERATION_IDS, RecordFieldMap.QUERY_PROJECT_IDS,
                                     RecordFieldMap.QUERY_USER_IDS,
                                     RecordFieldMap.QUERY_STATES, RecordFieldMap.QUERY_TYPES,
                                     RecordFieldMap.QUERY_IMPORTANCES,
                                     RecordFieldMap.QUERY_URGENCIES }),
        INQUIRY(Inquiry.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.INQUIRY_ID, RecordFieldMap.INQUIRY_GROUPING,
                                       RecordFieldMap.INQUIRY_DATA }),
        REPORT(Report.TYPE, new RecordMapping[] { RECORD },
               new RecordFieldMap[] { RecordFieldMap.REPORT_ID, RecordFieldMap.REPORT_USER_ID,
                                      RecordFieldMap.REPORT_SOURCES,
                                      RecordFieldMap.REPORT_INQUIRY_ID, RecordFieldMap.REPORT_TIME_SPAN,
                                      RecordFieldMap.REPORT_START_DATE, RecordFieldMap.REPORT_END_DATE }),
        HISTORY(History.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.HISTORY_ID, RecordFieldMap.HISTORY_RECORD_ID,
                                       RecordFieldMap.HISTORY_FIELD,
                                       RecordFieldMap.HISTORY_VALUE }),
        COMMENT(Comment.TYPE, new RecordMapping[] { RECORD },
                new RecordFieldMap[] { RecordFieldMap.COMMENT_ID, RecordFieldMap.COMMENT_CONTENT,
                                       RecordFieldMap.COMMENT_RECORD_ID }),
        ATTACHMENT(Attachment.TYPE, new RecordMapping[] { RECORD },
                   new RecordFieldMap[] { RecordFieldMap.ATTACHMENT_ID, RecordFieldMap.ATTACHMENT_DESCRIPTION,
                                          RecordFieldMap.ATTACHMENT_MIME_TYPE, RecordFieldMap.ATTACHMENT_SIZE,
                                          RecordFieldMap.ATTACHMENT_RECORD_ID,
                                          RecordFieldMap.ATTACHMENT_ATTACHMENT_DATA_ID }),
        ATTACHMENT_DATA(AttachmentData.TYPE, new RecordMapping[] { RECORD },
                        new RecordFieldMap[] { RecordFieldMap.ATTACHMENT_DATA_ID, RecordFieldMap.ATTACHMENT_DATA }),
        SUBSCRIPTION(Subscription.TYPE, new RecordMapping[] { RECORD },
                     new RecordFieldMap[] { RecordFieldMap.SUBSCRIPTION_ID, RecordFieldMap.SUBSCRIPTION_EVENTS,
                                            RecordFieldMap.SUBSCRIPTION_USER_ID,
                                            RecordFieldMap.SUBSCRIPTION_RECORD_ID }),
        NOTIFICATION(Notification.TYPE, new RecordMapping[] { RECORD },
                     new RecordFieldMap[] { RecordFieldMap.NOTIFICATION_ID, RecordFieldMap.NOTIFICATION_MESSAGE,
                                            RecordFieldMap.NOTIFICATION_RECIPIENTS,
                                            RecordFieldMap.NOTIFICATION_SENT }),
        MESSAGE_TEMPLATE(MessageTemplate.TYPE, new RecordMapping[] { RECORD },
                         new RecordFieldMap[] { RecordFieldMap.MESSAGE_TEMPLATE_ID,
                                                RecordFieldMap.MESSAGE_TEMPLATE_TYPES,
                                                RecordFieldMap.MESSAGE_TEMPLATE_EVENTS,
                                                RecordFieldMap.MESSAGE_TEMPLATE_CONTENT,
                                                RecordFieldMap.MESSAGE_TEMPLATE_SUBJECT }),
        ROLE(Role.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.ROLE_ID, RecordFieldMap.ROLE_PERMISSIONS }),
        TIME(Time.TYPE, new RecordMapping[] { RECORD },
             new RecordFieldMap[] { RecordFieldMap.TIME_ID, RecordFieldMap.TIME_ELAPSED, RecordFieldMap.TIME_DATE,
                                    RecordFieldMap.TIME_START_TIME,
                                    RecordFieldMap.TIME_END_TIME, RecordFieldMap.TIME_ISSUE_ID,
                                    RecordFieldMap.TIME_PAIRED });

        private RecordMapping[] parents;
        private String recordTypeName;
        private HashSet<RecordFieldMap> fields;

        /* Root mapping without parent mappings */
        RecordMapping(String recordTypeName, RecordFieldMap[] fields) {
            this(recordTypeName, new RecordMapping[0], fields);
        }

        RecordMapping(String recordTypeName, RecordMapping[] parents, RecordFieldMap[] fields) {
            this.parents = parents;
            this.recordTypeName = recordTypeName;
            this.fields = new HashSet<RecordFieldMap>();
            for (RecordFieldMap field : fields) {
                this.fields.add(field);
            }
        }
    }
}
