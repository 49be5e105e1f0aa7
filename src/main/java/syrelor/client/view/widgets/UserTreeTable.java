/*
 * Builds a tree table of issues arranged by the user/issue relationship. Its model starts from a
 * null RecordSearch, turns that relationship on, and then adds columns in a fixed order: standard
 * issue columns, one column for each issue custom data field, and then comments, dates and
 * creator. getAllColumnsInstance chooses columns from the feature flags of the given
 * SystemConfiguration but takes custom fields from the session's configuration. Every row uses the
 * field color, on a white table without grid lines.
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
 * A UserTreeTable is a table used to display a User-specific Tree Table. This implementation 
 * of RecordTreeTable displays Issue records using the user/issue relationship.
 */
public class UserTreeTable extends RecordTreeTable {
    
    // Nested Classes
    // Enumerated type specifying available/possible columns in this table
    private static enum Column
    {
        /**
         * The column order comes from the model constructor, not from this enum: TYPE and TITLE
         * come before CLOSED and VERIFIED there. getAllColumnsInstance never adds CREATED_DATE, so
         * that column appears only if a caller requests it.
         */
        PARENT_ID,
        ID,
        ATTACHMENTS,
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
        CREATOR};
        
    
    /**
     * Class used to store data for a UserTreeTable. Extends 
     * RecordTreeTableModel so that the UserTreeTable can display a tree structure.
     */
    public static class UserTreeTableModel extends RecordTreeTableModel 
    {

        /**
         * Creates a model with the given columns and custom issue columns.
         */
        public UserTreeTableModel(List<Column> columns, 
                Collection<SystemConfiguration.CustomDataField> customFields) {
            // The cast picks the superclass constructor that takes a RecordSearch when passing
            // null.
            super((RecordSearch)null);
            // Turns on the user/issue relationship that arranges issues in the tree.
            setUseUserIssueRelationship(true);
            
            // Add each requested column in a fixed order
            if (columns.contains(Column.PARENT_ID)) 
                addColumn(RecordColumnSettings.PARENT_ISSUE_NUMBER);
            if (columns.contains(Column.ID)) 
                addColumn(RecordColumnSettings.ISSUE_NUMBER);
            if (columns.contains(Column.ATTACHMENTS)) 
                addColumn(RecordColumnSettings.ISSUE_ATTACHMENTS);
            // Whatever order the caller's list has, columns appear in this if-chain order, so
            // ATTACHMENTS always lands right after ID when requested.
            if (columns.contains(Column.TYPE)) 
                addColumn(RecordColumnSettings.RECORD_TYPE);
            if (columns.contains(Column.TITLE)) 
                addColumn(RecordColumnSettings.RECORD_TREE_NAME);
            if (columns.contains(Column.CLOSED)) 
                addColumn(RecordColumnSettings.ISSUE_CLOSED);
            if (columns.contains(Column.VERIFIED)) 
                addColumn(RecordColumnSettings.ISSUE_TESTED);
            if (columns.contains(Column.IMPORTANCE)) 
                addColumn(RecordColumnSettings.ISSUE_IMPORTANCE);
            if (columns.contains(Column.URGENCY)) 
                addColumn(RecordColumnSettings.ISSUE_URGENCY);
            if (columns.contains(Column.SEVERITY)) 
                addColumn(RecordColumnSettings.DEFECT_SEVERITY);
            if (columns.contains(Column.FREQUENCY)) 
                addColumn(RecordColumnSettings.DEFECT_FREQUENCY);
            if (columns.contains(Column.TIME_ESTIMATE)) 
                addColumn(RecordColumnSettings.TIME_ESTIMATE);
            // TIME_ACTUAL is shown with the issue's logged time.
            if (columns.contains(Column.TIME_ACTUAL)) 
                addColumn(RecordColumnSettings.ISSUE_TIME_LOGGED);
            if (columns.contains(Column.STATE)) 
                addColumn(RecordColumnSettings.STATE);
            if (columns.contains(Column.PROJECT)) 
                addColumn(RecordColumnSettings.ISSUE_PROJECT);
            if (columns.contains(Column.OWNER)) 
                addColumn(RecordColumnSettings.ISSUE_OWNER);
            if (columns.contains(Column.ITERATION)) 
                addColumn(RecordColumnSettings.ISSUE_ITERATION);
            if (columns.contains(Column.RELEASE)) 
                addColumn(RecordColumnSettings.ITERATION_RELEASE);
            // A null collection adds no custom columns; otherwise each field adds one column in
            // iteration order, after RELEASE and before COMMENTS.
            if (customFields != null) {
            	for (SystemConfiguration.CustomDataField field : customFields) {
                    addColumn(RecordColumnSettings.getCustomColumn(
                            RecordColumnSettings.CustomColumnType.ISSUE, 
                            field));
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
         * The row index is ignored, so all rows share the field color.
         */
        public Color calculateRowColor(int rowIndex) {
            
            // All rows use the field color
            return ColorTableManager.Colors.FIELD_COLOR.color();
        }
        
        
    }
    
    // Constructors
    protected UserTreeTable(List<Column> columns, 
            Collection<SystemConfiguration.CustomDataField> customFields, String className) {
        super(new UserTreeTableModel(columns, customFields), className);
        
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        setBackground(Color.WHITE);
    }

    /*
     * Get a UserTreeTable that has all columns enabled by the configuration.
     */
    public static UserTreeTable getAllColumnsInstance(SystemConfiguration config) {
        List<Column> c = new ArrayList<Column>();
        c.add(Column.PARENT_ID);
        c.add(Column.ID);
        // VERIFIED, IMPORTANCE, URGENCY and the other optional columns are requested only when
        // their configuration flag is on; config must not be null.
        if (config.useIssueUnitTested()) {
        	c.add(Column.VERIFIED);
        }
        c.add(Column.CLOSED);
        c.add(Column.TYPE);
        if (config.useIssueImportance()) {
        	c.add(Column.IMPORTANCE);
        }
        if (config.useIssueUrgency()) {
        	c.add(Column.URGENCY);
        }
        // Both time columns depend on the same time-tracking flag, so they appear together or not
        // at all.
        if (config.useFeatureTimeTracking()) {
            c.add(Column.TIME_ESTIMATE);
        }
        if (config.useFeatureTimeTracking()) {
            c.add(Column.TIME_ACTUAL);
        }
        c.add(Column.TITLE);
        c.add(Column.STATE);
        if (config.useFeatureProjects()) {
        	c.add(Column.PROJECT);
        }
        c.add(Column.OWNER);
        if (config.useFeatureIterations()) {
        	c.add(Column.ITERATION);
        }
        if (config.useFeatureReleases()) {
        	c.add(Column.RELEASE);
        }
        if (config.useComments()) {
            c.add(Column.COMMENTS);
        }
        if (config.useAttachments()) {
            // ATTACHMENTS is added near the end of this list but still shows as the third column,
            // because the model fixes the order.
            c.add(Column.ATTACHMENTS);
        }
        c.add(Column.MODIFIED_DATE);
        c.add(Column.CREATOR);
        // Custom fields come from the session configuration, not from the config argument, so the
        // two should describe the same system.
        UserTreeTable table = new UserTreeTable(
        		c,
        		TrackerSession.getInstance().getConfiguration().getIssueCustomDataFields(), 
        		"UserTreeTable");
        return table;
    }
    
    // Virtual methods
    @Override
    protected boolean handleEnterKey() {
        return true;
    }

    protected UserTreeTableModel getUserTreeTableModel() {
        // Returns null rather than throwing when the model is of another type, so callers must
        // check for null.
        TableModel model = getModel();
        if (model instanceof UserTreeTableModel) {
            return (UserTreeTableModel) model;
        }
        return null;
    }
    
    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        
        // No renderer for a null class
        if (columnClass == null) {
            // A null class returns null without asking the superclass; any other class gets the
            // superclass renderer unchanged.
            return null;
        }
        
        TableCellRenderer cellRenderer = super.getDefaultRenderer(columnClass);
        
        return cellRenderer;
    }
}
