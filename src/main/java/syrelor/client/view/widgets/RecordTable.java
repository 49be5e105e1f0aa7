/*
 * Shows records identified by RecordID in a sortable Swing table whose columns are described by
 * ColumnSettings objects held in the nested RecordTableModel. The model maps each row to a record
 * ID and hands value, text, tooltip and sort-key lookups to the column's settings. The table wraps
 * cell renderers so unselected rows take their background from the model's cached per-row color.
 * It hides a column by squeezing its widths to zero and stores each column's visibility in
 * LocalSettings under the table name plus the column name. Ctrl+C copies the header and the
 * selected rows as tab-separated text, and Enter is turned into an ActionEvent for registered
 * ActionListeners. View rows go through mapOriginalRow before they reach the model, and model rows
 * go through mapModelRow before they are selected.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.swing.JSortableTable;
import syrelor.util.ActionType;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Abstract base that subclasses build with a filled RecordTableModel and a name; the name is the
 * key under which column visibility is stored.
 */
public abstract class RecordTable extends JSortableTable {

    /**
     * The order matters: super(name) sets the name that setColumnVisibility reads from
     * LocalSettings, and setModel must run before initColumns, because initColumns walks the
     * column model created from this model.
     */
    protected RecordTable(RecordTableModel model, String name) {
        super(name);
        setModel(model);

        setRowHeight(18);
        setShowVerticalLines(false);
        setShowHorizontalLines(true);

        initColumns();

        // Set the custom RecordCellRenderer, which works as a wrapper
        // and calls with internally registered renderer
        setDefaultRenderer(Boolean.class, new RecordCellRenderer(Boolean.class));
        // Each RecordCellRenderer is built before setDefaultRenderer replaces the entry, so its
        // constructor's getDefaultRenderer call still returns JTable's built-in renderer for that
        // class, and that renderer becomes the wrapped delegate.
        setDefaultRenderer(String.class, new RecordCellRenderer(String.class));
        setDefaultRenderer(Number.class, new RecordCellRenderer(Number.class));
        setDefaultRenderer(Date.class, new RecordCellRenderer(Date.class));
        setDefaultRenderer(Image.class, new RecordCellRenderer(Image.class));
        setDefaultRenderer(Icon.class, new RecordCellRenderer(Icon.class));
        setDefaultRenderer(ImageIcon.class, new RecordCellRenderer(ImageIcon.class));
        // MultiLineString has no members; a column whose class is MultiLineString gets
        // MultiLineCellRenderer, which paints itself instead of wrapping another renderer.
        setDefaultRenderer(MultiLineString.class, new MultiLineCellRenderer());

        // Add copy key support
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK, false);
        // Bound to Ctrl+C while the table has focus. It builds one header line and then one line
        // per selected row, with cells separated by tabs. For example, columns Id and Title with
        // one selected row give "Id\tTitle\nR1\tFoo\n".
        registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // registerKeyboardAction delivers "Copy" as the action command, so only this
                // binding passes the check.
                if (e.getActionCommand().compareTo("Copy") == 0) {
                    StringBuffer sbf = new StringBuffer();
                    // Hidden columns stay in the column model with zero width, so they are counted
                    // here and copied as well.
                    int numCols = getColumnCount();
                    int numRows = getSelectedRowCount();
                    int[] rowsSelected = getSelectedRows();
                    // Add column names
                    for (int j = 0; j < numCols; j++) {
                        String string = getRecordTableModel().getHeaderLabelAt(j);
                        // get rid of any tab or line breaks
                        string = string.replace('\t', ' ');
                        string = string.replace('\n', ' ');
                        string = string.replace('\r', ' ');
                        sbf.append(string);
                        if (j < numCols - 1) {
                            sbf.append("\t");
                        }
                    }
                    sbf.append("\n");
                    for (int i = 0; i < numRows; i++) {
                        for (int j = 0; j < numCols; j++) {
                            // rowsSelected holds view indexes; mapOriginalRow turns each into the
                            // model row before the string is read. The column index j is passed to
                            // the model unchanged.
                            String string = getRecordTableModel().getStringAt(mapOriginalRow(rowsSelected[i]), j);
                            // get rid of any tab or line breaks
                            string = string.replace('\t', ' ');
                            string = string.replace('\n', ' ');
                            string = string.replace('\r', ' ');
                            sbf.append(string);
                            if (j < numCols - 1) {
                                sbf.append("\t");
                            }
                        }
                        sbf.append("\n");
                    }

                    StringSelection stsel = new StringSelection(sbf.toString());
                    // The selection is also passed as its own clipboard owner.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel , stsel);
                }
            }
        }, "Copy", copy, JComponent.WHEN_FOCUSED);
        // Starts read-only. This sets multiple-interval selection and clears the model's editable
        // flag.
        setEditable(false);
        addMouseMotionListener(mouseMouseListener);
        JTableHeader header = getTableHeader();
        header.addMouseMotionListener(headerMotionListener);
    }

    /**
     * Assumes that view column i still matches model column i, which holds right after setModel
     * creates the columns. A width of -1 in ColumnSettings means unset, so JTable's default for
     * that width is kept.
     */
    private void initColumns() {
        TableColumnModel columnModel = getColumnModel();
        for (int columnIndex = 0; columnIndex < getRecordTableModel().getColumnCount(); columnIndex++) {
            TableColumn column = columnModel.getColumn(columnIndex);
            ColumnSettings settings = getRecordTableModel().getColumnSettings(columnIndex);
            TableCellEditor cellEditor = settings.getTableCellEditor();
            TableCellRenderer cellRenderer = settings.getTableCellRenderer();
            if (settings.minWidth != -1) {
                column.setMinWidth(settings.minWidth);
            }
            if (settings.preferredWidth != -1) {
                column.setPreferredWidth(settings.preferredWidth);
            }
            if (settings.maxWidth != -1) {
                column.setMaxWidth(settings.maxWidth);
            }
            if (cellEditor != null)
                column.setCellEditor(cellEditor);

            if (cellRenderer != null) {
                // A column-specific renderer is wrapped as well, so it still gets the row
                // coloring.
                column.setCellRenderer(new RecordCellRenderer(cellRenderer));
            }

            column.setHeaderValue(settings.header);
        }
        // One header renderer instance is shared by all columns. It wraps whatever default
        // renderer the header has at this point.
        RecordHeaderRenderer headerRenderer = new RecordHeaderRenderer(getTableHeader().getDefaultRenderer());
        for (int column = 0; column < columnModel.getColumnCount(); column++) {
            columnModel.getColumn(column).setHeaderRenderer(headerRenderer);
        }
        // Runs last so the stored visibility is applied over the widths set above.
        setColumnVisibility();
    }

    /**
     * Puts the hovered column's full header string in the header tooltip. When the pointer is
     * outside any column, columnAtPoint returns -1 and the previous tooltip stays.
     */
    private transient MouseMotionListener headerMotionListener = new MouseMotionAdapter() {
        public void mouseMoved(MouseEvent e) {
            JTableHeader header = getTableHeader();
            int col = header.columnAtPoint(e.getPoint());
            if (col >= 0) {
                header.setToolTipText(getRecordTableModel().getColumnSettings(col).toHeaderString());
            }
        }
    };

    /**
     * Builds the header context menu: a hide item for the clicked column, then a show item for
     * each hidden column. The event point is expected to be over a header column, because its
     * index goes straight into getColumn. Any edit in progress is committed first, so hiding a
     * column does not leave an editor open in it.
     */
    public void doPopup(MouseEvent e) {
        JTableHeader header = getTableHeader();
        final int col = header.columnAtPoint(e.getPoint());

        if (header.getTable().isEditing()) {
            header.getTable().getCellEditor().stopCellEditing();
        }

        JPopupMenu menu = new JPopupMenu();
        TableColumnModel model = getColumnModel();
        TableColumn column = model.getColumn(col);
        // Settings are looked up by model index because the column's view position can differ from
        // its model index.
        ColumnSettings columnSettings = getRecordTableModel().getColumnSettings(column.getModelIndex());
        JMenuItem hideItem = new JMenuItem(CommonString.MENU_TABLE_HIDE_COLUMN + " " + columnSettings.toHeaderString());
        menu.add(hideItem);
        hideItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setColumnVisible(col, false);
            }
        });
        // Adds the separator only once, just before the first hidden column found.
        boolean showSeparator = false;
        for (int columnIndex=0; columnIndex<model.getColumnCount(); columnIndex++) {
            column = model.getColumn(columnIndex);
            // A preferred width of zero is how setColumnVisible(int, false) marks a column as
            // hidden.
            if (column.getPreferredWidth() == 0) {
                if (!showSeparator) {
                    menu.addSeparator();
                    showSeparator = true;
                }
                final int columnSettingsIndex = column.getModelIndex();
                // The view index is copied into a final local so the anonymous listener keeps this
                // column's value and not the loop's last value.
                final int columnVisibleIndex = columnIndex;
                columnSettings = getRecordTableModel().getColumnSettings(columnSettingsIndex);
                JMenuItem showItem = new JMenuItem(CommonString.MENU_TABLE_SHOW_COLUMN + " " + columnSettings.toHeaderString());
                showItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setColumnVisible(columnVisibleIndex, true);
                    }
                });
                menu.add(showItem);
            }
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Applies the stored visibility to every column. Each call to setColumnVisible also writes the
     * flag back to LocalSettings.
     */
    public void setColumnVisibility() {
        TableColumnModel model = getColumnModel();
        for (int columnIndex=0; columnIndex<model.getColumnCount(); columnIndex++) {
            TableColumn column = model.getColumn(columnIndex);
            ColumnSettings settings = getRecordTableModel().getColumnSettings(column.getModelIndex());
            if (settings != null) {
                setColumnVisible(columnIndex, LocalSettings.getColumnVisibility(getName(), settings.getName()));
            }
        }
    }

    /**
     * Only the first column whose settings name equals name is changed; if none matches, nothing
     * happens. name must not be null, because equals is called on it.
     */
    public void setColumnVisible(String name, boolean visible) {
        TableColumnModel model = getColumnModel();
        for (int columnIndex=0; columnIndex<model.getColumnCount(); columnIndex++) {
            TableColumn column = model.getColumn(columnIndex);
            ColumnSettings settings = getRecordTableModel().getColumnSettings(column.getModelIndex());
            if (settings != null) {
                if (name.equals(settings.getName())) {
                    setColumnVisible(columnIndex, visible);
                    return;
                }
            }
        }
    }

    /**
     * Shows a column by first pinning min, max and preferred to one width, which forces the actual
     * width, and then relaxing min and max. Hides it by saving its current widths into settings
     * and zeroing them. The ColumnSettings object is changed in place, so the saved widths carry
     * over to the next show.
     */
    public void setColumnVisible(int columnIndex, boolean visible) {
        TableColumnModel columnModel = getColumnModel();
        TableColumn column = columnModel.getColumn(columnIndex);
        ColumnSettings settings = getRecordTableModel().getColumnSettings(column.getModelIndex());
        if (settings != null) {
            if (visible) {
                // Setting min and max to the same value clamps the current width to exactly that
                // value. For example, a column at 0 with preferredWidth 120 ends up 120 wide.
                if (settings.preferredWidth > 0) {
                    column.setMinWidth(settings.preferredWidth);
                    column.setMaxWidth(settings.preferredWidth);
                    column.setPreferredWidth(settings.preferredWidth);
                } else {
                    // With no stored preferred width, the column keeps its current width, clamped
                    // so it is not negative.
                    int preferredWidth = Math.max(column.getWidth(), 0);
                    column.setMinWidth(preferredWidth);
                    column.setMaxWidth(preferredWidth);
                    column.setPreferredWidth(preferredWidth);
                }
                column.setResizable(true);
                if (settings.minWidth > 0) { 
                	column.setMinWidth(settings.minWidth);
                } else {
                	// With no stored minimum, the floor is 15 pixels, or the current width if that
                	// is smaller. For example, a column 120 wide gets 15, and a column 10 wide
                	// gets 10.
                	column.setMinWidth(Math.min(15, column.getWidth()));
                }
                if (settings.maxWidth > 0) {
                	column.setMaxWidth(settings.maxWidth);
                } else {
                	column.setMaxWidth(Integer.MAX_VALUE);
                }
            } else {
                // Widths are recorded only while the setting is still -1, so values from
                // ColumnSettings or from an earlier hide are never overwritten.
                if (settings.preferredWidth == -1) {
                    if (column.getPreferredWidth() > 0) {
                        settings.preferredWidth = column.getPreferredWidth();
                    }
                }
                if (settings.minWidth == -1) {
                    if (column.getMinWidth() >= 0) {
                        settings.minWidth = column.getMinWidth();
                    }
                }
                if (settings.maxWidth == -1) {
                    if (column.getMaxWidth() > 0) {
                        settings.maxWidth = column.getMaxWidth();
                    }
                }
                // All three widths are zeroed and resizing is disabled, so the user cannot drag
                // the column back open.
                column.setPreferredWidth(0);
                column.setMinWidth(0);
                column.setMaxWidth(0);
                column.setResizable(false);
            }
            // Stored on both the show and the hide paths, keyed by table name and column name, and
            // read back by setColumnVisibility.
            LocalSettings.putColumnVisibility(getName(), settings.getName(), visible);
        }
    }

    public void showColumn(String name) {
        setColumnVisible(name, true);
    }

    public void hideColumn(String name) {
        setColumnVisible(name, false);
    }

    public static class MultiLineString {}
    /**
     * Delegates to the header's default renderer. If the result is a JLabel, it sets the label
     * text, places the text to the left of any icon, and removes the left and right padding of an
     * EmptyBorder when the label's content width is exactly 16.
     */
    public static class RecordHeaderRenderer implements TableCellRenderer {

        private TableCellRenderer parentRenderer;

        public RecordHeaderRenderer(TableCellRenderer renderer) {
            this.parentRenderer = renderer;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = parentRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (component instanceof JLabel) {
                JLabel heading = (JLabel) component;
                // A null header value shows as empty text.
                heading.setText(value == null ? "" : value.toString());
                heading.setHorizontalTextPosition(SwingConstants.LEFT);
                Border border = heading.getBorder();
                if (border instanceof EmptyBorder) {
                    EmptyBorder empty = (EmptyBorder) border;
                    Insets insets = empty.getBorderInsets();
                    // Preferred width minus the left and right insets is the content width of the
                    // label.
                    if (heading.getPreferredSize().width - insets.left - insets.right == 16) {
                        border = new EmptyBorder(new Insets(insets.top, 0, insets.bottom,0));
                    }
                }
                heading.setBorder(border);
            }
            return component;
        }
    }


    /**
     * Sets the cell tooltip from the model while the pointer moves over rows. The view row is
     * mapped to the model row, and a mapping result of -1, a negative row, or a negative column
     * leaves the tooltip null.
     */
    private transient MouseMotionListener mouseMouseListener = new MouseMotionListener() {

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            String tooltip = null;
            int mouseRow = rowAtPoint(e.getPoint());
            if (mouseRow < getRowCount() && mouseRow >= 0) {
                int row = mapOriginalRow(mouseRow);
                if (row != -1) {
                    int column = columnAtPoint(e.getPoint());
                    if (column < getColumnCount()) {
                        int mouseColumn = column;
                        if (row >=0 && mouseColumn >= 0) {
                            tooltip = getRecordTableModel().getTooltipAt(row, column);
                        } else {
                            tooltip = null;
                        }
                    }
                }
            }
            // The model returns "" when there is no tooltip; this turns it into null, because
            // setToolTipText(null) turns the tooltip off and an empty string would not.
            tooltip = tooltip != null && tooltip.length() == 0 ? null : tooltip;
            setToolTipText(tooltip);
        }
    };

    /**
     * Every model lookup in this class goes through this cast, so the original model must be a
     * RecordTableModel or a ClassCastException is thrown.
     */
    public RecordTableModel getRecordTableModel() {
        return (RecordTableModel) getOriginalModel();
    }

    /**
     * Maps the selected view rows to model rows and collects their IDs in view selection order. A
     * row outside the list adds null, because getRecordID returns null for it.
     */
    public List<RecordID> getSelectedRecords() {
        List<RecordID> selectedRecords = new ArrayList<RecordID>();
        RecordTableModel recordTableModel = getRecordTableModel();
        int selectedRows[] = mapOriginalRows(getSelectedRows());
        for (int row : selectedRows) {
            if (recordTableModel != null) {
                selectedRecords.add(recordTableModel.getRecordID(row));
            }
        }
        return selectedRecords;
    }

    /**
     * Clears the current selection first, so records missing from the list only end up unselected.
     * Each ID goes through getRowForRecord to find its model row and then through mapModelRow to
     * find its view row.
     */
    public void setSelectedRecords(List<RecordID> selectedRecords) {
        ListSelectionModel model = getSelectionModel();
        model.clearSelection();
        RecordTableModel recordTableModel = getRecordTableModel();
        for (RecordID recordID : selectedRecords) {
            if (recordTableModel != null) {
                int row = mapModelRow(recordTableModel.getRowForRecord(recordID));
                model.addSelectionInterval(row, row);
            }
        }
    }

    /**
     * Reloads the model, and then ends any running cell edit through editingStopped.
     */
    public void setRecordList(List<RecordID> recordList) {
        getRecordTableModel().setRecordList(recordList);
        if (isEditing()) {
            editingStopped(new ChangeEvent(this));
        }
    }

    /**
     * Runs the search through the model and then handles a running edit the same way as the list
     * overload.
     */
    public void setRecordList(RecordSearch recordSearch) {
        getRecordTableModel().setRecordList(recordSearch);
        if (isEditing()) {
            editingStopped(new ChangeEvent(this));
        }
    }

    public boolean isEditable() {
        return getRecordTableModel().isEditable();
    }

    /**
     * Editing uses single selection. Leaving edit mode restores multi-row selection and commits
     * any edit in progress. The model flag is set last in both cases.
     */
    public void setEditable(boolean editable) {
        if (editable) {
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } else {
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            if (isEditing()) {
                editingStopped(new ChangeEvent(this));
            }
        }
        getRecordTableModel().setEditable(editable);
    }

    /**
     * Fires ActionType.ENTER to the registered ActionListeners and returns true, which tells
     * processKeyEvent that the press was handled. An override that returns false sends the press
     * on to the KeyListeners.
     */
    protected boolean handleEnterKey() {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ActionType.ENTER.name(), System.currentTimeMillis(), 0);
        fireActionPerformed(event);
        return true;
    }

    /**
     * An Enter press that handleEnterKey accepts goes nowhere else. Enter releases, typed events
     * and refused presses are passed directly to this component's KeyListeners. In both cases
     * super.processKeyEvent is skipped for Enter, so JTable's own Enter handling does not run. All
     * other keys go through super.processKeyEvent as usual.
     */
    protected void processKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (KeyEvent.KEY_PRESSED != e.getID() || !handleEnterKey()) {
                EventListener el[] = super.getListeners(KeyListener.class);
                for (int i = 0; i < el.length; i++) {
                    // Sequentially dispatch the event to all processing listeners
                    KeyListener kl = (KeyListener) el[i];
                    switch (e.getID()) {
                        case KeyEvent.KEY_PRESSED: {
                            kl.keyPressed(e);
                            break;
                        }
                        case KeyEvent.KEY_RELEASED: {
                            kl.keyReleased(e);
                            break;
                        }
                        case KeyEvent.KEY_TYPED: {
                            kl.keyTyped(e);
                            break;
                        }
                    }
                }
            }

        } else {
            super.processKeyEvent(e);
        }
    }

    public void addActionListener(ActionListener listener) {
        // Stored in JComponent's listenerList under ActionListener.class, next to the Swing
        // listeners.
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    /**
     * getListenerList returns pairs of (class, listener). The loop walks backwards two entries at
     * a time, so the listener added last is notified first.
     */
    protected void fireActionPerformed(ActionEvent event) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener) listeners[i + 1]).actionPerformed(event);
            }
        }
    }

    /**
     * Table data taken from a list of RecordIDs and a list of ColumnSettings. A cell's value,
     * text, tooltip, sort key and edits are all handed to its column's settings, together with the
     * row's RecordID. getRowCount and getColumnCount are overridden to come from these lists, so
     * DefaultTableModel's own row data is not used for them.
     */
    public static class RecordTableModel extends DefaultTableModel implements JSortableTable.ComparableTableModel {

        /**
         * Holds one row's record ID together with its row color, which is filled in the first time
         * getRecordColor needs it.
         */
        public static class RecordColor {
            public RecordID recordID;
            public Color color;

            public RecordColor(RecordID recordID) {
                this.recordID = recordID;
            }
        }

        private boolean editable = false;
        /**
         * records and recordList hold the same IDs in the same order. records serves contains and
         * indexOf lookups, and recordList carries the cached row colors.
         */
        private List<RecordID> records;
        private List<RecordColor> recordList;
        private List<ColumnSettings> columns;


        public RecordTableModel() {
            this.columns = new ArrayList<ColumnSettings>();
        }

        public void addColumn(ColumnSettings column) {
            this.columns.add(column);
        }

        /**
         * Both lists are replaced, not cleared, so cached colors from the previous list are
         * dropped. A null argument produces an empty table, but the original argument, null
         * included, is passed to loadRecords. The change notification goes through SafeGUI.run and
         * is not fired directly.
         */
        public void setRecordList(List<RecordID> recordList) {
            this.recordList = new ArrayList<RecordColor>();
            this.records = new ArrayList<RecordID>();
            if (recordList != null) {
                for (RecordID recordID : recordList) {
                    this.records.add(recordID);
                    this.recordList.add(new RecordColor(recordID));
                }
            }
            TrackerSession.getInstance().loadRecords(recordList);
            SafeGUI.run(new Runnable() {
                @Override
                public void run() {
                    fireTableDataChanged();
                }
            });
        }

        /**
         * Resolves the search to a list of IDs through the session and then loads that list like
         * any other.
         */
        public void setRecordList(RecordSearch recordSearch) {
            List<RecordID> recordList = TrackerSession.getInstance().findRecords(recordSearch);
            setRecordList(recordList);
        }

        public boolean containsRecord(RecordID recordID) {
            // Returns false before the first setRecordList call, while records is still null.
            return records != null && records.contains(recordID);
        }

        /**
         * Default color for every row; subclasses override this to color rows by record.
         * getRecordColor keeps the result, so it is computed again only while it is null.
         */
        public Color calculateRowColor(int row) {
            return Color.WHITE;
        }

        /**
         * Returns the cached row color, computing it on first use. Odd rows pass the color through
         * ColorTableManager.adjustColor with a factor of 0.95; for example, row 2 gets the cached
         * color unchanged, and row 3 gets the adjusted one. A row out of range returns null, and
         * renderers then keep the delegate's background.
         */
        public Color getRecordColor(int row) {
            Color color = null;
            synchronized (recordList) {
                if (row >= 0 && row < recordList.size()) {
                    RecordColor recordColor = recordList.get(row);
                    if (recordColor.color == null) recordColor.color = calculateRowColor(row);
                    color = recordColor.color;
                }
            }
            if (color != null && row % 2 != 0) {
                return ColorTableManager.adjustColor(color, 0.95d);
            } else {
                return color;
            }
        }

        /**
         * An index out of range gives null and does not throw, so column settings can receive a
         * null ID.
         */
        public RecordID getRecordID(int index) {
            synchronized (recordList) {
                if (index >= 0 && index < recordList.size()) return recordList.get(index).recordID;
                else return null;
            }
        }

        /**
         * Returns -1 for a null ID or for an ID that is not in the list. If an ID appears more
         * than once, the first row that holds it is returned.
         */
        public int getRowForRecord(RecordID recordID) {
            synchronized (recordList) {
                if (recordID != null) {
                    // records holds the IDs in the same order as recordList
                    return records.indexOf(recordID);
                } else {
                    return -1;
                }
            }
        }

        public int getRowCount() {
            // Returns 0 while recordList is still null, so the model can be asked for its size
            // before any records are loaded.
            return (recordList != null) ? recordList.size() : 0;
        }

        public int getColumnCount() {
            return columns.size();
        }

        public ColumnSettings getColumnSettings(int columnIndex) {
            // No bounds check is made; an invalid index throws IndexOutOfBoundsException.
            return columns.get(columnIndex);
        }

        public String getHeaderLabelAt(int columnIndex) {
            String string = columns.get(columnIndex).toHeaderString();
            return string;
        }

        public String getStringAt(int rowIndex, int columnIndex) {
            RecordID recordID = getRecordID(rowIndex);
            String string = columns.get(columnIndex).toString(recordID);
            // A null string becomes "", so the copy action never appends "null".
            return string == null ? "" : string;
        }

        public String getTooltipAt(int rowIndex, int columnIndex) {
            RecordID recordID = getRecordID(rowIndex);
            String string = columns.get(columnIndex).tooltip(recordID);
            // Returns "" when there is no tooltip; the table's mouse listener turns that into
            // null.
            return string == null ? "" : string;
        }


        public Object getValueAt(int rowIndex, int columnIndex) {
            RecordID recordID = getRecordID(rowIndex);
            // Any exception thrown by the column's getValue gives an empty cell, so it does not
            // propagate into painting or sorting.
            try {
                return columns.get(columnIndex).getValue(recordID);
            } catch (Exception e) {
                return null;
            }
        }

        public void setValueAt(Object object, int rowIndex, int columnIndex) {
            RecordID recordID = getRecordID(rowIndex);
            columns.get(columnIndex).setValue(recordID, object);
            // Tells listeners that only this row changed, so only that row is repainted after the
            // column stores the value.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // A cell is editable only when the whole model is editable and its column is marked
            // editable.
            return editable && columns.get(columnIndex).editable;
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public Class<?> getColumnClass(int columnIndex) {
            // The class chosen here picks JTable's default renderer. For example,
            // MultiLineString.class selects MultiLineCellRenderer, unless initColumns gave the
            // column its own renderer.
            return columns.get(columnIndex).columnClass;
        }

        public Object getComparableValue(int row, int column) {
            // The sort key for JSortableTable comes from the column's settings for this row's
            // record.
            return columns.get(column).getComparableValue(getRecordID(row));
        }

    }

    /**
     * Paints word-wrapped text and grows the row height to fit it. It is an inner class so it can
     * reach getRecordTableModel. Column 0 sets the row height outright and the other columns only
     * raise it. For example, if column 0 needs 18 and column 2 needs 48, the row becomes 18 and
     * then 48, and it shrinks again only when column 0 is repainted with shorter text.
     */
    @SuppressWarnings("serial")
    public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer {
        /**
         * Used only to get the foreground, background and font, which reflect the selection state,
         * for this cell.
         */
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

        public MultiLineCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setForeground(component.getForeground());
            setBackground(component.getBackground());
            setFont(component.getFont());
            setValue(value);
            // Fixing the width at the column's width with an unbounded height makes
            // getPreferredSize report the height of the wrapped text.
            setSize(table.getColumnModel().getColumn(column).getWidth(), Integer.MAX_VALUE);
            int desiredHeight = (int)getPreferredSize().getHeight();
            if (column == 0)
                table.setRowHeight(row, desiredHeight);
            else if (desiredHeight > table.getRowHeight(row))
                table.setRowHeight(row, desiredHeight);

            // override coloring
            if (!isSelected) {
                // Unselected rows take the model's row color. A Record value is adjusted further
                // by the top-level RecordCellRenderer class, which has to be fully qualified here
                // because the nested class of the same name would be used otherwise.
                Color backgroundColor = getRecordTableModel().getRecordColor(row);
                if (value instanceof Record) {
                    backgroundColor = syrelor.client.view.widgets.RecordCellRenderer.calculateRecordBackgroundColor(backgroundColor, (Record) value, isSelected);
                }
                // A null color leaves the background copied from the default renderer above.
                if (backgroundColor != null) {
                    setBackground(backgroundColor);
                }
            }
            return this;
        }

        protected void setValue(Object value) {
            // A null value shows as empty text.
            setText((value == null) ? "" : value.toString());
        }
    }

    /**
     * Wraps another renderer and applies the model's row color to the component that renderer
     * returns.
     */
    public class RecordCellRenderer implements TableCellRenderer {


        private TableCellRenderer renderer;

        /**
         * Accepts either a renderer, which is used as it is, or a Class, whose current default
         * renderer is looked up once now. Any other argument leaves renderer null.
         */
        public RecordCellRenderer(Object rendererClass) {
            if (rendererClass instanceof TableCellRenderer) {
                this.renderer = (TableCellRenderer) rendererClass;
            } else if (rendererClass instanceof Class) {
                this.renderer = getDefaultRenderer((Class<?>) rendererClass);
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (component instanceof JLabel) {
                JLabel label = (JLabel)component;
                // Top alignment keeps single-line cells aligned with the first line of wrapped
                // cells when rows grow taller.
                label.setVerticalAlignment(SwingConstants.TOP);
            }

            // override coloring
            if (!isSelected) {
                Color backgroundColor = getRecordTableModel().getRecordColor(row);
                if (value instanceof Record) {
                    backgroundColor = syrelor.client.view.widgets.RecordCellRenderer.calculateRecordBackgroundColor(backgroundColor, (Record) value, isSelected);
                }
                if (backgroundColor != null) {
                    component.setBackground(backgroundColor);
                }
            }
            return component;
        }
    }


}
