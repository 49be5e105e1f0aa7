package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tracked password field.
 */
public class JTrackedPasswordField extends JPasswordField {

    /** background color */
    private Color backgroundColor = ColorTableManager.Colors.FIELD_COLOR.color();
    
    /** changed background color */
    private Color changeBackgroundColor = ColorTableManager.Colors.FIELD_CHANGED.color();

    /** original password */
    private String originalPassword;

    /**
     * Create a tracked password field.
     */
    public JTrackedPasswordField() {
        // create and add document listener which updates teh status 
        DocumentListener documentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent de) {
                updateStatus();
            }
            public void removeUpdate(DocumentEvent de) {
                updateStatus();
            }
            public void changedUpdate(DocumentEvent de) {
                updateStatus();
            }
        };
        
        // create focus listener which highlights the password 
        FocusListener focusListener = new FocusListener() {
            public void focusGained(FocusEvent fe) {
                selectAll();
            }
            public void focusLost(FocusEvent fe) {
                // do nothing
            }
        };
        // add our focus listener
        addFocusListener(focusListener);
        // Every edit recolors the field; setText also recolors directly.
        getDocument().addDocumentListener(documentListener);
    }

    /**
     * Set original password.
     * 
     * @param password original password
     */
    public void setOriginalText(String password) {
        originalPassword = password;
        updateStatus();
    }
    
    /**
     * Return true if an original password exists and differs from the current password, false otherwise.
     * @return true if an original password exists and differs from the current password, false otherwise.
     */
    public boolean isPasswordChanged() {
        // Without an original password the field is never marked changed. JTrackedTextField treats
        // a missing original as empty instead.
        if (originalPassword == null) {
            return false;
        } else {
            // Compares content, so typing the original password again clears the changed color.
            return !originalPassword.equals(new String(getPassword()));
        }
    }

    /**
     * Set text and update status;
     * @see javax.swing.text.JTextComponent#setText(String text)
     */
    public void setText(String text) {
        super.setText(text);
        updateStatus();
    }
    
    /**
     * Update the color status of the text box.
     */
    public void updateStatus() {
        if (isPasswordChanged()) {
            setBackground(changeBackgroundColor);
        } else {
            setBackground(backgroundColor);
        }        
    }
    
}
