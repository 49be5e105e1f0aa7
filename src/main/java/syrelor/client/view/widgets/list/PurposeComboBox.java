package syrelor.client.view.widgets.list;

import syrelor.data.record.State;
import syrelor.swing.JTrackedComboBox;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/** A PurposeComboBox is a Swing combo box that displays state Purposes.
 ******************************************************************************
 * Providing a Swing combo box that displays Purposes and the data
 * associated with those Purposes.
 ******************************************************************************
 */
public class PurposeComboBox extends JTrackedComboBox
{
    /** The original (delegate) list cell renderer. This renderer will be wrapped
     * for further modification here.
     */
    private transient ListCellRenderer listCellRenderer;

    /**
     * The new list cell renderer. This allows for column formatting of data.
     */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer()
        {
        public Component getListCellRendererComponent(
                                    JList list,
                                    Object value,
                                    int index,
                                    boolean isSelected,
                                    boolean cellHasFocus)
            {
                // The default renderer draws first, and only alignment, text and icon are
                // overridden.
                Component component = listCellRenderer.getListCellRendererComponent(
                                                        list,
                                                        value,
                                                        index,
                                                        isSelected,
                                                        cellHasFocus);
                if (component instanceof JLabel)
                {
                    JLabel label = (JLabel) component;
                    // Alignment is set on every call because the delegate may hand back the same
                    // label for each cell.
                    label.setHorizontalAlignment(JLabel.LEFT);
                    label.setVerticalAlignment(JLabel.CENTER);

                    if (value instanceof State.Purpose)
                    {
                        State.Purpose purpose = (State.Purpose) value;
                        // The text comes from the purpose's string rather than its toString.
                        label.setText(purpose.string().text());
                        // The icon is cleared because a reused label could still carry one from an
                        // earlier cell.
                        label.setIcon(null);
                    }
                    else if (value instanceof String)
                    {
                        label.setText((String) value);
                        label.setIcon(null);
                    }
                }
                return component;
            }
        };

    /** The item to display when no Purpose is selected.
     */
    private String noSelection = null;
    /**
     *  Class constructor.
     */
    public PurposeComboBox()
        {
        // The default renderer must be captured before it is replaced. Otherwise the wrapper would
        // delegate to itself.
        listCellRenderer = getRenderer();
        setRenderer(newListCellRenderer);
            setAutoComplete(true);
            setEditable(false);
        }

    /** Set the list of Purposes, and optionally add a first string indicating
     * that no item is selected.
     * @param noSelection the item to display as an indicator that
     *                      no Purpose is selected.
     */
    public void setPurposeList(String noSelection)
        {
            ArrayList<Object> purposeList = new ArrayList();
            // The placeholder is remembered only when one is given. A null argument leaves any
            // earlier placeholder in the field.
            if (noSelection != null)
            {
                this.noSelection = noSelection;
                purposeList.add(noSelection);
            }

            // Purposes follow their enum declaration order after the optional placeholder.
            for (State.Purpose purpose : State.Purpose.values())
            {
                purposeList.add(purpose);
            }

            // A new model selects its first item, which is the placeholder when one was given.
            setModel(new DefaultComboBoxModel(purposeList.toArray()));
        }

    /** Get the selected Purpose.
     * @return the Purpose or null for no selection.
     */
    public State.Purpose getSelectedPurpose()
        {
            // The placeholder string, or no selection at all, yields null.
            if (getSelectedItem() instanceof State.Purpose) {
                State.Purpose purpose = (State.Purpose) getSelectedItem();
                return purpose;
            } else {
                return null;
            }
        }

    /** Set the selected Purpose in the combo box.
     * @param purpose the Purpose to select.
     */
    public void setSelectedPurpose(State.Purpose purpose)
        {
            if(purpose != null) {            
                setSelectedItem(purpose);
            } else {
                // A null purpose selects the placeholder string.
                setSelectedItem(noSelection);
            }
    }

    /** Sets the original selected Purpose in the combo box. The original selected
     * value is the value against which changes are checked.
     * @param purpose the Item to make the original selection.
     */
    public void setOriginalSelectedPurpose(State.Purpose purpose)
        {
            if(purpose != null) {            
                setOriginalSelection(purpose);
            } else {
                // A null purpose makes the placeholder the baseline for change checks.
                setOriginalSelection(noSelection);
            }
        }
}
