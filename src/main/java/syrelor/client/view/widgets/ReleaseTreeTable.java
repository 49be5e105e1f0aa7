/*
 * Tree table of release records with issue-style columns chosen by the system configuration, plus
 * one column for each issue custom data field in the TrackerSession configuration.
 * getAllColumnsInstance gathers the enabled Column values, the nested model turns them into column
 * settings in its own fixed order, and the constructor hides grid lines and sets a white
 * background. Every row is painted in the field colour.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration;
import syrelor.data.search.RecordSearch;
import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A tree table used to display releases and their records.
 */

public class ReleaseTreeTable extends RecordTreeTable
{
    /**
     * Column choices for the model; getAllColumnsInstance decides which are included based on
     * configuration flags.
     */
    private enum Column
    {
        ATTACHMENTS,
        PARENT_ID,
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

    /**
     * A model for viewing releases.
     */
    static public class ReleaseTreeTableModel extends RecordTreeTableModel
    {
        public ReleaseTreeTableModel(List<Column> columns,
            Collection<SystemConfiguration.CustomDataField> customColumns)
        {
            // Passes no search to the base model; the cast to RecordSearch is needed to pick that
            // constructor, because RecordTreeTableModel also has a constructor that takes a list
            // of record IDs.
            super((RecordSearch)null);

            // The checks below fix the column order, whatever the order of the list: parent ID,
            // ID, attachments, type, title, closed and so on. A value listed twice still adds only
            // one column.
            if (columns.contains(Column.PARENT_ID)) {
                addColumn(RecordColumnSettings.PARENT_ISSUE_NUMBER);
            }
            if (columns.contains(Column.ID)) {
                addColumn(RecordColumnSettings.ISSUE_NUMBER);
            }
            if (columns.contains(Column.ATTACHMENTS)) {
                addColumn(RecordColumnSettings.ISSUE_ATTACHMENTS);
            }
            if (columns.contains(Column.TYPE)) {
                addColumn(RecordColumnSettings.RECORD_TYPE);
            }
            if (columns.contains(Column.TITLE)) {
                addColumn(RecordColumnSettings.RECORD_TREE_NAME);
            }
            if (columns.contains(Column.CLOSED)) {
                addColumn(RecordColumnSettings.ISSUE_CLOSED);
            }
            if (columns.contains(Column.VERIFIED)) {
                addColumn(RecordColumnSettings.ISSUE_TESTED);
            }
            if (columns.contains(Column.IMPORTANCE)) {
                addColumn(RecordColumnSettings.ISSUE_IMPORTANCE);
            }
            if (columns.contains(Column.URGENCY)) {
                addColumn(RecordColumnSettings.ISSUE_URGENCY);
            }
            if (columns.contains(Column.SEVERITY)) {
                addColumn(RecordColumnSettings.DEFECT_SEVERITY);
            }
            if (columns.contains(Column.FREQUENCY)) {
                addColumn(RecordColumnSettings.DEFECT_FREQUENCY);
            }
            if (columns.contains(Column.TIME_ESTIMATE)) {
                addColumn(RecordColumnSettings.TIME_ESTIMATE);
            }
            if (columns.contains(Column.TIME_ESTIMATE)) {
                addColumn(RecordColumnSettings.ISSUE_TIME_LOGGED);
            }
            if (columns.contains(Column.STATE)) {
                addColumn(RecordColumnSettings.STATE);
            }
            if (columns.contains(Column.PROJECT)) {
                addColumn(RecordColumnSettings.ISSUE_PROJECT);
            }
            if (columns.contains(Column.ITERATION)) {
                addColumn(RecordColumnSettings.ISSUE_ITERATION);
            }
            if (columns.contains(Column.RELEASE)) {
                addColumn(RecordColumnSettings.ITERATION_RELEASE);
            }
            // Custom field columns go after the release column and before comments, in the
            // collection's iteration order; a null collection adds none.
            if (customColumns != null) {
                for (SystemConfiguration.CustomDataField field : customColumns) {
                    addColumn(RecordColumnSettings.getCustomColumn(
                        RecordColumnSettings.CustomColumnType.ISSUE, field));
                }
            }
            if (columns.contains(Column.COMMENTS)) {
                addColumn(RecordColumnSettings.ISSUE_COMMENT_COUNT);
            }
            if (columns.contains(Column.MODIFIED_DATE)) {
                addColumn(RecordColumnSettings.RECORD_MODIFIED_DATE);
            }
            if (columns.contains(Column.CREATED_DATE)) {
                addColumn(RecordColumnSettings.RECORD_CREATED_DATE);
            }
            if (columns.contains(Column.CREATOR)) {
                addColumn(RecordColumnSettings.RECORD_CREATOR);
            }
        }

        /**
         * Calculates the row color. All rows use the field color.
         */
        public Color calculateRowColor(int row)
        {
            return ColorTableManager.Colors.FIELD_COLOR.color();
        }
    }

    /**
     * TIME_ESTIMATE and TIME_ACTUAL both depend on time tracking, and VERIFIED, IMPORTANCE,
     * URGENCY, PROJECT, ITERATION, COMMENTS and ATTACHMENTS each depend on a flag. SEVERITY,
     * FREQUENCY, OWNER and RELEASE are not added here, so the model never shows those columns for
     * this instance.
     */
    public static ReleaseTreeTable getAllColumnsInstance(SystemConfiguration config)
    {
        List<Column> columns = new ArrayList<Column>();

        columns.add(Column.PARENT_ID);
        columns.add(Column.ID);
        if (config.useIssueUnitTested()) {
            columns.add(Column.VERIFIED);
        }
        columns.add(Column.CLOSED);
        columns.add(Column.TYPE);
        if (config.useIssueImportance()) {
            columns.add(Column.IMPORTANCE);
        }
        if (config.useIssueUrgency()) {
            columns.add(Column.URGENCY);
        }
        if (config.useFeatureTimeTracking()) {
            columns.add(Column.TIME_ESTIMATE);
        }
        if (config.useFeatureTimeTracking()) {
            columns.add(Column.TIME_ACTUAL);
        }
        columns.add(Column.TITLE);
        columns.add(Column.STATE);
        if (config.useFeatureProjects()) {
            columns.add(Column.PROJECT);
        }
        if (config.useFeatureIterations()) {
            columns.add(Column.ITERATION);
        }
        if (config.useComments()) {
            columns.add(Column.COMMENTS);
        }
        if (config.useAttachments()) {
            columns.add(Column.ATTACHMENTS);
        }
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);

        // The custom columns come from the session's configuration, not from the config argument.
        ReleaseTreeTable table = new ReleaseTreeTable(columns,
            TrackerSession.getInstance().getConfiguration().getIssueCustomDataFields(),
            "ReleaseTreeTable");

        return table;
    }

    protected ReleaseTreeTable(List<Column> columns,
        Collection<SystemConfiguration.CustomDataField> customColumns, String tableName)
    {
        // The model is built from the column list and custom fields before the base constructor
        // runs.
        super(new ReleaseTreeTableModel(columns, customColumns), tableName);

        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        setBackground(Color.WHITE);
    }

    @Override
    protected boolean handleEnterKey()
    {
        return true;
    }

    protected ReleaseTreeTableModel getReleaseTreeTableModel()
    {
        // Returns null instead of throwing when a model of another type is installed.
        TableModel model = getModel();
        return model instanceof ReleaseTreeTableModel ? (ReleaseTreeTableModel)model : null;
    }

    /**
     * Returns the default renderer for the column class, or null if no class is given.
     */
    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass)
    {
        // A null class returns null without asking the superclass; any other class uses the
        // superclass lookup.
        if (columnClass == null) {
            return null;
        }
        else {
            TableCellRenderer renderer;
            renderer = super.getDefaultRenderer(columnClass);
            return renderer;
        }
    }
}
