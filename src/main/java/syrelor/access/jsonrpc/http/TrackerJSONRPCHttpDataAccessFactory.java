/*
 * Builds HTTP-based tracker access from a single URL parameter and registers itself when the class
 * is initialized. The requirements it reports list only that URL, and no model key is passed on.
 */
package syrelor.access.jsonrpc.http;

import syrelor.access.jsonrpc.TrackerJSONRPCAccess;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.access.TrackerDataAccessFactory;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.access.TrackerDataAccessRequirements;

import java.net.ConnectException;

public class TrackerJSONRPCHttpDataAccessFactory implements TrackerDataAccessFactory {
	
	public static final String PARAM_JSON_PATH = "json_http_address";
	
	static {
		// Runs once, when the class is first initialized.
		TrackerDataAccessParameters.setTrackerAccessFactory(TrackerJSONRPCHttpDataAccessFactory.class, new TrackerJSONRPCHttpDataAccessFactory());
	}
	
	public TrackerDataAccess getTrackerDataAccessInstance(TrackerDataAccessParameters parameters) throws ConnectException {
		String httpAddress = parameters.getAccessParameter(PARAM_JSON_PATH);
		// Passes a null key, and the address is used as it stands.
		return new TrackerJSONRPCAccess(null, httpAddress, true);
	}

	public TrackerDataAccessRequirements getTrackerAccessRequirements() {
		TrackerDataAccessRequirements requirements = new TrackerDataAccessRequirements("JSONRPC", "JSON-RPC Over HTTP");
		requirements.addParameter(PARAM_JSON_PATH, "JSON-RPC", "HTTP Path:", "JSON-RPC URL", "JSON-RPC server URL");
		return requirements;
	}
}
