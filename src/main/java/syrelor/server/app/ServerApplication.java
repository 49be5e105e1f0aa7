/*
 * Builds its settings from defaults (HSQL persistence with db_filename syrelor_db, HTTP port 80,
 * stream port 1333) and then from the arguments in order. It loads the persistence factory class
 * named by persistence and copies from the settings every parameter that factory declares. It
 * opens one TrackerModel, gives it SMTP notification parameters when a host is set and registers
 * it under the model key. The model is then exposed in three ways: each XML-RPC call and each
 * /jsonrpc HTTP request gets a new TrackerRemoteSession logged in from Basic credentials, while
 * each stream socket keeps one session, started without a model, for the whole connection.
 */
package syrelor.server.app;

import syrelor.data.access.ModelKey;
import syrelor.data.access.TrackerDataAccessRequirements;
import syrelor.server.TrackerModel;
import syrelor.server.TrackerNotificationParameters;
import syrelor.server.license.LicenseModel;
import syrelor.server.persistence.TrackerModelRegistration;
import syrelor.server.persistence.TrackerPersistenceParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.xmlrpc.AuthenticatedXmlRpcHandler;
import org.apache.xmlrpc.XmlRpcServer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * SyreLor simple tasks and issue tracking program.
 * The server program: opens the tracker model on the configured persistence and serves it to the remote
 * clients by XML-RPC over HTTP (any path but /jsonrpc), JSON-RPC over HTTP (/jsonrpc) and JSON-RPC over a
 * plain socket (0-terminated UTF-8 messages). Settings are key=value arguments; an argument without '='
 * names a properties file holding them. Later settings override earlier ones.
 */
public class ServerApplication
{
	public static final String SETTING_PERSISTENCE = "persistence";
	public static final String SETTING_UPDATE_PERSISTENCE = "update_persistence";
	public static final String SETTING_HTTP_PORT = "http_port";
	public static final String SETTING_STREAM_PORT = "stream_port";
	public static final String SETTING_MODEL_KEY = "model_key";
	public static final String SETTING_SMTP_HOST = "smtp_host";
	public static final String SETTING_SMTP_PORT = "smtp_port";
	public static final String SETTING_SMTP_USER = "smtp_user";
	public static final String SETTING_SMTP_PASSWORD = "smtp_password";
	public static final String SETTING_SMTP_FROM = "smtp_from";
	public static final String SETTING_SMTP_REPLY_TO = "smtp_reply_to";

	private static Log log = LogFactoryImpl.getLog(ServerApplication.class);

	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		// Defaults go in first so that properties files and key=value arguments can overwrite
		// them; db_filename goes with the default HSQL factory.
		settings.setProperty(SETTING_PERSISTENCE, "syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory");
		settings.setProperty("db_filename", "syrelor_db");
		settings.setProperty(SETTING_UPDATE_PERSISTENCE, "true");
		settings.setProperty(SETTING_HTTP_PORT, "80");
		settings.setProperty(SETTING_STREAM_PORT, "1333");
		for (String arg : args)
		{
			// The split is at the first '=', so a value may itself contain '='. For example, a=b=c
			// sets a to b=c, and both sides are trimmed.
			int split = arg.indexOf('=');
			if (split < 0)
			{
				// A missing or unreadable file throws out of main before any server starts.
				try (InputStream in = new FileInputStream(arg))
				{
					settings.load(in);
				}
			}
			else settings.setProperty(arg.substring(0, split).trim(), arg.substring(split + 1).trim());
		}

		// the persistence back-end and its parameters
		LicenseModel.setDefaultLicenses();
		// Class.forName runs the factory's static initialiser, which is where it registers itself.
		// A back-end that skipped registration, as the SQL Server factory does without its driver,
		// is refused on the next line.
		Class factory = Class.forName(settings.getProperty(SETTING_PERSISTENCE));
		if (!TrackerPersistenceParameters.hasAccessRequirements(factory))
			throw new IllegalArgumentException("Persistence not available: " + factory.getName());
		TrackerPersistenceParameters parameters = new TrackerPersistenceParameters();
		parameters.setPersistenceKey(factory);
		TrackerDataAccessRequirements requirements = TrackerPersistenceParameters.getAccessRequirements(factory);
		// Settings the back-end declares but that are absent are passed on as empty strings, not
		// null.
		for (int i = 0; i < requirements.getParameterCount(); i++)
		{
			String key = requirements.getParameter(i).getKey();
			parameters.setPersistenceParameter(key, settings.getProperty(key, ""));
		}
		// update_persistence is true only for "true" in any letter case; any other value gives
		// false.
		final TrackerModel model = new TrackerModel(Boolean.parseBoolean(settings.getProperty(SETTING_UPDATE_PERSISTENCE)), parameters, true);

		// Notifications are set up only when smtp_host is non-empty. smtp_port defaults to 25, and
		// a non-numeric port throws NumberFormatException at startup.
		if (settings.getProperty(SETTING_SMTP_HOST, "").length() > 0)
		{
			TrackerNotificationParameters notification = new TrackerNotificationParameters();
			notification.setSMTPServer(settings.getProperty(SETTING_SMTP_HOST));
			notification.setSMTPPort(Integer.parseInt(settings.getProperty(SETTING_SMTP_PORT, "25")));
			notification.setSMTPUsername(settings.getProperty(SETTING_SMTP_USER));
			notification.setSMTPPassword(settings.getProperty(SETTING_SMTP_PASSWORD));
			notification.setFromAddress(settings.getProperty(SETTING_SMTP_FROM));
			notification.setReplyToAddress(settings.getProperty(SETTING_SMTP_REPLY_TO));
			model.setTrackerNotification(notification);
		}

		String modelKey = settings.getProperty(SETTING_MODEL_KEY, "");
		// An empty model_key registers the model under null, which is also the key a JSON
		// authenticate call with an empty key looks up.
		TrackerModelRegistration.registerTrackerModel(modelKey.length() > 0 ? new ModelKey(modelKey) : null, model);

		// XML-RPC and JSON-RPC over HTTP
		final XmlRpcServer xmlrpc = new XmlRpcServer();
		// One handler answers every method name. Each call builds a fresh session and logs in with
		// the HTTP user unless the call is authenticate itself, then runs the call. The Basic
		// password is read as Base64 and decoded into the bytes that login takes as the password
		// digest.
		xmlrpc.addHandler("$default", (AuthenticatedXmlRpcHandler) (method, params, user, password) -> {
			TrackerRemoteSession session = new TrackerRemoteSession(model, false);
			if (user != null && !"authenticate".equals(method)) session.login(model, user, decode(password));
			return session.execute(method, params);
		});
		// A backlog of 0 leaves the system default, and the cached pool gives each concurrent
		// request its own thread.
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty(SETTING_HTTP_PORT))), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		// The HTTP server routes by longest matching prefix, so /jsonrpc goes to the context below
		// and every other path comes here.
		http.createContext("/", exchange -> {
			String[] credentials = credentials(exchange);
			respond(exchange, xmlrpc.execute(exchange.getRequestBody(),
					credentials != null ? credentials[0] : null, credentials != null ? credentials[1] : null), "text/xml");
		});
		http.createContext("/jsonrpc", exchange -> {
			// A new session is built for each request, so JSON clients over HTTP must send Basic
			// credentials every time. Without them, every call except version and authenticate
			// fails with NO_SESSION.
			TrackerRemoteSession session = new TrackerRemoteSession(model, true);
			String[] credentials = credentials(exchange);
			if (credentials != null) session.login(model, credentials[0], decode(credentials[1]));
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			respond(exchange, executeJSON(session, request).getBytes(StandardCharsets.UTF_8), "application/json");
		});
		http.start();

		// JSON-RPC over a socket, one session per connection
		final ServerSocket streamSocket = new ServerSocket(Integer.parseInt(settings.getProperty(SETTING_STREAM_PORT)));
		// Accepts until the server socket is closed and hands each connection to its own thread
		// running serveStream.
		Thread acceptor = new Thread(() -> {
			while (!streamSocket.isClosed())
			{
				try
				{
					Socket socket = streamSocket.accept();
					new Thread(() -> serveStream(socket), "SyreLor JSON-RPC " + socket.getRemoteSocketAddress()).start();
				}
				catch (IOException e)
				{
					// A failed accept is logged and the loop tries again.
					log.error("JSON-RPC stream accept failed", e);
				}
			}
		}, "SyreLor JSON-RPC stream");
		acceptor.start();

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Stops HTTP with no delay for running exchanges, then closes the model.
			http.stop(0);
			model.close();
		}));
		log.info("SyreLor server started: HTTP port " + http.getAddress().getPort() + ", JSON-RPC stream port " + streamSocket.getLocalPort());
	}

	/**
	 * Serve the JSON-RPC requests of one socket connection until the client closes it.
	 */
	private static void serveStream(Socket socket)
	{
		// The session starts with no model and no user, so a stream client must first call
		// authenticate, which picks the model by its key; that login then lasts for the whole
		// connection.
		TrackerRemoteSession session = new TrackerRemoteSession(null, true);
		try (Socket connection = socket)
		{
			InputStream in = new BufferedInputStream(connection.getInputStream());
			OutputStream out = new BufferedOutputStream(connection.getOutputStream());
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			// The bytes up to a 0 form one message. Each 0 triggers the call, the UTF-8 response
			// and a 0 terminator. For example, {"method":"version"} followed by 0 gets back
			// {"result":"15.5","error":null} followed by 0. Bytes left after the last 0 when the
			// client closes are dropped.
			for (int b = in.read(); b >= 0; b = in.read())
			{
				if (b != 0)
				{
					message.write(b);
					continue;
				}
				out.write(executeJSON(session, message.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
				out.write(0);
				out.flush();
				message.reset();
			}
		}
		catch (IOException e)
		{
			// Reached on read or write errors; an orderly close by the client ends the loop
			// without logging.
			log.info("JSON-RPC stream connection closed: " + e.getMessage());
		}
	}

	/**
	 * Run one JSON-RPC request; the response always holds both "result" and "error".
	 */
	private static String executeJSON(TrackerRemoteSession session, String message)
	{
		JSONObject response = new JSONObject();
		try
		{
			JSONObject request = new JSONObject(message);
			// A missing id comes back as null, and org.json's put removes the key for null, so
			// such responses have no id.
			response.put("id", request.opt("id"));
			JSONArray params = request.optJSONArray("params");
			List<Object> list = new ArrayList<Object>();
			// Parameters that are missing or not an array give an empty list.
			for (int i = 0; params != null && i < params.length(); i++) list.add(params.get(i));
			// getString throws when method is missing, and that becomes the error text like any
			// other failure.
			Object result = session.execute(request.getString("method"), list);
			response.put("result", result != null ? result : JSONObject.NULL);
			response.put("error", JSONObject.NULL);
		}
		catch (Exception e)
		{
			response.put("result", JSONObject.NULL);
			// Uses the exception's message, or its toString when the message is null or empty, so
			// a fault with no message still names its class.
			response.put("error", e.getMessage() != null && e.getMessage().length() > 0 ? e.getMessage() : e.toString());
		}
		return response.toString();
	}

	/**
	 * The user name and password of the request's Basic authentication, or null.
	 */
	private static String[] credentials(HttpExchange exchange)
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the Basic scheme is read; any other header, or none, gives null and the request
		// runs without a login.
		if (header == null || !header.startsWith("Basic ")) return null;
		// The text after the six characters "Basic " is Base64 of user:password.
		String credentials = new String(decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int split = credentials.indexOf(':');
		// Splits at the first colon, so a password may contain colons; text with no colon gives
		// null.
		return split < 0 ? null : new String[] { credentials.substring(0, split), credentials.substring(split + 1) };
	}

	private static byte[] decode(String base64)
	{
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet
		// instead of failing on them.
		return Base64.getMimeDecoder().decode(base64);
	}

	private static void respond(HttpExchange exchange, byte[] body, String contentType) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		// The body length is known in advance, so it goes out with a fixed Content-Length. Every
		// reply, fault or not, is sent with status 200.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
