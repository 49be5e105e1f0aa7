package syrelor.client.view.widgets.list;

import syrelor.data.TrackerDataObject;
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
 * This component provides a drop list of {@link syrelor.data.TrackerDataObject.Type}s in a combo box that can
 * automatically complete values as the user types.
 */
public class TypeComboBox extends JTrackedComboBox {
    /**
     * The renderer in place at construction; the wrapper below delegates to it, so colours,
     * borders and selection highlighting still come from it.
     */
    private transient ListCellRenderer listCellRenderer;
    /**
     * Type entries show their text and icon; String entries, which in this box can only be the
     * noSelection placeholder, show plain text with the icon set to null so no image is left on
     * the label.
     */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            // A delegate component that is not a JLabel is returned untouched.
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                label.setHorizontalAlignment(SwingConstants.LEFT);
                label.setVerticalAlignment(SwingConstants.CENTER);
                if (value instanceof TrackerDataObject.Type) {
                    TrackerDataObject.Type type = (TrackerDataObject.Type) value;
                    label.setText(type.string().text());
                    label.setIcon(type.image().imageIcon());
                } else if (value instanceof String) {
                    label.setText((String) value);
                    label.setIcon(null);
                }
            }
            return component;
        }
    };

    /**
     * Assigned only when setTypeList gets a non-null placeholder and never reset, so it stays null
     * until then and a later null argument keeps the earlier value.
     */
    private String noSelection = null;

    /**
     * Constructs a new <code>TypeComboBox</code>.
     */
    public TypeComboBox() {
        // Must be read before setRenderer; reading it afterwards would return the wrapper itself
        // and the delegation would recurse.
        this.listCellRenderer = getRenderer();
        this.setRenderer(newListCellRenderer);
        this.setAutoComplete(true);
        this.setEditable(false);
    }

    /**
     * Sets the list of types to the given array <code>types</code>. When the list of types is initially set, the default
     * list selection is set to the first element in the list.
     *
     * @param types the array of types
     * @param noSelection the default, null selection value in the list
     */
    public void setTypeList(final TrackerDataObject.Type[] types, final String noSelection) {
        List<Object> typeList = new ArrayList<Object>();
        // With a null placeholder the list holds only types and the previous noSelection value is
        // kept.
        if (noSelection != null) {
            this.noSelection = noSelection;
            typeList.add(noSelection);
        }

        for (TrackerDataObject.Type type : types) {
            typeList.add(type);
        }
        // A DefaultComboBoxModel built from a non-empty array selects its first element, so the
        // placeholder, when given, becomes the initial selection.
        this.setModel(new DefaultComboBoxModel(typeList.toArray()));
    }

    /**
     * Returns the type that is currently selected.
     *
     * @return the type that is currently selected or <code>null</code> if no type is selected.
     */
    public TrackerDataObject.Type getSelectedType() {
        TrackerDataObject.Type type = null;
        // The placeholder String and an empty selection both give null.
        if (this.getSelectedItem() instanceof TrackerDataObject.Type) {
            type = (TrackerDataObject.Type) this.getSelectedItem();
        }
        return type;
    }

    /**
     * Selects the type <code>type</code> in the type list. If <code>type</code> is <code>null</code> the first, or
     * "none selected" item, in the list is selected. If <code>type</code> does not correspond to any type in the list of
     * types, <code>type</code> is not selected.
     *
     * @param type the type to select
     */
    public void setSelectedType(final TrackerDataObject.Type type) {
        if (type != null) {
            this.setSelectedItem(type);
        } else {
            // If no placeholder was ever set this passes null.
            this.setSelectedItem(noSelection);
        }
    }

    /**
     * Sets the original selection to the given type, or to the "none selected" item if <code>type</code> is
     * <code>null</code>.
     *
     * @param type the original selection to set
     */
    public void setOriginalSelectedType(final TrackerDataObject.Type type) {
        if (type != null) {
            this.setOriginalSelection(type);
        } else {
            // Same placeholder rule as setSelectedType.
            this.setOriginalSelection(noSelection);
        }
    }
}
