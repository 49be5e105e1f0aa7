/*
 * Runs the direct MySQL access through one round trip on a database that was just dropped: log in
 * as admin, save a task, load it back, then find it by a plain search and by a word of its
 * description. The server settings come from setting, and the raw JDBC connection only empties the
 * database. The access built from TrackerDataAccessParameters does everything else until it is
 * closed.
 */
package syrelor.persistence.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import syrelor.data.access.TrackerDataAccess;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Task;
import syrelor.data.search.IssueSearch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The MySQL back-end through the direct access on an empty MariaDB/MySQL database; skipped when no server is reachable.
 * Settings: system properties syrelor.mysql.host/port/user/password/database or environment variables
 * SYRELOR_MYSQL_HOST/PORT/USER/PASSWORD/DATABASE (defaults localhost, 3306, syrelor, syrelor, syrelor_test).
 */
public class TrackerMySQLDatabaseTest {

	static String setting(String name, String fallback) {
		// The system property wins, and the environment variable is only its default. The fallback
		// applies when both are missing, so name "port" reads syrelor.mysql.port, then
		// SYRELOR_MYSQL_PORT, then 3306.
		String value = System.getProperty("syrelor.mysql." + name, System.getenv("SYRELOR_MYSQL_" + name.toUpperCase()));
		return value != null ? value : fallback;
	}

	@Test
	public void job() throws Exception {
		String host = setting("host", "localhost"), port = setting("port", "3306"), user = setting("user", "syrelor"),
				password = setting("password", "syrelor"), database = setting("database", "syrelor_test");
		// The URL ends at the server, with no database, so the drop works whether or not the test
		// database exists yet.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", user, password)) {
			connection.createStatement().executeUpdate("DROP DATABASE IF EXISTS `" + database + "`");
		} catch (SQLException e) {
			// A failed connection aborts the test as skipped rather than failed.
			assumeTrue(false, "No MySQL/MariaDB server reachable: " + e.getMessage());
		}

		TrackerDataAccessParameters parameters = new TrackerDataAccessParameters();
		parameters.setAccessKey(TrackerMySQLDatabaseFactory.class);
		// The update flag is on because the database was just dropped and holds nothing yet.
		parameters.setUpdatePersistence(true);
		parameters.setAccessParameter(TrackerMySQLDatabaseFactory.PARAM_DBADDRESS, host);
		parameters.setAccessParameter(TrackerMySQLDatabaseFactory.PARAM_DBPORT, port);
		parameters.setAccessParameter(TrackerMySQLDatabaseFactory.PARAM_DBUSER, user);
		parameters.setAccessParameter(TrackerMySQLDatabaseFactory.PARAM_DBPASSWORD, password);
		parameters.setAccessParameter(TrackerMySQLDatabaseFactory.PARAM_DBNAME, database);
		TrackerDataAccess access = parameters.instantiateAccess();
		try {
			// The admin login must succeed on the new database before any record is saved.
			assertNotNull(access.authenticate("admin", "admin".toCharArray()));
			Task task = new Task();
			task.setName("MariaDB task");
			task.setDescription("A quokka in the description");
			RecordID id = access.save(task);
			assertEquals(task.getDescription(), ((Issue) access.load(id)).getDescription());
			assertTrue(access.search(new IssueSearch()).contains(id));

			IssueSearch text = new IssueSearch();
			text.setSearchText("quokka");
			// the indexer takes the issue once no call came for its delay (2.5 s)
			for (long end = System.currentTimeMillis() + 30000; !access.search(text).contains(id) && System.currentTimeMillis() < end; )
				Thread.sleep(3000);
			assertTrue(access.search(text).contains(id));
		} finally {
			// The access is closed in finally, so a failed assertion still releases it.
			access.close();
		}
	}
}
