package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

/**
 * Combobox with extra functionality such as autocomplete and background color change.
 */
public class JTrackedComboBox extends JComboBox {
    
    /** object oriented auto complete support */
    private AutoComplete autoComplete = new AutoComplete();

    /** editable flag */
    private boolean editable = false;

    /** background color */
    private Color backgroundColor = ColorTableManager.Colors.FIELD_COLOR.color();

    /** changed background color */
    private Color changeBackgroundColor = ColorTableManager.Colors.FIELD_CHANGED.color();

    /** original object selected */
    private Object originalSelection;
    
    /** list cell renderer originally installed on the combo box */
    private transient ListCellRenderer listCellRenderer;

    /**
     * Wraps the renderer captured in the constructor. Only unselected cells are recolored, so the
     * selected row keeps the highlight the wrapped renderer gave it.
     */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // listCellRenderer is captured before this wrapper is installed; without that, this
            // call would reach the wrapper itself.
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (!isSelected) {
                // the combo box is made transparent while changed so the changed color shows through
                if (isSelectionChanged()) {
                    setOpaque(false);
                    component.setBackground(changeBackgroundColor);
                } else {
                    setOpaque(true);
                    component.setBackground(backgroundColor);
                }
            }
            return component;
        }
    };
    
    /** 
     * Create a JTrackedComboBox with the ability to change background color when selected value changed.
     */
    public JTrackedComboBox() {
       // this action listener is used to change the background color when the selected item change
       ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Repainting makes the renderer recheck isSelectionChanged against the new
                // selection, so the changed color appears or clears.
                repaint();
            }
        };
       addActionListener(actionListener);
       
        // Must run before setRenderer so the wrapper delegates to the look-and-feel renderer and
        // not to itself.
        listCellRenderer = getRenderer();
        
        // add renderer
        setRenderer(newListCellRenderer);
        
        // set preferred size
        setPreferredSize(SwingUtil.getPreferredFieldSize());
        
        // create and add focus listener to know when a component is focus gained 
        FocusListener focusListener = new FocusListener() {
            public void focusGained(FocusEvent fe) {
                // When autocomplete is active, the combo box is made editable each time it gains
                // focus. AutoComplete.focusLost turns that off again when the caller asked for a
                // non-editable box.
                if (autoComplete.isActive) {
                    // if the popup is visible show the popup when focus will change
                    if (isPopupVisible()) {
                        // AutoComplete.focusGained uses this counter to reopen the popup once
                        // focus has moved to the editor.
                        autoComplete.showPopupOnFocusCount++;
                    }
                    // during autocomplete combo box editable state has to change, when component focus gained has to be editable for autocomplete behaviour
                    JTrackedComboBox.super.setEditable(true);
                    JTextField tf = (JTextField) getEditor().getEditorComponent();
                    // Sends focus on to the editor, where AutoComplete listens for typing.
                    tf.requestFocus();
                }
            }
            public void focusLost(FocusEvent fe) {
                // do nothing
            }
        };
        addFocusListener(focusListener);
    }

    /**
     * Set original selection.
     * 
     * @param selection to set
     */
    public void setOriginalSelection(Object selection) {
        originalSelection = selection;
        // Repaint so the changed color is worked out against the new original.
        repaint();
    }
    
    /**
     * Return original selection.
     * 
     * @return original selection
     */
    public Object getOriginalSelection() {
        return originalSelection;
    }
    
    /**
     * Return true if original selection is changed, otherwise return false.
     * 
     * @return true if original selection is changed, otherwise return false
     */
    public boolean isSelectionChanged() {
        Object item1 = originalSelection;
        Object item2 = getSelectedItem();
        if ((item1 != null) && (item2 != null)) {
            item1.equals(item2);
        }
        // With no original selection, a null item or one whose text is empty counts as unchanged,
        // so an empty combo box starts uncolored.
        if (originalSelection == null) {
            return ((getSelectedItem() != null) && !"".equals(getSelectedItem().toString()));
        } else {
            // Uses equals on the original, so an equal item counts as unchanged even if it is a
            // different instance.
            return !originalSelection.equals(getSelectedItem());
        }
    }
    
    /**
     * This method is called just before popup menu will become visible
     */
    public void firePopupMenuWillBecomeVisible() {
        // resize popup menu
        resizeComboPopup();
        
        // after this method you have to call the superclass for the correct method
        super.firePopupMenuWillBecomeVisible();
    }
    
    /**
     * Fires the action event, skipping events caused by autocomplete selection changes.
     */
    public void fireActionEvent() {
        // check if autoComplete is not active will call the object orientend method, otherwise check if it has to show popup
        if (!autoComplete.isActive) {
            super.fireActionEvent();
        } else {
            // doAutoComplete increments the count before each setSelectedIndex. The action event
            // that call fires is swallowed here, so listeners are not triggered by completion and
            // completion does not loop.
            if (autoComplete.noFireActionCount > 0) {
                autoComplete.noFireActionCount--;
            } else {
                super.fireActionEvent();
            }
        }
    }
    
    /**
     * Return item width in pixels.
     * 
     * @param item to return the width
     * @param list of items
     * @return item width
     */
    private int getItemWidth(int item, JList list) {
        ListCellRenderer r = getRenderer();
        try {
            Component c = r.getListCellRendererComponent(null, getItemAt(item), item,
                getSelectedIndex() == item, false);
            if (c == null) {
                return 0;
            }
            return (int) c.getPreferredSize().getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Resize combo popup properly, expanding over right border.
     */
    private void resizeComboPopup() {
        // reset popup size
        BasicComboPopup comboPopup = (BasicComboPopup) getUI().getAccessibleChild(this, 0);
        // Returns without resizing when the UI exposes no popup child.
        if (comboPopup == null) {
            return;
        }
        // The popup never ends up narrower than the combo box itself.
        int defaultPopupWidth = (int) getSize().getWidth();
        Vector items = new Vector();
        int numberOfItems = getItemCount();
        for (int i = 0; i < numberOfItems; i++) {
           items.add(getItemAt(i));
        }
        // A scratch list with the same items and renderer measures the size needed to show every
        // item untruncated.
        JList list = new JList(items);
        list.setCellRenderer(getRenderer());
        // get preferred popup with and height
        int newPopupWidth = (int) list.getPreferredSize().getWidth();
        int newPopupHeight = (int) list.getPreferredSize().getHeight();
        // set new popup width
        int popupWidth = (newPopupWidth > defaultPopupWidth) ? newPopupWidth : defaultPopupWidth;
        // get scroll pane which contains the list with items
        JScrollPane scrollPane = null;
        // Child 0 is taken as the scroll pane holding the items; it is re-added under a
        // BorderLayout below.
        Component comp = comboPopup.getComponent(0);
        // get window of combo box
        GraphicsConfiguration gc = null;
        Rectangle combobounds = getBounds();
        combobounds.setLocation(getLocationOnScreen());
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        // Uses the first screen that fully contains the box. If none does, gc is left as the last
        // device's configuration.
        for (int i = 0; i < gs.length; i++) {
            gc = gs[i].getDefaultConfiguration();
            Rectangle screenBounds = gc.getBounds();
            if (screenBounds.contains(combobounds)) {
                break;
            }
        }
        Rectangle desktopBounds = gc.getBounds();
        // Insets are the screen space taken by taskbars and docks.
        Insets scnMax = Toolkit.getDefaultToolkit().getScreenInsets(gc);

        // if scroll pane is visible adds the scroll bar width (in case of a lot of items)
        if (comp instanceof JScrollPane) {
            scrollPane = (JScrollPane) comp;
            // The scrollbar width is added only while the scrollbar is shown and the wider popup
            // still fits in the usable screen width.
            if (scrollPane.getVerticalScrollBar().isVisible()) {
                int newPopupWidthJustified = newPopupWidth + scrollPane.getVerticalScrollBar().getWidth();
                // don't allow scroll bar + widths > desktop width
                if ((newPopupWidthJustified > popupWidth) && (newPopupWidthJustified <= (desktopBounds.width - scnMax.left - scnMax.right))) {
                    popupWidth = newPopupWidthJustified;
                }
            }
        }
        
        // desktop bounds for height and x
        int my = desktopBounds.y + desktopBounds.height - scnMax.bottom;
        int mx = desktopBounds.x + desktopBounds.width - scnMax.right;
        int mx2 = desktopBounds.x + scnMax.left;
        // my is the usable bottom edge and myTmp2 the usable top edge; y is clamped to these
        // below.
        int myTmp2 = desktopBounds.y + scnMax.top;

        // usable screen height
        int top = desktopBounds.height - scnMax.top - scnMax.bottom;

        // set combo popup new height
        int heightAbove = getLocationOnScreen().y - 1;
        // Space below stops one pixel short of the usable bottom. Space above is measured from
        // screen y 0.
        int heightBelow = (my - 1) - (getLocationOnScreen().y + getHeight());
        // The popup is limited to the larger of the two free spaces.
        int distance = (heightAbove > heightBelow) ? heightAbove : heightBelow;

        // set new height to 3/5 of the available space
        int potentialVisibleHeight = (int) (top * 3 / 5);

        // new height depends on available space
        newPopupHeight = (newPopupHeight > distance) ? distance : newPopupHeight;

        // if size below the available space but small than potential visible height increase it
        comboPopup.setPreferredSize(null);
        // The preferred size was cleared just above so that the UI's own preferred height is read,
        // not the one a previous call set. If that height is larger, it replaces the capped list
        // height.
        if (comboPopup.getPreferredSize().height > newPopupHeight) {
            newPopupHeight = comboPopup.getPreferredSize().height;
        }

        // currently bigger than potential visible height decrease it
        if (newPopupHeight > potentialVisibleHeight) {
            // Hard cap of 3/5 of the usable height. Example: height 1080 with a bottom inset of 40
            // gives 1040 usable, so the cap is 624.
            newPopupHeight = potentialVisibleHeight;
        }

        // Used when the popup is shown next. setSize at the end applies it at once when the popup
        // is already open, as after showPopup in autocomplete.
        comboPopup.setPreferredSize(new Dimension(popupWidth, newPopupHeight));
        // Under a BorderLayout the scroll pane fills the whole resized popup.
        comboPopup.setLayout(new BorderLayout());
        // add scroll pane to combo box panel
        comboPopup.add(comp, BorderLayout.CENTER);
        // invalidate popup
        comboPopup.invalidate();

        int h = newPopupHeight;
        // The right edges of popup and box line up, so a popup wider than the box grows to the
        // left.
        int w = popupWidth;

        // align the popup's right edge with the combo box's right edge
        int x = (getWidth() - w) + getLocationOnScreen().x;

        // set y below combo box
        int y = getLocationOnScreen().y + getHeight();
        // set y above combo box if out of bottom of screen
        if (y + h > my) {
            // Flips above the box when the popup would run past the usable bottom.
            y = getLocationOnScreen().y - h;
        }
        // combo box upper than screen limit, set y at the screen limit
        if (y < myTmp2) {
            // Clamped to the usable top. The popup may then overlap the box.
            y = myTmp2;
        }
        // set popup in right location
        comboPopup.setLocation(x, y);
        // set height and with
        comboPopup.setSize(w, h);
    }

    /**
     * Will not allow the combo box to be editable when autocomplete is enabled.
     * 
     * @see javax.swing.JComboBox#setEditable(boolean)
     */
    public void setEditable(boolean t) {
        // The requested state is kept even while autocomplete is active. AutoComplete reads it to
        // decide whether free text is allowed and whether to undo the temporary editable state.
        editable = t;
        if (!autoComplete.isActive) {
            super.setEditable(t);
        }
    }
    
    /**
     * Enable or disable automatic completion facility.
     * 
     * @param enabled status
     */
    public void setAutoComplete(boolean enabled) {
        // Repeated calls with the same value do nothing, because isActive guards both branches.
        if (enabled) {
            autoComplete.addAutoComplete();
        } else {
            autoComplete.removeAutoComplete();
        }
    }
    
    /**
     * The object oriented class for auto complete feature.
     */
    private class AutoComplete implements ActionListener, FocusListener {
        
        /** auto complete active indicator */
        private boolean isActive = false;
        
        /** disabled actionevent counter */
        private int noFireActionCount = 0;
        
        /** force showing opopup counter */
        private int showPopupOnFocusCount = 0;
        
        /** document listener */
        private DocumentListener documentListener = new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                // do nothing
            }
            
            // Deletions never trigger completion, so backspace can remove the completed tail.
            public void removeUpdate(DocumentEvent e) {
                // do nothing
            }

            public void insertUpdate(DocumentEvent e) {
                scheduleAutoComplete();
            }

            /**
             * Schedule the job to be done.
             */
            public void scheduleAutoComplete() {
                // Deferred because a document cannot be changed from inside its own listener
                // notification. setText runs only after the insert has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        doAutoComplete(((JTextComponent) getEditor().getEditorComponent()).getText());
                    }
                });
            }
        };
        
        /**
         * Add autocomplete.
         */
        public void addAutoComplete() {
            if (!isActive) {
                JTextField tf = (JTextField) getEditor().getEditorComponent();
                tf.addActionListener(this);
                tf.addFocusListener(this);
                tf.getDocument().addDocumentListener(documentListener);
                isActive = true;
            }
        }
        
        /**
         * Remove automcomplete
         */
        public void removeAutoComplete() {
            if (isActive) {
                JTextField tf = (JTextField) getEditor().getEditorComponent();
                tf.removeActionListener(this);
                tf.removeFocusListener(this);
                tf.getDocument().removeDocumentListener(documentListener);
                isActive = false;
            }
        }
        
        /**
         * Process performing of action.
         */
        public void actionPerformed(ActionEvent evt) {
            JTextField tf = (JTextField) getEditor().getEditorComponent();
            if (!editable) {
                // In a non-editable box, Enter settles on a matching item or else on the first
                // item, and the caret moves to the end.
                if (!doAutoComplete(tf.getText()) && getModel().getSize() > 0) {
                    setSelectedIndex(0);
                }
                tf.getCaret().setDot(tf.getText().length());
            }
            tf.selectAll();
            hidePopup();
            // Goes through the overriding fireActionEvent, so it is swallowed while
            // noFireActionCount is positive.
            fireActionEvent();
        }

        /**
         * Perform the autocomplete.
         * 
         * @param string to autocompleta
         * @return true if an item matches the text, false otherwise
         */
        public boolean doAutoComplete(String string) {
            // Get the current selected value
            Object selected = getSelectedItem();

            // The current selected value equals the typed text? Ready!
            if ((selected != null) && (selected.toString().equalsIgnoreCase(string))) {
                // The current selection already matches, ignoring case, so the text is left
                // untouched.
                return true;
            }

            // Empty text clears the editor and returns false.
            if (string.length() > 0) {
                // Get current text and prepare for case insensitive search
                String textToFind = string.toLowerCase();
                // Search list for prefix of current text
                int size = getItemCount();
                boolean match = false;
                int i = 0;
                for (; i < size; i++) {
                    Object current = getItemAt(i);
                    String itemText = current.toString();
                    // Exact match in list? Ready!
                    if (itemText.equals(string)) {
                        match = true;
                        break;
                    }
                    // Match non case sensitive search of current but not case sensitive
                    if (itemText.toLowerCase().startsWith(textToFind)) {
                        if (!isPopupVisible()) {
                            // only if popup isn't visible, force popup to show
                            showPopup();
                            resizeComboPopup();
                        }
                        // Filter item count to avoid loop caused by rise of action event caused by next call
                        noFireActionCount++;
                        // Update list
                        setSelectedIndex(i);
                        // Update TextField
                        JTextComponent tc = (JTextComponent) getEditor().getEditorComponent();
                        tc.setText(itemText);
                        // Select actually complete text
                        Caret aCaret = tc.getCaret();
                        // The caret goes to the end, then moves back to the typed length, which
                        // selects the completed tail so the next keystroke replaces it. Example:
                        // typing "ap" with item "Apple" gives the text "Apple" with "ple"
                        // selected.
                        aCaret.setDot(itemText.length());
                        aCaret.moveDot(string.length());

                        match = true;
                        break;
                    }
                }
                // Begin of textdoes not match? May be in truth we typed only the first
                // half of the list item.
                if (!match && !editable) {
                    // In a non-editable box, an unmatched text loses its last character and the
                    // search is retried. Each level removes one character until a prefix matches
                    // or the text is empty. Example: "apx" retries as "ap".
                    String backup = string.substring(0, string.length() - 1);

                    JTextComponent tc = (JTextComponent) getEditor().getEditorComponent();
                    tc.setText(backup);
                    Caret aCaret = tc.getCaret();
                    aCaret.setDot(backup.length());

                    return doAutoComplete(backup);
                }
                if (match) {
                    return true;
                }
            } else {
                JTextComponent tc = (JTextComponent) getEditor().getEditorComponent();
                tc.setText("");
            }
            return false;
        }
        
        /**
         * Process focus gained event.
         */
        public void focusGained(FocusEvent fe) {
            JTextField tf = (JTextField) getEditor().getEditorComponent();
            // Selecting all makes the next typing replace the whole text.
            tf.selectAll();

            // check if has to show popup
            if (showPopupOnFocusCount > 0) {
                // Each pending count reopens the popup once, at most.
                if (!isPopupVisible()) {
                    showPopup();
                    resizeComboPopup();
                }
                showPopupOnFocusCount--;
            }
        }
        
        /**
         * Process focus lost event.
         */
        public void focusLost(FocusEvent fe) {
            // In a non-editable box, leaving the field settles the text on a matching item or else
            // on the first item.
            if (!editable) {
                JTextField tf = (JTextField) getEditor().getEditorComponent();
                if (!doAutoComplete(tf.getText())) {
                    // select the first item when the model is not empty
                    if (getModel().getSize() > 0) {
                        setSelectedIndex(0);
                    }
                }
                tf.getCaret().setDot(tf.getText().length());
            }
            hidePopup();
            // undo hack in setEditable
            if (isActive && !editable) {
                JTrackedComboBox.super.setEditable(false);
            }
        }
    }
}
