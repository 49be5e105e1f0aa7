package syrelor.client.view;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;

/** The start path's login: the login panel on the default direct HSQL profile (a new database in a temp directory). */
class LoginPanelTest {
    @TempDir static File dir;

    @BeforeAll
    static void defaultProfile() {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getPath());
        LocalSettings.put(LocalSettings.Setting.getInstance("HSQL_db_filename"), new File(dir, "syrelor_db").getPath());
    }

    private static LoginPanel panel(String password, List<String> fired) {
        LocalSettings.putPassword(LocalSettings.Setting.LOGIN_PASSWORD, password.toCharArray());
        LoginPanel panel = new LoginPanel();
        panel.addActionListener(e -> fired.add(e.getActionCommand()));
        return panel;
    }

    @Test
    void loginJob() {
        List<String> fired = new ArrayList<String>();
        // a wrong password shows the failure message (a dialog: headless here) and logs nobody in
        assertThrows(HeadlessException.class, panel("wrong", fired)::login);
        assertNull(TrackerSession.getInstance().getCurrentUserID());

        assertTrue(panel("admin", fired).login());
        assertEquals(List.of("LOGIN"), fired);
        TrackerSession session = TrackerSession.getInstance();
        assertEquals("admin", session.getUser(session.getCurrentUserID()).getUsername());
    }
}
