/*
 * Registers an HSQLDB-backed persistence factory when this class is loaded and opens that database
 * on request. The static block loads the HSQLDB JDBC driver by name, and only if that succeeds
 * does it register one instance of this factory with TrackerPersistenceParameters. If the driver
 * is absent, it prints a message and registers nothing. getTrackerAccessRequirements advertises a
 * single database file parameter, and getTrackerPersistenceInstance reads that same parameter back
 * to open the database.
 */
package syrelor.persistence.hsqldb;

import syrelor.data.access.TrackerDataAccessRequirements;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerPersistence;
import syrelor.server.persistence.TrackerPersistenceFactory;
import syrelor.server.persistence.TrackerPersistenceParameters;

import java.net.ConnectException;

/**
 * SyreLor simple tasks and issue tracking program.
 * Factory of the embedded HSQLDB persistence, keyed "HSQL" with the database file name prefix as parameter.
 */
public class TrackerHSQLDatabaseFactory implements TrackerPersistenceFactory
{
	public static final String			PARAM_DBFILENAME = "db_filename";

	static
	{
		try
		{
			// ensure that HSQLDB driver is loaded ...
			Class.forName("org.hsqldb.jdbcDriver");
			System.err.println("HSQLDB JDBC driver found.");
			// This line is reached only when Class.forName did not throw, so the factory is never
			// registered without the driver.
			TrackerPersistenceParameters.setTrackerPersistenceFactory(TrackerHSQLDatabaseFactory.class, new TrackerHSQLDatabaseFactory());
		}
		catch (ClassNotFoundException ex)
		{
			System.err.println("HSQLDB JDBC driver not found.  HSQLDB persistence not available.");
		}
	}

	public TrackerPersistence getTrackerPersistenceInstance(boolean updatePersistenceVersion,
                                                            TrackerPersistenceParameters parameters)
				throws ConnectException, PersistenceVersionException
	{
		String dbFilename = parameters.getPersistenceParameter(PARAM_DBFILENAME);
		return(TrackerHSQLDatabase.instantiateTrackerHSQLDatabase(updatePersistenceVersion, dbFilename, 100));
	}

	public TrackerDataAccessRequirements getTrackerAccessRequirements()
	{
		TrackerDataAccessRequirements		req =
			new TrackerDataAccessRequirements("HSQL", "HSQLDB");

		// This parameter is declared under the same PARAM_DBFILENAME key that
		// getTrackerPersistenceInstance reads, so the file name entered here is the one used to
		// open the database.
		req.addParameter(PARAM_DBFILENAME, "SyreLor Database", "Database File:", "", "HSQLDB Database File Name");

		return(req);
	}
}
