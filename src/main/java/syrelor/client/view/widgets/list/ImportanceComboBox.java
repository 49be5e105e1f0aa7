package syrelor.client.view.widgets.list;

import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.record.Importance;
import syrelor.swing.JTrackedComboBox;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * The Class ImportanceComboBox
 * <p>
 * The ImportanceComboBox encapsulates a searchable, sortable, filterable combo box of importance levels.
 * </p>
 */
public class ImportanceComboBox extends JTrackedComboBox {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer displays icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // This delegates to the saved default renderer, then overrides alignment, text and
            // icon.
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setVerticalAlignment(SwingConstants.CENTER);
                if (value instanceof Importance) {
                    Importance importance = (Importance) value;
                    label.setText(importance.string().text());
                    label.setIcon(importance.image().imageIcon());
                } else if (value instanceof String) {
                    label.setText((String) value);
                    label.setIcon(null);
                    // The placeholder uses the foreground computed for a null record.
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
                }
            }
            return component;
        }
    };

    /** The string to display when nothing is selected. */
    private String noSelection = null;

    /**
     * Construct empty importance combo box.
     */
    public ImportanceComboBox() {
        // Save off old list cell renderer 
        listCellRenderer = getRenderer();
        // The old renderer must already be saved here; replacing it first would make the delegate
        // recursive.
        setRenderer(newListCellRenderer);
        setAutoComplete(true);
        setEditable(false);
    }

    /**
     * Sets the importance list.
     *
     * @param noSelection the string to display when there is no selection
     */
    public void setImportanceList(String noSelection) {
        ArrayList<Object> importanceList = new ArrayList<>();

        // A null argument adds no placeholder and leaves the earlier noSelection value in place.
        if (noSelection != null) {
            this.noSelection = noSelection;
            // The placeholder sits at index 0, before the importance levels, which keep
            // Importance.values() order.
            importanceList.add(noSelection);
        }
        for (Importance importance : Importance.values()) {
            importanceList.add(importance);
        }
        // The new model starts with its first item selected: the placeholder when given, otherwise
        // the first importance.
        setModel(new DefaultComboBoxModel(importanceList.toArray()));
    }

    /**
     * Gets the selected importance.
     *
     * @return the selected importance
     */
    public Importance getSelectedImportance() {
        // This returns null for the placeholder or when nothing is selected.
        if (getSelectedItem() instanceof Importance) {
            Importance importance = (Importance) getSelectedItem();
            return importance;
        }
        return null;
    }

    /**
     * Sets the selected importance.
     *
     * @param importance the new selected importance
     */
    public void setSelectedImportance(Importance importance) {
        if (importance != null) {
            setSelectedItem(importance);
        } else {
            // A null importance selects the placeholder.
            setSelectedItem(noSelection);
        }
    }

    /**
     * Sets the original selected importance.
     *
     * @param importance the new original selected importance
     */
    public void setOriginalSelectedImportance(Importance importance) {
        if (importance != null) {
            setOriginalSelection(importance);
        } else {
            // A null importance records the placeholder as the original selection.
            setOriginalSelection(noSelection);
        }
    }

}
