/*
 * Logs into a fresh HSQL-backed tracker once for the whole class, then checks two editors against
 * that shared session. The first checks that a custom data cell editor preselects the user a
 * custom field holds. The second checks that the iteration panel's release combo box grows when a
 * release is created. Both tests use the static session, so login must run before them, and the
 * database file lives under a JUnit temporary directory.
 */
package syrelor.client.view.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.client.view.widgets.tray.IterationPanel;
import syrelor.data.SystemConfiguration;
import syrelor.data.SystemConfiguration.CustomDataField;
import syrelor.data.record.User;

/** Editors of records on the default direct HSQL profile: a custom data cell and the iteration panel. */
public class RecordEditorsTest {

	/**
	 * JUnit fills this static directory before the BeforeAll method runs and deletes it after the
	 * class, so the database starts empty each run.
	 */
	@TempDir
	static Path dir;

	static TrackerSession session;

	@BeforeAll
	static void login() throws Exception {
		LocalSettings.setProfile("record-editors-test");
		LocalSettings.put(LocalSettings.Setting.ACCESS_CLASS, "syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory");
		LocalSettings.put(LocalSettings.Setting.getInstance("HSQL_db_filename"), dir.resolve("db").toString());
		session = TrackerSession.createInstance(false);
		// Admin/admin must be accepted; assertTrue makes setup fail outright rather than letting
		// the tests run without a session.
		assertTrue(session.login("admin", "admin".toCharArray()));
	}

	@Test
	public void editingAUserFieldStartsFromTheUserItHolds() throws Exception {
		SystemConfiguration configuration = new SystemConfiguration();
		// Exactly one user custom field of type User is configured, so get(0) on the next line is
		// that mentor field.
		configuration.setField(SystemConfiguration.CONFIG_USER_CUSTOM_DATA_FIELDS, List.of("{\"key\":\"mentor\",\"label\":\"Mentor\",\"type\":\"User\"}"));
		CustomDataField field = configuration.getUserCustomDataFields().get(0);
		User admin = session.getUser(session.getCurrentUserID());
		// The admin names itself as mentor, so the expected selection is the admin's own ID.
		admin.setCustomData("mentor", CustomDataField.encodeRecordID(admin.getID()));

		UserComboBox comboBox = new UserComboBox();
		// The admin record is passed as the cell value, and the assertion then checks that the
		// editor copied the mentor ID into the combo box it wraps.
		new RecordCustomDataCellEditor(comboBox, field).getTableCellEditorComponent(new JTable(), admin, true, 0, 0);
		assertEquals(admin.getID(), comboBox.getSelectedUserID());
	}

	@Test
	public void aSavedReleaseJoinsTheIterationPanelsReleaseChoices() throws Exception {
		// Building the panel needs a display, so on a headless JVM the test is skipped rather than
		// failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		IterationPanel panel = new IterationPanel();
		panel.refreshView();
		// The combo box is a private field, read by reflection after setAccessible.
		Field field = IterationPanel.class.getDeclaredField("releaseComboBox");
		field.setAccessible(true);
		JComboBox<?> releases = (JComboBox<?>)field.get(panel);
		// Counting before the release is created keeps the check independent of existing releases,
		// e.g. 1 choice before and 2 after.
		int choices = releases.getItemCount();
		session.createRelease("Release 2", "", null, null, null, null);
		assertEquals(choices + 1, releases.getItemCount());
	}
}
