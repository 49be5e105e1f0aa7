/*
 * Builds a TrackerDataAccess from filled-in parameters, and reports which parameters that backend
 * needs so callers can collect them first.
 */
package syrelor.data.access;

import syrelor.server.persistence.PersistenceVersionException;

import java.net.ConnectException;

public interface TrackerDataAccessFactory
{
	TrackerDataAccess 						getTrackerDataAccessInstance(TrackerDataAccessParameters	parameters) throws ConnectException, PersistenceVersionException;
	TrackerDataAccessRequirements			getTrackerAccessRequirements();
}
