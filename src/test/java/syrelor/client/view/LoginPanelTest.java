/*
 * Logs in through LoginPanel against a new HSQL database kept in a temporary directory, first with
 * a wrong stored password and then with the right one. It then opens the tray's main window. The
 * login is expected to leave no user on failure, to fire one LOGIN action on success, and to show
 * TrayViewPanel as the frame's content.
 */
package syrelor.client.view;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.tray.TrackerTray;
import syrelor.client.view.tray.TrayViewPanel;

/** The start path: the login panel on the default direct HSQL profile (a new database in a temp directory), then the main window. */
class LoginPanelTest {
    @TempDir static File dir;

    @BeforeAll
    static void defaultProfile() {
        // The preferences user root and the database file are both set inside the temporary
        // directory before anything is logged in, so the test does not use the user's own settings
        // or data.
        System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getPath());
        LocalSettings.put(LocalSettings.Setting.getInstance("HSQL_db_filename"), new File(dir, "syrelor_db").getPath());
    }

    private static LoginPanel panel(String password, List<String> fired) {
        // The password is stored as the saved login password before the panel is built, and every
        // action the panel fires adds its command to fired.
        LocalSettings.putPassword(LocalSettings.Setting.LOGIN_PASSWORD, password.toCharArray());
        LoginPanel panel = new LoginPanel();
        panel.addActionListener(e -> fired.add(e.getActionCommand()));
        return panel;
    }

    @Test
    void loginJob() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        List<String> fired = new ArrayList<String>();
        // a wrong password shows the failure message (closed here) and logs nobody in
        Timer closer = new Timer(200, e -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()) window.dispose();
        });
        // A Swing Timer repeats until stopped, so any dialog shown during the failed login is
        // disposed within about 200 ms and login() can return.
        closer.start();
        assertFalse(panel("wrong", fired).login());
        closer.stop();
        assertNull(TrackerSession.getInstance().getCurrentUserID());

        assertTrue(panel("admin", fired).login());
        // Only one LOGIN is expected across both panels, so the failed attempt must fire no
        // action.
        assertEquals(List.of("LOGIN"), fired);
        TrackerSession session = TrackerSession.getInstance();
        assertEquals("admin", session.getUser(session.getCurrentUserID()).getUsername());

        // The main window is built only after a successful login, and its content pane must then
        // be the tray view.
        TrackerTray.getInstance().initView();
        assertTrue(TrackerTray.getInstance().getFrame().getContentPane() instanceof TrayViewPanel);
    }
}
