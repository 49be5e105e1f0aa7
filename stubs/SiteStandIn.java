/*
 * SyreLor simple tasks and issue tracking program.
 * Stand-in for the product's web site, which cannot be reached from here. It answers the two addresses the client reads:
 *   http://tracker-updates.example/update/release_version.jsp  (UpdateChecker, UpdatePanel: release description JSON)
 *   http://tips.example/tip.jsp      (TipOfTheDayPanel: the number of tips on the first line)
 *   http://tips.example/tip.jsp?tip=N  (the HTML of tip N)
 * plus the release notes page the release description names. Answers come from the data files beside this one:
 * release_version.json, release_notes.html and tips/1.html ... tips/N.html, read on every request.
 * Run from the project folder:  java stubs/SiteStandIn.java [port, default 8080] [data folder, default stubs]
 * and start the client with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080 so that those host names reach it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SiteStandIn {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Path.of(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/update/release_version.jsp", exchange ->
				respond(exchange, Files.readAllBytes(data.resolve("release_version.json")), "application/json"));
		server.createContext("/update/release_notes.html", exchange ->
				respond(exchange, Files.readAllBytes(data.resolve("release_notes.html")), "text/html"));
		server.createContext("/tip.jsp", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			if (query != null && query.startsWith("tip=")) {
				Path tip = data.resolve("tips").resolve(Integer.parseInt(query.substring(4).trim()) + ".html");
				if (Files.exists(tip)) respond(exchange, Files.readAllBytes(tip), "text/html");
				else respond(exchange, 404, "No such tip".getBytes(StandardCharsets.UTF_8), "text/plain");
			} else {
				int count = 0;
				while (Files.exists(data.resolve("tips").resolve((count + 1) + ".html"))) count++;
				respond(exchange, (count + "\n").getBytes(StandardCharsets.UTF_8), "text/plain");
			}
		});
		server.start();
		System.out.println("Site stand-in listening on port " + port + ", data in " + data.toAbsolutePath());
	}

	static void respond(HttpExchange exchange, byte[] body, String contentType) throws IOException {
		respond(exchange, 200, body, contentType);
	}

	static void respond(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
