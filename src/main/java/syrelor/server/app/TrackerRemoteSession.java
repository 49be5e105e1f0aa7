/*
 * Holds one client's protocol choice, model and logged-in user id across calls. version and
 * authenticate are answered without a login; every other call needs a user id from a successful
 * login. Those calls run under a lock on the model, with the thread's TrackerGlobalContext set to
 * that user and cleared afterwards. Arguments become records, ids and searches, and results become
 * protocol data, through whichever of the JSONSerializer or XMLRPCSerializer pair the json flag
 * picks. Any failure inside a call is logged and replaced by the protocol fault FAULTS gives for
 * the method, or by the protocol error for other methods.
 */
package syrelor.server.app;

import syrelor.access.jsonrpc.JSONRPCError;
import syrelor.access.xmlrpc.XmlRpcError;
import syrelor.data.JSONSerializer;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.XMLRPCSerializer;
import syrelor.data.access.ModelKey;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.server.TrackerModel;
import syrelor.server.controller.TrackerGlobalContext;
import syrelor.server.persistence.TrackerModelRegistration;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SyreLor simple tasks and issue tracking program.
 * One remote client's session: runs the calls of the XML-RPC or JSON-RPC protocol in the tracker model under
 * the authenticated user, the way TrackerLocalAccess does, and gives the results in the protocol's own forms
 * (Hashtable/Vector/Integer for XML-RPC, JSONObject/JSONArray/int for JSON-RPC).
 */
public class TrackerRemoteSession
{
	public static final String XMLRPC_VERSION = "15.7";
	public static final String JSONRPC_VERSION = "15.5";

	private static Log log = LogFactoryImpl.getLog(TrackerRemoteSession.class);
	/**
	 * Maps each method to the name of the XmlRpcError/JSONRPCError constant thrown when it fails.
	 * Methods not listed, unknown ones included, look up null and so get the protocol error. Both
	 * enums need constants with these names, since valueOf throws otherwise.
	 */
	private static final Map<String, String> FAULTS = Map.of("save", "SAVE_ERROR", "setPassword", "SAVE_ERROR",
			"load", "LOAD_ERROR", "revision", "LOAD_ERROR", "getCustomData", "LOAD_ERROR", "search", "SEARCH_ERROR",
			"cache", "CACHE_ERROR", "access", "ACCESS_ERROR", "loadConfiguration", "LOAD_CONFIGURATION_ERROR",
			"saveConfiguration", "SAVE_CONFIGURATION_ERROR");

	/**
	 * Fixed at construction; it picks the serializers, the version string and the form of the
	 * parameters.
	 */
	private boolean json;
	private TrackerModel model;
	/**
	 * Null until a login succeeds.
	 */
	private RecordID userID;

	public TrackerRemoteSession(TrackerModel model, boolean json)
	{
		this.model = model;
		this.json = json;
	}

	/**
	 * Authenticate the session's user with the MD5 digest of the password.
	 * @return true when the model knows the user and the user is licensed
	 */
	public boolean login(TrackerModel model, String username, byte[] passwordHash)
	{
		this.model = model;
		// Model and user are replaced before the check, so a failed login drops any earlier login
		// of this session.
		this.userID = null;
		if (model == null) return false;
		// Takes the same lock as execute, and the global context is set for this thread only while
		// authentication runs.
		synchronized (model)
		{
			try
			{
				TrackerGlobalContext.initContext();
				userID = model.authenticateUser(username, passwordHash);
			}
			catch (RuntimeException e)
			{
				// A RuntimeException is logged and leaves userID null, so the method returns
				// false.
				log.info("Authentication of " + username + " refused: " + e.getMessage());
			}
			finally
			{
				TrackerGlobalContext.clearContext();
			}
		}
		return userID != null;
	}

	/**
	 * Execute one remote call.
	 * @param method the protocol's method name
	 * @param params the call's parameters as the protocol decoded them
	 * @return the result in the protocol's form
	 * @throws Exception an XmlRpcException or JSONRPCException made by XmlRpcError/JSONRPCError
	 */
	public Object execute(String method, List params) throws Exception
	{
		// Answered even before a login: JSON callers get "15.5" and XML-RPC callers get "15.7".
		if ("version".equals(method)) return json ? JSONRPC_VERSION : XMLRPC_VERSION;
		if ("authenticate".equals(method))
		{
			boolean authenticated;
			if (json)
			{
				// JSON parameters are the model key, the user name and the Base64 password digest.
				// A non-string or empty key selects the model registered under null.
				String key = params.get(0) instanceof String ? (String)params.get(0) : "";
				authenticated = login(TrackerModelRegistration.getTrackerModel(key.length() > 0 ? new ModelKey(key) : null),
						(String)params.get(1), Base64.getMimeDecoder().decode((String)params.get(2)));
			}
			else authenticated = login(model, (String)params.get(0), (byte[])params.get(1));
			// XML-RPC authenticate keeps the session's existing model and takes the name and
			// digest bytes. In both protocols the answer is the user's record id as an Integer.
			if (!authenticated) throw error("AUTHENTICATION");
			return Integer.valueOf(userID.getID());
		}
		// Every method below requires an earlier successful login on this session.
		if (userID == null) throw error("NO_SESSION");

		// The lock lets only one session call into a given model at a time.
		synchronized (model)
		{
			try
			{
				TrackerGlobalContext.initContext();
				TrackerGlobalContext.setContextUserID(userID);
				// Holds the first parameter, or null when there are none.
				Object param = params.isEmpty() ? null : params.get(0);
				switch (method)
				{
					case "setPassword":
						// A JSON client sends the new password as a string, whose bytes are taken
						// in the platform charset; an XML-RPC client sends the bytes themselves.
						model.setPassword(recordID(param), json ? ((String)params.get(1)).getBytes() : (byte[])params.get(1));
						return Boolean.TRUE;
					case "revision":
						return Integer.valueOf(model.currentRevisionNumber().getNumber());
					case "save":
						return Integer.valueOf(model.saveRecord((Record)decode(param)).getID());
					case "load":
						// A single number loads one record. Otherwise param is a list of ids, a
						// JSONArray or a Vector, and the result is a list of encoded records, so
						// [3, 7] gives two records in the order getRecords returns them.
						if (param instanceof Number) return encode(model.getRecord(recordID(param)));
						List<RecordID> recordIDs = new ArrayList<RecordID>();
						for (Object id : json ? ((JSONArray)param).toList() : (Vector)param) recordIDs.add(recordID(id));
						List<Object> records = new ArrayList<Object>();
						for (Record record : model.getRecords(recordIDs)) records.add(encode(record));
						return list(records);
					case "search":
						List<Object> found = new ArrayList<Object>();
						// The result holds plain integer ids, not records.
						for (RecordID recordID : model.findRecords((RecordSearch)decode(param))) found.add(Integer.valueOf(recordID.getID()));
						return list(found);
					case "getCustomData":
						return list(model.getCustomData((String)param));
					case "cache":
						return json ? JSONSerializer.serializeDataObjectCache(model.getDataObjectCache(recordID(param)))
								: XMLRPCSerializer.serializeDataObjectCache(model.getDataObjectCache(recordID(param)));
					case "access":
						return encode(model.getTrackerDataObjectAccess(recordID(param)));
					case "loadConfiguration":
						SystemConfiguration configuration = model.getConfiguration();
						// Returns a two-element list: the configuration first, then its access
						// rights.
						List<Object> pair = new ArrayList<Object>();
						pair.add(encode(configuration));
						pair.add(encode(configuration.getTrackerDataObjectAccess()));
						return list(pair);
					case "saveConfiguration":
						model.saveConfiguration((SystemConfiguration)decode(param));
						return Boolean.TRUE;
					default:
						// Caught just below; since FAULTS has no entry for an unknown method, it
						// ends as the protocol error.
						throw new IllegalArgumentException("Unknown method " + method);
				}
			}
			catch (Exception e)
			{
				log.error("Remote call " + method + " failed", e);
				// The exception itself goes only to the log; the client sees the fault for the
				// method.
				throw error(FAULTS.get(method));
			}
			finally
			{
				TrackerGlobalContext.clearContext();
			}
		}
	}

	/**
	 * The protocol's fault of the given XmlRpcError/JSONRPCError name, or its protocol error for null.
	 */
	private Exception error(String name)
	{
		if (name == null) return json ? JSONRPCError.JSON_RPC_PROTOCOL_ERROR.exception() : XmlRpcError.XML_RPC_PROTOCOL_ERROR.exception();
		return json ? JSONRPCError.valueOf(name).exception() : XmlRpcError.valueOf(name).exception();
	}

	private static RecordID recordID(Object id)
	{
		// Any Number is truncated to int, so JSON longs and doubles work as ids. A value that is
		// not a number throws ClassCastException, which becomes the method's fault.
		return RecordID.getInstance(((Number)id).intValue());
	}

	private TrackerDataObject decode(Object object)
	{
		return json ? JSONSerializer.deserializeJSONObject((JSONObject)object) : XMLRPCSerializer.deserializeHashtable((Hashtable)object);
	}

	private Object encode(TrackerDataObject object)
	{
		return json ? JSONSerializer.serializeDataObject(object) : XMLRPCSerializer.serializeDataObject(object);
	}

	private Object encode(TrackerDataObjectAccess access)
	{
		return json ? JSONSerializer.serializeDataObjectAccess(access) : XMLRPCSerializer.serializeDataObjectAccess(access);
	}

	private Object list(Collection items)
	{
		// Wraps the same items, in iteration order, in a JSONArray or a Vector.
		return json ? new JSONArray(items) : new Vector(items);
	}
}
