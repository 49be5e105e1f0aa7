/*
 * Shows a fixed-size modal dialog, centered on screen, around an UpdatePanel built from a JSON
 * description of the latest version. The panel's "close" action disposes the dialog. Because
 * setVisible blocks for a modal dialog, the constructor returns only after the dialog is closed.
 */
package syrelor.client.view;

import syrelor.util.CommonString;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.json.JSONObject;

public class UpdateDialog extends JDialog {
    private UpdatePanel updatePanel;

    public UpdateDialog(JFrame parent, JSONObject latestVersion) {
        super(parent, true);
        this.updatePanel = new UpdatePanel(latestVersion);

        setLayout(new GridBagLayout());
        add(updatePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Fills the panel from the JSON before the window is sized and shown.
        updatePanel.updateView();

        setTitle(CommonString.TITLE_SYRELOR_UPDATE.text());
        setSize(640, 480);
        setAlwaysOnTop(false);
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = (int) dimension.getWidth();
        int screenHeight = (int) dimension.getHeight();
        int width = getWidth();
        int height = getHeight();
        // For 640x480 on a 1920x1080 screen: x = 960 - 320 = 640 and y = 540 - 240 = 300.
        setLocation((screenWidth / 2) - (width / 2), (screenHeight / 2) - (height / 2));
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        updatePanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the "close" command disposes; other panel actions are ignored here.
                if ("close".equals(e.getActionCommand())) {
                    UpdateDialog.this.dispose();
                }
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
            }
        });

        setVisible(true);
    }

    public static final void main(String[] args) throws Exception {
        // Builds a sample version object by hand and opens the dialog with no parent frame, which
        // lets the dialog run standalone.
        JSONObject object = new JSONObject();
        object.put("major_version_number", 1);
        object.put("data_version_number", 0);
        object.put("minor_version_number", 3);
        object.put("build_number", "20091102");
        object.put("release_date", "2006-08-17");
        object.put("download_uri", "http://downloads.example/download.html");
        object.put("release_uri", "http://localhost:8888/release_latest.jsp");
        object.put("notes_uri", "http://localhost:8888/release_notes.jsp");

        new UpdateDialog(null, object);
    }
}
