/*
 * Sends each JSON-RPC call as its own HTTP POST to a fixed URL and parses the whole response body
 * as a JSON object. Credentials stored by setAuthentication go out as a Basic Authorization
 * header. isConnected only reports whether credentials are stored, and any IOException clears
 * them, so it turns false after a failed call.
 */
package syrelor.access.jsonrpc.http;

import syrelor.access.jsonrpc.JSONRPCClient;
import syrelor.data.access.ModelKey;
import syrelor.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCHttpClient implements JSONRPCClient {

	private URL path;
	/**
	 * Bytes of "user:password" in the platform default charset.
	 */
	private byte[] basicAuthentication;
	private int requestID = 0;

	public JSONRPCHttpClient(String path) throws MalformedURLException {
		this.path = new URL(path);
	}
	
	public boolean isConnected() {
		return basicAuthentication != null;
	}

	public void setAuthentication(ModelKey dbKey, String user, String password) {
		basicAuthentication = null;
		// If either value is null, no credentials are kept and no header is sent.
		if ( user != null && password != null ) {
			basicAuthentication = (user + ":" + password).getBytes();
		}
	}

	public Object execute(String method, JSONArray params) throws IOException {
		try {
			JSONObject request = new JSONObject();
			request.put("id", requestID++);
			request.put("method", method);
			request.put("params", params);
			HttpURLConnection urlConnection = (HttpURLConnection) path.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);	
			if (basicAuthentication != null) {
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encode(basicAuthentication));
			}
			// No delimiter is appended, because the HTTP body marks the message's end.
			byte[] requestBytes = request.toString().getBytes("UTF8");
			byte[] result = readResult(urlConnection, requestBytes);
			JSONObject response = new JSONObject(new String(result, "UTF8"));
			Object error = response.get("error");
			// A non-empty string error is returned as a JSONException value, not thrown.
			if ( error instanceof String && ((String) error).length() > 0 )
				return new JSONException((String) error);
			return response.get("result");
		} catch (IOException e) {
			// Later calls go without an Authorization header until setAuthentication is called
			// again.
			basicAuthentication = null;
			throw e;
		} catch (JSONException e) {
			return e;
		}
	}

	/**
	 * Writes the query body if present, then reads the reply byte by byte until end of stream;
	 * available only sizes the initial buffer.
	 */
	protected static byte[] readResult(URLConnection urlConnection, byte[] queryBytes) throws IOException {
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			if (queryBytes != null) {
				out = new BufferedOutputStream(urlConnection.getOutputStream());
				out.write(queryBytes);
				// The request body must be complete before getInputStream sends the request.
				out.close();
			}
			in = new BufferedInputStream(urlConnection.getInputStream());
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(in.available());
			for (;;) {
				int iByte = in.read();
				if ( iByte < 0 )
					break;
				byteOut.write(iByte);
			}
			return byteOut.toByteArray();
		} finally {
			if ( out != null )
				out.close();
			if ( in != null )
				in.close();
		}
	}
}
