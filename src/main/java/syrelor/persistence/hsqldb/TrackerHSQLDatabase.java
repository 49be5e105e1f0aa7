/*
 * Opens an HSQLDB file database through a pooled DataSource, creates the base schema on first use,
 * migrates older schemas step by step to version 11, and attaches a Lucene full-text index stored
 * in the same database. The constructor builds the pool, probes syrelor_config, creates the tables
 * when that probe fails, then calls updateDatabaseSchema before building the indexer, so the
 * schema and the index table are settled first. updateDatabaseSchema runs a switch whose cases
 * fall through from the stored version to the newest one. These cases take record IDs and revision
 * numbers from inherited reserve helpers, count them up locally and write the advanced counters
 * back to the sequence table. close sends the HSQLDB SHUTDOWN command and clears the shared data
 * source, and a shutdown hook calls close when the JVM exits.
 */
package syrelor.persistence.hsqldb;

import syrelor.data.id.RecordID;
import syrelor.data.record.Urgency;
import syrelor.server.persistence.DatabaseResourceProvider;
import syrelor.server.persistence.GenericFullTextIndexer;
import syrelor.server.persistence.GenericSQLDatabase;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerFullTextIndexer;
import syrelor.util.TextUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.lucene.store.jdbc.JdbcDirectory;
import org.apache.lucene.store.jdbc.JdbcDirectorySettings;
import org.apache.lucene.store.jdbc.dialect.HSQLDialect;
import org.apache.lucene.store.jdbc.lock.PhantomReadLock;

/**
 * Extends GenericSQLDatabase, from which this class inherits close, setIndexer, reserveRecordID
 * and reserveRevisionNumber; this subclass adds the HSQLDB connection setup, schema creation and
 * schema migration on top of them.
 */
public class TrackerHSQLDatabase extends GenericSQLDatabase
{
	/**
	 * Looked up by the runtime class, so a subclass logs under its own name rather than this one.
	 */
	private Log log = LogFactoryImpl.getLog(getClass());

	/**
	 * The single pool-backed source that every DatabaseResourceProvider in this class wraps. It is
	 * set once in the constructor and set to null by close after a successful SHUTDOWN, which
	 * makes later close calls skip the shutdown step.
	 */
	private DataSource hsqlDataSource;

	/**
	 * Static entry point that only delegates to the protected constructor. It passes on
	 * ConnectException when the base schema can't be created and PersistenceVersionException when
	 * the stored schema version ends up other than 11.
	 */
	public static TrackerHSQLDatabase instantiateTrackerHSQLDatabase(boolean updatePersistenceVersion,
			String fileNamePrefix, int maxConnections) throws ConnectException, PersistenceVersionException
	{
		return new TrackerHSQLDatabase(updatePersistenceVersion, fileNamePrefix, maxConnections);
	}

	/**
	 * Gives subclasses the pool directly; it returns null once close has completed a shutdown.
	 */
	protected DataSource getHSQLDataSource()
	{
		return hsqlDataSource;
	}

	/**
	 * Each call wraps the current pool in a new provider and nothing is cached, so a call made
	 * after close wraps null.
	 */
	public DatabaseResourceProvider getDatabaseResourceProvider()
	{
		return new DatabaseResourceProvider(this.hsqlDataSource);
	}

	/**
	 * The order of steps matters: the hook is registered, the driver is loaded so DriverManager
	 * can resolve the hsqldb URL, the pool is built, the schema is created or migrated, and only
	 * then is the long-lived indexer attached. fileNamePrefix names the database files and
	 * maxConnections caps the pool. Passing false for updatePersistenceVersion makes an older
	 * existing database fail with PersistenceVersionException instead of being migrated, but a
	 * database created here is migrated regardless of the argument.
	 */
	protected TrackerHSQLDatabase(boolean updatePersistenceVersion, String fileNamePrefix, int maxConnections)
			throws ConnectException, PersistenceVersionException
	{
		// shutdownHook is an instance field whose initializer runs before this constructor body,
		// even though it is declared at the end of the class, so it is non-null here. Because the
		// hook is registered before any step that can fail, it may later call close on a partly
		// built object; close checks the data source for null before using it.
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		try
		{
			// Loading the driver class registers it with DriverManager; without it the jdbc:hsqldb
			// URL below would match no driver. A missing driver is treated as a fatal setup error
			// and rethrown unchecked.
			Class.forName("org.hsqldb.jdbcDriver");
		}
		catch(ClassNotFoundException ex)
		{
			throw new RuntimeException(ex);
		}

		// Commons-pool object pool that holds the JDBC connections; its object factory is attached
		// by the PoolableConnectionFactory constructor further down.
		GenericObjectPool connectionPool = new GenericObjectPool();

		// Caps how many connections can be borrowed at the same time; the migration code and the
		// Lucene directory all borrow from this one pool.
		connectionPool.setMaxActive(maxConnections);

		// File-mode HSQLDB URL, so the data lives in files named from the prefix;
		// sql.nulls_first=false tells HSQLDB to sort NULLs after other values in an ascending
		// ORDER BY.
		String connectURI = "jdbc:hsqldb:file:" + fileNamePrefix + ";sql.nulls_first=false";

		// Creates raw connections through DriverManager as the sa user. The
		// PoolableConnectionFactory that follows gets no statement pool and no validation query,
		// and sets pooled connections to read-write with auto-commit on.
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectURI, "sa", "");
		// registers itself as the pool's object factory
		new PoolableConnectionFactory(connectionFactory, connectionPool,
				null, null, false, true);

		// DBCP facade over the pool: getConnection borrows a pooled connection, and closing that
		// connection returns it to the pool instead of closing it.
		hsqlDataSource = new PoolingDataSource(connectionPool);

		// The probe's failure is the only signal for a fresh database: any SQLException here,
		// whatever its cause, takes the table-creation path below.
		DatabaseResourceProvider db = new DatabaseResourceProvider(this.hsqlDataSource);
		try
		{
			// if this works the database already exists
			db.executeQuery("SELECT schema_version FROM syrelor_config");
		}
		catch(SQLException e)
		{
			// Only the probe's error text is printed, to standard error; on a first start this
			// message is expected.
			System.err.println(e.getMessage());

			// Builds the version-0 schema only; tables and columns added by later versions are not
			// created here, because the migration chain in updateDatabaseSchema adds them
			// afterwards.
			try
			{
				// the configuration table doesn't exist, so insert base data
				db.executeUpdateReport("CREATE TABLE syrelor_config (schema_version INTEGER NOT NULL)");
				// Seeds the single version row at 0. updateDatabaseSchema reads this row; without
				// it the version reads as -1 and no migration or version check runs at all.
				db
						.executeUpdateReport("INSERT INTO syrelor_config (schema_version) VALUES (0)");
				// The entity tables hold type-specific columns keyed by id, while the record table
				// holds the shared type, name, deleted flag and revision under the same id, as the
				// paired inserts in the migrations show.
				db
						.executeUpdateReport("CREATE TABLE comment (id BIGINT NOT NULL, content VARCHAR(2147483647) NOT NULL, comment_date DATETIME NOT NULL, user_id BIGINT, record_id BIGINT, PRIMARY KEY (id))");
				db
						.executeUpdateReport("CREATE TABLE history (id BIGINT NOT NULL, log_type VARCHAR(100) NOT NULL, log_date DATETIME NOT NULL, user_id BIGINT, record_id BIGINT NOT NULL, PRIMARY KEY (id))");
				db
						.executeUpdateReport("CREATE TABLE issue (id BIGINT NOT NULL, issue_id BIGINT NOT NULL, parent_issue_id BIGINT, description VARCHAR(2147483647), state VARCHAR(100) NOT NULL, importance INTEGER, urgency DATE, severity INTEGER, frequency INTEGER, user_id BIGINT, iteration_id BIGINT, project_id BIGINT, time_estimate INTEGER, tested_verified BIT NOT NULL, closed BIT NOT NULL, PRIMARY KEY (id))");
				db
						.executeUpdateReport("CREATE TABLE iteration (id VARCHAR(100) NOT NULL, start_date DATE NOT NULL, end_date DATE NOT NULL, release_id BIGINT, started BIT NOT NULL, finished BIT NOT NULL, PRIMARY KEY (id))");
				db
						.executeUpdateReport("CREATE TABLE iteration_stats (id BIGINT NOT NULL, iteration_id BIGINT NOT NULL, date DATE NOT NULL, actual_time INTEGER, estimate_time INTEGER, complete_time INTEGER, issues VARCHAR(2147483647), tested VARCHAR(2147483647), verified VARCHAR(2147483647), PRIMARY KEY (id))");
				db
						.executeUpdateReport("CREATE TABLE project (id VARCHAR(100) NOT NULL, description VARCHAR(2147483647), time_estimate INTEGER, state VARCHAR(100) NOT NULL, priority INTEGER, due_date DATE, parent_project_id BIGINT, PRIMARY KEY (id))");
				db
						.executeUpdateReport("CREATE TABLE query (id BIGINT NOT NULL, user_id BIGINT, search_text VARCHAR(2147483647), project_ids VARCHAR(2147483647), iteration_ids VARCHAR(2147483647), user_ids VARCHAR(2147483647), states VARCHAR(2147483647), importances VARCHAR(2147483647), urgencies VARCHAR(2147483647), types VARCHAR(2147483647), PRIMARY KEY (id))");
				// record is the row every entity shares; the migrations insert a record row next
				// to each state and role row with an equal id, and later steps read record.name as
				// history text and record.deleted as a filter.
				db
						.executeUpdateReport("CREATE TABLE record (id BIGINT NOT NULL, type VARCHAR(100) NOT NULL, deleted BIT NOT NULL, modified_date DATETIME NOT NULL, revision BIGINT NOT NULL, name VARCHAR(255), PRIMARY KEY  (id))");
				db
						.executeUpdateReport("CREATE TABLE release (id BIGINT NOT NULL, description VARCHAR(2147483647), project_id BIGINT, planned_date DATE, release_date DATE, PRIMARY KEY  (id))");
				// sequence holds one row of counters for new record ids, issue numbers and
				// revisions; it is seeded below with ids and issue numbers at 100 and revisions at
				// 0, and the migrations overwrite it after reserving values.
				db
						.executeUpdateReport("CREATE TABLE sequence (id_sequence BIGINT NOT NULL, issue_id_sequence BIGINT NOT NULL, revision_sequence BIGINT NOT NULL)");
				db
						.executeUpdateReport("CREATE TABLE state (id BIGINT NOT NULL, record_type VARCHAR(100) NOT NULL, purpose VARCHAR(25) NOT NULL, next_states VARCHAR(2147483647) NOT NULL, PRIMARY KEY  (id))");
				db
						.executeUpdateReport("CREATE TABLE template (id BIGINT NOT NULL, description VARCHAR(2147483647), project_id BIGINT, issue_type VARCHAR(100), PRIMARY KEY  (id))");
				db
						.executeUpdateReport("CREATE TABLE time (id BIGINT NOT NULL, start_time DATETIME NOT NULL, end_time DATETIME NOT NULL, issue_id BIGINT, user_id BIGINT NOT NULL, PRIMARY KEY  (id))");
				// The roles column starts as free text of old role names; the version-4 step
				// rewrites it to comma-separated role record ids.
				db
						.executeUpdateReport("CREATE TABLE user (id BIGINT NOT NULL, username VARCHAR(100) NOT NULL, password_hash VARCHAR(50) NULL, phone VARCHAR(100), cell VARCHAR(100), email VARCHAR(100), instant_messenger VARCHAR(255), roles VARCHAR(2147483647), PRIMARY KEY (id))");
				db
						.executeUpdateReport("CREATE TABLE user_status (id BIGINT NOT NULL, user_id BIGINT NOT NULL, active_job_id BIGINT, message VARCHAR(2147483647), activity_message VARCHAR(2147483647), PRIMARY KEY (id))");

				// set up database
				db
						.executeUpdateReport("INSERT INTO sequence (id_sequence, issue_id_sequence, revision_sequence) VALUES(100, 100, 0)");
				// assure everything is updated
				updatePersistenceVersion = true;
			}
			catch(SQLException ex)
			{
				// Failure to build the base schema is reported as a connection failure; only the
				// message text is carried over, not the SQLException itself.
				throw new ConnectException(ex.getMessage());
			}
		}
		// After a fresh create this runs with true and walks versions 0 through 10; with false on
		// an existing database it only checks the Lucene table and that the version is 11.
		updateDatabaseSchema(updatePersistenceVersion);

		// The index is kept in the lucene_index table of this same database through JdbcDirectory
		// with the HSQL dialect, using PhantomReadLock as its lock implementation.
		JdbcDirectorySettings settings = new JdbcDirectorySettings();
		settings.setLockClass(PhantomReadLock.class);
		JdbcDirectory directory = new JdbcDirectory(hsqlDataSource, new HSQLDialect(), settings, "lucene_index");

		// Created only after migration, which may already have reset this same index table; the
		// indexer receives this database object as its second argument.
		TrackerFullTextIndexer indexer = new GenericFullTextIndexer(directory, this);

		// Stored through the inherited setter, so the superclass holds the indexer from here on.
		setIndexer(indexer);
	}

	/**
	 * Run shutdown command on HSQLDB.
	 */
	@Override
	public synchronized void close()
	{
		// Superclass resources are released before the database is shut down beneath them. The
		// method is synchronized so the shutdown hook and an explicit call can't run it at the
		// same time.
		super.close();

		try
		{
			// Null after an earlier successful shutdown, so repeated calls do nothing beyond
			// super.close().
			if(hsqlDataSource != null)
			{
				// A fresh provider borrows a pool connection to send SHUTDOWN; dispose in the
				// finally block releases it whether SHUTDOWN succeeds, fails or returns early.
				DatabaseResourceProvider db = new DatabaseResourceProvider(this.hsqlDataSource);
				try
				{
					log.info("Shutdown HSQLDB.");

					// HSQLDB's SHUTDOWN closes the database and all of its open connections, so
					// pooled connections can't be used afterwards.
					db.executeUpdate("SHUTDOWN");

					// Cleared only on success, so after a failed shutdown a later close tries
					// again.
					hsqlDataSource = null;

				}
				catch(SQLException e)
				{
					// A closed session means the database was already shut down; this returns
					// without logging and leaves the data source set, while the finally block
					// still disposes the provider.
					if(e.getMessage().contains("Session is closed"))
					{
						return;
					}

					// Any other SQL failure during shutdown is logged and not rethrown.
					log.error("HSQLDB Shutdown failed.", e);
				}
				finally
				{
					db.dispose();
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions whose message contains 'Cannot get a connection' are dropped silently;
			// any other exception, including one with no message, is logged as an error.
			if(e.getMessage() == null || !e.getMessage().contains("Cannot get a connection"))
			{
				log.error("Problem shutting down HSQLDB.", e);
			}
		}
	}

	/**
	 * Reads the stored version and, when updatePersistenceVersion is true, applies every migration
	 * from that version up to 11 by falling through the switch. It then rebuilds the Lucene index
	 * if a migration asked for it or its table is missing, and finally requires the version to
	 * equal 11. With no row in syrelor_config the version stays -1 and all of this is skipped
	 * without error. IOException becomes ConnectException, while SQLException ends the process.
	 */
	private void updateDatabaseSchema(boolean updatePersistenceVersion) throws ConnectException,
			PersistenceVersionException
	{
		// One provider is shared by every step below and disposed in the finally block.
		DatabaseResourceProvider db = new DatabaseResourceProvider(this.hsqlDataSource);
		try
		{
			ResultSet resultSet = db.executeQuery("SELECT schema_version FROM syrelor_config");
			// -1 stands for 'no version row'; the guard below skips all work for it, including the
			// final version check.
			int dbVersion = -1;
			if(resultSet.next())
			{
				dbVersion = resultSet.getInt(1);
			}

			if(dbVersion > -1)
			{
				// Set by the version-6 step, or further down when the index table turns out to be
				// missing; either way the index is rebuilt after the switch.
				boolean updateLucene = false;

				// When false, the switch is skipped and dbVersion stays as read, so any version
				// other than 11 ends in PersistenceVersionException.
				if(updatePersistenceVersion)
				{
					// No case has a break: control enters at the stored version and runs through
					// every later case in order, so a database at version 3 gets migrations 3
					// through 10. Only case 10 sets dbVersion to 11, and the version row is
					// written only after it.
					switch(dbVersion)
					{
						case 0: // issue state type support
						{
							log.info("Updating database from version 0...");

							// Takes a record id from the inherited helper and counts up locally,
							// so each ++id gives a state row and its record row the same id. If
							// the helper returns 100, the 28 states below get ids 101 through 128
							// and id_sequence is then set to 128.
							int id = reserveRecordID().getID();

							// A state row stores the record type it applies to, its purpose
							// (PREPARE, OPEN or RESOLVED) and the comma-separated names of the
							// states it can move to; the matching record row carries the name that
							// those lists refer to.
							String insertIntoIssueState = "INSERT INTO state (id, record_type, purpose, next_states) VALUES ";
							String insertIntoRecord = "INSERT INTO record (id, revision, type, name, deleted, modified_date) VALUES ";
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Task', 'PREPARE', 'Open')");
							// All version-0 state records get revision 0; later steps number their
							// records' revisions instead.
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Prepare', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id)
									+ ", 'Task', 'OPEN', 'Prepare,Later,Complete')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Task', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Task', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Complete', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Story', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Prepare', 0, now())");
							// The names in an OPEN state's next_states must match the record names
							// inserted for the same type, here Prepare, Later and Implemented.
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id)
									+ ", 'Story', 'OPEN', 'Prepare,Later,Implemented')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Story', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Story', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Implemented', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Defect', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Prepare', 0, now())");
							// Defect has six RESOLVED outcomes, each leading back only to Open.
							db
									.executeUpdateReport(insertIntoIssueState
											+ "("
											+ (++id)
											+ ", 'Defect', 'OPEN', 'Prepare,Later,Fixed,Duplicate,Not Reproducible,Will Not fix,Works As Designed')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Defect', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Defect', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Fixed', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Defect', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Duplicate', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Defect', 'RESOLVED', 'Open')");
							db
									.executeUpdateReport(insertIntoRecord + "(" + id
											+ ", 0, 'State', 'Not Reproducible', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Defect', 'RESOLVED', 'Open')");
							db
									.executeUpdateReport(insertIntoRecord + "(" + id
											+ ", 0, 'State', 'Will Not fix', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Defect', 'RESOLVED', 'Open')");
							db
									.executeUpdateReport(insertIntoRecord + "(" + id
											+ ", 0, 'State', 'Works As Designed', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Project', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Prepare', 0, now())");
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id)
											+ ", 'Project', 'OPEN', 'Prepare,Later,Complete')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Project', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Project', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Complete', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Product', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Prepare', 0, now())");
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id)
											+ ", 'Product', 'OPEN', 'Prepare,Later,Complete')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Product', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Product', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Complete', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Component', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Prepare', 0, now())");
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id)
											+ ", 'Component', 'OPEN', 'Prepare,Later,Complete')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Component', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Component', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", 0, 'State', 'Complete', 0, now())");

							// Writes back the last id used so that later reservations start after
							// the inserted states.
							db
									.executeUpdateReport("UPDATE sequence SET id_sequence = "
											+ id);
						}
						case 1: // support test case and support issue states
						{
							log.info("Updating database from version 1...");

							// Both counters are read and advanced locally, and each record row
							// takes the next revision number. If they return 128 and 0, the 15
							// states below use ids 129 to 143 and revisions 1 to 15.
							int id = reserveRecordID().getID();
							int revision = reserveRevisionNumber().getNumber();

							String insertIntoIssueState = "INSERT INTO state (id, record_type, purpose, next_states) VALUES ";
							String insertIntoRecord = "INSERT INTO record (id, revision, type, name, deleted, modified_date) VALUES ";
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Test Case', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Prepare', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id)
									+ ", 'Test Case', 'OPEN', 'Prepare,Later,Complete')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Test Case', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Test Case', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Complete', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Support', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Prepare', 0, now())");
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id)
											+ ", 'Support', 'OPEN', 'Prepare,Later,Unsolved,Resolved')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Support', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Later', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Support', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Unsolved', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Support', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Resolved', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Forum', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Prepare', 0, now())");
							// Forum and Topic have no Later state; their Open state leads only to
							// Prepare or Closed.
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id) + ", 'Forum', 'OPEN', 'Prepare,Closed')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Forum', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Closed', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Topic', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Prepare', 0, now())");
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id) + ", 'Topic', 'OPEN', 'Prepare,Closed')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Topic', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Closed', 0, now())");

							// Both counters are written back in one statement once all states
							// exist.
							db.executeUpdateReport("UPDATE sequence SET id_sequence = "
									+ id + ", revision_sequence = " + revision);
						}
						case 2: // configuration table
						{
							log.info("Updating database from version 2...");
							// Option/value table; nothing in this class reads or writes it.
							db
									.executeUpdateReport("CREATE TABLE system_configuration (option VARCHAR(255) NOT NULL, value VARCHAR(255) NOT NULL)");
						}
						case 3: // new time structure
						{
							log.info("Updating database from version 3...");
							// change time dates
							db.executeUpdateReport("ALTER TABLE time ALTER COLUMN start_time RENAME TO t_start_time");
							db.executeUpdateReport("ALTER TABLE time ALTER COLUMN end_time RENAME TO t_end_time");
							db.executeUpdateReport("ALTER TABLE time ADD COLUMN time_date DATE NULL");
							db.executeUpdateReport("ALTER TABLE time ADD COLUMN start_time BIGINT NULL");
							db.executeUpdateReport("ALTER TABLE time ADD COLUMN end_time BIGINT NULL");
							// Existing rows get paired = 0 from the default.
							db.executeUpdateReport("ALTER TABLE time ADD COLUMN paired BIT DEFAULT 0 NOT NULL");
							// BEFORE start_time only places the new column ahead of start_time in
							// HSQLDB's column order; the default fills it with 0 until the loop
							// sets it.
							db.executeUpdateReport("ALTER TABLE time ADD COLUMN elapsed_time BIGINT DEFAULT 0 NOT NULL BEFORE start_time");

							// Every time row is converted, whether or not its record is marked
							// deleted.
							ResultSet recordSet = db.executeQuery("SELECT id, t_start_time, t_end_time FROM time");
							String updateTimeStatement = "UPDATE time SET elapsed_time = ?, time_date = ?, start_time = ?, end_time = ? WHERE id = ?";
							PreparedStatement timeStatement = db.prepareStatement(updateTimeStatement);
							while(recordSet.next())
							{
								int id = recordSet.getInt(1);
								Date startTime = recordSet.getTimestamp(2);
								Date endTime = recordSet.getTimestamp(3);
								Integer newStartTime = null;
								Integer newEndTime = null;
								int elapsedTime = 0;

								if(startTime != null && endTime != null) // assume that all data is paired
								{
									// Elapsed minutes: an entry from 09:00 to 10:30 differs by
									// 5,400,000 ms, which divided by 60,000 gives 90. When either
									// end is missing it stays 0.
									elapsedTime = (int) (endTime.getTime() - startTime.getTime()) / (60 * 1000);
								}

								if(startTime != null)
								{
									// start_time becomes minutes after midnight in the JVM's
									// default time zone: 09:15 gives 9 × 60 + 15 = 555.
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(startTime);
									newStartTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
											+ calendar.get(Calendar.MINUTE);
								}

								if(endTime != null)
								{
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(endTime);
									newEndTime = calendar.get(Calendar.HOUR_OF_DAY) * 60
											+ calendar.get(Calendar.MINUTE);
								}
								timeStatement.setInt(1, elapsedTime);
								// time_date keeps only the day of the old start timestamp.
								timeStatement.setDate(2, new java.sql.Date(startTime.getTime()));
								// The minute values are bound as Integer objects so that a missing
								// end can be passed as null rather than 0.
								timeStatement.setObject(3, newStartTime);
								timeStatement.setObject(4, newEndTime);
								timeStatement.setInt(5, id);

								db.executeUpdate(timeStatement);
							}

							// Dropped only after the loop, because the loop reads these columns.
							db.executeUpdateReport("ALTER TABLE time DROP COLUMN t_start_time");
							db.executeUpdateReport("ALTER TABLE time DROP COLUMN t_end_time");
						}
						case 4: // add roles
							{
								log.info("Updating database from version 4...");
								// Roles become records: the role table holds a permission list
								// under a record id, and users will refer to roles by those ids.
								db.executeUpdateReport("CREATE TABLE role (id BIGINT NOT NULL, permissions VARCHAR(2147483647), PRIMARY KEY (id))");
								db.executeUpdateReport("ALTER TABLE user ADD COLUMN enabled BIT BEFORE username");
								db.executeUpdateReport("ALTER TABLE user ADD COLUMN license VARCHAR(255) BEFORE username");
								db.executeUpdateReport("ALTER TABLE user ADD COLUMN projects VARCHAR(255)");
								// Every existing user is marked enabled; without this update the
								// new column would be NULL for them.
								db.executeUpdateReport("UPDATE user SET enabled = 1");

								// The System Administrator role stores its own name in its
								// permissions column, while the other four roles store
								// comma-separated permission names.
								String systemAdministrator = "System Administrator";
								String administrator = "Access Queries,Access Time Logs,Access Comments,Access Histories,Access Templates,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Access User Statuses,Create Queries,Create Issues,Create Templates,Create Projects,Create Iterations,Create Releases,Create Time Logs,Create Comments,Save Queries,Save Time Logs,Save Comments,Save Templates,Save Issues,Save Projects,Save Iterations,Save Releases,Save States,Edit Queries,Edit Templates,Edit Projects,Edit Iterations,Edit Releases,Edit Issue Details,Edit Issue Classification,Edit Issue Assignment,Edit Issue Completion,Delete Queries,Delete Issues,Delete Templates,Delete Projects,Delete Iterations,Delete Releases,Delete Time Logs,Delete Comments,Access Own Projects,Access Own Iterations,Access Own Releases,Access Own Queries,Access Own Time Logs,Access Own Issues,Create Own Time Logs,Create Own User Status,Save Own Time Logs,Save Own User Status,Save Own User,Edit Own Queries,Edit Own User Status,Edit Own Password,";
								String developer = "Access Time Logs,Access Comments,Access Histories,Access Templates,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Access User Statuses,Create Queries,Create Issues,Create Templates,Create Comments,Save Queries,Save Time Logs,Save Templates,Save Issues,Edit Queries,Edit Templates,Edit Issue Details,Edit Issue Classification,Edit Issue Assignment,Edit Issue Completion,Delete Queries,Delete Issues,Delete Templates,Delete Time Logs,Access Own Projects,Access Own Iterations,Access Own Releases,Access Own Queries,Access Own Time Logs,Access Own Issues,Create Own Time Logs,Create Own User Status,Save Own Time Logs,Save Own User Status,Save Own User,Edit Own Queries,Edit Own User Status,Edit Own Password";
								String limited = "Access Comments,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Create Issues,Create Comments";
								String viewOnly = "Access Time Logs,Access Comments,Access Histories,Access Templates,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Access User Statuses";

								// Ids and revisions are reserved as in earlier steps; each new
								// role id is kept as a RecordID so users can be pointed at it in
								// the conversion below.
								int id = reserveRecordID().getID();
								int revision = reserveRevisionNumber().getNumber();
								String insertIntoRole = "INSERT INTO role (id, permissions) VALUES ";
								String insertIntoRecord = "INSERT INTO record (id, revision, type, name, deleted, modified_date) VALUES ";
								// System Administrator
								db.executeUpdateReport(insertIntoRole + "("
										+ (++id) + ", '" + systemAdministrator + "')");
								db.executeUpdateReport(insertIntoRecord
										+ "(" + id + ", " + (++revision) + ", 'Role', 'System Administrator', 0, now())");
								RecordID systemAdministratorID = RecordID.getInstance(id);
								// Administrator
								db.executeUpdateReport(insertIntoRole + "("
										+ (++id) + ", '" + administrator + "')");
								db.executeUpdateReport(insertIntoRecord
										+ "(" + id + ", " + (++revision) + ", 'Role', 'Administrator', 0, now())");
								RecordID administratorID = RecordID.getInstance(id);
								// Developer
								db.executeUpdateReport(insertIntoRole + "("
										+ (++id) + ", '" + developer + "')");
								db.executeUpdateReport(insertIntoRecord
										+ "(" + id + ", " + (++revision) + ", 'Role', 'Developer', 0, now())");
								RecordID developerID = RecordID.getInstance(id);
								// Limited
								db.executeUpdateReport(insertIntoRole + "("
										+ (++id) + ", '" + limited + "')");
								db.executeUpdateReport(insertIntoRecord
										+ "(" + id + ", " + (++revision) + ", 'Role', 'Limited', 0, now())");
								RecordID limitedID = RecordID.getInstance(id);
								// View Only
								db.executeUpdateReport(insertIntoRole + "("
										+ (++id) + ", '" + viewOnly + "')");
								db.executeUpdateReport(insertIntoRecord
									+ "(" + id + ", " + (++revision) + ", 'Role', 'View Only', 0, now())");
								RecordID viewOnlyID = RecordID.getInstance(id);

								// convert users
								PreparedStatement update = db.prepareStatement(
									"UPDATE user SET roles = ? WHERE id = ?");
								// Users whose roles column is NULL are skipped and keep NULL.
								ResultSet rs = db.executeQuery("SELECT id, roles FROM user");
								while(rs.next())
								{
									int userID = rs.getInt("id");
									String roles = rs.getString("roles");

									if(roles != null)
									{
										// A set, so a user holding several old administrator roles
										// maps to the Administrator id only once; 'Issue
										// Administrator,Programmer' yields the Administrator and
										// Developer ids.
										HashSet<RecordID> roleIDs = new HashSet<RecordID>();

										// Matching is by substring, so any old role text that
										// contains one of these names counts as holding it.
										if(roles.contains("System Administrator"))
										{
											roleIDs.add(systemAdministratorID);
										}
										if(roles.contains("Issue Administrator"))
										{
											roleIDs.add(administratorID);
										}
										if(roles.contains("Project Administrator"))
										{
											roleIDs.add(administratorID);
										}
										if(roles.contains("Iteration Administrator"))
										{
											roleIDs.add(administratorID);
										}
										if(roles.contains("Release Administrator"))
										{
											roleIDs.add(administratorID);
										}
										if(roles.contains("Programmer"))
										{
											roleIDs.add(developerID);
										}
										if(roles.contains("View Only"))
										{
											roleIDs.add(viewOnlyID);
										}
										if(roles.contains("Limited"))
										{
											roleIDs.add(limitedID);
										}
										if(roles.contains("Demonstration"))
										{
											roleIDs.add(administratorID);
										}

										// store updated roles
										String text = "";
										String separator = "";
										// Ids are joined with commas in HashSet iteration order,
										// so their order in the stored text isn't fixed; a roles
										// value that matches none of the names is rewritten as
										// empty text.
										for(RecordID value : roleIDs)
										{
											text += separator + value.toString();
											separator = ",";
										}
										update.setString(1, text);
										update.setInt(2, userID);
										db.executeUpdate(update);
									}
								}
							}
						case 5: // data size updates
						{
							log.info("Updating database from version 5...");

							// project and iteration ids change from VARCHAR to BIGINT like the
							// other tables' ids, which requires their existing values to convert
							// to numbers.
							db.executeUpdateReport("ALTER TABLE project ALTER COLUMN id BIGINT");
							db.executeUpdateReport("ALTER TABLE iteration ALTER COLUMN id BIGINT");
							db.executeUpdateReport("ALTER TABLE record ALTER COLUMN name VARCHAR(2147483647)");
							db.executeUpdateReport("ALTER TABLE user ALTER COLUMN roles VARCHAR(2147483647)");
							db.executeUpdateReport("ALTER TABLE user ALTER COLUMN projects VARCHAR(2147483647)");
						}
						case 6: // notification support
						{
							log.info("Updating database from version 6...");
							// A subscription links one user to one record; the index on that pair
							// serves lookups by subscriber and record.
							db.executeUpdateReport(
								"CREATE TABLE subscription (id BIGINT NOT NULL, events VARCHAR(2147483647), user_id BIGINT NOT NULL, record_id BIGINT NOT NULL, PRIMARY KEY (id))");
							db.executeUpdateReport(
								"CREATE INDEX subscriber_index ON subscription (user_id, record_id)");
							db.executeUpdateReport(
								"CREATE TABLE notification (id BIGINT NOT NULL, message VARCHAR(2147483647), recipients VARCHAR(2147483647), sent BIT NOT NULL, PRIMARY KEY (id))");
							db.executeUpdateReport(
								"CREATE INDEX notification_index ON notification (sent)");
							// The version-6 tables start empty; only the index rebuild is
							// triggered for existing data.
							db.executeUpdateReport(
								"CREATE TABLE message_template (id BIGINT NOT NULL, subject VARCHAR(2147483647), content VARCHAR(2147483647), types VARCHAR(2147483647), events VARCHAR(2147483647), PRIMARY KEY (id))");

							log.info("Adding Lucene index...");

							// The rebuild itself happens after the switch, once every later
							// migration has run.
							updateLucene = true;
						}
						case 7: // attachment support
						{
							log.info("Updating database from version 7...");

							db.executeUpdateReport(
									"CREATE TABLE attachment (id BIGINT NOT NULL, description VARCHAR(2147483647), record_id BIGINT, data_id BIGINT, size BIGINT NOT NULL, mime_type VARCHAR(100), PRIMARY KEY (id))");
							db.executeUpdateReport("CREATE INDEX attachment_index ON attachment (record_id)");
							db.executeUpdateReport(
									"CREATE TABLE attachment_data (id BIGINT, data VARBINARY(2147483647), PRIMARY KEY (id))");
							// Creator and creation date move from the comment, history and time
							// tables onto the shared record row.
							db.executeUpdateReport("ALTER TABLE record ADD COLUMN created_by BIGINT");
							db.executeUpdateReport("ALTER TABLE record ADD COLUMN created_date DATETIME");

							// set creation property for existing records
							PreparedStatement update = db.prepareStatement(
									"UPDATE record SET created_by = ?, created_date = ? WHERE id = ?");
							// Queries run in this order, and a later one overwrites an earlier one
							// for the same record: first the record each 'Created' history entry
							// describes, then each comment, history and time row's own record.
							// time_date is a day only, so time records get midnight as their
							// creation time.
							String[] queries = new String[] {
									"SELECT record_id, user_id, log_date FROM history WHERE log_type = 'Created'",
									"SELECT id, user_id, comment_date FROM comment",
									"SELECT id, user_id, log_date FROM history",
									"SELECT id, user_id, time_date FROM time"
							};
							for(String queryString : queries)
							{
								ResultSet rs = db.executeQuery(queryString);
								while(rs.next())
								{
									int recordID = rs.getInt(1);
									int userID = rs.getInt(2);
									Timestamp date = rs.getTimestamp(3);

									update.setInt(1, userID);
									update.setTimestamp(2, date);
									update.setInt(3, recordID);
									db.executeUpdate(update);
								}
							}

							// Dropped only after the backfill loop has read them; time keeps its
							// date column and loses only its user id.
							db.executeUpdateReport("ALTER TABLE comment DROP COLUMN user_id");
							db.executeUpdateReport("ALTER TABLE comment DROP COLUMN comment_date");
							db.executeUpdateReport("ALTER TABLE history DROP COLUMN user_id");
							db.executeUpdateReport("ALTER TABLE history DROP COLUMN log_date");
							db.executeUpdateReport("ALTER TABLE time DROP COLUMN user_id");
						}
						case 8: // user license status
							{
								log.info("Updating database from version 8...");

								// BEFORE username only sets the column's position; existing users
								// get NULL.
								db.executeUpdateReport(
									"ALTER TABLE user ADD COLUMN license_status VARCHAR(2147483647) BEFORE username");
							}
						case 9: // report tables
							{
								log.info("Updating database from version 9...");

								db.executeUpdateReport(
									"CREATE TABLE report (id BIGINT NOT NULL, user_id BIGINT NOT NULL, sources VARCHAR(2147483647), inquiry_id BIGINT NOT NULL, time_span VARCHAR(25) NOT NULL, start_date DATE NULL, end_date DATE NULL, PRIMARY KEY (id))");
								// GROUPING is quoted because it is a reserved word in SQL.
								db.executeUpdateReport(
									"CREATE TABLE inquiry (id BIGINT NOT NULL, \"GROUPING\" VARCHAR(2147483647), inquiry_data VARCHAR(2147483647), PRIMARY KEY (id))");
							}
						case 10: // summary data support
						{
							log.info("Updating database from version 10...");

							// The four summary columns start NULL and are filled below for every
							// existing issue.
							db.executeUpdateReport("ALTER TABLE issue ADD summary_time_iteration bigint DEFAULT NULL");
							db.executeUpdateReport("ALTER TABLE issue ADD summary_time_total bigint DEFAULT NULL");
							db.executeUpdateReport("ALTER TABLE issue ADD summary_comment_count bigint DEFAULT NULL");
							db.executeUpdateReport("ALTER TABLE issue ADD summary_attachment_count bigint DEFAULT NULL");

							// compute values
							ResultSet rs = db.executeQuery("SELECT id FROM issue");
							while(rs.next())
							{
								int issueRecordID = rs.getInt("id");

								// Counts only comments and attachments whose own record isn't
								// marked deleted.
								int commentCount = db.executeNumberQuery(
										"SELECT count(*) FROM comment c, record r WHERE r.id = c.id AND r.deleted = 0 AND c.record_id = " + issueRecordID).intValue();
								int attachmentCount = db.executeNumberQuery(
										"SELECT count(*) FROM attachment a, record r WHERE r.id = a.id AND r.deleted = 0 AND a.record_id = " + issueRecordID).intValue();

								// get issue and subtask time info
								Integer summaryTotal = null;
								Integer summaryIteration = null;
								// Collects direct, non-deleted child issues only; children of
								// children aren't included. The issue itself is added first.
								ResultSet rs2 = db.executeQuery("SELECT i.id FROM issue i, record r WHERE r.id = i.id AND r.deleted = 0 AND i.parent_issue_id = " + issueRecordID);
								List<Integer> tasks = new ArrayList<>();
								tasks.add(issueRecordID);
								while(rs2.next())
								{
									tasks.add(rs2.getInt("id"));
								}
								// Issue 200 with 30 logged minutes and one child with 45 gives
								// summary_time_total 75. SUM over no rows is NULL, so an issue
								// with no time anywhere keeps NULL rather than 0.
								for(Integer timeIssueRecordID : tasks)
								{
									Number summarySubTotal = db.executeNumberQuery("SELECT sum(elapsed_time) FROM record AS r, time AS t WHERE t.issue_id = " + timeIssueRecordID + " AND t.id = r.id AND r.deleted = 0");
									if(summarySubTotal != null)
									{
										if(summaryTotal == null)
										{
											summaryTotal = 0;
										}
										summaryTotal += summarySubTotal.intValue();
									}

									// Counts time from the issue and its children only when logged
									// between the start and end dates of the parent issue's
									// iteration; an issue with no iteration matches no rows and
									// keeps NULL.
									Number summaryIterationSubTotal = db.executeNumberQuery("SELECT sum(elapsed_time) FROM record AS r, time AS t, issue AS s, iteration AS i " +
																								"WHERE r.id = t.id AND r.deleted = 0 AND t.issue_id = " +
														timeIssueRecordID + " AND t.time_date BETWEEN i.start_date AND i.end_date AND s.id = " + issueRecordID + " AND s.iteration_id = i.id");
									if(summaryIterationSubTotal != null)
									{
										if(summaryIteration == null)
										{
											summaryIteration = 0;
										}
										summaryIteration += summaryIterationSubTotal.intValue();
									}
								}

								// Built as literal SQL that writes the word null when no time was
								// found.
								db.executeUpdateReport("UPDATE issue SET summary_time_iteration = " +
										(summaryIteration != null ? Integer.toString(summaryIteration) : "null") +
										", summary_time_total = " +
										(summaryTotal != null ? Integer.toString(summaryTotal) : "null") +
										", summary_comment_count = " + commentCount +
										", summary_attachment_count = " + attachmentCount +
										" WHERE id = " + issueRecordID);
							}

							// move changed data to field
							db.executeUpdateReport("ALTER TABLE history ADD field varchar(100) DEFAULT '' NOT NULL");
							// field defaults to empty text; a row still at '' after the loop is
							// how the step below finds entries that weren't converted.
							db.executeUpdateReport("ALTER TABLE history ADD value VARCHAR(2147483647)");

							// The old log message is the history entry's record name, and log_type
							// decides which message patterns are tried.
							rs = db.executeQuery("SELECT r.id, r.name, h.log_type FROM history h, record r WHERE h.id = r.id");
							PreparedStatement updateHistory = db.prepareStatement("UPDATE history " +
									"SET field = ?, value = ? WHERE id = ?");

							// Dates are rewritten from the old day-only yyyy-MM-dd text into this
							// longer pattern and prefixed with 'Date:'.
							DateFormat historyDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
							DateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd");

							while(rs.next())
							{
								int historyId = rs.getInt(1);
								String log = rs.getString(2);
								String type = rs.getString(3);

								String field = null;
								String value = null;

								// Values are stored as 'Type:value' text such as 'Integer:3',
								// 'String:…' or 'Boolean:true'. Within one type several patterns
								// can match, and a later if overwrites field and value. Unset and
								// description-changed entries set field but leave value null.
								try
								{
									// Created and Initialized entries, like Deleted and
									// OwnerChanged below, get no field and are marked deleted
									// after the loop.
									if("Created".equals(type) || "Initialized".equals(type))
									{

									}
									else if("Modified".equals(type))
									{
										if(log.contains("Issue description changed."))
										{
											field = "issueDescription";
										}
										if(log.contains("Issue importance unassigned."))
										{
											field = "issueImportance";
										}
										if(log.contains("Issue importance changed to"))
										{
											field = "issueImportance";
											// The label is the quoted text in the log message; the
											// five labels map to 1 through 5, so 'Wanted' becomes
											// 'Integer:3'. An unknown label sets field but leaves
											// value null.
											String label = TextUtil.extractFromString(log, '\'');
											if("Maybe".equals(label))
											{
												value = "Integer:1";
											}
											else if("Would be nice".equals(label))
											{
												value = "Integer:2";
											}
											else if("Wanted".equals(label))
											{
												value = "Integer:3";
											}
											else if("Required".equals(label))
											{
												value = "Integer:4";
											}
											else if("Critical".equals(label))
											{
												value = "Integer:5";
											}
										}
										if(log.contains("Issue urgency unassigned."))
										{
											field = "issueUrgency";
										}
										if(log.contains("Issue urgency changed to"))
										{
											field = "issueUrgency";
											String label = TextUtil.extractFromString(log, '\'');
											if("Yesterday".equals(label))
											{
												// Urgency labels become the minimum date of the
												// matching Urgency constant, formatted with the
												// history pattern.
												value = "Date:" + historyDateFormat.format(Urgency.SOONEST.getMinDate());
											}
											else if("This month".equals(label))
											{
												value = "Date:" + historyDateFormat.format(Urgency.SOON.getMinDate());
											}
											else if("Three months".equals(label))
											{
												value = "Date:" + historyDateFormat.format(Urgency.NORMAL.getMinDate());
											}
											else if("Six months".equals(label))
											{
												value = "Date:" + historyDateFormat.format(Urgency.LATE.getMinDate());
											}
											else if("One year".equals(label))
											{
												value = "Date:" + historyDateFormat.format(Urgency.LATEST.getMinDate());
											}
										}
										if(log.contains("Issue project unassigned."))
										{
											field = "issueProjectID";
										}
										if(log.contains("Issue project changed to"))
										{
											field = "issueProjectID";
											// The named project is looked up by record name among
											// Project, Component and Product records; when none is
											// found value stays null.
											Number projectID = db.executeNumberQuery(
													"SELECT id FROM record WHERE name = ? AND type IN (?, ?, ?)", new Object[] {
													TextUtil.extractFromString(log, '\''), "Project", "Component", "Product" });
											value = (projectID != null ? "Integer:" + projectID : null);
										}
										if(log.contains("Project description changed."))
										{
											field = "projectDescription";
										}
										if(log.contains("Project priority unassigned."))
										{
											field = "projectPriority";
										}
										if(log.contains("Project priority changed to"))
										{
											field = "projectPriority";
											String label = TextUtil.extractFromString(log, '\'');
											if("Maybe".equals(label))
											{
												value = "Integer:1";
											}
											else if("Would be nice".equals(label))
											{
												value = "Integer:2";
											}
											else if("Wanted".equals(label))
											{
												value = "Integer:3";
											}
											else if("Required".equals(label))
											{
												value = "Integer:4";
											}
											else if("Critical".equals(label))
											{
												value = "Integer:5";
											}
										}
										if(log.contains("Parent project unset."))
										{
											field = "projectParentID";
										}
										if(log.contains("Parent project changed to"))
										{
											field = "projectParentID";
											Number projectID = db.executeNumberQuery(
													"SELECT id FROM record WHERE name = ? AND type IN (?, ?, ?)", new Object[] {
													TextUtil.extractFromString(log, '\''), "Project", "Component", "Product" });
											value = (projectID != null ? "Integer:" + projectID : null);
										}
										if(log.contains("Project due date unassigned."))
										{
											field = "projectDueDate";
										}
										if(log.contains("Project due date changed to"))
										{
											field = "projectDueDate";
											// The date text is taken with the markers 'set to '
											// and '.' and parsed with the day-only pattern before
											// reformatting.
											value = "Date:" + historyDateFormat.format(oldDateFormat.parse(
													TextUtil.extractFromString(log, "set to ", ".")));
										}
										if(log.contains("Defect severity has been unset."))
										{
											field = "issueSeverity";
										}
										if(log.contains("Defect severity has been set to"))
										{
											field = "issueSeverity";
											String label = TextUtil.extractFromString(log, '\'');
											if("No Effect".equals(label))
											{
												value = "Integer:1";
											}
											else if("Minor".equals(label))
											{
												value = "Integer:2";
											}
											else if("Major".equals(label))
											{
												value = "Integer:3";
											}
											else if("Sever".equals(label))
											{
												value = "Integer:4";
											}
											else if("Catastrophic".equals(label))
											{
												value = "Integer:5";
											}
										}
										if(log.contains("Defect frequency has been unset."))
										{
											field = "issueFrequency";
										}
										// Frequency labels follow the same 1-to-5 scale as
										// severity and importance, from Rare to Constant.
										if(log.contains("Defect frequency has been set to"))
										{
											field = "issueFrequency";
											String label = TextUtil.extractFromString(log, '\'');
											if("Rare".equals(label))
											{
												value = "Integer:1";
											}
											else if("Infrequent".equals(label))
											{
												value = "Integer:2";
											}
											else if("Sometimes".equals(label))
											{
												value = "Integer:3";
											}
											else if("Frequent".equals(label))
											{
												value = "Integer:4";
											}
											else if("Constant".equals(label))
											{
												value = "Integer:5";
											}
										}
										if(log.contains("Release description changed."))
										{
											field = "releaseDescription";
										}
										if(log.contains("Planned release date unset."))
										{
											field = "releasePlannedDate";
										}
										if(log.contains("Planned release date changed to"))
										{
											field = "releasePlannedDate";
											value = "Date:" + historyDateFormat.format(oldDateFormat.parse(
													TextUtil.extractFromString(log, "set to ", ".")));
										}
										if(log.contains("Release project unset."))
										{
											field = "releaseProjectID";
										}
										if(log.contains("Release project changed to"))
										{
											field = "releaseProjectID";
											Number projectID = db.executeNumberQuery(
													"SELECT id FROM record WHERE name = ? AND type IN (?, ?, ?)", new Object[] {
													TextUtil.extractFromString(log, '\''), "Project", "Component", "Product" });
											value = (projectID != null ? "Integer:" + projectID : null);
										}
										if(log.contains("Release date unset."))
										{
											field = "releaseReleaseDate";
										}
										if(log.contains("Release date changed to"))
										{
											field = "releaseReleaseDate";
											value = "Date:" + historyDateFormat.format(oldDateFormat.parse(
													TextUtil.extractFromString(log, "set to ", ".")));
										}
										if(log.contains("Iteration start date has been set to"))
										{
											field = "iterationStartDate";
											value = "Date:" + historyDateFormat.format(oldDateFormat.parse(
													TextUtil.extractFromString(log, "set to ", ".")));
										}
										if(log.contains("Iteration end date has been set to"))
										{
											field = "iterationEndDate";
											value = "Date:" + historyDateFormat.format(oldDateFormat.parse(
													TextUtil.extractFromString(log, "set to ", ".")));
										}
										if(log.contains("Username changed to"))
										{
											field = "userUsername";
											// User detail changes keep the quoted new text as a
											// String value.
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
										if(log.contains("Cell phone number changed to"))
										{
											field = "userCell";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
										if(log.contains("Email address changed to"))
										{
											field = "userEmail";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
										if(log.contains("Instant messenger changed to"))
										{
											field = "userInstantMessenger";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
										if(log.contains("Phone number changed to"))
										{
											field = "userPhone";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
										if(log.contains("Iteration release unset."))
										{
											field = "iterationReleaseID";
										}
										if(log.contains("Iteration release changed to"))
										{
											field = "iterationReleaseID";
											// Releases, iterations and users are looked up by
											// record name in the same way, each restricted to its
											// own record type.
											Number releaseID = db.executeNumberQuery(
													"SELECT id FROM record WHERE name = ? AND type IN (?)", new Object[] {
													TextUtil.extractFromString(log, '\''), "Release" });
											value = (releaseID != null ? "Integer:" + releaseID : null);
										}
										if(log.contains("Record name changed to"))
										{
											field = "name";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
										if(log.contains("Record type changed to"))
										{
											field = "type";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
									}
									else if("Estimate".equals(type))
									{
										if(log.contains("Issue time estimate has been unset."))
										{
											field = "issueTimeEstimate";
										}
										if(log.contains("Issue time estimate has been set to"))
										{
											field = "issueTimeEstimate";
											// The estimate is the number between 'set to ' and '
											// minutes.', stored as an Integer value in minutes.
											value = "Integer:" + TextUtil.extractFromString(log, "set to ", " minutes.");
										}
									}
									else if("Planned".equals(type))
									{
										if(log.contains("Issue iteration changed to"))
										{
											field = "issueIterationID";
											Number iterationID = db.executeNumberQuery(
													"SELECT id FROM record WHERE name = ? AND type IN (?)", new Object[] {
													TextUtil.extractFromString(log, '\''), "Iteration" });
											value = (iterationID != null ? "Integer:" + iterationID : null);
										}
									}
									else if("Unplanned".equals(type))
									{
										if(log.contains("Issue iteration unassigned."))
										{
											field = "issueIterationID";
										}
									}
									else if("Assigned".equals(type))
									{
										if(log.contains("Issue owner changed to"))
										{
											field = "issueUserID";
											Number userID = db.executeNumberQuery(
													"SELECT id FROM record WHERE name = ? AND type IN (?)", new Object[] {
													TextUtil.extractFromString(log, '\''), "User" });
											value = (userID != null ? "Integer:" + userID : null);
										}
									}
									else if("Unassigned".equals(type))
									{
										if(log.contains("Issue owner unassigned."))
										{
											field = "issueUserID";
										}
									}
									else if("Tested".equals(type))
									{
										if(log.contains("Issue has been tested/verified."))
										{
											// Tested, opened, closed, started and finished entries
											// all become Boolean flag values on the matching
											// field.
											field = "issueUnitTested";
											value = "Boolean:" + Boolean.TRUE;
										}
									}
									else if("Untested".equals(type))
									{
										if(log.contains("Issue marked as untested/not verified."))
										{
											field = "issueUnitTested";
											value = "Boolean:" + Boolean.FALSE;
										}
									}
									else if("Opened".equals(type))
									{
										if(log.contains("Issue has been opened."))
										{
											field = "issueClosed";
											value = "Boolean:" + Boolean.FALSE;
										}
									}
									else if("Closed".equals(type))
									{
										if(log.contains("Issue has been closed."))
										{
											field = "issueClosed";
											value = "Boolean:" + Boolean.TRUE;
										}
									}
									else if("Started".equals(type))
									{
										if(log.contains("Iteration has been started."))
										{
											field = "iterationStarted";
											value = "Boolean:" + Boolean.TRUE;
										}
									}
									else if("Unstarted".equals(type))
									{
										if(log.contains("Iteration has been marked unstarted."))
										{
											field = "iterationStarted";
											value = "Boolean:" + Boolean.FALSE;
										}
									}
									else if("Finished".equals(type))
									{
										if(log.contains("Iteration has been finished."))
										{
											field = "iterationFinished";
											value = "Boolean:" + Boolean.TRUE;
										}
									}
									else if("Unfinished".equals(type))
									{
										if(log.contains("Iteration has been marked unfinished."))
										{
											field = "iterationFinished";
											value = "Boolean:" + Boolean.FALSE;
										}
									}
									else if("Deleted".equals(type))
									{

									}
									else if("StateChanged".equals(type))
									{
										// State names are stored as text, not as state record ids.
										if(log.contains("Project state changed to"))
										{
											field = "projectState";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
										if(log.contains("Issue state changed to"))
										{
											field = "issueState";
											value = "String:" + TextUtil.extractFromString(log, '\'');
										}
									}
									else if("OwnerChanged".equals(type))
									{
									}
								}
								catch(Throwable e)
								{
									// entries that can't be parsed are left unconverted
								}

								// Rows without a field keep the '' default and are picked up by
								// the deleted-marking step below.
								if(field != null)
								{
									updateHistory.setString(1, field);
									updateHistory.setString(2, value);
									updateHistory.setInt(3, historyId);
									db.executeUpdate(updateHistory);
								}
							}

							// log_type is dropped once every row has been classified.
							db.executeUpdateReport("ALTER TABLE history DROP COLUMN log_type");

							// Reads revision counter R, advances it to R + 1 and gives every
							// History record revision R; with R = 500 the counter becomes 501 and
							// each history record gets 500.
							Number historyRevision = db.executeNumberQuery("SELECT revision_sequence FROM sequence");
							db.executeUpdateReport("UPDATE sequence SET revision_sequence = " +
								(historyRevision.longValue() + 1));

							// mark unconverted history records as deleted
							db.executeUpdate("UPDATE record r SET deleted = 1 WHERE r.id IN (" +
								"SELECT r.id FROM record r, history h " +
								"WHERE r.id = h.id AND h.field = '')");
							db.executeUpdate("UPDATE record r SET revision = " + historyRevision +
								" WHERE type = 'History'");

							// update states
							int id = reserveRecordID().getID();
							int revision = reserveRevisionNumber().getNumber();

							String insertIntoIssueState = "INSERT INTO state (id, record_type, purpose, next_states) VALUES ";
							String insertIntoRecord = "INSERT INTO record (id, revision, type, name, deleted, modified_date) VALUES ";
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Organization', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Prepare', 0, now())");
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id) + ", 'Organization', 'OPEN', 'Prepare,Closed')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Organization', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Closed', 0, now())");

							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Impediment', 'PREPARE', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Prepare', 0, now())");
							db
									.executeUpdateReport(insertIntoIssueState + "("
											+ (++id) + ", 'Impediment', 'OPEN', 'Prepare,Resolved')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Open', 0, now())");
							db.executeUpdateReport(insertIntoIssueState + "("
									+ (++id) + ", 'Impediment', 'RESOLVED', 'Open')");
							db.executeUpdateReport(insertIntoRecord + "("
									+ id + ", " + (++revision) + ", 'State', 'Resolved', 0, now())");

							// Writes both counters back so that later reservations start past
							// these states.
							db.executeUpdateReport("UPDATE sequence SET id_sequence = "
									+ id + ", revision_sequence = " + revision);

							// schema updates
							db.executeUpdateReport("ALTER TABLE issue ADD release_id BIGINT default NULL BEFORE iteration_id");
							db.executeUpdateReport("ALTER TABLE issue ADD dependencies VARCHAR(2147483647) BEFORE urgency");
							db.executeUpdateReport("ALTER TABLE project ADD dependencies VARCHAR(2147483647) BEFORE priority");
							db.executeUpdateReport("ALTER TABLE project ADD user_id BIGINT default NULL BEFORE description");
							db.executeUpdateReport("ALTER TABLE project ADD closed BIT DEFAULT 0 NOT NULL BEFORE state");
							db.executeUpdateReport("ALTER TABLE iteration ADD description VARCHAR(2147483647) BEFORE end_date");
							db.executeUpdateReport("ALTER TABLE iteration ADD project_id BIGINT default NULL BEFORE release_id");
							// custom_data holds name/value pairs per record with no primary key,
							// indexed on each column for lookups by record, name or value.
							db.executeUpdateReport("CREATE TABLE custom_data (record_id BIGINT NOT NULL, name VARCHAR(100) NOT NULL, value VARCHAR(255) NOT NULL)");
							db.executeUpdateReport("CREATE INDEX record_idx ON custom_data (record_id)");
							db.executeUpdateReport("CREATE INDEX name_idx ON custom_data (name)");
							db.executeUpdateReport("CREATE INDEX value_idx ON custom_data (value)");

							// Only this last migration sets the new version, so any start from 0
							// to 10 ends here at 11.
							dbVersion = 11;
						}
						{
							// set new version
							log.info("Finished updates.  Setting database to version " + dbVersion + "...");

							// These unlabelled blocks follow case 10 and are reached only by
							// falling through from it, so the version row is written once, after
							// the whole chain has run.
							db.executeUpdateReport("UPDATE syrelor_config SET schema_version = " + dbVersion);
						}
						{
							log.info("Database is up to date.");
						}
						// Version 11 and any unknown version land here and change nothing; the
						// check after the switch then rejects anything but 11.
						case 11:
						default: // current or unknown version, nothing to update
						{

						}
					}
				}

				// Unless a migration asked for a rebuild, the index table is probed; only an error
				// whose message contains 'not found' triggers one, while other errors are logged
				// at debug level and ignored.
				if(!updateLucene)
				{
					// check lucene structures
					try
					{
						db.executeQuery("SELECT * FROM lucene_index LIMIT 1");
					}
					catch(SQLException e)
					{
						log.debug(e.getMessage());
						if(e.getMessage().indexOf("not found") != -1)
						{
							updateLucene = true;
						}
					}
				}

				if(updateLucene)
				{
					// A short-lived indexer with the same settings as the constructor's resets the
					// index and is closed before the constructor creates its own long-lived one.
					JdbcDirectorySettings settings = new JdbcDirectorySettings();
					settings.setLockClass(PhantomReadLock.class);
					JdbcDirectory directory = new JdbcDirectory(hsqlDataSource, new HSQLDialect(), settings,
							"lucene_index");
					TrackerFullTextIndexer indexer = new GenericFullTextIndexer(directory, this);
					indexer.resetIndex();
					indexer.close();
				}

				// Must equal the version that case 10 sets; adding a migration means raising both
				// and adding its case before case 11.
				int expectedDbVersion = 11;
				if(dbVersion != expectedDbVersion)
				{
					throw new PersistenceVersionException("The HSQL database schema version (" + dbVersion
							+ ") is out of sync with the expected schema version (" + expectedDbVersion + ").");
				}
			}
		}
		catch(IOException e)
		{
			// I/O failures, such as one from the index reset, are logged as fatal and surfaced to
			// the constructor's caller as ConnectException.
			log.fatal("The automatic database update failed.", e);

			throw new ConnectException("The database update failed.  The database may ");
		}
		catch(SQLException e)
		{
			// Any SQL failure during migration prints a stack trace and ends the JVM with status
			// 1, so callers never receive it as an exception; the registered shutdown hook then
			// runs close.
			new RuntimeException("The automatic database update failed.  Must halt.", e).printStackTrace();

			System.exit(1);
		}
		finally
		{
			// Releases the provider on the normal path and on the exception paths that return to
			// the caller.
			db.dispose();
		}
	}

	/**
	 * Calls close when the JVM shuts down, including after the System.exit in
	 * updateDatabaseSchema; because close is synchronized and checks the data source for null, it
	 * also copes with an earlier explicit close.
	 */
	private Thread shutdownHook = new Thread(new Runnable()
	{
		public void run()
		{
			close();
		}
	});
}
