/*
 * Opens a modal dialog around a TipOfTheDayPanel, sized to its packed contents and centered on
 * screen, and shows it from within the constructor. The panel's "close" action disposes the dialog
 * and sets a flag. If that action fires while refreshView loads the first page, the dialog is
 * never shown.
 */
package syrelor.client.view;

import syrelor.client.controller.TrackerSession;
import syrelor.util.CommonString;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class TipOfTheDayDialog extends JDialog {
    private transient TrackerSession session = TrackerSession.getInstance();
    private boolean disposed = false;
    private TipOfTheDayPanel tipPanel;

    public TipOfTheDayDialog(JFrame parent) {
        super(parent, true);
        this.tipPanel = new TipOfTheDayPanel();

        setLayout(new GridBagLayout());
        add(tipPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        setTitle(CommonString.TITLE_USAGE_TIPS.text());
        pack();
        setAlwaysOnTop(false);
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = (int) dimension.getWidth();
        int screenHeight = (int) dimension.getHeight();
        int width = getWidth();
        int height = getHeight();
        // A 600x450 dialog on a 1920x1080 screen lands at (660, 315).
        setLocation((screenWidth / 2) - (width / 2), (screenHeight / 2) - (height / 2));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        tipPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("close".equals(e.getActionCommand())) {
                    dispose();
                    // The disposed flag lets the constructor skip setVisible when close fired
                    // synchronously during refreshView.
                    disposed = true;
                }
            }
        });

        this.tipPanel.refreshView();
        if (!disposed) {
            // Because the dialog is modal, this call blocks until the dialog is disposed.
            setVisible(true);
        }
    }

    public static final void main(String[] args) {
        try {
            // Builds the dialog on the event dispatch thread and waits for it to finish; any
            // failure is rethrown unchecked.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    new TipOfTheDayDialog(null);
                }
            });
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
