/*
 * Lists the remote failure categories, each with a numeric code and a default message, and
 * converts between entries and XmlRpcException codes.
 */
package syrelor.access.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;

public enum XmlRpcError {
	AUTHENTICATION(1, "Unable to authenticate and initialize session."),
	INCOMPATIBLE_RETURN_TYPE(2, "Return type doesn' match expected return type."),
	NO_RETURN_VALUE(3, "No return value."),
	XML_RPC_PROTOCOL_ERROR(4, "Error calling XML-RPC function."),
	IO_PROBLEM(5, "IOException."),
	CONNECT_ERROR(6, "Error connecting to server."),
	SAVE_ERROR(7, "Unable to save the record."),
	NO_SESSION(8, "No user session."),
	LOAD_ERROR(9, "Unable to load the record(s)."),
	SEARCH_ERROR(10, "Unable to execute the search."),
	CACHE_ERROR(11, "Unable to initialize the pre-cache record."),
	ACCESS_ERROR(12, "Unable to create access record."),
	SUMMARIZE_ERROR(13, "Unable to summarize the record."),
	LOAD_CONFIGURATION_ERROR(14, "Unable to load configuration."),
	SAVE_CONFIGURATION_ERROR(15, "Unable to save configuration.");
	
	private int code;
	private String message;
	XmlRpcError(int code, String message) {
		this.code = code;
		this.message = message;
	}
	/**
	 * Builds an exception carrying this entry's code and message, the reverse of lookupError.
	 */
	public XmlRpcException exception() {
		return new XmlRpcException(code, message);
	}
	
	/**
	 * Scans the entries in order and returns null when none has the code, for example 0 or 16.
	 */
	public static XmlRpcError lookupError(int code) {
		for (XmlRpcError error : XmlRpcError.values()) if (error.code == code) return error;
		return null;
	}
}
