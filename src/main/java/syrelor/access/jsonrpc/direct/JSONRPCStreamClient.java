/*
 * Sends JSON-RPC calls over one long-lived TCP socket, each request written as UTF-8 JSON followed
 * by a zero byte, with the reply read up to the next zero byte. open creates the socket and
 * buffers and, when a username is stored, sends an authenticate call through execute. After an
 * IOException, execute closes, reopens and resends once. The read buffer with its fill count and
 * offset persists between calls, so bytes read past one reply's delimiter stay for the next.
 */
package syrelor.access.jsonrpc.direct;

import syrelor.access.jsonrpc.JSONRPCClient;
import syrelor.data.access.ModelKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCStreamClient implements JSONRPCClient {

	/**
	 * Milliseconds, used both as the socket read timeout and as the allowed silence in the reply
	 * loop.
	 */
	private static final long TIMEOUT = 10 * 1000; // 10 seconds
	/**
	 * Grows with every attempt, so a resent request gets a new id.
	 */
	private int requestID = 0;
	private String host;
	private int port;
	private Socket socket;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	/**
	 * Kept so that open can authenticate again after a reconnect.
	 */
	private ModelKey modelKey;
	private String username;
	private String password;
	
	public JSONRPCStreamClient(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		open();
	}
	
	public boolean isConnected() {
		return socket != null;
	}

	/**
	 * On an already open socket, open only sends authenticate; any IOException is wrapped
	 * unchecked.
	 */
	public void setAuthentication(ModelKey modelKey, String username, String password) {
		try {
			this.modelKey = modelKey;
			this.username = username;
			this.password = password;
			open();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized Object execute(String method, JSONArray params) throws IOException {
		/*
		 *   On an IOException the connection is closed, reopened and the request
		 * is sent again. After the second failure the IOException is rethrown.
		 */
		int retry = 0;
		// One attempt plus one retry.
		int maxTries = 2;
		if (socket == null)
			open();
		for (;;) { // try twice
			try {
				JSONObject request = new JSONObject();
				request.put("id", requestID++);
				request.put("method", method);
				request.put("params", params);
				byte[] requestBytes = request.toString().getBytes("UTF-8");
				outputStream.write(requestBytes);
				outputStream.write(0); // NULL byte delimiter;
				outputStream.flush();
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				long timeout = System.currentTimeMillis() + TIMEOUT;
				for (;;) {
					// Refill only once every buffered byte is consumed; a blocking read past the
					// socket timeout throws SocketTimeoutException, an IOException that takes the
					// retry path.
					if (offset >= readBytes) {
						readBytes = inputStream.read(buffer);
						offset = 0;
					}
					if (readBytes > 0) {
						while (offset < readBytes) {
							int iByte = buffer[offset++];
							if ( iByte == 0 ) {
								byte[] result = byteOut.toByteArray();
								JSONObject response = new JSONObject(new String(result, "UTF8"));
								// org.json get throws JSONException when the key is absent, which
								// the catch below turns into the returned value.
								Object error = response.get("error");
								if ( error instanceof String && ((String) error).length() > 0 )
									return new JSONException((String) error);
								return response.get("result");
							}
							// write keeps only the low eight bits, so the sign-extended byte is
							// restored.
							byteOut.write((char)iByte);
						}
						// The deadline measures silence since the last data, not total call time.
						timeout = System.currentTimeMillis() + TIMEOUT;
						continue;
					}
					if (timeout <= System.currentTimeMillis())
						throw new IOException("Timeout while reading response from call.");
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				// An interrupt is not retried.
				close();
				throw new IOException("Interrupted read.");
			} catch (IOException e) {
				close();
				if (++retry >= maxTries)
					throw e;
				// open re-authenticates here, reentering execute on the same thread.
				open();
			} catch (JSONException e) {
				return e;
			}
		}
	}
	
	/**
	 * Allocated in open; bytes from offset up to readBytes are still unconsumed.
	 */
	private byte[] buffer = null;
	private int readBytes = 0;
	private int offset = 0;
	
	public void open() throws IOException {
		if ( socket == null || socket.isClosed() ) {
			socket = new Socket(host, port);
			socket.setSoTimeout((int) TIMEOUT);
			outputStream = new BufferedOutputStream(socket.getOutputStream(), 1024*1024);
			inputStream = new BufferedInputStream(socket.getInputStream(), 1024*1024);
			// A new socket drops leftover bytes from the old one.
			buffer = new byte[1024*1024];
			readBytes = 0;
			offset = 0;
		}
		if (username != null) {
			JSONArray params = new JSONArray();
			params.put(modelKey != null ? modelKey.toString() : "");
			params.put(username);
			params.put(password);
			this.execute("authenticate", params);
		}
	}
	
	public void close() throws IOException {
		try {
			socket.close();
		} finally {
			// Cleared even if closing fails, so isConnected turns false and execute reopens.
			socket = null;
			outputStream = null;
			inputStream = null;
		}
	}

}
