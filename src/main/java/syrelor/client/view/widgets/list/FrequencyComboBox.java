package syrelor.client.view.widgets.list;

import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.record.Frequency;
import syrelor.swing.JTrackedComboBox;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * The Class FrequencyComboBox
 * <p>
 * The FrequencyComboBox encapsulates a searchable, sortable, filterable combo box of frequencies.
 * </p>
 */
public class FrequencyComboBox extends JTrackedComboBox {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer displays icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // This delegates to the renderer saved in the constructor, so the default colors and
            // borders stay; only alignment, text and icon are replaced.
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setVerticalAlignment(SwingConstants.CENTER);
                if (value instanceof Frequency) {
                    Frequency frequency = (Frequency) value;
                    label.setText(frequency.string().text());
                    label.setIcon(frequency.image().imageIcon());
                } else if (value instanceof String) {
                    label.setText((String) value);
                    label.setIcon(null);
                    // The placeholder gets the same foreground as a null record.
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
                }
            }
            return component;
        }
    };

    /** The string to display when nothing is selected. */
    private String noSelection = null;

    /**
     * Construct empty frequency combo box.
     */
    public FrequencyComboBox() {
        // Save off old list cell renderer 
        listCellRenderer = getRenderer();
        // The delegate must be captured before this call; otherwise it would refer to the new
        // renderer and call itself.
        setRenderer(newListCellRenderer);
        setAutoComplete(true);
        setEditable(false);
    }

    /**
     * Sets the frequency list.
     *
     * @param noSelection the string to display when there is no selection
     */
    public void setFrequencyList(String noSelection) {
        ArrayList<Object> frequencyList = new ArrayList<>();

        // With null, no placeholder entry is added and the field keeps whatever value it had
        // before.
        if (noSelection != null) {
            this.noSelection = noSelection;
            // The placeholder goes first, at index 0, ahead of the frequencies, which follow in
            // Frequency.values() order.
            frequencyList.add(noSelection);
        }
        for (Frequency frequency : Frequency.values()) {
            frequencyList.add(frequency);
        }
        // A DefaultComboBoxModel built from an array starts with its first item selected, so this
        // is the placeholder when present, otherwise the first frequency.
        setModel(new DefaultComboBoxModel(frequencyList.toArray()));
    }

    /**
     * Gets the selected frequency.
     *
     * @return the selected frequency
     */
    public Frequency getSelectedFrequency() {
        // This returns null when the placeholder, or nothing, is selected.
        if (getSelectedItem() instanceof Frequency) {
            Frequency frequency = (Frequency) getSelectedItem();
            return frequency;
        }
        return null;
    }

    /**
     * Sets the selected frequency.
     *
     * @param frequency the new selected frequency
     */
    public void setSelectedFrequency(Frequency frequency) {
        if (frequency != null) {
            setSelectedItem(frequency);
        } else {
            // A null frequency selects the placeholder string.
            setSelectedItem(noSelection);
        }
    }

    /**
     * Sets the original selected frequency.
     *
     * @param frequency the new original selected frequency
     */
    public void setOriginalSelectedFrequency(Frequency frequency) {
        if (frequency != null) {
            setOriginalSelection(frequency);
        } else {
            // A null frequency records the placeholder as the original selection.
            setOriginalSelection(noSelection);
        }
    }

}
