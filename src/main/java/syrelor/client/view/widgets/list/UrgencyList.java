package syrelor.client.view.widgets.list;

import syrelor.data.record.Urgency;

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
 * This component provides a list of {@link syrelor.data.record.Urgency}s and the ability to add, remove, and select
 * them.
 */
public class UrgencyList extends JList {
    /**
     * The renderer in place at construction, kept as the delegate for the wrapper.
     */
    private transient ListCellRenderer listCellRenderer;
    /**
     * Urgency cells show text and icon; String cells show text with the icon set to null.
     */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setVerticalAlignment(SwingConstants.CENTER);
                if (value instanceof Urgency) {
                    Urgency urgency = (Urgency) value;
                    label.setText(urgency.string().text());
                    label.setIcon(urgency.image().imageIcon());
                } else if (value instanceof String) {
                    label.setText((String) value);
                    label.setIcon(null);
                }
            }
            return component;
        }
    };

    /**
     * Constructs a new <code>UrgencyList</code>.
     */
    public UrgencyList() {
        // Must be read before setCellRenderer, or the wrapper would delegate to itself.
        this.listCellRenderer = getCellRenderer();
        this.setCellRenderer(newListCellRenderer);
    }

    /**
     * Sets the list of urgencies to the given array <code>urgencies</code>.
     *
     * @param urgencies the array of urgencies
     */
    public void setUrgencyList(final Urgency[] urgencies) {
        DefaultListModel listModel = new DefaultListModel();

        // Urgencies are stored directly, with no wrapper, and null elements are not filtered out.
        for (Urgency urgency : urgencies) {
            listModel.addElement(urgency);
        }

        // Installing a new model also clears the current selection.
        this.setModel(listModel);
    }

    /**
     * Returns the list of selected urgencies.
     *
     * @return the list of selected urgencies or an empty list if there are no selected urgencies.
     */
    public List<Urgency> getSelectedUrgencies() {
        List<Urgency> selectedUrgencyList = new ArrayList<Urgency>();

        // Indices arrive in ascending order, so the result follows list order.
        for (int index : this.getSelectedIndices()) {
            Object object = this.getModel().getElementAt(index);
            if (object instanceof Urgency) {
                Urgency urgency = (Urgency) object;
                selectedUrgencyList.add(urgency);
            }
        }

        return selectedUrgencyList;
    }

    /**
     * Selects the list of urgencies in <code>selectedUrgencies</code> in the urgency list. If
     * <code>selectedUrgencies</code> is <code>null</code>, all urgencies are deselected. If
     * <code>selectedUrgencies</code> contains urgencies that do not correspond to any urgency in the list of urgencies,
     * they are not selected.
     *
     * @param selectedUrgencies the urgency to select
     */
    public void setSelectedUrgencies(final List<Urgency> selectedUrgencies) {
        if (selectedUrgencies != null) {
            // One slot per requested entry, including nulls and urgencies not in the list.
            int[] selection = new int[selectedUrgencies.size()];
            // entries left at -1 are ignored by setSelectedIndices
            Arrays.fill(selection, -1);
            // Advances for every entry so slot n belongs to the nth element of selectedUrgencies.
            int offset = 0;
            for (Urgency selectedUrgency : selectedUrgencies) {
                // find the element to select
                if (selectedUrgency != null) {
                    // Scanning from the end with break means a duplicated urgency resolves to its
                    // highest index.
                    for (int i = this.getModel().getSize() - 1; i >= 0; i--) {
                        // Assumes every model element is an Urgency or null; other types throw
                        // ClassCastException.
                        Urgency urgency = (Urgency) this.getModel().getElementAt(i);
                        if (selectedUrgency == urgency) {
                            selection[offset] = i;
                            break;
                        }
                    }
                }
                offset++;
            }
            // Replaces the whole selection; an empty list deselects everything.
            this.setSelectedIndices(selection);
        } else {
            // A null value makes setSelectedValue clear the selection.
            this.setSelectedValue(null, false);
        }
    }
}
