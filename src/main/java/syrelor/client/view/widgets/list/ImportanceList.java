package syrelor.client.view.widgets.list;

import syrelor.data.record.Importance;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * The Class ImportanceList
 * <p>
 * The ImportanceList encapsulates a searchable, sortable, filterable list of importance levels.
 * </p>
 */
public class ImportanceList extends JList {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer displays icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // This delegates to the saved default renderer so selection colors and borders are
            // kept.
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
                }
            }
            return component;
        }
    };

    /**
     * Instantiates a new importance list.
     */
    public ImportanceList() {
        // Save off old list cell renderer 
        listCellRenderer = getCellRenderer();
        // The default renderer must be captured before this replacement, or the delegate would
        // point at itself.
        setCellRenderer(newListCellRenderer);
    }

    /**
     * Sets the importance list.
     *
     * @param importances the list of importance levels
     */
    public void setImportanceList(Importance[] importances) {
        DefaultListModel listModel = new DefaultListModel();
        // Null entries are not filtered and are added as they are; getSelectedImportances skips
        // them through instanceof.
        for (Importance importance : importances) {
            listModel.addElement(importance);
        }
        setModel(listModel);
    }

    /**
     * Gets the selected importance levels.
     *
     * @return the selected importance levels
     */
    public List<Importance> getSelectedImportances() {
        List<Importance> selectedImportanceList = new ArrayList<>();
        for (int i : getSelectedIndices()) {
            Object object = getModel().getElementAt(i);
            if (object instanceof Importance) {
                Importance importance = (Importance) object;
                selectedImportanceList.add(importance);
            }
        }
        return selectedImportanceList;
    }

    /**
     * Sets the selected importance levels.
     *
     * @param selectedImportances the new list of selected importance levels
     */
    public void setSelectedImportances(List<Importance> selectedImportances) {
        if (selectedImportances != null) {
            int[] selection = new int[selectedImportances.size()];
            int offset = 0;
            for (Importance importance : selectedImportances) {
                if (importance != null) {
                    // The scan runs from the end and takes the first match, so if values are
                    // duplicated, the highest index is selected.
                    for (int j = getModel().getSize() - 1; j >= 0; j--) {
                        // The cast requires every model element to be an Importance or null; any
                        // other type throws ClassCastException.
                        Importance importanceItem = (Importance) getModel().getElementAt(j);
                        // Matching is by identity, so only the very instances held by the model
                        // are found.
                        if (importance == importanceItem) {
                            selection[offset++] = j;
                            break;
                        }
                    }
                }
            }
            // This drops the slots left by null or unmatched entries, which would otherwise select
            // index 0.
            setSelectedIndices(Arrays.copyOf(selection, offset));
        } else {
            // A null list clears the selection.
            setSelectedValue(null, false);
        }
    }

}
