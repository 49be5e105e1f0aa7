/*
 * Makes MySQL persistence available only when the JDBC driver class loads, in which case it
 * registers one factory instance at class initialization. That factory reads five named connection
 * parameters, builds a JDBC URL from the address and optional port, and hands the rest to
 * TrackerMySQLDatabase. The same key constants appear in the requirement list, so a caller that
 * fills those parameters supplies what the lookup reads.
 */
package syrelor.persistence.mysql;

import syrelor.data.access.TrackerDataAccessRequirements;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerPersistence;
import syrelor.server.persistence.TrackerPersistenceFactory;
import syrelor.server.persistence.TrackerPersistenceParameters;

import java.net.ConnectException;

public class TrackerMySQLDatabaseFactory implements TrackerPersistenceFactory
{
	public static final String			PARAM_DBUSER = "db_user";
	public static final String			PARAM_DBPASSWORD = "db_password";
	public static final String			PARAM_DBADDRESS = "db_address";
	public static final String			PARAM_DBPORT = "db_port";
	public static final String			PARAM_DBNAME = "db_name";

	/**
	 * This runs once, when the class is initialized. A missing driver only prints a message and
	 * leaves the factory unregistered, so no exception reaches the class loader.
	 */
	static
	{
		try
		{
			// ensure that MySQL driver is loaded ...
			Class.forName("com.mysql.jdbc.Driver");
			System.err.println("MySQL JDBC driver found.");
			TrackerPersistenceParameters.setTrackerPersistenceFactory(TrackerMySQLDatabaseFactory.class, new TrackerMySQLDatabaseFactory());
		}
		catch (ClassNotFoundException ex)
		{
			System.err.println("MySQL JDBC driver not found.  MySQL persistence not available.");
		}
	}

	/**
	 * Exceptions from instantiation propagate unchanged, and a missing parameter arrives here as
	 * whatever getPersistenceParameter returns.
	 */
	public TrackerPersistence getTrackerPersistenceInstance(boolean updatePersistenceVersion,
                                                            TrackerPersistenceParameters parameters)
				throws ConnectException, PersistenceVersionException
	{
		// get each of the database connection parameters ...
		String dbUser = parameters.getPersistenceParameter(PARAM_DBUSER);
		String dbPassword = parameters.getPersistenceParameter(PARAM_DBPASSWORD);
		String dbAddress = parameters.getPersistenceParameter(PARAM_DBADDRESS);
		String dbPort = parameters.getPersistenceParameter(PARAM_DBPORT);
		String dbName = parameters.getPersistenceParameter(PARAM_DBNAME);
		
		// construct the URL ...
		String dbURL = "jdbc:mysql://" + dbAddress + ((dbPort != null) && (dbPort.length() > 0) ? (":" + dbPort) : "");

		// instatiate a database object ...
		return(TrackerMySQLDatabase.instantiateTrackerMYSQLDatabase(updatePersistenceVersion, dbUser, dbPassword, dbURL, dbName, 100));
	}

	public TrackerDataAccessRequirements getTrackerAccessRequirements()
	{
		TrackerDataAccessRequirements		req =
			new TrackerDataAccessRequirements("MySQL", "MySQL");

		// All five entries share one group label and an empty fourth argument.
		req.addParameter(PARAM_DBUSER, "SyreLor Database", "MySQL Username:", "", "MySQL Username");
		req.addParameter(PARAM_DBPASSWORD, "SyreLor Database", "MySQL Password:", "", "MySQL Password");
		req.addParameter(PARAM_DBADDRESS, "SyreLor Database", "MySQL Host Address:", "", "MySQL Host Address");
		req.addParameter(PARAM_DBPORT, "SyreLor Database", "MySQL Host Port:", "", "MySQL Host Port");
		req.addParameter(PARAM_DBNAME, "SyreLor Database", "MySQL Database Name:", "", "MySQL Database Name");

		return(req);
	}
}
