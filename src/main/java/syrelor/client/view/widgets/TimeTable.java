/*
 * Defines a table of time records whose model builds its columns from a private Column enum. The
 * model adds the matching time column settings in a fixed order, whatever order the list has, and
 * gives every row the field color. getAllColumnsInstance requests all nine columns, and the
 * constructor turns off grid lines and sets a white background.
 */
package syrelor.client.view.widgets;

import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Table used to display Times. Wraps a TimeTableModel.
 */
public class TimeTable extends RecordTable {

    // Enumerated type specifying available/possible columns in this table
    private static enum Column {
        /**
         * Each constant maps to one time column, and the model constructor's if-chain, which
         * follows this order, fixes the column order.
         */
        RECORD_TYPE,
        ISSUE_NUMBER,
        USER,
        DATE,
        START,
        END,
        TOTAL,
        DETAILS, 
        TIME_PAIRED
    };

    // Nested Classes
    /**
     * Model used to store data for a TimeTable.
     */
    public static class TimeTableModel extends RecordTableModel {

        /*
         * All time records use the field color as background
         */
        @Override
        public Color calculateRowColor(int rowIndex) {
            // The row index is ignored, so all rows share one color.
            return ColorTableManager.Colors.FIELD_COLOR.color();
        }
        
        // Constructors
        public TimeTableModel(List<Column> columns) {
            // columns must not be null because contains is called on it; a repeated entry still
            // adds only one column, since each constant is tested once.
            super();

            // Add each requested column in a fixed order
            if (columns.contains(Column.RECORD_TYPE)) {
                addColumn(RecordColumnSettings.TIME_RECORD_TYPE);
            }
            if (columns.contains(Column.ISSUE_NUMBER)) {
                addColumn(RecordColumnSettings.TIME_ISSUE_NUMBER);
            }
            if (columns.contains(Column.USER)) {
                addColumn(RecordColumnSettings.TIME_USER);
            }
            if (columns.contains(Column.DATE)) {
                addColumn(RecordColumnSettings.TIME_DATE);
            }
            if (columns.contains(Column.START)) {
                addColumn(RecordColumnSettings.TIME_START);
            }
            if (columns.contains(Column.END)) {
                addColumn(RecordColumnSettings.TIME_END);
            }
            if (columns.contains(Column.TOTAL)) {
                addColumn(RecordColumnSettings.TIME_TOTAL);
            }
            if (columns.contains(Column.DETAILS)) {
                addColumn(RecordColumnSettings.TIME_DETAILS);
            }
            if (columns.contains(Column.TIME_PAIRED)) {
            	addColumn(RecordColumnSettings.TIME_TIME_PAIRED);
            }
        }

    }

    public static TimeTable getAllColumnsInstance() {
        List<Column> c = new ArrayList<Column>();
        c.add(Column.RECORD_TYPE);
        c.add(Column.ISSUE_NUMBER);
        c.add(Column.USER);
        c.add(Column.DATE);
        c.add(Column.START);
        c.add(Column.END);
        c.add(Column.TOTAL);
        c.add(Column.DETAILS);
        c.add((Column.TIME_PAIRED));
        TimeTable table = new TimeTable(c, "TimeTable");
        return table;
    }
    
    // Constructors
    protected TimeTable(List<Column> columns, String className) {
        super(new TimeTableModel(columns), className);
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        setBackground(Color.WHITE);
    }

    // Virtual methods
    @Override
    protected boolean handleEnterKey() {
        return true;
    }

    // Accessors
    protected TimeTableModel getTimeTableModel() {
        // The cast relies on the TimeTableModel installed by the constructor; a model of another
        // type set later would make it throw ClassCastException.
        return (TimeTableModel) getModel();
    }

}
