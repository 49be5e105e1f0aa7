/*
 * Checked exception carrying just a message, as built by JSONRPCError.exception().
 */
package syrelor.access.jsonrpc;

public class JSONRPCException extends Exception {
	public JSONRPCException(String message) {
		super(message);
	}
}
