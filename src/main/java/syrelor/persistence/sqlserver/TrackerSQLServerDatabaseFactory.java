/*
 * Registers a SQL Server persistence factory with TrackerPersistenceParameters when the class is
 * initialised, but only if the Microsoft JDBC driver class loads; otherwise it prints a notice and
 * registers nothing. The factory describes its five connection settings through the access
 * requirements. Given values for those settings, it builds a jdbc:sqlserver URL from the host and
 * an optional port and opens TrackerSQLServerDatabase, passing the fixed value 100 as the last
 * argument.
 */
package syrelor.persistence.sqlserver;

import syrelor.data.access.TrackerDataAccessRequirements;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerPersistence;
import syrelor.server.persistence.TrackerPersistenceFactory;
import syrelor.server.persistence.TrackerPersistenceParameters;

import java.net.ConnectException;

/**
 * SyreLor simple tasks and issue tracking program.
 * Factory of the Microsoft SQL Server persistence, keyed "SQLServer".
 */
public class TrackerSQLServerDatabaseFactory implements TrackerPersistenceFactory
{
	/**
	 * The same keys name the settings in the access requirements and are used to read their values
	 * back from the parameters.
	 */
	public static final String			PARAM_DBUSER = "db_user";
	public static final String			PARAM_DBPASSWORD = "db_password";
	public static final String			PARAM_DBADDRESS = "db_address";
	public static final String			PARAM_DBPORT = "db_port";
	public static final String			PARAM_DBNAME = "db_name";

	static
	{
		try
		{
			// ensure that SQL Server driver is loaded ...
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			System.err.println("SQL Server JDBC driver found.");
			// Registered under this class object, which is the key callers set with
			// setPersistenceKey.
			TrackerPersistenceParameters.setTrackerPersistenceFactory(TrackerSQLServerDatabaseFactory.class, new TrackerSQLServerDatabaseFactory());
		}
		catch (ClassNotFoundException ex)
		{
			System.err.println("SQL Server JDBC driver not found.  SQL Server persistence not available.");
		}
	}

	public TrackerPersistence getTrackerPersistenceInstance(boolean updatePersistenceVersion,
                                                            TrackerPersistenceParameters parameters)
				throws ConnectException, PersistenceVersionException
	{
		String dbUser = parameters.getPersistenceParameter(PARAM_DBUSER);
		String dbPassword = parameters.getPersistenceParameter(PARAM_DBPASSWORD);
		String dbAddress = parameters.getPersistenceParameter(PARAM_DBADDRESS);
		String dbPort = parameters.getPersistenceParameter(PARAM_DBPORT);
		// Only the port is checked for null or empty below; the other values go to the database as
		// they arrive.
		String dbName = parameters.getPersistenceParameter(PARAM_DBNAME);

		// construct the URL; the database adds name, user and password ...
		String dbURL = "jdbc:sqlserver://" + dbAddress + ((dbPort != null) && (dbPort.length() > 0) ? (":" + dbPort) : "");

		return(TrackerSQLServerDatabase.instantiateTrackerSQLServerDatabase(updatePersistenceVersion, dbUser, dbPassword, dbURL, dbName, 100));
	}

	public TrackerDataAccessRequirements getTrackerAccessRequirements()
	{
		// The first argument is the back-end's key and the second its display name; the five
		// parameters are added in the order listed.
		TrackerDataAccessRequirements		req =
			new TrackerDataAccessRequirements("SQLServer", "SQL Server");

		req.addParameter(PARAM_DBUSER, "SyreLor Database", "SQL Server Username:", "", "SQL Server Username");
		req.addParameter(PARAM_DBPASSWORD, "SyreLor Database", "SQL Server Password:", "", "SQL Server Password");
		req.addParameter(PARAM_DBADDRESS, "SyreLor Database", "SQL Server Host Address:", "", "SQL Server Host Address");
		req.addParameter(PARAM_DBPORT, "SyreLor Database", "SQL Server Host Port:", "", "SQL Server Host Port");
		req.addParameter(PARAM_DBNAME, "SyreLor Database", "SQL Server Database Name:", "", "SQL Server Database Name");

		return(req);
	}
}
