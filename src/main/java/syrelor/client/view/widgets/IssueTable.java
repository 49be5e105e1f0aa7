/*
 * Builds flat issue tables whose visible columns depend on which tracker features the system
 * configuration turns on. Each factory method collects Column flags from the configuration and
 * passes them to the protected constructor, together with the session's custom issue fields and a
 * table name. The constructor hands the flags to IssueTableModel. The model turns the flags into
 * RecordColumnSettings columns in its own fixed sequence, so a factory's list decides which
 * columns exist but not where they sit. Every row gets the same field colour, and the table draws
 * no grid lines on a white background.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration;
import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IssueTable extends RecordTable {

    /**
     * Flags that pick which columns a table shows. Their declaration order has no effect on
     * layout, because IssueTableModel tests each flag in its own sequence.
     */
    private enum Column {
        ATTACHMENTS,
        ID,
        VERIFIED,
        CLOSED,
        TYPE,
        IMPORTANCE,
        URGENCY,
        SEVERITY,
        FREQUENCY,
        TIME_ESTIMATE,
        TIME_ACTUAL,
        TITLE,
        STATE,
        PROJECT,
        OWNER,
        ITERATION,
        RELEASE,
        COMMENTS,
        MODIFIED_DATE,
        CREATED_DATE,
        CREATOR
    }

    public static class IssueTableModel extends RecordTableModel {

        /**
         * Adds one column for each flag present in columns, testing the flags in a fixed sequence,
         * so the left-to-right order comes from this sequence and not from the list. For example,
         * every factory lists ID before TYPE, yet TYPE is tested first here, so the type column
         * ends up leftmost. Each flag is tested with contains, so a flag listed twice still yields
         * a single column.
         */
        public IssueTableModel(List<Column> columns,
                               Collection<SystemConfiguration.CustomDataField> customColumns) {
            if (columns.contains(Column.TYPE)) addColumn(RecordColumnSettings.RECORD_TYPE);
            if (columns.contains(Column.ID)) addColumn(RecordColumnSettings.ISSUE_NUMBER);
            if (columns.contains(Column.ATTACHMENTS)) addColumn(RecordColumnSettings.ISSUE_ATTACHMENTS);
            if (columns.contains(Column.CLOSED)) addColumn(RecordColumnSettings.ISSUE_CLOSED);
            if (columns.contains(Column.VERIFIED)) addColumn(RecordColumnSettings.ISSUE_TESTED);
            if (columns.contains(Column.IMPORTANCE)) addColumn(RecordColumnSettings.ISSUE_IMPORTANCE);
            if (columns.contains(Column.URGENCY)) addColumn(RecordColumnSettings.ISSUE_URGENCY);
            if (columns.contains(Column.SEVERITY)) addColumn(RecordColumnSettings.DEFECT_SEVERITY);
            if (columns.contains(Column.FREQUENCY)) addColumn(RecordColumnSettings.DEFECT_FREQUENCY);
            if (columns.contains(Column.TIME_ESTIMATE)) addColumn(RecordColumnSettings.TIME_ESTIMATE);
            if (columns.contains(Column.TIME_ACTUAL)) addColumn(RecordColumnSettings.ISSUE_TIME_LOGGED);
            if (columns.contains(Column.TITLE)) addColumn(RecordColumnSettings.RECORD_TABLE_NAME);
            if (columns.contains(Column.STATE)) addColumn(RecordColumnSettings.STATE);
            if (columns.contains(Column.PROJECT)) addColumn(RecordColumnSettings.ISSUE_PROJECT);
            if (columns.contains(Column.OWNER)) addColumn(RecordColumnSettings.ISSUE_OWNER);
            if (columns.contains(Column.ITERATION)) addColumn(RecordColumnSettings.ISSUE_ITERATION);
            if (columns.contains(Column.RELEASE)) addColumn(RecordColumnSettings.ITERATION_RELEASE);

            // Custom issue fields go after the release column and before the comment-count and
            // date columns, in the collection's iteration order. A null collection adds none.
            if (customColumns != null) {
                for (SystemConfiguration.CustomDataField c : customColumns) {
                    addColumn(RecordColumnSettings.getCustomColumn(RecordColumnSettings.CustomColumnType.ISSUE, c));
                }
            }
            if (columns.contains(Column.COMMENTS)) addColumn(RecordColumnSettings.ISSUE_COMMENT_COUNT);
            if (columns.contains(Column.MODIFIED_DATE)) addColumn(RecordColumnSettings.RECORD_MODIFIED_DATE);
            if (columns.contains(Column.CREATED_DATE)) addColumn(RecordColumnSettings.RECORD_CREATED_DATE);
            if (columns.contains(Column.CREATOR)) addColumn(RecordColumnSettings.RECORD_CREATOR);
        }

        /**
         * Ignores rowIndex and returns the same field colour for every row, so no row is coloured
         * by its content.
         */
        @Override
        public Color calculateRowColor(int rowIndex) {

            return ColorTableManager.Colors.FIELD_COLOR.color();
        }

    }

    // Factory method
    public static IssueTable getAllColumnsInstance(SystemConfiguration config) {
        // Collects the flags for the full issue view. ID, TYPE, CLOSED, TITLE, OWNER, the two date
        // columns and CREATOR are always added, and the rest only when config enables the matching
        // feature. SEVERITY and FREQUENCY are never added here. Custom columns are read from the
        // session's configuration, not from config.
        List<Column> columns = new ArrayList<>();
        columns.add(Column.ID);

        columns.add(Column.TYPE);
        if (config.useIssueUnitTested()) columns.add(Column.VERIFIED);
        columns.add(Column.CLOSED);
        if (config.useIssueImportance()) columns.add(Column.IMPORTANCE);
        if (config.useIssueUrgency()) columns.add(Column.URGENCY);
        // The one time-tracking switch controls both the estimate column and the logged-time
        // column.
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ESTIMATE);
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ACTUAL);
        columns.add(Column.TITLE);
        if (config.useIssueStates()) columns.add(Column.STATE);
        if (config.useFeatureProjects()) columns.add(Column.PROJECT);
        columns.add(Column.OWNER);
        if (config.useFeatureIterations()) columns.add(Column.ITERATION);
        if (config.useFeatureReleases()) columns.add(Column.RELEASE);
        if (config.useComments()) columns.add(Column.COMMENTS);
        if (config.useAttachments()) columns.add(Column.ATTACHMENTS);
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);

        IssueTable table = new IssueTable(columns, TrackerSession.getInstance().getConfiguration()
                .getIssueCustomDataFields(), "IssueTable");
        return table;
    }

    // Factory method
    public static IssueTable getSummaryColumnsInstance(SystemConfiguration config) {
        // Picks exactly the same flags under the same conditions as getAllColumnsInstance. The two
        // tables differ only in the name passed to the constructor.
        List<Column> columns = new ArrayList<>();
        columns.add(Column.ID);
        columns.add(Column.TYPE);
        if (config.useIssueUnitTested()) columns.add(Column.VERIFIED);
        columns.add(Column.CLOSED);
        if (config.useIssueImportance()) columns.add(Column.IMPORTANCE);
        if (config.useIssueUrgency()) columns.add(Column.URGENCY);
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ESTIMATE);
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ACTUAL);
        columns.add(Column.TITLE);
        if (config.useIssueStates()) columns.add(Column.STATE);
        if (config.useFeatureProjects()) columns.add(Column.PROJECT);
        columns.add(Column.OWNER);
        if (config.useFeatureIterations()) columns.add(Column.ITERATION);
        if (config.useFeatureReleases()) columns.add(Column.RELEASE);
        if (config.useComments()) columns.add(Column.COMMENTS);
        if (config.useAttachments()) columns.add(Column.ATTACHMENTS);
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);

        IssueTable table = new IssueTable(columns, TrackerSession.getInstance().getConfiguration()
                .getIssueCustomDataFields(), "SummaryIssueTable");
        return table;
    }

    // Factory method
    public static IssueTable getDefectColumnsInstance(SystemConfiguration config) {
        // Of the factories in this class, only this one can add SEVERITY and FREQUENCY. It never
        // adds PROJECT, even when projects are enabled.
        List<Column> columns = new ArrayList<>();
        columns.add(Column.ID);
        columns.add(Column.TYPE);
        if (config.useIssueUnitTested()) columns.add(Column.VERIFIED);
        columns.add(Column.CLOSED);
        if (config.useIssueImportance()) columns.add(Column.IMPORTANCE);
        if (config.useIssueUrgency()) columns.add(Column.URGENCY);
        if (config.useDefectSeverity()) columns.add(Column.SEVERITY);
        if (config.useDefectFrequency()) columns.add(Column.FREQUENCY);
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ESTIMATE);
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ACTUAL);
        columns.add(Column.TITLE);
        if (config.useIssueStates()) columns.add(Column.STATE);
        columns.add(Column.OWNER);
        if (config.useFeatureIterations()) columns.add(Column.ITERATION);
        if (config.useFeatureReleases()) columns.add(Column.RELEASE);
        if (config.useComments()) columns.add(Column.COMMENTS);
        if (config.useAttachments()) columns.add(Column.ATTACHMENTS);
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);

        IssueTable table = new IssueTable(columns, TrackerSession.getInstance().getConfiguration()
                .getIssueCustomDataFields(), "DefectIssueTable");
        return table;
    }

    // Factory method
    public static IssueTable getTopicColumnsInstance(SystemConfiguration config) {
        // The topic view leaves out the importance, urgency, time-tracking, iteration and release
        // columns. TITLE is listed third, but the model still places the title after type, ID,
        // attachments and closed, so moving it within this list does not move it in the table.
        List<Column> columns = new ArrayList<>();
        columns.add(Column.ID);
        columns.add(Column.TYPE);
        columns.add(Column.TITLE);
        if (config.useIssueUnitTested()) columns.add(Column.VERIFIED);
        columns.add(Column.CLOSED);
        if (config.useIssueStates()) columns.add(Column.STATE);
        if (config.useFeatureProjects()) columns.add(Column.PROJECT);
        columns.add(Column.OWNER);
        if (config.useComments()) columns.add(Column.COMMENTS);
        if (config.useAttachments()) columns.add(Column.ATTACHMENTS);
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);

        IssueTable table = new IssueTable(columns, TrackerSession.getInstance().getConfiguration()
                .getIssueCustomDataFields(), "TopicIssueTable");
        return table;
    }

    // Factory method
    public static IssueTable getSubTaskColumnsInstance(SystemConfiguration config) {
        // The sub-task view leaves out the importance, urgency, state and project columns. It
        // keeps the time-tracking, iteration and release columns when those features are enabled.
        List<Column> columns = new ArrayList<>();
        columns.add(Column.ID);
        columns.add(Column.TYPE);
        if (config.useIssueUnitTested()) columns.add(Column.VERIFIED);
        columns.add(Column.CLOSED);
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ESTIMATE);
        if (config.useFeatureTimeTracking()) columns.add(Column.TIME_ACTUAL);
        columns.add(Column.TITLE);
        columns.add(Column.OWNER);
        if (config.useFeatureIterations()) columns.add(Column.ITERATION);
        if (config.useFeatureReleases()) columns.add(Column.RELEASE);
        if (config.useComments()) columns.add(Column.COMMENTS);
        if (config.useAttachments()) columns.add(Column.ATTACHMENTS);
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);

        IssueTable table = new IssueTable(columns, TrackerSession.getInstance().getConfiguration()
                .getIssueCustomDataFields(), "SubTaskIssueTable");
        return table;
    }


    protected IssueTable(List<Column> columns,
                         Collection<SystemConfiguration.CustomDataField> customColumns,
                         String tableName) {
        // The model is created inline as the super argument because no statement may come before
        // super, so the column set is fixed before RecordTable receives the table.
        super(new IssueTableModel(columns, customColumns), tableName);
        // Grid lines are switched off in both directions and the background is set to white.
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        this.setBackground(Color.WHITE);
    }

    /**
     * Overrides the RecordTable hook and returns true unconditionally. What that result triggers
     * is decided by the code in RecordTable that calls it.
     */
    @Override
    protected boolean handleEnterKey() {
        return true;
    }

    protected IssueTableModel getIssueTableModel() {
        // The cast is unchecked, so if a model of another type is later set on the table, this
        // throws ClassCastException.
        return (IssueTableModel) getModel();
    }

}
