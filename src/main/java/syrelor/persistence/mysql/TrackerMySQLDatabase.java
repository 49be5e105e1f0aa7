/*
 * Opens a MySQL/MariaDB back-end in one constructor pass. It first connects to the server without
 * naming a database and creates the named one with utf8mb4, then builds a DBCP connection pool on
 * that database and keeps it as the DataSource shared by everything that follows. Next it probes
 * syrelor_config; a failed probe leads to running every SCHEMA statement in order, and the stored
 * version is then read back and compared with SCHEMA_VERSION. Last it puts the Lucene full-text
 * index in the lucene_index table over the same pool and resets that index only when this run
 * created the schema.
 */
package syrelor.persistence.mysql;

import syrelor.server.persistence.DatabaseResourceProvider;
import syrelor.server.persistence.GenericFullTextIndexer;
import syrelor.server.persistence.GenericSQLDatabase;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerFullTextIndexer;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
import org.apache.lucene.store.jdbc.dialect.MySQLDialect;
import org.apache.lucene.store.jdbc.lock.PhantomReadLock;

/**
 * SyreLor simple tasks and issue tracking program.
 * MySQL/MariaDB persistence: a pool of connections to the named database (created when missing), back-quoted
 * identifiers, the current schema created on an empty database and the full-text index in a JDBC Lucene table.
 */
public class TrackerMySQLDatabase extends GenericSQLDatabase
{
	/** Schema version of the tables below; the same as the HSQL back-end's current version. */
	private static final int SCHEMA_VERSION = 11;

	/**
	 * Runs in array order on an empty database. The config and sequence tables each get their
	 * single row right after their CREATE, so the version check that follows creation finds
	 * SCHEMA_VERSION. The sequence row starts id_sequence and issue_id_sequence at 100 and
	 * revision_sequence at 0. Names such as option, value, user, release and grouping are
	 * back-quoted, the same quote the constructor sets as delimiters.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE syrelor_config (schema_version INT NOT NULL)",
		"INSERT INTO syrelor_config (schema_version) VALUES (" + SCHEMA_VERSION + ")",
		"CREATE TABLE sequence (id_sequence BIGINT NOT NULL, issue_id_sequence BIGINT NOT NULL, revision_sequence BIGINT NOT NULL)",
		"INSERT INTO sequence (id_sequence, issue_id_sequence, revision_sequence) VALUES (100, 100, 0)",
		"CREATE TABLE system_configuration (`option` VARCHAR(255) NOT NULL, `value` VARCHAR(255) NOT NULL)",
		"CREATE TABLE custom_data (record_id BIGINT NOT NULL, name VARCHAR(100) NOT NULL, `value` VARCHAR(255) NOT NULL, INDEX (record_id), INDEX (name), INDEX (`value`))",
		"CREATE TABLE record (id BIGINT NOT NULL, type VARCHAR(100) NOT NULL, deleted BOOLEAN NOT NULL, created_by BIGINT, created_date DATETIME(3), modified_date DATETIME(3) NOT NULL, revision BIGINT NOT NULL, name LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE comment (id BIGINT NOT NULL, content LONGTEXT NOT NULL, record_id BIGINT, PRIMARY KEY (id))",
		"CREATE TABLE history (id BIGINT NOT NULL, record_id BIGINT NOT NULL, field VARCHAR(100) NOT NULL DEFAULT '', `value` LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE attachment (id BIGINT NOT NULL, description LONGTEXT, record_id BIGINT, data_id BIGINT, size BIGINT NOT NULL, mime_type VARCHAR(100), PRIMARY KEY (id), INDEX (record_id))",
		"CREATE TABLE attachment_data (id BIGINT NOT NULL, data LONGBLOB, PRIMARY KEY (id))",
		"CREATE TABLE subscription (id BIGINT NOT NULL, events LONGTEXT, user_id BIGINT NOT NULL, record_id BIGINT NOT NULL, PRIMARY KEY (id), INDEX (user_id, record_id))",
		"CREATE TABLE notification (id BIGINT NOT NULL, message LONGTEXT, recipients LONGTEXT, sent BOOLEAN NOT NULL, PRIMARY KEY (id), INDEX (sent))",
		"CREATE TABLE message_template (id BIGINT NOT NULL, subject LONGTEXT, content LONGTEXT, types LONGTEXT, events LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE role (id BIGINT NOT NULL, permissions LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE time (id BIGINT NOT NULL, elapsed_time BIGINT NOT NULL, time_date DATE, start_time BIGINT, end_time BIGINT, issue_id BIGINT, paired BOOLEAN NOT NULL, PRIMARY KEY (id))",
		"CREATE TABLE `user` (id BIGINT NOT NULL, enabled BOOLEAN, license VARCHAR(255), license_status LONGTEXT, username VARCHAR(100) NOT NULL, password_hash VARCHAR(50), phone VARCHAR(100), cell VARCHAR(100), email VARCHAR(100), instant_messenger VARCHAR(255), roles LONGTEXT, projects LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE user_status (id BIGINT NOT NULL, user_id BIGINT NOT NULL, active_job_id BIGINT, message LONGTEXT, activity_message LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE project (id BIGINT NOT NULL, user_id BIGINT, description LONGTEXT, time_estimate INT, closed BOOLEAN NOT NULL DEFAULT 0, state VARCHAR(100) NOT NULL, dependencies LONGTEXT, priority INT, due_date DATE, parent_project_id BIGINT, PRIMARY KEY (id))",
		"CREATE TABLE `release` (id BIGINT NOT NULL, description LONGTEXT, project_id BIGINT, planned_date DATE, release_date DATE, PRIMARY KEY (id))",
		"CREATE TABLE iteration (id BIGINT NOT NULL, start_date DATE NOT NULL, description LONGTEXT, end_date DATE NOT NULL, project_id BIGINT, release_id BIGINT, started BOOLEAN NOT NULL, finished BOOLEAN NOT NULL, PRIMARY KEY (id))",
		"CREATE TABLE iteration_stats (id BIGINT NOT NULL, iteration_id BIGINT NOT NULL, date DATE NOT NULL, actual_time INT, estimate_time INT, complete_time INT, issues LONGTEXT, tested LONGTEXT, verified LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE issue (id BIGINT NOT NULL, issue_id BIGINT NOT NULL, parent_issue_id BIGINT, description LONGTEXT, state VARCHAR(100) NOT NULL, importance INT, dependencies LONGTEXT, urgency DATE, severity INT, frequency INT, user_id BIGINT, release_id BIGINT, iteration_id BIGINT, project_id BIGINT, time_estimate INT, tested_verified BOOLEAN NOT NULL, closed BOOLEAN NOT NULL, summary_time_iteration BIGINT, summary_time_total BIGINT, summary_comment_count BIGINT, summary_attachment_count BIGINT, PRIMARY KEY (id))",
		"CREATE TABLE state (id BIGINT NOT NULL, record_type VARCHAR(100) NOT NULL, purpose VARCHAR(25) NOT NULL, next_states LONGTEXT NOT NULL, PRIMARY KEY (id))",
		"CREATE TABLE template (id BIGINT NOT NULL, description LONGTEXT, project_id BIGINT, issue_type VARCHAR(100), PRIMARY KEY (id))",
		"CREATE TABLE query (id BIGINT NOT NULL, user_id BIGINT, search_text LONGTEXT, project_ids LONGTEXT, iteration_ids LONGTEXT, user_ids LONGTEXT, states LONGTEXT, importances LONGTEXT, urgencies LONGTEXT, types LONGTEXT, PRIMARY KEY (id))",
		"CREATE TABLE report (id BIGINT NOT NULL, user_id BIGINT NOT NULL, sources LONGTEXT, inquiry_id BIGINT NOT NULL, time_span VARCHAR(25) NOT NULL, start_date DATE, end_date DATE, PRIMARY KEY (id))",
		"CREATE TABLE inquiry (id BIGINT NOT NULL, `grouping` LONGTEXT, inquiry_data LONGTEXT, PRIMARY KEY (id))",
	};

	private Log log = LogFactoryImpl.getLog(getClass());
	/**
	 * Set once in the constructor and shared by the version check, the Lucene directory and every
	 * provider returned by getDatabaseResourceProvider.
	 */
	private DataSource mysqlDataSource;

	/**
	 * Runs the whole constructor, so a call may create the database and schema. It throws
	 * ConnectException on SQL or index trouble and PersistenceVersionException when the stored
	 * schema version differs from SCHEMA_VERSION.
	 */
	public static TrackerMySQLDatabase instantiateTrackerMYSQLDatabase(boolean updatePersistenceVersion, String dbUser,
			String dbPassword, String dbURL, String dbName, int maxConnections) throws ConnectException, PersistenceVersionException
	{
		return new TrackerMySQLDatabase(updatePersistenceVersion, dbUser, dbPassword, dbURL, dbName, maxConnections);
	}

	/**
	 * Gives a new provider on each call; all of them share the one pool.
	 */
	public DatabaseResourceProvider getDatabaseResourceProvider()
	{
		return new DatabaseResourceProvider(this.mysqlDataSource);
	}

	protected TrackerMySQLDatabase(boolean updatePersistenceVersion, String dbUser, String dbPassword, String dbURL,
			String dbName, int maxConnections) throws ConnectException, PersistenceVersionException
	{
		// create the database when missing
		try (Connection connection = DriverManager.getConnection(dbURL + "/", dbUser, dbPassword);
				Statement statement = connection.createStatement())
		{
			// The connection URL stops at the server (dbURL + "/") because the database may not
			// exist yet, and IF NOT EXISTS makes reopening an existing one a no-op. For example,
			// dbName tracker runs CREATE DATABASE IF NOT EXISTS `tracker` CHARACTER SET utf8mb4.
			statement.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + dbName + "` CHARACTER SET utf8mb4");
		}
		catch (SQLException e)
		{
			// Any SQL failure at this step, such as refused credentials, reaches the caller as
			// ConnectException carrying the driver's message.
			throw new ConnectException("Cannot open the MySQL database " + dbName + ": " + e.getMessage());
		}

		GenericObjectPool connectionPool = new GenericObjectPool();
		// maxConnections caps how many pooled connections are lent out at once.
		connectionPool.setMaxActive(maxConnections);
		// the Lucene JDBC directory reads its blobs by locator, which the driver emulates on request
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
				dbURL + "/" + dbName + "?emulateLocators=true", dbUser, dbPassword);
		// registers itself as the object factory of the pool
		new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true);
		// The poolable factory was given no validation query, read-only off and auto-commit on, so
		// each SCHEMA statement and each query commits by itself. The data source borrows from and
		// returns to connectionPool.
		this.mysqlDataSource = new PoolingDataSource(connectionPool);

		// Both the opening and the closing delimiter handed to the generic SQL layer are the MySQL
		// back quote.
		this.setDelimiters("`", "`");

		// Records whether this run built the schema, so that only a new database gets its
		// full-text index reset.
		boolean created = false;
		// This provider serves only the version check; the finally block disposes of it whatever
		// the outcome.
		DatabaseResourceProvider db = new DatabaseResourceProvider(this.mysqlDataSource);
		try
		{
			try
			{
				// The result of this probe is dropped; only whether the query throws matters.
				db.executeQuery("SELECT schema_version FROM syrelor_config");
			}
			catch (SQLException e)
			{
				// means there aren't any tables yet, so create the current schema
				log.info("Creating the database schema: " + e.getMessage());
				for (String statement : SCHEMA) db.executeUpdateReport(statement);
				created = true;
			}
			// Runs after both branches, so a freshly created schema is checked too. With no row
			// the version reads as -1, which never matches. A database holding version 10, for
			// example, throws PersistenceVersionException naming 10 and 11.
			ResultSet resultSet = db.executeQuery("SELECT schema_version FROM syrelor_config");
			int dbVersion = resultSet.next() ? resultSet.getInt(1) : -1;
			if (dbVersion != SCHEMA_VERSION)
			{
				throw new PersistenceVersionException("The MySQL database schema version (" + dbVersion
						+ ") is out of sync with the expected schema version (" + SCHEMA_VERSION + ").");
			}
		}
		catch (SQLException e)
		{
			// SQL failures from the probe-after-creation path become ConnectException with the
			// bare message. PersistenceVersionException is not caught here and passes through to
			// the caller.
			throw new ConnectException(e.getMessage());
		}
		finally
		{
			db.dispose();
		}

		JdbcDirectorySettings settings = new JdbcDirectorySettings();
		settings.setLockClass(PhantomReadLock.class);
		// The index is stored in the lucene_index table of this same database and is reached
		// through the same pool.
		JdbcDirectory directory = new JdbcDirectory(this.mysqlDataSource, new MySQLDialect(), settings, "lucene_index");
		TrackerFullTextIndexer indexer = new GenericFullTextIndexer(directory, this);
		try
		{
			// Only a database whose schema was created in this run gets a fresh index; an existing
			// database keeps its index as it is.
			if (created) indexer.resetIndex();
		}
		catch (IOException e)
		{
			throw new ConnectException("Cannot create the full-text index: " + e.getMessage());
		}
		// Installed last, once the version check and any index reset have succeeded.
		this.setIndexer(indexer);
	}
}
