/*
 * Stand-in for AppleConnect's cookie validation service (Apple's corporate sign-in, which cannot be had on this
 * machine), as the AppleConnect login of the server calls it: a form POST to <base URL>validate with the cookie the
 * browser got at the sign-in, the client's IP address, the application's id and admin password, the answer format
 * (only "json" is served) and, in "func", the attributes to return, separated by ";". The answer is a JSON object
 * with "status" (0: the cookie is valid) and, for a valid cookie, the requested attributes of its person: "prsId"
 * (person id) and "acAccountName" (account name). Its own codes for a refusal: 1 for an unknown cookie, 2 for a wrong
 * application admin password, 3 for another format than JSON. The valid cookies and their persons are given at start.
 */
package local.appleconnect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.json.JsonMapper;

/** A small AppleConnect cookie validation service on localhost with a fixed list of signed-in persons. */
public final class LocalAppleConnectServer implements AutoCloseable {

	private static final JsonMapper JSON = JsonMapper.builder().build();

	/** The application admin password that validation calls must send. */
	private final String applicationPassword;

	/** The attributes of the persons ("prsId", "acAccountName") by cookie value. */
	private final Map<String, Map<String, String>> persons = new HashMap<>();

	private final HttpServer server;

	private LocalAppleConnectServer(int port, String applicationPassword, List<String> cookies) throws IOException {
		this.applicationPassword = applicationPassword;
		for (String cookie : cookies) {
			String[] person = cookie.substring(cookie.indexOf('=') + 1).split(":", 2);
			persons.put(cookie.substring(0, cookie.indexOf('=')), Map.of("prsId", person[0], "acAccountName",
					person[1]));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
	}

	/**
	 * Starts the service on the given port of localhost (0: a free one) for the application admin password, with the
	 * valid cookies {@code <cookie value>=<person id>:<account name>}.
	 */
	public static LocalAppleConnectServer start(int port, String applicationPassword, List<String> cookies)
			throws IOException {
		LocalAppleConnectServer appleConnect = new LocalAppleConnectServer(port, applicationPassword, cookies);
		appleConnect.server.start();
		return appleConnect;
	}

	/** Starts the service with the arguments port, application admin password and cookies, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: LocalAppleConnectServer <port> <application admin password> "
					+ "<cookie value>=<person id>:<account name>...");
			System.exit(2);
		}
		LocalAppleConnectServer appleConnect = start(Integer.parseInt(args[0]), args[1],
				List.of(args).subList(2, args.length));
		System.out.println("AppleConnect validation at " + appleConnect.getBaseUrl() + "validate for "
				+ appleConnect.persons.size() + " cookies");
	}

	/** Returns the base URL, e.g. {@code http://localhost:4567/}, below which {@code validate} lies. */
	public String getBaseUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/validate") || !exchange.getRequestMethod().equals("POST")) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8));
		Map<String, String> person = persons.get(form.getOrDefault("cookie", ""));
		Map<String, Object> answer = new LinkedHashMap<>();
		if (!applicationPassword.equals(form.get("appAdminPassword"))) {
			answer.put("status", 2);
		} else if (!"json".equals(form.get("format"))) {
			answer.put("status", 3);
		} else if (person == null) {
			answer.put("status", 1);
		} else {
			answer.put("status", 0);
			for (String attribute : form.getOrDefault("func", "").split(";")) {
				if (person.containsKey(attribute)) {
					answer.put(attribute, person.get(attribute));
				}
			}
		}
		send(exchange, 200, "application/json", JSON.writeValueAsString(answer));
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
