/*
 * Table of release records whose columns come from a fixed set, chosen by the system
 * configuration. getAllColumnsInstance builds the list of Column values, with feature flags
 * deciding whether comments and attachments are included, and the nested model turns that list
 * into column settings. The constructor hides grid lines and sets a white background, and every
 * row is painted in the field colour.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration;
import syrelor.data.id.RecordID;
import syrelor.data.record.Release;
import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ReleaseTable extends RecordTable
{
    /**
     * Column choices for the model; which ones are used depends on the list passed to the
     * constructor.
     */
    private enum Column
    {
        ATTACHMENTS,
        TITLE,
        PLANNED,
        RELEASED,
        COMMENTS,
        MODIFIED_DATE,
        CREATED_DATE,
        CREATOR
    }

    /**
     * A model for viewing releases.
     */
    static public class ReleaseTableModel extends RecordTableModel
    {
        private DecimalFormat decimalFormat = new DecimalFormat("0.0");

        private Release release(Object object)
        {
            return TrackerSession.getInstance().getRelease((RecordID)object);
        }

        /**
         * Creates a model showing the given columns.
         */
        public ReleaseTableModel(List<Column> columns)
        {
            // The checks below fix the column order, not the list: getAllColumnsInstance adds
            // ATTACHMENTS last, yet the attachments column comes first. A value listed twice still
            // adds only one column.
            if (columns.contains(Column.ATTACHMENTS)) {
                addColumn(RecordColumnSettings.ISSUE_ATTACHMENTS);
            }
            if (columns.contains(Column.TITLE)) {
                addColumn(RecordColumnSettings.RECORD_TABLE_NAME);
            }
            if (columns.contains(Column.PLANNED)) {
                addColumn(RecordColumnSettings.RELEASE_PLANNED_DATE);
            }
            if (columns.contains(Column.RELEASED)) {
                addColumn(RecordColumnSettings.RELEASE_RELEASED_DATE);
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
        @Override
        public Color calculateRowColor(int row)
        {
            return ColorTableManager.Colors.FIELD_COLOR.color();
        }
    }

    /**
     * The config argument decides whether the comment and attachment columns are added;
     * "ReleaseTable" is passed to the base class as the table name.
     */
    public static ReleaseTable getAllColumnsInstance(SystemConfiguration config)
    {
        List<Column> columns = new ArrayList<Column>();

        columns.add(Column.TITLE);
        columns.add(Column.PLANNED);
        columns.add(Column.RELEASED);
        if (config.useComments()) {
            columns.add(Column.COMMENTS);
        }
        if (config.useAttachments()) {
            columns.add(Column.ATTACHMENTS);
        }
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);

        ReleaseTable table = new ReleaseTable(columns, "ReleaseTable");

        return table;
    }

    protected ReleaseTable(List<Column> columns, String tableName)
    {
        // The model is built with the chosen columns before the base constructor runs, so the
        // table starts with all its columns.
        super(new ReleaseTableModel(columns), tableName);

        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        setBackground(Color.WHITE);
    }

    @Override
    protected boolean handleEnterKey()
    {
        return true;
    }

    protected ReleaseTableModel getReleaseTableModel()
    {
        // The cast holds as long as the model is the ReleaseTableModel given in the constructor.
        return (ReleaseTableModel)getModel();
    }
}
