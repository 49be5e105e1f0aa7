package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractAction;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * JTextField with ability to change background color when text field value
 * changes.
 * <p>
 * If original text field content is not set, it would use empty string "" as
 * the original value.
 */
public class JTrackedTextField extends JTextField {

    /** background color */
    private Color backgroundColor = ColorTableManager.Colors.FIELD_COLOR.color();

    /** changed background color */
    private Color changeBackgroundColor = ColorTableManager.Colors.FIELD_CHANGED.color();

    /** original text */
    private String originalText;
    
    /** undo manager */
    private UndoManager undo = new UndoManager();

    /**
     * Create a text field that tracks original text value.
     */
    public JTrackedTextField() {
        // create an listener which update background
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
        // add listener that select all texts when component gets focus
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
        // add our document listener
        Document doc = getDocument();
        doc.addDocumentListener(documentListener);
        
        // add undo listener
        doc.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                // Every document edit is recorded, including those made by setText. setText
                // discards them afterwards.
                undo.addEdit(evt.getEdit());
            }
        });
        
        // bind undo
        getActionMap().put("Undo", new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canUndo()) {
                        // Does nothing when there is nothing left to undo.
                        undo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });
        // Bound in the focused-component input map, so Ctrl+Z works only while this field has
        // focus.
        getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");

        // bind redo
        getActionMap().put("Redo", new AbstractAction("Redo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canRedo()) {
                        undo.redo();
                    }
                } catch (CannotRedoException e) {
                }
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
    }

    /**
     * Set original text.
     * 
     * @param text original text
     */
    public void setOriginalText(String text) {
        originalText = text;
        updateStatus();
        // Discarding after the text is set means undo cannot go back past a value set by code.
        undo.discardAllEdits();
    }

    /**
     * Return true if current content differs from the original text (an empty
     * original when none is set), otherwise return false.
     * 
     * @return true if current content differs from the original text,
     *         otherwise return false
     */
    public boolean isTextChanged() {
        if (originalText == null) {
            // A null original is compared as empty, so only non-empty text counts as changed.
            return (getText() != null) && !"".equals(getText());
        } else {
            return !originalText.equals(getText());
        }
    }

    /**
     * Set text and update status;
     * 
     * @see javax.swing.text.JTextComponent#setText(String text)
     */
    public void setText(String text) {
        super.setText(text);
        updateStatus();
        // super.setText has already recorded its edits through the undo listener, so they must be
        // discarded after it.
        undo.discardAllEdits();
    }

    /**
     * Update the color status of the text box.
     */
    public void updateStatus() {
        if (isTextChanged()) {
            setBackground(changeBackgroundColor);
        } else {
            setBackground(backgroundColor);
        }
    }
}
