/*
 * Implements the tracker data-access interface by sending XML-RPC calls to a remote server through
 * one XmlRpcClient. The constructor first checks that the server's interface version matches. Each
 * data method other than version and close then goes through sessionInitialized, which logs in
 * lazily with the credentials stored by authenticate. It next goes through callServer, which
 * checks the reply's type and turns XmlRpcException, IOException and mismatched replies into
 * RemoteTrackerException, and public methods fold that into ConnectException. The userID field
 * doubles as the session flag: authenticate clears it so the next call logs in again.
 */
package syrelor.access.xmlrpc;

import syrelor.data.DataObjectCache;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.XMLRPCSerializer;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.util.Base64;
import syrelor.util.MD5;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.AuthenticationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class TrackerXMLRPCAccess implements TrackerDataAccess {
	
	/**
	 * Must equal the string returned by the server's version command, or construction fails.
	 */
	private static final String XMLRPC_VERSION = "15.7";

	/**
	 * Checked exception carrying an XmlRpcError category alongside the message or cause, so the
	 * kind of remote failure can be told apart from the text.
	 */
	public static class RemoteTrackerException extends Exception {
		/**
		 * May be null when built from a returned server error whose code lookupError does not
		 * know.
		 */
		private XmlRpcError error;
		public RemoteTrackerException(XmlRpcError error, String message) {
			super(message);
			this.error = error;
		}
		public RemoteTrackerException(XmlRpcError error, Throwable cause) {
			super(cause);
			this.error = error;
		}
		public XmlRpcError getError() {
			return error;
		}
	}

	/**********
	 * INSTANCE
	 **********/
	
	private Log log = LogFactoryImpl.getLog(getClass());
	/**
	 * One client shared by all calls; the basic-auth credentials set on it by sessionInitialized
	 * stay in place for later calls.
	 */
	private XmlRpcClient server;
	/**
	 * When true, the basic-auth password is the Base64 of the MD5 hash; when false, it is the
	 * plain password text.
	 */
	private boolean encodedBasicAuthentication = true;
	private String username;
	private char[] password;
	/**
	 * MD5 digest of the password's default-charset bytes; sent as the authenticate argument and,
	 * when encoding is on, in basic auth.
	 */
	private byte[] passwordHash;
	/**
	 * Null until the server accepts the credentials; non-null means a session is established.
	 */
	private RecordID userID;
	
	/**
	 * Defaults to sending the hashed password in basic authentication.
	 */
	public TrackerXMLRPCAccess(String path) throws ConnectException {
		this(path, true);
	}
	
	public TrackerXMLRPCAccess(String path, boolean encodeBasicAuthentication) throws ConnectException {
		this.encodedBasicAuthentication = encodeBasicAuthentication;
		try {
			server = new XmlRpcClient(path);
			// The version call runs before any credentials are set on the client, so it is sent
			// without basic auth.
			String xmlRpcVersion = version();
			if (!XMLRPC_VERSION.equals(xmlRpcVersion))
				throw new ConnectException(
						"The XML-RPC client and server interfaces have incompatible versions: " +
						"client=" + XMLRPC_VERSION +
						" server=" + xmlRpcVersion
				);
			log.info("Successfully connected and verified XML-RPC interface version: " + xmlRpcVersion);
		} catch (MalformedURLException e) {
			// Only the path is reported; the underlying exception is dropped.
			throw new ConnectException("Malformed URL: " + path);
		} catch (RemoteTrackerException e) {
			// A version call that fails or returns a non-String ends construction here.
			throw new ConnectException(e.getMessage());
		}
	}
	
	/**
	 * Returns true once a user ID is known, logging in only when none is set yet. Failures of the
	 * authenticate call are swallowed, so this just returns false and the caller throws its own
	 * "not initialized" ConnectException.
	 */
	private boolean sessionInitialized() {
		
		// If we aren't authenticated yet, try now.
		if (userID == null) {
			Vector params = new Vector();
			try {
				// Credentials go on the client first, so the authenticate call itself and every
				// later call carry them.
				server.setBasicAuthentication(
						username,
						(encodedBasicAuthentication ? Base64.encode(passwordHash) : new String(password))
				);
				params.add(username);
				params.add(passwordHash);
				Object returnVal = callServer("authenticate", params, Integer.class);
				// callServer only returns an exact Integer here, so this holds whenever no
				// exception was thrown.
				if (returnVal instanceof Integer) {
					userID = RecordID.getInstance((Integer)returnVal);
				}
			} catch (RemoteTrackerException e) {}
		}
		
		return (userID != null);
	}
	
	/**
	 * Sends one command and checks the reply. A null returnType skips all checking and returns
	 * null even if the server sent a value. Otherwise the reply's class must equal returnType
	 * exactly, so a subclass is rejected too. Example: expecting Integer.class and receiving a
	 * String raises INCOMPATIBLE_RETURN_TYPE; receiving null raises NO_RETURN_VALUE.
	 */
	private Object callServer(String command, Vector params, Class returnType) throws RemoteTrackerException {
		
		try {
			
			// Make the XML-RPC call.
			Object returnVal = server.execute(command, params);
			
			// Check the return type.
			if (returnType == null) return null;
			else if ((returnVal == null) || !returnVal.getClass().equals(returnType)) {
				// A server error delivered as a returned value is mapped through its numeric code.
				if (returnVal instanceof XmlRpcException) {
					XmlRpcError error = XmlRpcError.lookupError(((XmlRpcException)returnVal).code);
					throw new RemoteTrackerException(error, ((XmlRpcException)returnVal).getMessage());
				} else if ((returnVal != null) && (returnType != null)) {
					throw new RemoteTrackerException(
							XmlRpcError.INCOMPATIBLE_RETURN_TYPE,
							"Return type " + returnVal.getClass().toString() + " doesn't match expected type " + returnType.toString() + ".");
				} else {
					throw new RemoteTrackerException(XmlRpcError.NO_RETURN_VALUE, "No return value.");
				}
			}
			return returnVal;
		} catch (XmlRpcException e) {
			// Thrown XmlRpcExceptions, unlike returned ones, all become a generic protocol error.
			// The RemoteTrackerExceptions raised above are not caught here because they are
			// neither of these two types.
			throw new RemoteTrackerException(XmlRpcError.XML_RPC_PROTOCOL_ERROR, e);
		} catch (IOException e) {
			throw new RemoteTrackerException(XmlRpcError.IO_PROBLEM, e);
		}
	}
	
	/********************
	 * TRACKERDATAACCESS
	 ********************/
	
	@Override
	public void close() { }
	
	/**
	 * Asks for the server's interface version without needing a session, which the constructor
	 * relies on.
	 */
	public String version() throws RemoteTrackerException {
		return (String)callServer("version", new Vector(), String.class);
	}
	
	/**
	 * Clearing userID forces sessionInitialized to log in again with the new credentials, even if
	 * a session existed. A null password is treated as empty.
	 */
	@Override
	public RecordID authenticate(String username, char[] password) throws AuthenticationException {
		
		// Reset state to start over.
		userID = null;
		password = (password == null ? new char[0] : password);
		this.username = username;
		// Stores a fresh array, so later changes to the caller's array do not affect re-login.
		this.password = new String(password).toCharArray();
		this.passwordHash = MD5.digestBytes(new String(password).getBytes());
		
		// Try to log into the remote server.
		if (sessionInitialized()) return userID;
		else throw new AuthenticationException("Unable to authenticate and determine user ID.");
	}
	
	/**
	 * Sends the target user's ID and the new password as raw bytes, not hashed, and ignores the
	 * reply. When the target is the logged-in user, it re-authenticates with the new password so
	 * the stored hash and the client's credentials follow the change.
	 */
	public void setPassword(RecordID userID, char[] password) throws ConnectException, UnsupportedOperationException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(Integer.valueOf(userID.getID()));
				params.add(new String(password).getBytes());
				callServer("setPassword", params, null);
				// Comparing with this.userID, not the parameter, tells whether callers changed
				// their own password.
				if (this.userID.equals(userID)) authenticate(username, password);
			} catch (AuthenticationException e) {
				throw new ConnectException("Cannot re-authenticate after changing password: " + e.getMessage());
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection: " + e.getMessage());
			}
		} else throw new ConnectException("XML-RPC session not initialized.  Cannot set password.");
	}
	
	/**
	 * Returns the server's revision as a RevisionNumber; a failed login ends at the final
	 * ConnectException.
	 */
	@Override
	public RevisionNumber revision() throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				Object returnVal = callServer("revision", params, Integer.class);
				if (returnVal instanceof Integer) return new RevisionNumber((Integer)returnVal);
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot check data revision.");
	}
	
	/**
	 * Serializes the record to an XML-RPC structure and returns the record ID the server replies
	 * with.
	 */
	@Override
	public RecordID save(Record record) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(XMLRPCSerializer.serializeDataObject(record));
				Object returnVal = callServer("save", params, Integer.class);
				if (returnVal instanceof Integer) return RecordID.getInstance((Integer)returnVal);
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot save record: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot save record.");
	}

	/**
	 * Loads one record by its getID() value. A reply that deserializes to something other than a
	 * Record falls through to the final ConnectException, whose message then names the session.
	 */
	@Override
	public Record load(RecordID recordID) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(Integer.valueOf(recordID.getID()));
				Object returnVal = callServer("load", params, Hashtable.class);
				if (returnVal instanceof Hashtable) {
					TrackerDataObject dataObject = XMLRPCSerializer.deserializeHashtable((Hashtable)returnVal);
					if (dataObject instanceof Record) return (Record)dataObject;
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot load record: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot load record.");
	}
	
	/**
	 * Batch form: sends one Vector of integer IDs under the same "load" command and expects a
	 * Vector back. Entries that are not hashtables, or not Records, are skipped, so the result can
	 * be shorter than the input. An empty ID list sends an empty Vector.
	 */
	@Override
	public List<Record> load(List<RecordID> recordIDs) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				Vector<Integer> recordIDsParam = new Vector<Integer>();
				for (RecordID recordID : recordIDs) recordIDsParam.add(Integer.valueOf(recordID.getID()));
				params.add(recordIDsParam);
				Object returnVal = callServer("load", params, Vector.class);
				if (returnVal instanceof Vector) {
					List<Record> records = new ArrayList<Record>();
					for (Object object : (Vector)returnVal) {
						if (object instanceof Hashtable) {
							TrackerDataObject dataObject = XMLRPCSerializer.deserializeHashtable((Hashtable)object);
							if (dataObject instanceof Record) records.add((Record)dataObject);
						}
					}
					return records;
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot load record: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot load record.");
	}

	/**
	 * Sends the serialized search and turns each returned element into a RecordID, keeping the
	 * server's order. Each element is cast to Integer, so any other type surfaces as
	 * ClassCastException rather than ConnectException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<RecordID> search(RecordSearch search) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(XMLRPCSerializer.serializeDataObject(search));
				Object returnVal = callServer("search", params, Vector.class);
				if (returnVal instanceof Vector) {
					Vector records = (Vector)returnVal;
					List<RecordID> recordIDs = new ArrayList<RecordID>();
					for (int i=0; i < records.size(); i++) {
						Integer recordID = (Integer)records.get(i);
						recordIDs.add(RecordID.getInstance(recordID.intValue()));
					}
					return recordIDs;
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot find records: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot find records.");
	}

	/**
	 * Returns the server's string list for the key. As in search, a non-String element raises
	 * ClassCastException.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getCustomData(String key) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(key);
				Object returnVal = callServer("getCustomData", params, Vector.class);
				if (returnVal instanceof Vector) {
					Vector data = (Vector)returnVal;
					List<String> customData = new ArrayList<String>();
					for (int i=0; i < data.size(); i++) {
						String value = (String)data.get(i);
						customData.add(value);
					}
					return customData;
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot find records: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot find records.");
	}

	/**
	 * Sends the record's getNumber() value and hands the whole reply Vector to the serializer to
	 * rebuild the cache.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DataObjectCache loadObjectCache(RecordID recordID) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(Integer.valueOf(recordID.getNumber()));
				Object returnVal = callServer("cache", params, Vector.class);
				if (returnVal instanceof Vector) return XMLRPCSerializer.deserializeObjectCache((Vector)returnVal);
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot generate record data cache: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot generate record data cache.");
	}

	/**
	 * Fetches a record's access information as a Hashtable and deserializes it.
	 */
	@Override
	public TrackerDataObjectAccess access(RecordID recordID) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(Integer.valueOf(recordID.getNumber()));
				Object returnVal = callServer("access", params, Hashtable.class);
				if (returnVal instanceof Hashtable) return XMLRPCSerializer.deserializeAccess((Hashtable)returnVal);
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot generate summary record: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot generate summary record.");
	}

	/**
	 * Expects a two-element Vector, with the configuration hashtable first and its access
	 * hashtable second. The access is attached before the type check. A shorter Vector raises
	 * ArrayIndexOutOfBoundsException, and a non-SystemConfiguration object ends at the final
	 * ConnectException.
	 */
	@Override
	public SystemConfiguration loadConfiguration() throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				Object returnVal = callServer("loadConfiguration", params, Vector.class);
				if (returnVal instanceof Vector) {
					TrackerDataObject dataObject = XMLRPCSerializer.deserializeHashtable((Hashtable)((Vector)returnVal).get(0));
					TrackerDataObjectAccess access = XMLRPCSerializer.deserializeAccess((Hashtable)((Vector)returnVal).get(1));
					dataObject.setTrackerDataObjectAccess(access);
					if (dataObject instanceof SystemConfiguration) return (SystemConfiguration)dataObject;
				}
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot load configuration: " + e.getMessage());
			}
		}
		throw new ConnectException("XML-RPC session not initialized.  Cannot load configuration.");
	}

	/**
	 * Uses a null return type, so callServer does not check the reply.
	 */
	@Override
	public void saveConfiguration(SystemConfiguration configuration) throws ConnectException {
		if (sessionInitialized()) {
			Vector params = new Vector();
			try {
				params.add(XMLRPCSerializer.serializeDataObject(configuration));
				callServer("saveConfiguration", params, null);
			} catch (RemoteTrackerException e) {
				throw new ConnectException("Problem with the XML-RPC connection.  Cannot save configuration: " + e.getMessage());
			}
		} else throw new ConnectException("XML-RPC session not initialized.  Cannot save configuration.");
	}	
}
