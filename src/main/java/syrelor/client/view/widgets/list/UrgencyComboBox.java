package syrelor.client.view.widgets.list;

import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.record.Urgency;
import syrelor.swing.JTrackedComboBox;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * This component provides a drop list of {@link syrelor.data.record.Urgency}s in a combo box that can automatically
 * complete values as the user types.
 */
public class UrgencyComboBox extends JTrackedComboBox {
    /**
     * The renderer in place at construction, kept as the delegate for the wrapper.
     */
    private transient ListCellRenderer listCellRenderer;
    /**
     * Only the String placeholder gets a foreground set here; Urgency cells keep the delegate's
     * colour.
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
                    // The placeholder is coloured as a cell with no record, for the current
                    // selected state.
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
                }
            }
            return component;
        }
    };
    /**
     * Assigned only when setUrgencyList gets a non-null placeholder; stays null until then.
     */
    private String noSelection = null;

    /**
     * Constructs a new <code>UrgencyComboBox</code>.
     */
    public UrgencyComboBox() {
        // Must be read before setRenderer, or the wrapper would delegate to itself.
        this.listCellRenderer = getRenderer();
        this.setRenderer(newListCellRenderer);
        this.setAutoComplete(true);
        this.setEditable(false);
    }

    /**
     * Sets noSelection value and the enumeration values of {@link syrelor.data.record.Urgency} in a combo box that
     * can automatically complete values as the user types.
     *
     * @param noSelection the noSelection string to be displayed
     */
    public void setUrgencyList(final String noSelection) {
        List<Object> urgencyList = new ArrayList<Object>();
        // A null placeholder adds no entry and keeps the previous noSelection value.
        if (noSelection != null) {
            this.noSelection = noSelection;
            urgencyList.add(noSelection);
        }
        // All urgencies, in declaration order.
        for (Urgency urgency : Urgency.values()) {
            urgencyList.add(urgency);
        }
        // A non-empty array model starts with its first element selected, the placeholder when
        // given.
        this.setModel(new DefaultComboBoxModel(urgencyList.toArray()));
    }

    /**
     * Returns the urgency that is currently selected.
     *
     * @return the urgency that is currently selected or <code>null</code> if no urgency is selected.
     */
    public Urgency getSelectedUrgency() {
        Urgency urgency = null;
        // The placeholder String and an empty selection both give null.
        if (this.getSelectedItem() instanceof Urgency) {
            urgency = (Urgency) this.getSelectedItem();
        }
        return urgency;
    }

    /**
     * Selects the urgency <code>urgency</code> in the urgency list. If <code>urgency</code> is <code>null</code> the
     * first, or "none selected" item, in the list is selected.
     *
     * @param urgency the urgency to select
     */
    public void setSelectedUrgency(final Urgency urgency) {
        if (urgency != null) {
            this.setSelectedItem(urgency);
        } else {
            // If no placeholder was ever set this passes null.
            this.setSelectedItem(noSelection);
        }
    }

    /**
     * Sets the original selection to the selected urgency.
     *
     * @param urgency the original selection to set
     */
    public void setOriginalSelectedUrgency(final Urgency urgency) {
        if (urgency != null) {
            this.setOriginalSelection(urgency);
        } else {
            // Same placeholder rule as setSelectedUrgency.
            this.setOriginalSelection(noSelection);
        }
    }
}
