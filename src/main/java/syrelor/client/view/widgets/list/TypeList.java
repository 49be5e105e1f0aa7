package syrelor.client.view.widgets.list;

import syrelor.data.TrackerDataObject;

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
 * This component provides a list of {@link syrelor.data.TrackerDataObject.Type}s and the ability to add, remove, and
 * select them.
 */
public class TypeList extends JList {
    /**
     * A TypeStub encapsulates a TrackerDataObject.Type so that it can be displayed in the list and hashed based on it's
     * string.
     */
    public static class TypeStub {
        /**
         * Equality is by identity of this Type; the hash comes from its string.
         */
        private TrackerDataObject.Type type;

        /**
         * Creates a new TypeStub representing the Type <code>type</code>.
         *
         * @param type the Type to represent
         */
        public TypeStub(final TrackerDataObject.Type type) {
            this.type = type;
        }

        /**
         * Returns the Type that this TypeStub is representing.
         *
         * @return the Type that represents this TypeStub
         */
        public TrackerDataObject.Type getType() {
            return this.type;
        }

        /**
         * Two stubs are equal only when they wrap the same Type object; distinct Types with the
         * same text stay unequal.
         */
        @Override
        public boolean equals(final Object object) {
            if (object instanceof TypeStub) {
                TypeStub stub = (TypeStub) object;
                return stub.type == this.type;
            } else {
                return false;
            }
        }

        /**
         * Stubs that are equal wrap one Type and so share the string, keeping hashCode consistent
         * with equals; type must be non-null because toString dereferences it.
         */
        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }

        @Override
        public String toString() {
            // This uses string().toString(), while the renderer shows string().text().
            return this.type.string().toString();
        }
    }

    private transient ListCellRenderer listCellRenderer;
    /**
     * Handles Type, TypeStub and String values; TypeStub is what setTypeList stores.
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
                if (value instanceof TrackerDataObject.Type) {
                    TrackerDataObject.Type type = (TrackerDataObject.Type) value;
                    label.setText(type.string().text());
                    label.setIcon(type.image().imageIcon());
                } else if (value instanceof TypeStub) {
                    TypeStub stub = (TypeStub) value;
                    TrackerDataObject.Type type = stub.type;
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
     * Constructs a new <code>TypeList</code>.
     */
    public TypeList() {
        // Must be read before setCellRenderer, or the wrapper would delegate to itself.
        this.listCellRenderer = getCellRenderer();
        this.setCellRenderer(newListCellRenderer);
    }

    /**
     * Sets the list of types to the given array <code>types</code>.
     *
     * @param types the array of types
     */
    public void setTypeList(final TrackerDataObject.Type[] types) {
        DefaultListModel listModel = new DefaultListModel();

        for (TrackerDataObject.Type type : types) {
            // Nulls are skipped, so every model element is a TypeStub with a non-null type, which
            // the cast in setSelectedTypes and hashCode rely on.
            if (type != null) {
                listModel.addElement(new TypeStub(type));
            }
        }

        // Installing a new model also clears the current selection.
        this.setModel(listModel);
    }

    /**
     * Returns the list of selected types.
     *
     * @return the list of selected types or an empty list if there are no selected types.
     */
    public List<TrackerDataObject.Type> getSelectedTypes() {
        List<TrackerDataObject.Type> selectedTypeList = new ArrayList<TrackerDataObject.Type>();

        // Indices arrive in ascending order, so the result follows list order, not the order the
        // user selected in.
        for (int index : this.getSelectedIndices()) {
            Object object = this.getModel().getElementAt(index);
            if (object instanceof TypeStub) {
                TypeStub type = (TypeStub) object;
                selectedTypeList.add(type.getType());
            }
        }

        return selectedTypeList;
    }

    /**
     * Selects the list of types in <code>selectedTypes</code> in the type list. If <code>selectedTypes</code> is
     * <code>null</code>, all types are deselected. If <code>selectedTypes</code> contains types that do not correspond
     * to any type in the list of types, they are not selected.
     *
     * @param selectedTypes the type to select
     */
    public void setSelectedTypes(final List<TrackerDataObject.Type> selectedTypes) {
        if (selectedTypes != null) {
            // One slot per requested entry, including nulls and types not in the list.
            int[] selection = new int[selectedTypes.size()];
            // entries left at -1 are ignored by setSelectedIndices
            Arrays.fill(selection, -1);
            // Advances for every entry, null or unmatched, so slot n always belongs to the nth
            // element of selectedTypes.
            int offset = 0;
            for (TrackerDataObject.Type selectedType : selectedTypes) {
                // find the element to select
                if (selectedType != null) {
                    // Scanning from the end with break means a Type listed twice resolves to its
                    // highest index.
                    for (int i = this.getModel().getSize() - 1; i >= 0; i--) {
                        // Assumes the model was filled by setTypeList; any other element type
                        // throws ClassCastException.
                        TypeStub typeStub = (TypeStub) this.getModel().getElementAt(i);
                        // Matched by identity, not by the stub's string.
                        if (selectedType == typeStub.getType()) {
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
