package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;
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
 * JTextArea with ability to change background color when its text changes,
 * the multi-line twin of JTrackedTextField.
 * <p>
 * If original text is not set, it would use empty string "" as the original
 * value.
 */
public class JTrackedTextArea extends JTextArea {

    /** background color */
    private Color backgroundColor = ColorTableManager.Colors.FIELD_COLOR.color();

    /** changed background color */
    private Color changeBackgroundColor = ColorTableManager.Colors.FIELD_CHANGED.color();

    /** original text */
    private String originalText;

    /** undo manager */
    private UndoManager undo = new UndoManager();

    /**
     * Create a text area that tracks original text value.
     */
    public JTrackedTextArea() {
        Document doc = getDocument();
        // update the background on every change
        doc.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent de) {
                updateStatus();
            }
            public void removeUpdate(DocumentEvent de) {
                updateStatus();
            }
            public void changedUpdate(DocumentEvent de) {
                updateStatus();
            }
        });

        // add undo listener
        doc.addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent evt) {
                undo.addEdit(evt.getEdit());
            }
        });

        // bind undo
        getActionMap().put("Undo", new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canUndo()) {
                        undo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });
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
        return !getText().equals(originalText == null ? "" : originalText);
    }

    /**
     * Set text and update status.
     *
     * @see javax.swing.text.JTextComponent#setText(String text)
     */
    public void setText(String text) {
        super.setText(text);
        updateStatus();
        undo.discardAllEdits();
    }

    /**
     * Update the color status of the text area.
     */
    public void updateStatus() {
        setBackground(isTextChanged() ? changeBackgroundColor : backgroundColor);
    }
}
