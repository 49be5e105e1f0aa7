/*
 * Tints the spinner's text field with the changed color whenever its value differs from an
 * original value the caller sets, and with the field color otherwise. Both constructors register a
 * change listener, and setValue and setOriginalValue also refresh the color.
 */
package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.Color;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JTrackedSpinner extends JSpinner {
    
    /** background color */
    private Color backgroundColor = ColorTableManager.Colors.FIELD_COLOR.color();
    
    /** changed background color */
    private Color changeBackgroundColor = ColorTableManager.Colors.FIELD_CHANGED.color();
    
    /** original value */
    private Object originalValue;
    
    public JTrackedSpinner(SpinnerModel m) {
        super(m);
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateStatus();
            }
        };
        addChangeListener(changeListener);
        // Only this constructor applies the shared preferred field size; the no-argument
        // constructor keeps the default size.
        setPreferredSize(SwingUtil.getPreferredFieldSize());
    }
    
    public JTrackedSpinner() {
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateStatus();
            }
        };
        addChangeListener(changeListener);
    }
    
    public void setOriginalValue(Object value) {
        originalValue = value;
        updateStatus();
    }
    
    public boolean isValueChanged() {
        // With no original value the spinner never shows as changed; with original 5, a value of 7
        // shows changed and a value of 5 does not.
        if (originalValue == null) return false;
        return !originalValue.equals(getValue());
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        updateStatus();
    }
    
    /**
     * The cast requires the editor to be a DefaultEditor, because the color goes on its text field
     * rather than on the spinner itself.
     */
    private void updateStatus() {
        if (isValueChanged()) {
            ((DefaultEditor) getEditor()).getTextField().setBackground(changeBackgroundColor);
        } else {
            ((DefaultEditor) getEditor()).getTextField().setBackground(backgroundColor);
        }
    }    
}
