/*
 * Runs one ServerApplication for the whole class on two free ports and a new HSQL database, then
 * drives it through each remote client: XML-RPC over HTTP, JSON-RPC over HTTP and JSON-RPC over a
 * stream socket. Each protocol test hands job its factory and connection settings, and job runs
 * the same login, save, load, search and configuration steps, so all three protocols are held to
 * one behaviour. The errors test posts raw requests without logging in. It also points a JSON-RPC
 * client at a second HTTP server that reports another version.
 */
package syrelor.server.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import syrelor.access.jsonrpc.TrackerJSONRPCAccess;
import syrelor.access.jsonrpc.direct.TrackerJSONRPCStreamDataAccessFactory;
import syrelor.access.jsonrpc.http.TrackerJSONRPCHttpDataAccessFactory;
import syrelor.access.xmlrpc.http.TrackerXMLRPCDataAccessFactory;
import syrelor.data.SystemConfiguration;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Task;
import syrelor.data.search.IssueSearch;
import syrelor.server.persistence.TrackerModelRegistration;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javax.naming.AuthenticationException;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts ServerApplication on free ports with a new HSQL database and runs the project's remote clients against it. */
public class ServerApplicationTest {

	/**
	 * Static because the server is started once, before all tests, and keeps its database in this
	 * folder.
	 */
	@TempDir
	static Path dir;
	static int httpPort, streamPort;

	@BeforeAll
	static void start() throws Exception {
		// Each protocol gets its own port: HTTP carries XML-RPC and JSON-RPC, the stream port
		// carries the socket client.
		httpPort = freePort();
		streamPort = freePort();
		ServerApplication.main(new String[] { "db_filename=" + dir.resolve("db"), "http_port=" + httpPort, "stream_port=" + streamPort });
	}

	/** Close the server's model while the test class path is open: its indexer drains its queue first. */
	@AfterAll
	static void stop() {
		TrackerModelRegistration.clearRegistrations();
	}

	/**
	 * Binds port 0 so the system picks a free port, reads it, and closes the socket so the server
	 * can bind that port afterwards.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Through the client settings: a wrong password is refused; admin saves, loads and finds an issue, reads its cache and access, loads and saves the configuration. */
	static void job(Class factory, String... settings) throws Exception {
		TrackerDataAccessParameters parameters = new TrackerDataAccessParameters();
		parameters.setAccessKey(factory);
		// Settings come as name, value pairs, so json_stream_host, localhost, json_stream_port,
		// 1234 sets two parameters. An odd count throws ArrayIndexOutOfBoundsException on the last
		// name.
		for (int i = 0; i < settings.length; i += 2) parameters.setAccessParameter(settings[i], settings[i + 1]);
		TrackerDataAccess access = parameters.instantiateAccess();
		// The remote access reports a wrong password by throwing, while the direct access in
		// TrackerLocalAccessTest returns null.
		assertThrows(AuthenticationException.class, () -> access.authenticate("admin", "wrong".toCharArray()));
		access.authenticate("admin", "admin".toCharArray());

		Task task = new Task();
		task.setName("Remote task");
		// The description names the factory, so each protocol saves a text of its own into the
		// shared database.
		task.setDescription("Saved over " + factory.getSimpleName());
		RecordID id = access.save(task);
		assertEquals(task.getDescription(), ((Issue) access.load(id)).getDescription());
		assertEquals(id, access.load(List.of(id)).get(0).getID());
		assertTrue(access.search(new IssueSearch()).contains(id));
		// The object cache loaded for the task holds the task itself as its first record.
		assertEquals(id, access.loadObjectCache(id).getRecord(0).getID());
		assertTrue(access.access(id).canWriteField(Issue.ISSUE_DESCRIPTION));
		SystemConfiguration configuration = access.loadConfiguration();
		// The loaded configuration is saved back unchanged; the step passes if neither call
		// throws.
		access.saveConfiguration(configuration);
	}

	@Test
	public void xmlrpc() throws Exception {
		// XML-RPC is served under /demo and JSON-RPC over HTTP under /jsonrpc on the same port.
		job(TrackerXMLRPCDataAccessFactory.class, "http_address", "http://localhost:" + httpPort + "/demo");
	}

	@Test
	public void jsonrpcHttp() throws Exception {
		job(TrackerJSONRPCHttpDataAccessFactory.class, "json_http_address", "http://localhost:" + httpPort + "/jsonrpc");
	}

	@Test
	public void jsonrpcStream() throws Exception {
		job(TrackerJSONRPCStreamDataAccessFactory.class, "json_stream_host", "localhost", "json_stream_port", Integer.toString(streamPort));
	}

	/** A POST of body to the server's path without Authorization; the response text. */
	static String post(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// getInputStream throws on an HTTP error status, so the refusals checked below must come
		// back as normal responses with the error inside.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A call before authentication is refused by both HTTP protocols; a client refuses a server of another version. */
	@Test
	public void errors() throws Exception {
		// revision is called with no prior login, and JSON-RPC must answer with a null result and
		// a non-null error.
		JSONObject response = new JSONObject(post("/jsonrpc", "{\"id\":1,\"method\":\"revision\",\"params\":[]}"));
		assertTrue(response.isNull("result") && !response.isNull("error"));
		assertTrue(post("/demo", "<?xml version=\"1.0\"?><methodCall><methodName>revision</methodName><params/></methodCall>").contains("<fault>"));

		// A second HTTP server answers every request with the result 0.0, which the client must
		// reject as another version.
		HttpServer other = HttpServer.create(new InetSocketAddress(freePort()), 0);
		other.createContext("/", exchange -> {
			byte[] body = "{\"id\":0,\"result\":\"0.0\",\"error\":null}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		try {
			// The client contacts the server in its constructor and throws ConnectException there
			// on the version mismatch.
			ConnectException e = assertThrows(ConnectException.class,
					() -> new TrackerJSONRPCAccess(null, "http://localhost:" + other.getAddress().getPort() + "/jsonrpc"));
			assertTrue(e.getMessage().contains("incompatible versions"), e.getMessage());
		} finally {
			other.stop(0);
		}
	}
}
