package syrelor.access.xmlrpc.http;

import syrelor.access.xmlrpc.TrackerXMLRPCAccess;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.access.TrackerDataAccessFactory;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.access.TrackerDataAccessRequirements;

import java.net.ConnectException;

/**
 * Creates SyreLor Server Objects which access Data Via HTTP Protocol Using XML-RPC
 */
public class TrackerXMLRPCDataAccessFactory implements TrackerDataAccessFactory {

    /**
     * HTTP Path Access Parameter (For Managing Parameters)
     */
    public static final String PARAM_HTTP_PATH = "http_address";

    // Register for the XMLRPC Access Type
    static {
        // Runs only when this class is loaded, so the factory is not registered until something
        // references this class.
        TrackerDataAccessParameters.setTrackerAccessFactory(TrackerXMLRPCDataAccessFactory.class, new TrackerXMLRPCDataAccessFactory());
    }

    /**
     * Generates A New Data Wrapper
     *
     * @param parameters Access Parameters
     * @return New XML-RPC Data Access Object For The Configured HTTP Path
     */
    public TrackerDataAccess getTrackerDataAccessInstance(TrackerDataAccessParameters parameters) throws ConnectException {
        // The value is passed on unchecked; validation against the requirements is left to the
        // caller.
        String httpAddress = parameters.getAccessParameter(PARAM_HTTP_PATH);
        return new TrackerXMLRPCAccess(httpAddress, true);
    }

    /**
     * Returns The Configuration Requirements For The Engine
     *
     * @return Mandatory Access Requirements Used To Validate Access Configuration Data
     */
    public TrackerDataAccessRequirements getTrackerAccessRequirements() {

        TrackerDataAccessRequirements requirements = new TrackerDataAccessRequirements("XMLRPC", "XML-RPC Over HTTP");
        // Uses the same key that getTrackerDataAccessInstance reads, so the value checked against
        // these requirements is the one used to connect.
        requirements.addParameter(PARAM_HTTP_PATH, "XML-RPC", "HTTP Path:", "XML-RPC URL", "XML-RPC server URL");
        return requirements;
    }
}
