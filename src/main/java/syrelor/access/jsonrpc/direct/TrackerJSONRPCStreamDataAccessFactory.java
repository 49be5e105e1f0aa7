/*
 * Builds stream-socket tracker access from host, port and key parameters and registers itself when
 * the class is initialized. getTrackerAccessRequirements describes those same three parameters
 * under the "JSON-RPC" group, so the names read in getTrackerDataAccessInstance must match the
 * ones declared there.
 */
package syrelor.access.jsonrpc.direct;

import syrelor.access.jsonrpc.TrackerJSONRPCAccess;
import syrelor.data.access.ModelKey;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.access.TrackerDataAccessFactory;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.access.TrackerDataAccessRequirements;

import java.net.ConnectException;

public class TrackerJSONRPCStreamDataAccessFactory implements TrackerDataAccessFactory {

	/**
	 * These names are both the lookup keys and the declared requirement names.
	 */
	public static final String PARAM_JSON_HOST = "json_stream_host";
	public static final String PARAM_JSON_PORT = "json_stream_port";
	public static final String PARAM_JSON_KEY = "json_stream_key";

	static {
		// Runs once, when the class is first initialized.
		TrackerDataAccessParameters.setTrackerAccessFactory(TrackerJSONRPCStreamDataAccessFactory.class, new TrackerJSONRPCStreamDataAccessFactory());
	}

	public TrackerDataAccess getTrackerDataAccessInstance(TrackerDataAccessParameters parameters) throws ConnectException {
		String hostAddress = parameters.getAccessParameter(PARAM_JSON_HOST);
		String port = parameters.getAccessParameter(PARAM_JSON_PORT);
		ModelKey key = new ModelKey(parameters.getAccessParameter(PARAM_JSON_KEY));
		// A missing or non-numeric port makes parseInt throw NumberFormatException rather than
		// ConnectException.
		return new TrackerJSONRPCAccess(key, hostAddress, Integer.parseInt(port));
	}

	public TrackerDataAccessRequirements getTrackerAccessRequirements() {
		TrackerDataAccessRequirements requirements = new TrackerDataAccessRequirements("JSONRPCStream", "JSON-RPC Direct");
		requirements.addParameter(PARAM_JSON_HOST, "JSON-RPC", "Host:", "JSON-RPC host address", "JSON-RPC server address");
		requirements.addParameter(PARAM_JSON_PORT, "JSON-RPC", "Port:", "JSON-RPC port", "JSON-RPC port");
		// Marked as not required, unlike host and port.
		requirements.addParameter(PARAM_JSON_KEY, "JSON-RPC", "Key:", "Key identifying remote database", "Database key (not required)");
		return requirements;
	}
}
