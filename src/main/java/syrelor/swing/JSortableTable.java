package syrelor.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.table.TableModel;

/**
 * JTable that sorts its rows by the comparable values of its model when a
 * column header is clicked; clicking the same column again reverses the order.
 * The model stays the table's model; view rows map to model rows and back.
 */
public class JSortableTable extends JTable {

    /**
     * Table model that gives the value a cell sorts by.
     */
    public interface ComparableTableModel extends TableModel {
        Object getComparableValue(int row, int column);
    }

    /**
     * Create a sortable table.
     *
     * @param name table name
     */
    public JSortableTable(String name) {
        setName(name);
        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doPopup(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doPopup(e);
                }
            }
        });
    }

    /**
     * Set the model and a sorter over it.
     */
    @Override
    public void setModel(TableModel model) {
        super.setModel(model);
        setRowSorter(new SortableModel(model));
    }

    /**
     * Hook for subclasses to show a popup menu on the header; does nothing by default.
     */
    public void doPopup(MouseEvent e) {
    }

    /**
     * Return the model given to setModel (rows in model order).
     */
    public TableModel getOriginalModel() {
        return getModel();
    }

    /**
     * Return the sorter of the table.
     */
    public SortableModel getSortableModel() {
        return (SortableModel) getRowSorter();
    }

    /**
     * Map a view row to its model row.
     *
     * @param viewRow row in the view
     * @return row in the model, -1 if there is none
     */
    public int mapOriginalRow(int viewRow) {
        return (viewRow >= 0 && viewRow < getRowCount()) ? convertRowIndexToModel(viewRow) : -1;
    }

    /**
     * Map view rows to their model rows.
     */
    public int[] mapOriginalRows(int[] viewRows) {
        int[] rows = new int[viewRows.length];
        for (int i = 0; i < viewRows.length; i++) {
            rows[i] = mapOriginalRow(viewRows[i]);
        }
        return rows;
    }

    /**
     * Map a model row to its view row.
     *
     * @param modelRow row in the model
     * @return row in the view, -1 if there is none
     */
    public int mapModelRow(int modelRow) {
        return (modelRow >= 0 && modelRow < getModel().getRowCount()) ? convertRowIndexToView(modelRow) : -1;
    }

    /**
     * Return the model column the rows are sorted by, -1 if unsorted.
     */
    public int getSortColumn() {
        List<? extends RowSorter.SortKey> keys = getRowSorter().getSortKeys();
        return keys.isEmpty() ? -1 : keys.get(0).getColumn();
    }

    /**
     * Sort by a model column as a header click does: a new column sorts
     * ascending, the current one reverses.
     */
    public void setSortColumn(int column) {
        getRowSorter().toggleSortOrder(column);
    }

    /**
     * Row sorter that sorts by ComparableTableModel.getComparableValue:
     * numbers by value, strings ignoring case, other like values by their
     * natural order, the rest by their text.
     */
    public static class SortableModel extends DefaultRowSorter<TableModel, Integer> {

        private static final Collator COLLATOR = Collator.getInstance();

        private static final Comparator<Object> COMPARATOR = new Comparator<Object>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public int compare(Object o1, Object o2) {
                if (o1 instanceof Number && o2 instanceof Number) {
                    return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
                } else if (o1 instanceof String && o2 instanceof String) {
                    return ((String) o1).compareToIgnoreCase((String) o2);
                } else if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
                    return ((Comparable) o1).compareTo(o2);
                }
                return COLLATOR.compare(o1.toString(), o2.toString());
            }
        };

        public SortableModel(final TableModel model) {
            setModelWrapper(new ModelWrapper<TableModel, Integer>() {
                public TableModel getModel() {
                    return model;
                }
                public int getColumnCount() {
                    return model.getColumnCount();
                }
                public int getRowCount() {
                    return model.getRowCount();
                }
                public Object getValueAt(int row, int column) {
                    return (model instanceof ComparableTableModel)
                            ? ((ComparableTableModel) model).getComparableValue(row, column)
                            : model.getValueAt(row, column);
                }
                public Integer getIdentifier(int row) {
                    return row;
                }
            });
        }

        @Override
        public Comparator<?> getComparator(int column) {
            return COMPARATOR;
        }

        /**
         * Show the rows in model order again.
         */
        public void clearSort() {
            setSortKeys(null);
        }
    }
}
