package syrelor.access.jsonrpc;

import syrelor.data.access.ModelKey;

import java.io.IOException;

import org.json.JSONArray;

/**
 * An interface to the JSON-RPC protocol.
 * This provides a typical RPC interface to remote functions.
 */
public interface JSONRPCClient {
	public boolean isConnected();
	public void setAuthentication(ModelKey hostkey, String username, String password);
	/**
	 * Callers treat a JSONException returned here, rather than thrown, as an error reported by the
	 * server.
	 */
	public Object execute(String command, JSONArray parameters) throws IOException;
}
