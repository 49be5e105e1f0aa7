/*
 * Checked exception that carries only a message string, with no cause.
 */
package syrelor.server.persistence;

public class PersistenceVersionException extends Exception {
  public PersistenceVersionException(String message) {
    super(message);
  }
}
