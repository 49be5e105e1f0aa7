/*
 * Builds a TrackerPersistence from parameters, optionally updating its persistence version, and
 * reports the access requirements of its back end.
 */
package syrelor.server.persistence;

import syrelor.data.access.TrackerDataAccessRequirements;

import java.net.ConnectException;

public interface TrackerPersistenceFactory {
  public TrackerPersistence getTrackerPersistenceInstance(boolean updatePersistenceVersion, TrackerPersistenceParameters parameters) throws ConnectException, PersistenceVersionException;
  public TrackerDataAccessRequirements getTrackerAccessRequirements();
}
