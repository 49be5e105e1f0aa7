/*
 * Implements TrackerDataAccess by calling named remote procedures through a JSONRPCClient, which
 * is HTTP-based or stream-based depending on the constructor, and each constructor first checks
 * the server's version against JSONRPC_VERSION. authenticate stores the username, a copy of the
 * password and its MD5 hash. Every public data method then calls sessionInitialized, which runs
 * the 'authenticate' handshake whenever userID is unset or the client reports a disconnect.
 * Requests go out as JSONArray parameter lists through callServer, which checks the reply's exact
 * class, and JSONSerializer converts replies into data objects. Remote failures travel internally
 * as RemoteTrackerException and reach callers as ConnectException.
 */
package syrelor.access.jsonrpc;

import syrelor.access.jsonrpc.direct.JSONRPCStreamClient;
import syrelor.access.jsonrpc.http.JSONRPCHttpClient;
import syrelor.data.DataObjectCache;
import syrelor.data.JSONSerializer;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.access.ModelKey;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.util.Base64;
import syrelor.util.MD5;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerJSONRPCAccess implements TrackerDataAccess {
	// This is the JSON-RPC interface version.  It is checked against the
	// version reported by the remote server when connecting.
	private static final String JSONRPC_VERSION="15.5";
	
	/**
	 * Internal failure carrying its JSONRPCError kind, built from either a text message or an
	 * underlying cause; the public methods rethrow it as ConnectException using only its message.
	 */
	public static class RemoteTrackerException extends Exception {
		private JSONRPCError error;

		public RemoteTrackerException(JSONRPCError error,String message) {
			super(message);
			this.error=error;
		}

		public RemoteTrackerException(JSONRPCError error,Throwable cause) {
			super(cause);
			this.error=error;
		}
		
		public JSONRPCError getError() {
			return(error);
		}
	}

	private Log log=LogFactoryImpl.getLog(getClass());

	/**
	 * Assigned before the version check, because version() already sends a request through it.
	 */
	private JSONRPCClient server;
	/**
	 * When true, the transport credential is the Base64-encoded password hash; when false, the
	 * plain password. The stream constructor always sets it to true.
	 */
	private boolean encodedBasicAuthentication=false;
	private ModelKey hostkey;
	private String username;
	/**
	 * Copy of the password given to authenticate, used only as the transport credential in plain
	 * mode; null until authenticate runs.
	 */
	private char[] password;
	/**
	 * MD5 digest of the password; its Base64 form is sent in the 'authenticate' handshake whatever
	 * the transport mode.
	 */
	private byte[] passwordHash;
	/**
	 * User ID returned by the handshake; a non-null value is what sessionInitialized treats as an
	 * established session.
	 */
	private RecordID userID;



	public TrackerJSONRPCAccess(ModelKey hostkey,String path) throws ConnectException {
		this(hostkey,path,true);
	}
	
	/**
	 * Connects over HTTP at path and finishes only if the server's version string equals
	 * JSONRPC_VERSION; a bad URL, a failed version call or a mismatch all end in ConnectException.
	 */
	public TrackerJSONRPCAccess(ModelKey hostkey,String path,boolean encodeBasicAuthentication) throws ConnectException {
		this.encodedBasicAuthentication=encodeBasicAuthentication;
		this.hostkey=hostkey;

		try {
			server=new JSONRPCHttpClient(path);

			// Check the version number, and if it doesn't match what we expect, throw an exception.
			String xmlRpcVersion=version();
			// A null version, as from a JSON null reply, also fails here because equals is called
			// on the constant.
			if (!JSONRPC_VERSION.equals(xmlRpcVersion)) {
				throw new ConnectException("The JSON-RPC client and server interfaces have incompatible versions: client="+JSONRPC_VERSION+" server="+xmlRpcVersion);
			} else {
				log.info("Successfully connected and verified JSON-RPC interface version: "+xmlRpcVersion);
			}
		} catch (MalformedURLException e) {
			throw new ConnectException("Malformed URL: "+path);
		} catch (RemoteTrackerException e) {
			throw new ConnectException(e.getMessage());
		}
	}
	
	/**
	 * Same version check as the HTTP constructor, but over a socket-stream client to host and port
	 * with encoded credentials; I/O failures while opening the stream also become
	 * ConnectException.
	 */
	public TrackerJSONRPCAccess(ModelKey hostkey,String host,int port) throws ConnectException {
		this.encodedBasicAuthentication=true;
		this.hostkey=hostkey;

		try {
			server=new JSONRPCStreamClient(host,port);

			// Check the version number, and if it doesn't match what we expect, throw an exception.
			String xmlRpcVersion=version();
			if (!JSONRPC_VERSION.equals(xmlRpcVersion)) {
				throw new ConnectException("The JSON-RPC client and server interfaces have incompatible versions: client="+JSONRPC_VERSION+" server="+xmlRpcVersion);
			} else {
				log.info("Successfully connected and verified JSON-RPC interface version: "+xmlRpcVersion);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ConnectException(e.getMessage());
		} catch (IOException e) {
			throw new ConnectException(e.getMessage());
		} catch (RemoteTrackerException e) {
			throw new ConnectException(e.getMessage());
		}
	}
	
	/**
	 * Lazily performs the handshake and reports whether a user ID is known, re-authenticating when
	 * none is set or the transport says it is disconnected, with the credentials stored by
	 * authenticate. RemoteTrackerException is logged rather than thrown, so a failed first
	 * handshake just yields false.
	 */
	private boolean sessionInitialized() {
		if (userID==null || !server.isConnected()) {
			JSONArray params=new JSONArray();

			try {
				// Set up the connection parameters for this communication session.
				server.setAuthentication(hostkey,username,(encodedBasicAuthentication?Base64.encode(passwordHash):new String(password)));

				// Do a handshake with the server to establish a valid session.
				// We authenticate using the Base64-encoded password HASH, not the password itself.
				params.put((hostkey!=null?hostkey.toString():""));	// Send an empty string instead of a null host key.
				params.put(username);
				// The hash is sent here even when the transport credential above is the plain
				// password.
				params.put(Base64.encode(passwordHash));

				Object returnVal=callServer("authenticate",params,Integer.class);
				// A JSON null reply comes back from callServer as null and leaves userID
				// unchanged.
				if (returnVal instanceof Integer) {
					userID=RecordID.getInstance((Integer)returnVal);
				}

			} catch (RemoteTrackerException e) {
				if (e.getCause() instanceof FileNotFoundException) {
					log.error("Unable to connect to the server: "+e.getCause().getMessage());
				} else {
					log.error("Problem initializing JSONRPC connection",e);
				}
			}
		}

		return(userID!=null);
	}

	/**
	 * Sends one command and checks the reply by exact class equality, so a subclass of returnType
	 * does not match. A null returnType means the result is ignored: anything but a JSONException
	 * yields null. Otherwise the checks run in order: match, JSONException reply, JSON null,
	 * missing reply, wrong type.
	 */
	private Object callServer(String command,JSONArray params,Class returnType) throws RemoteTrackerException {
		try {
			Object returnVal=server.execute(command,params);

			if (returnType==null && !(returnVal instanceof JSONException)) {
				return(null);
			} else if (returnVal!=null && returnVal.getClass().equals(returnType)) {
				return(returnVal);
			} else if (returnVal instanceof JSONException) {
				// A JSONException handed back by the client counts as a protocol error, and its
				// message becomes the exception text.
				JSONRPCError error=JSONRPCError.JSON_RPC_PROTOCOL_ERROR;
				throw new RemoteTrackerException(error,((JSONException)returnVal).getMessage());
			} else if (returnVal==JSONObject.NULL) {
				// JSON null is accepted for any expected type and returned as Java null, so
				// callers test results with instanceof.
				return(null);
			} else if (returnVal==null || returnType==null) {
				throw new RemoteTrackerException(JSONRPCError.NO_RETURN_VALUE,"No return value.");
			} else {
				// For example, version() expects String.class; an Integer reply reaches this
				// branch and reports both class names.
				throw new RemoteTrackerException(JSONRPCError.INCOMPATIBLE_RETURN_TYPE,"Return type "+returnVal.getClass().toString()+" doesn't match expected type "+returnType.toString()+".");
			}
		} catch (IOException e) {
			// Transport I/O failures are wrapped as IO_PROBLEM, keeping the IOException as cause.
			throw new RemoteTrackerException(JSONRPCError.IO_PROBLEM,e);
		}
	}


	public void close() {
		// This currently does nothing.
	}

	public String version() throws RemoteTrackerException {
		return((String)callServer("version",new JSONArray(),String.class));
	}

	/**
	 * Clearing userID first forces a fresh handshake with the new credentials; returns the
	 * server's user ID or throws AuthenticationException when the handshake yields none.
	 */
	public RecordID authenticate(String username,char[] password) throws AuthenticationException {
		userID=null;
		// A null password is treated as an empty one, so the stored copy and hash are built from
		// zero characters.
		password=(null==password?new char[0]:password);
		
		this.username=username;
		// Stores a separate char array, so later changes to the caller's array do not reach this
		// field.
		this.password=new String(password).toCharArray();
		// getBytes() uses the platform default charset, so non-ASCII passwords hash according to
		// that setting.
		passwordHash=MD5.digestBytes(new String(password).getBytes());

		if (sessionInitialized()) {
			return(userID);
		} else {
			throw new AuthenticationException("Unable to authenticate and determine user ID for '"+username+"'.");
		}
	}
	
	/**
	 * Sends the user's ID and new password to 'setPassword' and ignores the reply; remote and
	 * re-authentication failures both become ConnectException.
	 */
	public void setPassword(RecordID userID,char[] password) throws ConnectException, UnsupportedOperationException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(userID.getID());
				params.put(new String(password));

				callServer("setPassword",params,null);

				// If we changed our own password, we need to reauthenticate against the database.
				if (this.userID.equals(userID)) {
					// Re-authentication stores the new password and hash, so later handshakes use
					// them.
					authenticate(username,password);
				}
			} catch (AuthenticationException e) {
				throw new ConnectException("Cannot re-authenticate after changing password: "+e.getMessage());
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection: "+e.getMessage());
			}
		} else {
			throw new ConnectException("JSON-RPC session not initialized.  Cannot set password.");
		}
	}

	/**
	 * A reply that is not an Integer, such as JSON null, falls through to the same
	 * ConnectException as a missing session.
	 */
	public RevisionNumber revision() throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				Object returnVal=callServer("revision",params,Integer.class);

				if (returnVal instanceof Integer) {
					return(new RevisionNumber((Integer)returnVal));
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot check data revision.");
	}

	/**
	 * Serializes the record with JSONSerializer and returns the ID from the server's Integer
	 * reply.
	 */
	public RecordID save(Record record) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(JSONSerializer.serializeDataObject(record));

				Object returnVal=callServer("save",params,Integer.class);

				if (returnVal instanceof Integer) {
					return(RecordID.getInstance((Integer)returnVal));
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot save record: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot save record.");
	}

	/**
	 * Loads one record by its getID() value; a reply that does not deserialize to a Record ends in
	 * the ConnectException at the end.
	 */
	public Record load(RecordID recordID) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(recordID.getID());

				Object returnVal=callServer("load",params,JSONObject.class);

				if (returnVal instanceof JSONObject) {
					TrackerDataObject dataObject=JSONSerializer.deserializeJSONObject((JSONObject)returnVal);
					if (dataObject instanceof Record) {
						return((Record)dataObject);
					}
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot load record: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot load record.");
	}

	/**
	 * The IDs go as one nested array, so the server sees a single parameter. Reply elements that
	 * are not JSON objects or do not deserialize to Record are skipped, so the list can be shorter
	 * than recordIDs; otherwise it keeps the reply's order.
	 */
	public List<Record> load(List<RecordID> recordIDs) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				JSONArray recordIDsParam=new JSONArray();
				for (RecordID recordID : recordIDs) {
					recordIDsParam.put(recordID.getID());
				}
				params.put(recordIDsParam);

				Object returnVal=callServer("load",params,JSONArray.class);

				if (returnVal instanceof JSONArray) {
					JSONArray returnArray=(JSONArray)returnVal;
					int size=returnArray.length();
					List<Record> records=new ArrayList<Record>();

					for (int i=0;i<size;i++) {
						Object object=returnArray.get(i);
						if (object instanceof JSONObject) {
							TrackerDataObject dataObject=JSONSerializer.deserializeJSONObject((JSONObject)object);
							if (dataObject instanceof Record) {
								records.add((Record)dataObject);
							}
						}
					}

					return(records);
				}
			} catch (JSONException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot load record: "+e.getMessage());
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot load record: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot load record.");
	}

	/**
	 * Sends the serialized search and converts each reply element with getInt; an element that
	 * cannot be read as an int raises JSONException, which fails the whole search with
	 * ConnectException.
	 */
	public List<RecordID> search(RecordSearch search) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(JSONSerializer.serializeDataObject(search));

				Object returnVal=callServer("search",params,JSONArray.class);

				if (returnVal instanceof JSONArray) {
					JSONArray returnArray=(JSONArray)returnVal;
					int size=returnArray.length();
					List<RecordID> recordIDs=new ArrayList<RecordID>();

					for (int i=0;i<size;i++) {
						Integer recordID=returnArray.getInt(i);
						recordIDs.add(RecordID.getInstance(recordID.intValue()));
					}

					return(recordIDs);
				}
			} catch (JSONException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot find records: "+e.getMessage());
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot find records: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot find records.");
	}

	/**
	 * Fetches the string list the server returns for key, keeping the reply's order.
	 */
	public List<String> getCustomData(String key) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(key);

				Object returnVal=callServer("getCustomData",params,JSONArray.class);

				if (returnVal instanceof JSONArray) {
					JSONArray returnArray=(JSONArray)returnVal;
					int size=returnArray.length();
					List<String> customData=new ArrayList<String>();

					for (int i=0;i<size;i++) {
						String value=returnArray.getString(i);
						customData.add(value);
					}

					return(customData);
				}
			} catch (JSONException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot find records: "+e.getMessage());
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot find records: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot get custom data.");
	}
	
	/**
	 * Unlike load, this passes recordID.getNumber() to the 'cache' command and decodes the reply
	 * with JSONSerializer.deserializeObjectCache.
	 */
	public DataObjectCache loadObjectCache(RecordID recordID) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(recordID.getNumber());

				Object returnVal=callServer("cache",params,JSONArray.class);
				if (returnVal instanceof JSONArray) {
					return(JSONSerializer.deserializeObjectCache((JSONArray)returnVal));
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot generate record data cache: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot generate record data cache.");
	}

	/**
	 * Asks 'access' for the access record of recordID, also keyed by getNumber(), and decodes it
	 * with JSONSerializer.deserializeJSONAccess.
	 */
	public TrackerDataObjectAccess access(RecordID recordID) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(recordID.getNumber());

				Object returnVal=callServer("access",params,JSONObject.class);
				if (returnVal instanceof JSONObject) {
					return(JSONSerializer.deserializeJSONAccess((JSONObject)returnVal));
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot generate summary record: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot generate summary record.");
	}

	/**
	 * Expects a two-element array: the configuration object at index 0 and its access record at
	 * index 1. The access record is attached before the type check; a missing element or bad JSON
	 * raises JSONException, reported as a decoding problem.
	 */
	public SystemConfiguration loadConfiguration() throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				Object returnVal=callServer("loadConfiguration",params,JSONArray.class);

				if (returnVal instanceof JSONArray) {
					TrackerDataObject dataObject=JSONSerializer.deserializeJSONObject(((JSONArray)returnVal).getJSONObject(0));
					TrackerDataObjectAccess access=JSONSerializer.deserializeJSONAccess(((JSONArray)returnVal).getJSONObject(1));
					dataObject.setTrackerDataObjectAccess(access);

					if (dataObject instanceof SystemConfiguration) {
						return((SystemConfiguration)dataObject);
					}
				}
			} catch (JSONException e) {
				throw new ConnectException("Problem decoding the response JSON Object.  Cannot load configuration: "+e.getMessage());
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot load configuration: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot generate summary record.");
	}

	/**
	 * With a null returnType, callServer discards any reply other than a JSONException, so success
	 * is simply returning.
	 */
	public void saveConfiguration(SystemConfiguration configuration) throws ConnectException {
		if (sessionInitialized()) {
			JSONArray params=new JSONArray();

			try {
				params.put(JSONSerializer.serializeDataObject(configuration));

				callServer("saveConfiguration",params,null);
				return;
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the JSON-RPC connection.  Cannot save configuration: "+e.getMessage());
			}
		}

		throw new ConnectException("JSON-RPC session not initialized.  Cannot save configuration.");
	}
}
