/*
 * Builds a Swing table of iteration records whose columns come from a list of Column flags.
 * getAllColumnsInstance picks those flags from the SystemConfiguration and passes them to the
 * protected constructor, which wraps them in an IterationTableModel. The model turns each flag
 * into a RecordColumnSettings column, and it fetches each row's iteration through the shared
 * TrackerSession.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration;
import syrelor.data.id.RecordID;
import syrelor.data.record.Iteration;
import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Table used to display iteration records.
 */
public class IterationTable extends RecordTable {
    /**
     * Values act only as membership flags; their position in the list passed to the model has no
     * effect on column order.
     */
    private static enum Column {
        ATTACHMENTS,
        TITLE, 
        RELEASE,
        START,
        END,
        COMMENTS,
        MODIFIED_DATE,
        CREATED_DATE,
        CREATOR
    }
    
    public static class IterationTableModel extends RecordTableModel {
        private DecimalFormat decimalFormat = new DecimalFormat("0.0");
        
        /** 
         * get the iteration record from the record id
         * @return Iteration, the selected record
         */
        private Iteration iteration(Object object) {
            // The row object must be a RecordID, or the cast throws ClassCastException.
            return TrackerSession.getInstance().getIteration((RecordID)object);
        }
        
        /**
         * Columns are added in the order of the checks below, not in list order:
         * getAllColumnsInstance lists TITLE, START, END, RELEASE, COMMENTS, ATTACHMENTS, but the
         * model gets attachments, name, release, start, end, comments. A flag listed twice still
         * adds its column once.
         */
        public IterationTableModel(List<Column> columns) {
            if(columns.contains(Column.ATTACHMENTS)) {
                addColumn(RecordColumnSettings.ISSUE_ATTACHMENTS);
            }
            if(columns.contains(Column.TITLE)) {
                addColumn(RecordColumnSettings.RECORD_TABLE_NAME);
            }
            if(columns.contains(Column.RELEASE)) {
                addColumn(RecordColumnSettings.ITERATION_RELEASE);
            }
            if(columns.contains(Column.START)) {
                addColumn(RecordColumnSettings.ITERATION_START_DATE);
            }
            if(columns.contains(Column.END)) {
                addColumn(RecordColumnSettings.ITERATION_END_DATE);
            }

            if(columns.contains(Column.COMMENTS)) {
                addColumn(RecordColumnSettings.ISSUE_COMMENT_COUNT);
            }
            if(columns.contains(Column.MODIFIED_DATE)) {
                addColumn(RecordColumnSettings.RECORD_MODIFIED_DATE);
            }
            if(columns.contains(Column.CREATED_DATE)) {
                addColumn(RecordColumnSettings.RECORD_CREATED_DATE);
            }
            if(columns.contains(Column.CREATOR)) {
                addColumn(RecordColumnSettings.RECORD_CREATOR);
            }            
        }
        
        @Override
        public Color calculateRowColor(int row) {
            // Every row gets the same colour, whatever the row index.
            return ColorTableManager.Colors.FIELD_COLOR.color();
        }
    }
    
    
    public static IterationTable getAllColumnsInstance(SystemConfiguration config) {
        List<Column> columns = new ArrayList<Column>();
        columns.add(Column.TITLE);
        columns.add(Column.START);
        columns.add(Column.END);
        columns.add(Column.RELEASE);
        // Comment and attachment columns appear only when the configuration turns those features
        // on.
        if(config.useComments()) {
            columns.add(Column.COMMENTS);
        }
        if(config.useAttachments()) {
            columns.add(Column.ATTACHMENTS);
        }
        columns.add(Column.MODIFIED_DATE);
        columns.add(Column.CREATED_DATE);
        columns.add(Column.CREATOR);
        
        IterationTable table = new IterationTable(columns, "IterationTable");
        
        return table;
    }
    
    protected IterationTable(List<Column> columns, String tableName) {
        super(new IterationTableModel(columns), tableName);
        
        //set table properties
        this.setShowVerticalLines(false); 
        this.setShowHorizontalLines(false);
        this.setBackground(Color.WHITE);
    }
    
    @Override
    protected boolean handleEnterKey() {
        return true;
    }
    
    protected IterationTableModel getIterationTableModel() {
        // The cast holds for the model the constructor installs, which is always an
        // IterationTableModel.
        return (IterationTableModel)getModel();
    }
}
