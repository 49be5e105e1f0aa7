package syrelor.access.jsonrpc;

import syrelor.data.access.TrackerDataAccess;
import syrelor.data.access.TrackerDataAccessFactory;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.access.TrackerDataAccessRequirements;

import java.net.ConnectException;

/**
 * This is a base factory for communicating with an SyreLor data source via
 * the JSON-RPC protocol.  It cannot create access instances itself; use one of
 * the following factories instead.
 * <ul>
 * 	<li>TrackerJSONRPCStreamDataAccessFactory - JSON-RPC protocol over a socket stream.</li>
 * 	<li>TrackerJSONRPCHttpDataAccessFactory - JSON-RPC protocol over HTTP.</li>
 * </ul>
 */
public class TrackerJSONRPCDataAccessFactory implements TrackerDataAccessFactory {
	// Load whichever of the concrete factories are available at runtime.
	static {
		// Each lookup is by name, so either transport can be absent from the classpath. Missing
		// classes are ignored. ClassLoader.loadClass does not run the loaded class's static
		// initializer.
		try { TrackerJSONRPCDataAccessFactory.class.getClassLoader().loadClass("syrelor.access.jsonrpc.direct.TrackerJSONRPCStreamDataAccessFactory"); } catch (ClassNotFoundException e) { }
		try { TrackerJSONRPCDataAccessFactory.class.getClassLoader().loadClass("syrelor.access.jsonrpc.http.TrackerJSONRPCHttpDataAccessFactory"); } catch (ClassNotFoundException e) { }
	}

	/**
	 * Always throws, because this base class has no transport to connect with.
	 */
	public TrackerDataAccess getTrackerDataAccessInstance(TrackerDataAccessParameters parameters) throws ConnectException {
		throw new ConnectException("Use TrackerJSONRPCStreamDataAccessFactory or TrackerJSONRPCHttpDataAccessFactory");
	}

	/**
	 * Throws an unchecked exception, unlike the ConnectException above, so callers that only catch
	 * ConnectException will not catch this.
	 */
	public TrackerDataAccessRequirements getTrackerAccessRequirements() {
		throw new RuntimeException("Use TrackerJSONRPCStreamDataAccessFactory or TrackerJSONRPCHttpDataAccessFactory");
	}
}
