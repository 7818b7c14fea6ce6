/*
 * Stand-in for an Atlassian Crowd server (its user management REST API), which cannot be had on this machine. It
 * serves, on localhost below any context path, what the program's Crowd authenticator and user synchronization call:
 * the password check (POST rest/usermanagement/1/authentication?username=..., the password as {"value":...}: 200
 * with the user, or 400 for a wrong password or unknown user) and the user lookup (GET
 * rest/usermanagement/1/user?username=...: the user's name, first and last name, display name and e-mail address, or
 * 404). Its users are given at start. Requests must carry the one application the server was started with (its
 * name and password as basic authentication); others get 401.
 */
package local.crowd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/** A small Crowd server on localhost with the users given at start. */
public final class LocalCrowdServer implements AutoCloseable {

	private static final String API = "rest/usermanagement/1/";

	private static final JsonMapper MAPPER = new JsonMapper();

	/** The application's {@code name:password}. */
	private final String application;

	/** The users by name, each {@code [password, first name, last name, mail]}. */
	private final Map<String, String[]> users = new LinkedHashMap<>();

	private final HttpServer server;

	private LocalCrowdServer(int port, String application, List<String> users) throws IOException {
		this.application = application;
		for (String user : users) {
			String[] fields = user.split(":", 5);
			if (fields.length != 5) {
				throw new IllegalArgumentException("Not <user>:<password>:<first name>:<last name>:<mail>: " + user);
			}
			this.users.put(fields[0], new String[] { fields[1], fields[2], fields[3], fields[4] });
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
	}

	/**
	 * Starts a Crowd server on the given port of localhost (0: a free one) for the application
	 * {@code name:password}, with users {@code <user>:<password>:<first name>:<last name>:<mail>}.
	 */
	public static LocalCrowdServer start(int port, String application, List<String> users) throws IOException {
		LocalCrowdServer crowd = new LocalCrowdServer(port, application, users);
		crowd.server.start();
		return crowd;
	}

	/** Starts the server: {@code <port> <application>:<password> <user>:<password>:<first>:<last>:<mail>...}. */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: LocalCrowdServer <port> <application>:<password> "
					+ "<user>:<password>:<first name>:<last name>:<mail>...");
			System.exit(2);
		}
		LocalCrowdServer crowd = start(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length));
		System.out.println("Crowd server " + crowd.getUrl() + " with users " + crowd.users.keySet());
	}

	/** Returns the URL of the server, e.g. {@code http://localhost:8095/crowd}. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/crowd";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.equals("Basic "
				+ Base64.getEncoder().encodeToString(application.getBytes(StandardCharsets.UTF_8)))) {
			send(exchange, 401, error("APPLICATION_ACCESS_DENIED", "Application failed to authenticate"));
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String resource = path.contains("/" + API) ? path.substring(path.indexOf("/" + API) + API.length() + 1) : "";
		String query = exchange.getRequestURI().getRawQuery();
		String userName = query == null || !query.startsWith("username=") ? ""
				: URLDecoder.decode(query.substring(9).split("&")[0], StandardCharsets.UTF_8);
		String[] user = users.get(userName);
		String method = exchange.getRequestMethod();
		if (resource.equals("authentication") && method.equals("POST")) {
			String password;
			try {
				password = MAPPER.readTree(exchange.getRequestBody()).path("value").asString();
			} catch (JacksonException e) {
				send(exchange, 400, error("INVALID_INPUT", e.getOriginalMessage()));
				return;
			}
			if (user == null) {
				send(exchange, 400, error("USER_NOT_FOUND", "User <" + userName + "> does not exist"));
			} else if (!user[0].equals(password)) {
				send(exchange, 400, error("INVALID_USER_AUTHENTICATION",
						"Failed to authenticate principal, password was invalid"));
			} else {
				send(exchange, 200, toJson(userName, user));
			}
		} else if (resource.equals("user") && method.equals("GET")) {
			if (user == null) {
				send(exchange, 404, error("USER_NOT_FOUND", "User <" + userName + "> does not exist"));
			} else {
				send(exchange, 200, toJson(userName, user));
			}
		} else {
			send(exchange, 404, error("NOT_FOUND", "Not served: " + method + " " + path));
		}
	}

	/** Returns the user as Crowd gives it. */
	private static String toJson(String name, String[] user) {
		ObjectNode json = MAPPER.createObjectNode().put("name", name).put("active", true).put("first-name", user[1])
				.put("last-name", user[2]).put("display-name", user[1] + " " + user[2]).put("email", user[3]);
		return json.toString();
	}

	private static String error(String reason, String message) {
		return MAPPER.createObjectNode().put("reason", reason).put("message", message).toString();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
