/*
 * Connects the tracker's persistence layer to a SQL Server database through one pooled DataSource.
 * When the database or its tables are missing, it creates them. It then migrates the schema to the
 * version the code expects and attaches a Lucene full-text index stored in a table of the same
 * database. The constructor works in a fixed order: build the pool, make sure the database exists
 * (creating it through a second pool opened without a database name), create every table if
 * syrelor_config cannot be read, run updateDatabaseSchema, and finally build the indexer.
 * updateDatabaseSchema reads schema_version and runs the migration cases from that version upward;
 * case 0 falls through into case 1, so a new database goes from version 0 to 2 in one run. The
 * pooled DataSource is shared by every DatabaseResourceProvider the class builds and by the
 * JdbcDirectory behind the index.
 */
package syrelor.persistence.sqlserver;

import syrelor.data.record.Urgency;
import syrelor.server.persistence.DatabaseResourceProvider;
import syrelor.server.persistence.GenericFullTextIndexer;
import syrelor.server.persistence.GenericSQLDatabase;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerFullTextIndexer;
import syrelor.util.TextUtil;

import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.apache.lucene.store.jdbc.dialect.SQLServerDialect;
import org.apache.lucene.store.jdbc.lock.PhantomReadLock;

/**
 * SQL Server flavour of GenericSQLDatabase; an instance is fully usable only after its constructor
 * has created or migrated the schema and registered the full-text indexer with setIndexer.
 */
public class TrackerSQLServerDatabase extends GenericSQLDatabase
{
	/**
	 * Per-instance logger keyed to the runtime class, so a subclass logs under its own name; the
	 * migration writes its progress messages here at info level.
	 */
	private Log log = LogFactoryImpl.getLog(this.getClass());
	/**
	 * Assigned once in the constructor before any other database step; the table creation, the
	 * schema migration, getDatabaseResourceProvider and the Lucene JdbcDirectory all draw
	 * connections from this one pool, capped at maxConnections active connections.
	 */
	private DataSource sqlserverDataSource;

	/**
	 * Only forwards to the protected constructor, so all database work (creating the database,
	 * creating tables, migrating, setting up the index) happens during this call. It can throw
	 * ConnectException when table creation fails and PersistenceVersionException when the schema
	 * does not end at version 2.
	 */
	public static TrackerSQLServerDatabase instantiateTrackerSQLServerDatabase(
			boolean updatePersistenceVersion, String dbUser, String dbPassword,
			String dbURL, String database, int maxConnections) throws ConnectException,
			PersistenceVersionException
	{
		return new TrackerSQLServerDatabase(updatePersistenceVersion, dbUser, dbPassword, dbURL, database, maxConnections);
	}

	/**
	 * Returns the pool object itself, so callers share its connections and its maxConnections
	 * limit with this instance.
	 */
	protected DataSource getSQLServerDataSource()
	{
		return this.sqlserverDataSource;
	}

	/**
	 * Builds a new provider on each call, wrapping the shared pool; within this class the provider
	 * used for migration is released with dispose() once it is done.
	 */
	public DatabaseResourceProvider getDatabaseResourceProvider()
	{
		return new DatabaseResourceProvider(this.sqlserverDataSource);
	}

	/**
	 * Runs every setup step in order; each later step relies on the earlier ones, for example the
	 * migration needs the tables, and the indexer is built only after the migration may have reset
	 * the lucene_index table.
	 */
	protected TrackerSQLServerDatabase(boolean updatePersistenceVersion, String dbUser,
			String dbPassword, String dbURL, String database, int maxConnections)
			throws ConnectException, PersistenceVersionException
	{
		try
		{
			// Loading the driver class lets DriverManager resolve the SQL Server JDBC URL used by
			// both pools below; a missing driver ends construction with an unchecked
			// RuntimeException, not a ConnectException.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		}
		catch (ClassNotFoundException ex)
		{
			throw new RuntimeException(ex);
		}

		//create connections
		GenericObjectPool connectionPool = new GenericObjectPool();
		//Max active connections
		connectionPool.setMaxActive(maxConnections);
		String connectURI = dbURL + ";databaseName=" + database + ";user=" + dbUser
				+ ";password=" + dbPassword;
		// The credentials are also handed to DriverManager separately, alongside the copies inside
		// the URL.
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
				connectURI, dbUser, dbPassword);
		// registers itself as the object factory of the pool
		new PoolableConnectionFactory(
				connectionFactory, connectionPool, null, null, false, true);
		// Wraps the pool as a standard DataSource; the catch below expects the first real
		// connection to be made when a DatabaseResourceProvider is built, which is where a missing
		// database shows up.
		this.sqlserverDataSource = new PoolingDataSource(connectionPool);

		// set seperators
		this.setDelimiters("\"", "\"");

		// Stays null only if building the provider throws; after the try/catch it holds a provider
		// on the target database, either from the first attempt or from the retry after CREATE
		// DATABASE.
		DatabaseResourceProvider db = null;
		try
		{
			db = new DatabaseResourceProvider(this.sqlserverDataSource);
		}
		catch (RuntimeException e)
		{
			// Only a failure whose message contains "Cannot open database" is treated as a missing
			// database; any other RuntimeException, including one with a null message, is rethrown
			// unchanged.
			if (e.getMessage() == null || e.getMessage().indexOf("Cannot open database") == -1)
				throw e;
			// Recovery path: a second pool whose URL leaves out databaseName connects to the
			// login's default database, where CREATE DATABASE can run without the target existing.
			if (e.getMessage().indexOf("Cannot open database") != -1)
			{
				// means the DB didnt exist, so create DB and drop to the database access creation
				GenericObjectPool createConnectionPool = new GenericObjectPool();
				//Max active connections
				createConnectionPool.setMaxActive(maxConnections);
				String createConnectURI = dbURL + ";user=" + dbUser + ";password="
						+ dbPassword;
				ConnectionFactory createConnectionFactory = new DriverManagerConnectionFactory(
						createConnectURI, dbUser, dbPassword);
				// registers itself as the object factory of the pool
				new PoolableConnectionFactory(
						createConnectionFactory, createConnectionPool, null, null, false,
						true);
				// This temporary pool serves only the CREATE DATABASE statement; the instance
				// keeps using sqlserverDataSource.
				DataSource createSqlserverDataSource = new PoolingDataSource(
						createConnectionPool);
				// The provider on the temporary pool that issues CREATE DATABASE.
				DatabaseResourceProvider createDb = new DatabaseResourceProvider(
						createSqlserverDataSource);
				try
				{
					// The name is wrapped in double quotes, the same delimiter set by
					// setDelimiters, so a name with spaces still forms one identifier. The retry
					// on the next line reuses the original pool, now that the database exists.
					createDb.executeUpdate("CREATE DATABASE \"" + database + "\"");
					db = new DatabaseResourceProvider(this.sqlserverDataSource);
				}
				catch (SQLException ex)
				{
					// A failed CREATE DATABASE surfaces as an unchecked exception; if the retry
					// after it fails again, that RuntimeException propagates out of the
					// constructor too.
					throw new RuntimeException(ex);
				}
			}
		}

		try
		{
			// Probe only: the result is discarded and only whether the query throws matters. Any
			// SQLException, not only a missing table, sends control into the table-creation block.
			db.executeQuery("SELECT schema_version FROM syrelor_config");
		}
		catch (SQLException e)
		{
			// The probe's error text goes to standard error before the tables are created.
			System.err.println(e.getMessage());
			// means there aren't any tables yet so create everything
			try
			{
				// Single-row, single-column table; updateDatabaseSchema reads schema_version from
				// the first row returned.
				db
						.executeUpdateReport("CREATE TABLE syrelor_config ("
								+ "schema_version bigint NOT NULL default 0"
								+ ")");

				// Seeds version 0 so that the forced migration below runs case 0 (seed data) and
				// then case 1.
				db.executeUpdateReport("INSERT INTO syrelor_config (schema_version) VALUES (0)");

				// Attachment metadata; record_id is indexed on the next line, and migration case 1
				// filters attachments by record_id when counting them per issue.
				db.executeUpdateReport("CREATE TABLE attachment ("
						+ "id bigint NOT NULL default 0, "
						+ "description ntext, " + "record_id bigint NOT NULL default 0, "
						+ "data_id bigint NOT NULL default 0, "
						+ "size bigint NOT NULL default 0, "
						+ "mime_type varchar(100) default NULL, PRIMARY KEY (id)" + ")");
				// Index backing lookups of attachments by owning record_id.
				db.executeUpdateReport("CREATE INDEX attachment_index ON attachment(record_id)");
				db.executeUpdateReport("CREATE TABLE attachment_data ("
						+ "id bigint NOT NULL default 0, " + "data IMAGE, "
						+ "PRIMARY KEY (id)" + ")");

				// Comments point at their owning record through the nullable record_id; case 1
				// counts the non-deleted ones per issue.
				db.executeUpdateReport("CREATE TABLE comment ("
						+ "id bigint NOT NULL default 0, "
						+ "content NTEXT NOT NULL, "
						+ "record_id bigint default NULL, " + "PRIMARY KEY (id)" + ")");

				// log_type is read once by migration case 1 to classify each entry, then replaced
				// by the field and value columns and dropped.
				db.executeUpdateReport("CREATE TABLE history ("
						+ "id bigint NOT NULL default 0, "
						+ "log_type varchar(100) NOT NULL default '', "
						+ "record_id bigint NOT NULL default 0, " + "PRIMARY KEY (id)"
						+ ")");

				// Creates the inquiry table with grouping and inquiry_data text columns.
				db.executeUpdateReport("CREATE TABLE inquiry ("
						+ "id bigint NOT NULL default 0, "
						+ "grouping TEXT, "
						+ "inquiry_data TEXT, PRIMARY KEY (id)" + ")");

				// urgency is stored as a SMALLDATETIME, not a number; case 1 turns old urgency
				// labels into dates taken from Urgency constants. parent_issue_id links child
				// issues to a parent, and case 1 reads it to sum their time. The tinyint flags
				// hold 0 or 1.
				db.executeUpdateReport("CREATE TABLE issue ("
						+ "id bigint NOT NULL default 0, "
						+ "issue_id bigint NOT NULL default 0, "
						+ "parent_issue_id bigint default NULL, "
						+ "description NTEXT, "
						+ "state nvarchar(100) NOT NULL default '', "
						+ "importance bigint default NULL, "
						+ "urgency SMALLDATETIME default NULL, "
						+ "severity bigint default NULL, "
						+ "frequency bigint default NULL, "
						+ "user_id bigint default NULL, "
						+ "iteration_id bigint default NULL, "
						+ "project_id bigint default NULL, "
						+ "time_estimate bigint default NULL, "
						+ "tested_verified tinyint NOT NULL default 0, "
						+ "closed tinyint NOT NULL default 0, "
						+ "PRIMARY KEY (id)" + ")");

				// start_date and end_date define the window that case 1 uses to decide which time
				// entries count toward an issue's iteration total.
				db.executeUpdateReport("CREATE TABLE iteration ("
						+ "id bigint NOT NULL default 0, "
						+ "start_date SMALLDATETIME NOT NULL, "
						+ "end_date SMALLDATETIME NOT NULL, "
						+ "release_id bigint default NULL, "
						+ "started tinyint NOT NULL default 0, "
						+ "finished tinyint NOT NULL default 0, "
						+ "PRIMARY KEY  (id)" + ")");

				// Creates iteration_stats, keyed by iteration_id and date, with time totals and
				// text columns for issue lists.
				db.executeUpdateReport("CREATE TABLE iteration_stats ("
						+ "id bigint NOT NULL default 0, "
						+ "iteration_id bigint NOT NULL default 0, "
						+ "date SMALLDATETIME NOT NULL, "
						+ "actual_time bigint default NULL, "
						+ "estimate_time bigint default NULL, "
						+ "complete_time bigint default NULL, "
						+ "issues text, " + "tested text, "
						+ "verified text, " + "PRIMARY KEY (id)" + ")");

				// Message templates keep their types and events as text lists.
				db.executeUpdateReport("CREATE TABLE message_template ("
						+ "id bigint NOT NULL default 0, "
						+ "subject ntext, " + "content ntext, "
						+ "types text, " + "events text, "
						+ "PRIMARY KEY (id)" + ")");

				// Notifications keep a sent flag; the index on the next line supports lookups by
				// that flag.
				db.executeUpdateReport("CREATE TABLE notification ("
						+ "id bigint NOT NULL default 0, "
						+ "message ntext, " + "recipients text, "
						+ "sent tinyint NOT NULL default 0, "
						+ "PRIMARY KEY (id)" + ")");
				db.executeUpdateReport("CREATE INDEX notification_sent_index ON notification (sent)");

				// project.state defaults to 'Prepare', the same name as the PREPARE state rows
				// that case 0 seeds.
				db.executeUpdateReport("CREATE TABLE project ("
						+ "id bigint NOT NULL default 0, "
						+ "description ntext, "
						+ "time_estimate bigint default NULL, "
						+ "state nvarchar(100) NOT NULL default 'Prepare', "
						+ "priority bigint default NULL, "
						+ "due_date SMALLDATETIME default NULL, "
						+ "parent_project_id bigint default NULL, " + "PRIMARY KEY (id)"
						+ ")");

				// Saved searches keep each filter list in its own text column.
				db.executeUpdateReport("CREATE TABLE query ("
						+ "id bigint NOT NULL default 0, "
						+ "user_id bigint default 0, "
						+ "search_text ntext, " + "project_ids text, "
						+ "iteration_ids text, " + "user_ids text, "
						+ "states text, " + "importances text, "
						+ "urgencies text, " + "types text, "
						+ "PRIMARY KEY (id)" + ")");

				// Shared header table: the queries in the migration join every other table's id to
				// record.id to read deleted, name and type, so each row in those tables shares its
				// id with one record row.
				db.executeUpdateReport("CREATE TABLE record ("
						+ "id bigint NOT NULL default 0, "
						+ "type varchar(100) NOT NULL default '', "
						+ "deleted tinyint NOT NULL default 0, "
						+ "created_by bigint default NULL, "
						+ "created_date datetime default NULL, "
						+ "modified_date datetime NOT NULL, "
						+ "revision bigint NOT NULL default 0, "
						+ "name ntext," + " PRIMARY KEY (id)" + ")");

				// Both release dates are nullable.
				db.executeUpdateReport("CREATE TABLE release (" + "id bigint NOT NULL default 0, "
						+ "description ntext default NULL, "
						+ "project_id bigint default NULL, "
						+ "planned_date SMALLDATETIME NULL default NULL, "
						+ "release_date SMALLDATETIME NULL default NULL , PRIMARY KEY (id)" + ")");

				// user_id and time_span are required for a report; the remaining columns are
				// optional.
				db.executeUpdateReport("CREATE TABLE report ("
						+ "id bigint NOT NULL default 0, "
						+ "user_id bigint NOT NULL, "
						+ "sources text, " + "inquiry_id bigint default NULL, "
						+ "time_span varchar(25) NOT NULL, "
						+ "start_date SMALLDATETIME default NULL, "
						+ "end_date SMALLDATETIME default NULL, "
						+ "PRIMARY KEY (id)" + ")");

				// permissions holds a comma-separated list of permission names, as seeded by case
				// 0.
				db.executeUpdateReport("CREATE TABLE role ("
						+ "id bigint NOT NULL default 0, "
						+ "permissions text, PRIMARY KEY (id)" + ")");

				// Single-row counter table with three counters and no key; case 0 seeds it, and
				// case 1 advances revision_sequence and later writes both id_sequence and
				// revision_sequence.
				db.executeUpdateReport("CREATE TABLE sequence ("
						+ "id_sequence bigint NOT NULL default 0, "
						+ "issue_id_sequence bigint NOT NULL default 0, "
						+ "revision_sequence bigint NOT NULL default 0" + ")");

				// purpose takes PREPARE, OPEN or RESOLVED in the seed data, and next_states is a
				// comma-separated list of state names reachable from this state.
				db.executeUpdateReport("CREATE TABLE state ("
						+ "id bigint NOT NULL default 0, "
						+ "record_type varchar(100) NOT NULL default '', "
						+ "purpose varchar(25) NOT NULL default '', "
						+ "next_states ntext NOT NULL, PRIMARY KEY (id)" + ")");

				// Links a user to a record with a text list of events.
				db.executeUpdateReport("CREATE TABLE subscription ("
						+ "id bigint NOT NULL default 0, "
						+ "events text, "
						+ "user_id bigint NOT NULL default 0, "
						+ "record_id bigint NOT NULL default 0, " + "PRIMARY KEY (id)"
						+ ")");

				// Composite index for lookups by user_id, or by user_id together with record_id.
				db.executeUpdateReport("CREATE INDEX subscription_user_index ON subscription (user_id, record_id)");

				// option is quoted because OPTION is a reserved word in T-SQL.
				db.executeUpdateReport("CREATE TABLE system_configuration ("
						+ "\"option\" varchar(255) NOT NULL default '', "
						+ "value varchar(255) NOT NULL default ''" + ")");

				// Creates the template table, which ties a template to a project and an issue
				// type.
				db.executeUpdateReport("CREATE TABLE template ("
						+ "id bigint NOT NULL default 0, "
						+ "description ntext, " + "project_id bigint default NULL, "
						+ "issue_type varchar(100) default NULL, "
						+ "PRIMARY KEY (id)" + ")");

				// time_date and elapsed_time feed the summary totals in case 1, which sums
				// elapsed_time per issue_id.
				db.executeUpdateReport("CREATE TABLE time ("
						+ "id bigint NOT NULL default 0, "
						+ "elapsed_time bigint NOT NULL default 0, "
						+ "start_time bigint default 0, " + "end_time bigint default 0, "
						+ "issue_id bigint default NULL, "
						+ "time_date SMALLDATETIME default NULL, "
						+ "paired tinyint NOT NULL default 0, "
						+ "PRIMARY KEY (id)" + ")");

				// user is quoted because USER is a reserved word in T-SQL. The column order
				// matters: case 0 inserts a user row positionally with twelve values in exactly
				// this order.
				db.executeUpdateReport("CREATE TABLE \"user\" ("
						+ "id bigint NOT NULL default 0, "
						+ "enabled tinyint NOT NULL default 1, "
						+ "license varchar(255) default NULL, "
						+ "license_status ntext, " + "username varchar(100) NOT NULL default '', "
						+ "password_hash varchar(50) NOT NULL default 'Wa2yTvPNvgKX8Fs5WCdFPw==', "
						+ "phone nvarchar(100) default '', " + "cell nvarchar(100) default '', " + "email nvarchar(100) default '', "
						+ "instant_messenger nvarchar(255) default NULL, " + "roles text, " + "projects text, "
						+ "PRIMARY KEY (id)" + ")");

				// One status row per user_id, with an optional active_job_id and two message
				// columns.
				db.executeUpdateReport("CREATE TABLE user_status ("
						+ "id bigint NOT NULL default 0, "
						+ "user_id bigint NOT NULL default 0, "
						+ "active_job_id bigint default NULL, message ntext, " + "activity_message ntext, " + "PRIMARY KEY (id)" + ")");

				// Forces the migration even if the caller passed false; otherwise a new database
				// at version 0 would fail the version check in updateDatabaseSchema with
				// PersistenceVersionException.
				updatePersistenceVersion = true; // since we had to create everything
			} // end of creating new DB
			catch (SQLException ex)
			{
				// Any failure while creating tables ends construction as ConnectException, keeping
				// only the SQL error message.
				throw new ConnectException(ex.getMessage());
			}
		}

		// Must run after table creation and before the indexer is built, because it may reset the
		// lucene_index table that the indexer below opens.
		updateDatabaseSchema(updatePersistenceVersion);

		// PhantomReadLock is the lock implementation the JdbcDirectory uses for the index stored
		// in the database.
		JdbcDirectorySettings settings = new JdbcDirectorySettings();
		settings.setLockClass(PhantomReadLock.class);
		// The index lives in a table named lucene_index in the same database, reached through the
		// shared pool with the SQL Server dialect.
		JdbcDirectory directory = new JdbcDirectory(this.sqlserverDataSource,
				new SQLServerDialect(), settings, "lucene_index");
		// The indexer gets this instance as its database, and setIndexer on the next line
		// registers it with the superclass.
		TrackerFullTextIndexer indexer = new GenericFullTextIndexer(directory, this);
		this.setIndexer(indexer);
	}

	/**
	 * Reads schema_version and, when updatePersistenceVersion is true, applies each migration step
	 * from that version to 2. It then makes sure the lucene_index table exists and insists the
	 * version ends at 2. With the flag false, a version 0 or 1 database is left untouched and
	 * PersistenceVersionException is thrown. If syrelor_config has no row, every check is skipped.
	 * An IOException becomes ConnectException, and an SQLException prints its stack trace and ends
	 * the process with status 1.
	 */
	@SuppressWarnings("deprecation")
	private void updateDatabaseSchema(boolean updatePersistenceVersion)
			throws ConnectException, PersistenceVersionException
	{
		// this method syncs the database schema with the code version.
		DatabaseResourceProvider db = new DatabaseResourceProvider(
				this.sqlserverDataSource);
		// The provider created above is released in the finally block below.
		try
		{
			// lets go ahead and get the current schema version
			ResultSet resultSet = db.executeQuery("SELECT schema_version FROM syrelor_config");
			// -1 marks an empty syrelor_config; in that case the migration, the Lucene probe and
			// the version check are all skipped.
			int dbVersion = -1;
			if (resultSet.next())
			{
				dbVersion = resultSet.getInt(1);
			}
			// A config row exists, so the version read from it can be migrated and checked.
			if (dbVersion > -1)
			{
				// this means the syrelor_config table is good, so lets work on building the
				// version
				boolean updateLucene = false;
				// Without the flag, no step runs and the version is only compared with the
				// expected one further down.
				if (updatePersistenceVersion)
				{
					// The cases fall through: version 0 runs case 0 and then case 1, version 1
					// runs only case 1, and version 2 or any other value matches no case.
					switch (dbVersion)
					{
						// Seeds the default workflow states, roles and the administrator user,
						// pairing each record row with a row of the same id in state, role or
						// user.
						case 0:
							{
								this.log.info("Updating database from version 0...");

								// write default state data for types
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(102,'State',0,getdate(),0,'Prepare',NULL,NULL)");
								// Ids 102 to 129 are State records with revision 0; one record
								// exists per state of each type, and names repeat across types,
								// for example 'Prepare' at 102, 106, 110 and so on.
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(103,'State',0,getdate(),0,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(104,'State',0,getdate(),0,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(105,'State',0,getdate(),0,'Complete',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(106,'State',0,getdate(),0,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(107,'State',0,getdate(),0,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(108,'State',0,getdate(),0,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(109,'State',0,getdate(),0,'Implemented',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(110,'State',0,getdate(),0,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(111,'State',0,getdate(),0,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(112,'State',0,getdate(),0,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(113,'State',0,getdate(),0,'Fixed',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(114,'State',0,getdate(),0,'Duplicate',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(115,'State',0,getdate(),0,'Not Reproducible',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(116,'State',0,getdate(),0,'Will Not fix',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(117,'State',0,getdate(),0,'Works As Designed',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(118,'State',0,getdate(),0,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(119,'State',0,getdate(),0,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(120,'State',0,getdate(),0,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(121,'State',0,getdate(),0,'Complete',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(122,'State',0,getdate(),0,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(123,'State',0,getdate(),0,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(124,'State',0,getdate(),0,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(125,'State',0,getdate(),0,'Complete',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(126,'State',0,getdate(),0,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(127,'State',0,getdate(),0,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(128,'State',0,getdate(),0,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(129,'State',0,getdate(),0,'Complete',NULL,NULL)");
								// From here on each row gets its own ascending revision, from 2 at
								// id 131 up to 16 at id 145.
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(131,'State',0,getdate(),2,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(132,'State',0,getdate(),3,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(133,'State',0,getdate(),4,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(134,'State',0,getdate(),5,'Complete',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(135,'State',0,getdate(),6,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(136,'State',0,getdate(),7,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(137,'State',0,getdate(),8,'Later',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(138,'State',0,getdate(),9,'Unsolved',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(139,'State',0,getdate(),10,'Resolved',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(140,'State',0,getdate(),11,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(141,'State',0,getdate(),12,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(142,'State',0,getdate(),13,'Closed',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(143,'State',0,getdate(),14,'Prepare',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(144,'State',0,getdate(),15,'Open',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(145,'State',0,getdate(),16,'Closed',NULL,NULL)");
								// Role records 147 to 151 share their ids with the role rows
								// inserted near the end of this case; their revisions are 18 to
								// 22.
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(147,'Role',0,getdate(),18,'System Administrator',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(148,'Role',0,getdate(),19,'Administrator',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(149,'Role',0,getdate(),20,'Developer',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(150,'Role',0,getdate(),21,'Limited',NULL,NULL)");
								db.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(151,'Role',0,getdate(),22,'View Only',NULL,NULL)");
								// Administrator user record 152 with revision 25, paired with the
								// positional user row inserted below.
								db
										.executeUpdateReport("INSERT INTO record (id,type,deleted,modified_date,revision,name,created_by,created_date) VALUES(152,'User',0,getdate(),25,'Administrator',NULL,NULL)");
								// Columns in table order are id_sequence, issue_id_sequence and
								// revision_sequence, so the counters start at id 152 and revision
								// 25, the highest id and revision seeded above, with 100 in
								// issue_id_sequence.
								db.executeUpdateReport("INSERT INTO sequence VALUES(152,100,25)");
								// Each record type gets a PREPARE row, an OPEN row and one or more
								// RESOLVED rows sharing ids with the State records above. For
								// example a Task in Open (103) can move to Prepare, Later or
								// Complete, and each RESOLVED state here lists only Open as its
								// next state.
								db.executeUpdateReport("INSERT INTO state VALUES(102,'Task','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(103,'Task','OPEN','Prepare,Later,Complete')");
								db.executeUpdateReport("INSERT INTO state VALUES(104,'Task','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(105,'Task','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(106,'Story','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(107,'Story','OPEN','Prepare,Later,Implemented')");
								db.executeUpdateReport("INSERT INTO state VALUES(108,'Story','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(109,'Story','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(110,'Defect','PREPARE','Open')");
								// The Defect OPEN state (111) lists seven next states, one for
								// each Defect resolution record from 112 to 117 plus Prepare.
								db.executeUpdateReport("INSERT INTO state VALUES(111,'Defect','OPEN','Prepare,Later,Fixed,Duplicate,Not Reproducible,Will Not fix,Works As Designed')");
								db.executeUpdateReport("INSERT INTO state VALUES(112,'Defect','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(113,'Defect','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(114,'Defect','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(115,'Defect','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(116,'Defect','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(117,'Defect','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(118,'Project','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(119,'Project','OPEN','Prepare,Later,Complete')");
								db.executeUpdateReport("INSERT INTO state VALUES(120,'Project','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(121,'Project','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(122,'Product','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(123,'Product','OPEN','Prepare,Later,Complete')");
								db.executeUpdateReport("INSERT INTO state VALUES(124,'Product','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(125,'Product','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(126,'Component','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(127,'Component','OPEN','Prepare,Later,Complete')");
								db.executeUpdateReport("INSERT INTO state VALUES(128,'Component','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(129,'Component','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(131,'Test Case','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(132,'Test Case','OPEN','Prepare,Later,Complete')");
								db.executeUpdateReport("INSERT INTO state VALUES(133,'Test Case','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(134,'Test Case','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(135,'Support','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(136,'Support','OPEN','Prepare,Later,Unsolved,Resolved')");
								db.executeUpdateReport("INSERT INTO state VALUES(137,'Support','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(138,'Support','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(139,'Support','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(140,'Forum','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(141,'Forum','OPEN','Prepare,Closed')");
								db.executeUpdateReport("INSERT INTO state VALUES(142,'Forum','RESOLVED','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(143,'Topic','PREPARE','Open')");
								db.executeUpdateReport("INSERT INTO state VALUES(144,'Topic','OPEN','Prepare,Closed')");
								db.executeUpdateReport("INSERT INTO state VALUES(145,'Topic','RESOLVED','Open')");
								// Twelve positional values matching the user table's column order;
								// roles '147' links this user to the System Administrator role
								// seeded below.
								db
										.executeUpdateReport("INSERT INTO \"user\" VALUES(152,1,NULL,NULL,'admin','Q0QmdsdK5Z8hnC2H/WutUg==',NULL,NULL,NULL,NULL,'147',NULL)");
								// Role 147's permissions column holds the single entry 'System
								// Administrator'; the other roles hold comma-separated lists of
								// individual permissions.
								db.executeUpdateReport("INSERT INTO role VALUES(147,'System Administrator')");
								db
										.executeUpdateReport("INSERT INTO role VALUES(148,'Access Queries,Access Time Logs,Access Comments,Access Histories,Access Templates,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Access User Statuses,Create Queries,Create Issues,Create Templates,Create Projects,Create Iterations,Create Releases,Create Time Logs,Create Comments,Save Queries,Save Time Logs,Save Comments,Save Templates,Save Issues,Save Projects,Save Iterations,Save Releases,Save States,Edit Queries,Edit Templates,Edit Projects,Edit Iterations,Edit Releases,Edit Issue Details,Edit Issue Classification,Edit Issue Assignment,Edit Issue Completion,Delete Queries,Delete Issues,Delete Templates,Delete Projects,Delete Iterations,Delete Releases,Delete Time Logs,Delete Comments,Access Own Projects,Access Own Iterations,Access Own Releases,Access Own Queries,Access Own Time Logs,Access Own Issues,Create Own Time Logs,Create Own User Status,Save Own Time Logs,Save Own User Status,Save Own User,Edit Own Queries,Edit Own User Status,Edit Own Password,')");
								db
										.executeUpdateReport("INSERT INTO role VALUES(149,'Access Time Logs,Access Comments,Access Histories,Access Templates,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Access User Statuses,Create Queries,Create Issues,Create Templates,Create Comments,Save Queries,Save Time Logs,Save Templates,Save Issues,Edit Queries,Edit Templates,Edit Issue Details,Edit Issue Classification,Edit Issue Assignment,Edit Issue Completion,Delete Queries,Delete Issues,Delete Templates,Delete Time Logs,Access Own Projects,Access Own Iterations,Access Own Releases,Access Own Queries,Access Own Time Logs,Access Own Issues,Create Own Time Logs,Create Own User Status,Save Own Time Logs,Save Own User Status,Save Own User,Edit Own Queries,Edit Own User Status,Edit Own Password')");
								db
										.executeUpdateReport("INSERT INTO role VALUES(150,'Access Comments,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Create Issues,Create Comments')");
								db
										.executeUpdateReport("INSERT INTO role VALUES(151,'Access Time Logs,Access Comments,Access Histories,Access Templates,Access Issues,Access Projects,Access Iterations,Access Releases,Access States,Access Users,Access Roles,Access User Statuses')");
								// this will carry us over into the next level of updates
								// fallthru
							}
						// Adds cached summary columns, converts history to field/value form, seeds
						// the Organization and Impediment states, adds the columns and table used
						// by later code, and sets the version to 2.
						case 1:
							{
								// Logs the start of the version 1 step before altering the issue
								// table.
								this.log.info("Updating database from version 1...");

								// cached summary columns for issues
								db.executeUpdateReport("ALTER TABLE issue ADD summary_time_iteration bigint DEFAULT NULL");
								db.executeUpdateReport("ALTER TABLE issue ADD summary_time_total bigint DEFAULT NULL");
								db.executeUpdateReport("ALTER TABLE issue ADD summary_comment_count bigint DEFAULT NULL");
								db
								.executeUpdateReport("ALTER TABLE issue ADD summary_attachment_count bigint DEFAULT NULL");

								// Fills the four new summary columns for each issue, whether
								// deleted or not, by querying comments, attachments and time
								// entries one issue at a time.
								ResultSet rs = db.executeQuery("SELECT id FROM issue");
								while (rs.next())
								{
									int issueRecordID = rs.getInt("id");

									// Both counts include only rows whose own record is not
									// deleted, so a deleted comment on a live issue is not
									// counted.
									int commentCount = db.executeNumberQuery("SELECT count(*) FROM comment c, record r WHERE r.id = c.id AND r.deleted = 0 AND c.record_id = " + issueRecordID).intValue();
									int attachmentCount = db.executeNumberQuery("SELECT count(*) FROM attachment a, record r WHERE r.id = a.id AND r.deleted = 0 AND a.record_id = " + issueRecordID).intValue();

									// null means no time was found and is written as SQL NULL,
									// which is not the same as 0. A SUM over no rows yields NULL,
									// which is the case the null checks below handle.
									Integer summaryTotal = null;
									Integer summaryIteration = null;

									// Only direct, non-deleted children are gathered;
									// grandchildren are not.
									ResultSet rs2 = db.executeQuery("SELECT i.id FROM issue i, record r WHERE r.id = i.id AND r.deleted = 0 AND i.parent_issue_id = " + issueRecordID);

									// The issue itself comes first, so its own time is included
									// along with its children's time.
									List<Integer> tasks = new ArrayList<Integer>();
									tasks.add(issueRecordID);
									while (rs2.next())
									{
										tasks.add(rs2.getInt("id"));
									}

									for (Integer timeIssueRecordID : tasks)
									{
										// Example: elapsed_time 30 on issue 10 and 45 on its child
										// 11 gives summaryTotal 75; if none of the tasks has time
										// rows, the total stays null.
										Number summarySubTotal = db.executeNumberQuery("SELECT sum(elapsed_time) FROM record AS r, time AS t WHERE t.issue_id = " + timeIssueRecordID + " AND t.id = r.id AND r.deleted = 0");
										if (summarySubTotal != null)
										{
											if (summaryTotal == null)
												summaryTotal = 0;
											summaryTotal += summarySubTotal.intValue();
										}

										// Only time whose time_date falls between the start and
										// end of the parent issue's iteration counts, even for the
										// children's time, because s.id is the parent. A parent
										// with no iteration joins no rows and leaves
										// summaryIteration null.
										Number summaryIterationSubTotal = db.executeNumberQuery("SELECT sum(elapsed_time) FROM record AS r, time AS t, issue AS s, iteration AS i WHERE r.id = t.id AND r.deleted = 0 AND t.issue_id = " + timeIssueRecordID + " AND t.time_date BETWEEN i.start_date AND i.end_date AND s.id = " + issueRecordID + " AND s.iteration_id = i.id");
										if (summaryIterationSubTotal != null)
										{
											if (summaryIteration == null)
												summaryIteration = 0;
											summaryIteration += summaryIterationSubTotal.intValue();
										}
									}
									// Missing totals are written as the literal null; both counts
									// are always numbers, 0 when nothing matched.
									db.executeUpdateReport("UPDATE issue SET summary_time_iteration = " + (summaryIteration != null ? Integer.toString(summaryIteration) : "null") + ", " +
											"summary_time_total = " + (summaryTotal != null ? Integer.toString(summaryTotal) : "null") + ", " +
											"summary_comment_count = " + commentCount + ", " +
											"summary_attachment_count = " + attachmentCount + " WHERE id = " + issueRecordID);
								}

								// convert the history entries to field/value form
								db.executeUpdateReport("ALTER TABLE history ADD field varchar(100) DEFAULT '' NOT NULL");
								db.executeUpdateReport("ALTER TABLE history ADD value text");

								// The record's name column holds the old human-readable history
								// text, and log_type its category; deleted records are included.
								ResultSet rs3 = db.executeQuery("SELECT r.id, r.name, h.log_type FROM history h, record r WHERE h.id = r.id");
								// Reused for every history row; it fills the field and value
								// columns added just above.
								PreparedStatement updateHistory = db.prepareStatement("UPDATE history SET field = ?, value = ? WHERE id = ?");
								// Dates are rewritten to this millisecond pattern after being
								// parsed from the older yyyy-MM-dd pattern.
								DateFormat historyDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
								DateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd");
								while (rs3.next())
								{
									// Rows are read by position: record id, old log text and log
									// type.
									int historyId = rs3.getInt(1);
									String log = rs3.getString(2);
									String type = rs3.getString(3);
									// A row that leaves field null is not updated, so its field
									// keeps the default '' and the record is marked deleted
									// further down.
									String field = null;
									String value = null;
									try
									{
										// Picks the conversion by log_type. Inside Modified every
										// test runs, so when several phrases match, the last
										// assignment to field and value wins. Values carry a type
										// prefix such as Integer:, Date:, String: or Boolean:.
										if ("Created".equals(type) || "Initialized".equals(type)) // nothing to track for these
										{
										}
										else if ("Modified".equals(type))
										{
											
											// Description changes record only the field, with a
											// null value.
											if (log.contains("Issue description changed."))
												field = "issueDescription";
											if (log.contains("Issue importance unassigned."))
												field = "issueImportance";
											// Importance labels map to 1 through 5, for example
											// 'Wanted' gives "Integer:3". An unrecognised label
											// leaves field set and value null, and the row is
											// still written.
											if (log.contains("Issue importance changed to"))
											{
												field = "issueImportance";
												String label = TextUtil.extractFromString(log, '\'');
												if ("Maybe".equals(label)) value = "Integer:1";
												else if ("Would be nice".equals(label)) value = "Integer:2";
												else if ("Wanted".equals(label)) value = "Integer:3";
												else if ("Required".equals(label)) value = "Integer:4";
												else if ("Critical".equals(label)) value = "Integer:5";
											}
											if (log.contains("Issue urgency unassigned."))
												field = "issueUrgency";
											// Urgency is now a date, so each label becomes the min
											// date of the matching Urgency constant, formatted
											// with historyDateFormat.
											if (log.contains("Issue urgency changed to"))
											{
												field = "issueUrgency";
												String label = TextUtil.extractFromString(log, '\'');
												if ("Yesterday".equals(label)) value = "Date:" + historyDateFormat.format(Urgency.SOONEST.getMinDate());
												else if ("This month".equals(label)) value = "Date:" + historyDateFormat.format(Urgency.SOON.getMinDate());
												else if ("Three months".equals(label)) value = "Date:" + historyDateFormat.format(Urgency.NORMAL.getMinDate());
												else if ("Six months".equals(label)) value = "Date:" + historyDateFormat.format(Urgency.LATE.getMinDate());
												else if ("One year".equals(label)) value = "Date:" + historyDateFormat.format(Urgency.LATEST.getMinDate());
											}

											if (log.contains("Issue project unassigned."))
												field = "issueProjectID";
											// The quoted name is looked up among Project,
											// Component and Product records; if no record matches,
											// value stays null while field is still set.
											if (log.contains("Issue project changed to"))
											{
												field = "issueProjectID";
												Number projectID = db.executeNumberQuery("SELECT id FROM record WHERE name = ? AND type IN (?, ?, ?)", new Object[] {TextUtil.extractFromString(log, '\''), "Project", "Component", "Product"});
												value = (projectID != null ? "Integer:" + projectID : null);
											}

											if (log.contains("Project description changed."))
												field = "projectDescription";
											if (log.contains("Project priority unassigned."))
												field = "projectPriority";
											// Project priority uses the same 1 to 5 label scale as
											// issue importance.
											if (log.contains("Project priority changed to"))
											{
												field = "projectPriority";
												String label = TextUtil.extractFromString(log, '\'');
												if ("Maybe".equals(label)) value = "Integer:1";
												else if ("Would be nice".equals(label)) value = "Integer:2";
												else if ("Wanted".equals(label)) value = "Integer:3";
												else if ("Required".equals(label)) value = "Integer:4";
												else if ("Critical".equals(label)) value = "Integer:5";

											}
											if (log.contains("Parent project unset."))
												field = "projectParentID";
											// A parent project is resolved by name the same way as
											// the issue project above.
											if (log.contains("Parent project changed to"))
											{
												field = "projectParentID";
												Number projectID = db.executeNumberQuery("SELECT id FROM record WHERE name = ? AND type IN (?, ?, ?)", new Object[] {TextUtil.extractFromString(log, '\''), "Project", "Component", "Product"});
												value = (projectID != null ? "Integer:" + projectID : null);
											}
											
											if (log.contains("Project due date unassigned."))
												field = "projectDueDate";
											// field is assigned before the date is parsed, so if
											// parsing throws, the catch below leaves field set
											// with a null value and the row is still updated.
											if (log.contains("Project due date changed to"))
											{
												field = "projectDueDate";
												value = "Date:" + historyDateFormat.format(oldDateFormat.parse(TextUtil.extractFromString(log, "set to ", ".")));
											}

											if (log.contains("Defect severity has been unset."))
												field = "issueSeverity";
											// Severity labels map to 1 through 5, compared exactly
											// as spelled.
											if (log.contains("Defect severity has been set to"))
											{
												field = "issueSeverity";
												String label = TextUtil.extractFromString(log, '\'');
												if ("No Effect".equals(label)) value = "Integer:1";
												else if ("Minor".equals(label)) value = "Integer:2";
												else if ("Major".equals(label)) value = "Integer:3";
												else if ("Sever".equals(label)) value = "Integer:4";
												else if ("Catastrophic".equals(label)) value = "Integer:5";
											}
											if (log.contains("Defect frequency has been unset."))
												field = "issueFrequency";
											// Frequency labels map to 1 through 5.
											if (log.contains("Defect frequency has been set to"))
											{
												field = "issueFrequency";
												String label = TextUtil.extractFromString(log, '\'');
												if ("Rare".equals(label)) value = "Integer:1";
												else if ("Infrequent".equals(label)) value = "Integer:2";
												else if ("Sometimes".equals(label)) value = "Integer:3";
												else if ("Frequent".equals(label)) value = "Integer:4";
												else if ("Constant".equals(label)) value = "Integer:5";
											}

											if (log.contains("Release description changed."))
												field = "releaseDescription";
											if (log.contains("Planned release date unset."))
												field = "releasePlannedDate";
											// The text between "set to " and "." is parsed as
											// yyyy-MM-dd and reformatted.
											if (log.contains("Planned release date changed to"))
											{
												field = "releasePlannedDate";
												value = "Date:" + historyDateFormat.format(oldDateFormat.parse(TextUtil.extractFromString(log, "set to ", ".")));
											}
											if (log.contains("Release project unset."))
												field = "releaseProjectID";
											// Release projects are resolved by name the same way
											// as issue projects.
											if (log.contains("Release project changed to"))
											{
												field = "releaseProjectID";
												Number projectID = db.executeNumberQuery("SELECT id FROM record WHERE name = ? AND type IN (?, ?, ?)", new Object[] {TextUtil.extractFromString(log, '\''), "Project", "Component", "Product"});
												value = (projectID != null ? "Integer:" + projectID : null);
											}
											if (log.contains("Release date unset."))
												field = "releaseReleaseDate";
											// The actual release date is converted like the
											// planned date.
											if (log.contains("Release date changed to"))
											{
												field = "releaseReleaseDate";
												value = "Date:" + historyDateFormat.format(oldDateFormat.parse(TextUtil.extractFromString(log, "set to ", ".")));
											}
											
											// Both iteration dates take their value from the text
											// between "set to " and ".".
											if (log.contains("Iteration start date has been set to"))
											{
												field = "iterationStartDate";
												value = "Date:" + historyDateFormat.format(oldDateFormat.parse(TextUtil.extractFromString(log, "set to ", ".")));
											}
											if (log.contains("Iteration end date has been set to"))
											{
												field = "iterationEndDate";
												value = "Date:" + historyDateFormat.format(oldDateFormat.parse(TextUtil.extractFromString(log, "set to ", ".")));
											}

											// User string fields keep the quoted text with a
											// String: prefix.
											if (log.contains("Username changed to"))
											{
												field = "userUsername";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}
											if (log.contains("Cell phone number changed to"))
											{
												field = "userCell";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}
											if (log.contains("Email address changed to"))
											{
												field = "userEmail";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}
											if (log.contains("Instant messenger changed to"))
											{
												field = "userInstantMessenger";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}
											// contains is case-sensitive, so "Cell phone number
											// changed to" does not also match this capital-P test.
											if (log.contains("Phone number changed to"))
											{
												field = "userPhone";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}

											if (log.contains("Iteration release unset."))
												field = "iterationReleaseID";
											// Iteration releases are looked up by name among
											// Release records only.
											if (log.contains("Iteration release changed to"))
											{
												field = "iterationReleaseID";
												Number releaseID = db.executeNumberQuery("SELECT id FROM record WHERE name = ? AND type IN (?)", new Object[] {TextUtil.extractFromString(log, '\''), "Release"});
												value = (releaseID != null ? "Integer:" + releaseID : null);
											}

											// Renames and retypes keep the new text as a String
											// value under the generic fields name and type.
											if (log.contains("Record name changed to"))
											{
												field = "name";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}
											if (log.contains("Record type changed to"))
											{
												field = "type";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}

											
										}
										else if ("Estimate".equals(type))
										{
											// The number is the text between "set to " and "
											// minutes.", for example "... set to 90 minutes."
											// gives "Integer:90".
											if (log.contains("Issue time estimate has been unset."))
												field = "issueTimeEstimate";
											if (log.contains("Issue time estimate has been set to"))
											{
												field = "issueTimeEstimate";
												value = "Integer:" + TextUtil.extractFromString(log, "set to ", " minutes.");
											}
										}
										else if ("Planned".equals(type))
										{
											// The iteration is found by name among Iteration
											// records; an unknown name leaves value null.
											if (log.contains("Issue iteration changed to"))
											{
												field = "issueIterationID";
												Number iterationID = db.executeNumberQuery("SELECT id FROM record WHERE name = ? AND type IN (?)", new Object[] {TextUtil.extractFromString(log, '\''), "Iteration"});
												value = (iterationID != null ? "Integer:" + iterationID : null);
											}
										}
										else if ("Unplanned".equals(type))
										{
											// Unplanning sets only the field, so the stored value
											// is null.
											if (log.contains("Issue iteration unassigned."))
												field = "issueIterationID";
										}
										else if ("Assigned".equals(type))
										{
											// The new owner is looked up by name among User
											// records.
											if (log.contains("Issue owner changed to"))
											{
												field = "issueUserID";
												Number userID = db.executeNumberQuery("SELECT id FROM record WHERE name = ? AND type IN (?)", new Object[] {TextUtil.extractFromString(log, '\''), "User"});
												value = (userID != null ? "Integer:" + userID : null);
											}
										}
										else if ("Unassigned".equals(type))
										{
											if (log.contains("Issue owner unassigned."))
												field = "issueUserID";
										}
										else if ("Tested".equals(type))
										{
											// Tested and Untested both target issueUnitTested,
											// with "Boolean:true" or "Boolean:false".
											if (log.contains("Issue has been tested/verified."))
											{
												field = "issueUnitTested";
												value = "Boolean:" + Boolean.TRUE;
											}
										}
										else if ("Untested".equals(type))
										{
											if (log.contains("Issue marked as untested/not verified."))
											{
												field = "issueUnitTested";
												value = "Boolean:" + Boolean.FALSE;
											}
										}
										else if ("Opened".equals(type))
										{
											// Opened and Closed both target issueClosed, with
											// opposite values.
											if (log.contains("Issue has been opened."))
											{
												field = "issueClosed";
												value = "Boolean:" + Boolean.FALSE;
											}
										}
										else if ("Closed".equals(type))
										{
											if (log.contains("Issue has been closed."))
											{
												field = "issueClosed";
												value = "Boolean:" + Boolean.TRUE;
											}
										}
										else if ("Started".equals(type))
										{
											// Started and Unstarted both set iterationStarted.
											if (log.contains("Iteration has been started."))
											{
												field = "iterationStarted";
												value = "Boolean:" + Boolean.TRUE;
											}
										}
										else if ("Unstarted".equals(type))
										{
											if (log.contains("Iteration has been marked unstarted."))
											{
												field = "iterationStarted";
												value = "Boolean:" + Boolean.FALSE;
											}
										}
										else if ("Finished".equals(type))
										{
											// Finished and Unfinished both set iterationFinished.
											if (log.contains("Iteration has been finished."))
											{
												field = "iterationFinished";
												value = "Boolean:" + Boolean.TRUE;
											}
										}
										else if ("Unfinished".equals(type))
										{
											if (log.contains("Iteration has been marked unfinished."))
											{
												field = "iterationFinished";
												value = "Boolean:" + Boolean.FALSE;
											}
										}
										else if ("Deleted".equals(type))
										{
											// if the record is deleted, no point in saving history
										}
										else if ("StateChanged".equals(type))
										{
											// Project and issue state changes store the new state
											// name as a String value.
											if (log.contains("Project state changed to"))
											{
												field = "projectState";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}
											if (log.contains("Issue state changed to"))
											{
												field = "issueState";
												value = "String:" + TextUtil.extractFromString(log, '\'');
											}
										}
										else if ("OwnerChanged".equals(type))
										{
											// not previously supported, only Assigned and Unassigned were used for this.
										}
									}
									catch (Throwable e)
									{
									}

									// now lets record the data... whatever it was.
									if (field != null)
									{
										// Writes whatever field and value were reached, including
										// a null value when only the field was known.
										updateHistory.setString(1, field);
										updateHistory.setString(2, value);
										updateHistory.setInt(3, historyId);
										db.executeUpdate(updateHistory);
									}
								}
								// SQL Server will not drop a column that still has a default
								// constraint, so the constraint on log_type must be removed before
								// the DROP COLUMN below.
								dropColumnConstraint(db, "history", "log_type");
								
								// now remove the old one, the insides will be saved above
								db.executeUpdateReport("ALTER TABLE history DROP COLUMN log_type");

								// increment the revision number
								Number historyRevision = db.executeNumberQuery("SELECT revision_sequence FROM sequence");
								// Reads the current counter value N and stores N + 1 back. The
								// statements below mark histories whose field is still '' as
								// deleted and stamp every History record with revision N.
								db.executeUpdateReport("UPDATE sequence SET revision_sequence = " + (historyRevision.longValue() + 1));
								// mark history records that got no field as deleted
								db.executeUpdate("UPDATE r SET deleted = 1 FROM record r inner join history h on h.id = r.id WHERE h.field = ''");
								// we want to mark all histories touched to be the above number, basically its a complete edit of the records to be leveled up again.

								db.executeUpdate("UPDATE record SET revision = " + historyRevision + " WHERE type = 'History'");

								// add the states for organizations and impediments
								int id = this.reserveRecordID().getID();
								// revision starts at the reserved number, like id on the line
								// above, and both are incremented before each use.
								int revision = this.reserveRevisionNumber().getNumber();
								// Example: a reserved id of 200 and revision of 40 give state ids
								// 201 to 206 and revisions 41 to 46.
								final String insertIntoIssueState = "INSERT INTO state (id, record_type, purpose, next_states) VALUES ";
								final String insertIntoRecord = "INSERT INTO record (id, revision, type, name, deleted, modified_date) VALUES ";
								// Each state row is immediately paired with a State record of the
								// same id, as in the version 0 seed data.
								db.executeUpdateReport(insertIntoIssueState + "(" + (++id) + ", 'Organization', 'PREPARE', 'Open')");
								db.executeUpdateReport(insertIntoRecord + "(" + id + ", " + (++revision) + ", 'State', 'Prepare', 0, getdate())");
								db.executeUpdateReport(insertIntoIssueState + "(" + (++id) + ", 'Organization', 'OPEN', 'Prepare,Closed')");
								db.executeUpdateReport(insertIntoRecord + "(" + id + ", " + (++revision) + ", 'State', 'Open', 0, getdate())");
								db.executeUpdateReport(insertIntoIssueState + "(" + (++id) + ", 'Organization', 'RESOLVED', 'Open')");
								db.executeUpdateReport(insertIntoRecord + "(" + id + ", " + (++revision) + ", 'State', 'Closed', 0, getdate())");

								db.executeUpdateReport(insertIntoIssueState + "(" + (++id) + ", 'Impediment', 'PREPARE', 'Open')");
								db.executeUpdateReport(insertIntoRecord + "(" + id + ", " + (++revision) + ", 'State', 'Prepare', 0, getdate())");
								db.executeUpdateReport(insertIntoIssueState + "(" + (++id) + ", 'Impediment', 'OPEN', 'Prepare,Resolved')");
								db.executeUpdateReport(insertIntoRecord + "(" + id + ", " + (++revision) + ", 'State', 'Open', 0, getdate())");
								db.executeUpdateReport(insertIntoIssueState + "(" + (++id) + ", 'Impediment', 'RESOLVED', 'Open')");
								db.executeUpdateReport(insertIntoRecord + "(" + id + ", " + (++revision) + ", 'State', 'Resolved', 0, getdate())");
								// Stores the last id and revision used, so both counters cover the
								// six rows just inserted.
								db.executeUpdateReport("UPDATE sequence SET id_sequence = " + id + ", revision_sequence = " + revision);

								//agile mode database updates
								db.executeUpdateReport("ALTER TABLE issue ADD release_id bigint default NULL");
								db.executeUpdateReport("ALTER TABLE issue ADD dependencies text");
								db.executeUpdateReport("ALTER TABLE project ADD dependencies text");
								db.executeUpdateReport("ALTER TABLE project ADD user_id bigint default NULL");
								db.executeUpdateReport("ALTER TABLE project ADD closed tinyint NOT NULL default 0");
								// Iterations gain a description and an optional project link, next
								// to the release and dependency columns added to issues and
								// projects.
								db.executeUpdateReport("ALTER TABLE iteration ADD description text");
								db.executeUpdateReport("ALTER TABLE iteration ADD project_id bigint default NULL");

								//custom properties
								db.executeUpdateReport("CREATE TABLE custom_data (record_id bigint  NOT NULL, name VARCHAR(100) NOT NULL, value VARCHAR(255) NOT NULL)");
								// custom_data holds name and value pairs per record, with a
								// separate index on each of its three columns.
								db.executeUpdateReport("CREATE INDEX record_idx ON custom_data (record_id)");
								db.executeUpdateReport("CREATE INDEX name_idx ON custom_data (name)");
								db.executeUpdateReport("CREATE INDEX value_idx ON custom_data (value)");

								// The version is written only after every step above has
								// succeeded; an SQLException earlier jumps to the outer handler
								// with schema_version unchanged.
								dbVersion = 2;
								this.log.info("Finished updates.  Setting database to version "
										+ dbVersion + "...");
								// The stored version becomes 2, which is the value compared with
								// expectedDbVersion below.
								db.executeUpdateReport("UPDATE syrelor_config SET schema_version = "
										+ dbVersion);
								this.log.info("Database is up to date.");
							}
					}
				}

				// updateLucene is still false here, so the probe runs on every start, whether or
				// not a migration ran.
				if (!updateLucene)
				{
					// we dont know if this is a problem until we try it
					try
					{
						// Only an SQLServerException is caught here; any other SQLException goes
						// to the outer handler.
						db.executeQuery("SELECT * FROM lucene_index");
					}
					catch (SQLServerException e)
					{
						this.log.debug(e.getMessage());
						// A missing table shows up as an "Invalid object name" error, which
						// triggers the reset below; any other probe error is only logged.
						if (e.getMessage().indexOf("Invalid object name") != -1) updateLucene = true;
					}
				}

				if (updateLucene)
				{
					// Same lock and table settings as the directory the constructor builds
					// afterwards.
					JdbcDirectorySettings settings = new JdbcDirectorySettings();
					settings.setLockClass(PhantomReadLock.class);
					JdbcDirectory directory = new JdbcDirectory(this.sqlserverDataSource,
							new SQLServerDialect(), settings, "lucene_index");
					// we need to destroy it so we can recreate it
					TrackerFullTextIndexer indexer = new GenericFullTextIndexer(directory,
							this);
					// Resetting creates the index structures in lucene_index; this indexer is
					// closed right away, and the constructor builds the one actually kept.
					indexer.resetIndex();
					indexer.close();
				}
				// The version the code supports; any other value, for example 1 when
				// updatePersistenceVersion was false, ends in PersistenceVersionException.
				int expectedDbVersion = 2;
				if (dbVersion != expectedDbVersion)
				{
					throw new PersistenceVersionException("The SQLServer database schema"
							+ " version (" + dbVersion + ") is out of sync with the expected"
							+ " schema version (" + expectedDbVersion + ").");
				}
			}
		} // end try
		catch (IOException e)
		{
			// Reached from the Lucene reset or close; the error is logged at fatal level and
			// rethrown as ConnectException.
			this.log.fatal("The automatic database update failed.", e);
			throw new ConnectException(
					"The database update failed.  The database may ");
		}
		catch (SQLException e)
		{
			// Any SQL failure during migration prints a stack trace and ends the process with
			// status 1, so construction never returns in that case.
			new RuntimeException("The automatic database update failed.  Must halt.", e).printStackTrace();
			System.exit(1);
		}
		finally
		{
			// Runs on a normal return or a thrown exception; after System.exit it does not run,
			// because that call does not return.
			db.dispose();
		}
	}

	/**
	 * Finds default constraints (xtype 'D') on the given column through the sysobjects,
	 * sysconstraints and syscolumns catalog views and drops each one by name. If none exists, the
	 * loop does nothing.
	 */
	private void dropColumnConstraint(DatabaseResourceProvider db, String table, String column) throws SQLException
	{
		// drop the default constraints of the column so the column can be dropped
		ResultSet r = db.executeQuery("" +
				"select name\n" +
				"FROM sysobjects so JOIN sysconstraints sc\n" +
				"ON so.id = sc.constid\n" +
				"WHERE object_name(so.parent_obj) = '"+table+"'\n" +
				"AND so.xtype = 'D'\n" +
				"AND sc.colid =\n" +
				"(SELECT colid FROM syscolumns\n" +
				"WHERE id = object_id('"+table+"') AND\n" +
				"name = '"+column+"')\n");
		// A column normally has at most one default constraint, but every row returned is dropped.
		while (r.next())
		{
			// Each returned name is used as is in an ALTER TABLE ... DROP CONSTRAINT statement.
			db.executeUpdate("alter table "+table+" drop constraint " + r.getString(1));
		}
	}
	
	/**
	 * Only delegates to the superclass; this class adds no shutdown steps of its own for the pool
	 * or the indexer.
	 */
	@Override
	public void close()
	{
		super.close();
	}
}
