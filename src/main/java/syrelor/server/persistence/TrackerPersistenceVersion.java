/*
 * Fixed persistence version string, shared as an interface constant.
 */
package syrelor.server.persistence;

public interface TrackerPersistenceVersion {
  public final static String PERSISTENCE_VERSION = "15.6";
}
