/*
 * Stand-in for a ServiceNow instance with the Application Vulnerability Response (AVR) module and its integration of
 * this program, which cannot be had on this machine. ServiceNow pulls the vulnerabilities: a run of the integration
 * requests the ServiceNow export of each configured project from the program (GET
 * api/projects/<project>/service-now/export) and reads its parts (GET .../service-now/export/<export id>) until none
 * remain; each exported item becomes a vulnerable item, or updates the one with the same id. The integration's
 * configuration is the file "integration.properties" of a folder: the program's "url", the "username" and its
 * "accessKey", and the comma-separated "projects". The vulnerable items are kept in the file
 * "sn_vul_app_vulnerable_item.json" of the folder. On localhost it serves a run of the integration (POST
 * /api/x_melnevo/integration/run, answering the number of imported items or the program's refusal) and the table of
 * vulnerable items (GET /api/now/table/sn_vul_app_vulnerable_item). Requests must carry the account it was started
 * with as basic authentication; others are refused with 401 as ServiceNow does.
 */
package local.servicenow;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** A small ServiceNow instance on localhost that imports the program's vulnerability export. */
public final class LocalServiceNowServer implements AutoCloseable {

	private static final JsonMapper JSON = JsonMapper.builder().build();

	/** The table of vulnerable items of ServiceNow's AVR module. */
	private static final String TABLE = "sn_vul_app_vulnerable_item";

	private final Path folder;

	private final String authorization;

	private final HttpClient client = HttpClient.newHttpClient();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LocalServiceNowServer(int port, String credential, Path folder) throws IOException {
		this.folder = folder;
		this.authorization = basic(credential);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the credential
	 * {@code user:password} and keeps its integration configuration and vulnerable items in the folder.
	 */
	public static LocalServiceNowServer start(int port, String credential, Path folder) throws IOException {
		LocalServiceNowServer serviceNow = new LocalServiceNowServer(port, credential, folder);
		serviceNow.server.start();
		return serviceNow;
	}

	/** Starts the server with the arguments port, {@code user:password} and folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalServiceNowServer <port> <user:password> <folder with integration.properties>");
			System.exit(2);
		}
		LocalServiceNowServer serviceNow = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("ServiceNow stand-in at " + serviceNow.getUrl() + " keeping its vulnerable items in "
				+ args[2]);
	}

	/** Returns the base URL of the server, e.g. {@code http://127.0.0.1:4567}. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			sendError(exchange, 401, "User Not Authenticated", "Required to provide Auth information");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/api/now/table/" + TABLE) && method.equals("GET")) {
			ArrayNode items = JSON.createArrayNode();
			synchronized (this) {
				items.addAll(readItems().values());
			}
			sendJson(exchange, 200, JSON.createObjectNode().set("result", items));
		} else if (path.equals("/api/x_melnevo/integration/run") && method.equals("POST")) {
			runIntegration(exchange);
		} else {
			sendError(exchange, 400, "Requested URI does not represent any resource", path);
		}
	}

	/** Runs the integration: imports the export of every configured project; a refusal of the program ends it. */
	private synchronized void runIntegration(HttpExchange exchange) throws IOException {
		Properties integration = new Properties();
		try (Reader reader = Files.newBufferedReader(folder.resolve("integration.properties"))) {
			integration.load(reader);
		}
		Map<String, ObjectNode> items = readItems();
		int imported;
		try {
			imported = importProjects(exchange, integration, items);
		} finally {
			Files.writeString(folder.resolve(TABLE + ".json"), JSON.writerWithDefaultPrettyPrinter()
					.writeValueAsString(JSON.createArrayNode().addAll(items.values())));
		}
		if (imported >= 0) {
			sendJson(exchange, 200, JSON.createObjectNode().set("result", JSON.createObjectNode()
					.put("imported", imported).put("vulnerable_items", items.size())));
		}
	}

	/**
	 * Imports the export of every configured project into the items; returns the number of imported items, or -1 when
	 * the program refused a request, which is answered with the refusal.
	 */
	private int importProjects(HttpExchange exchange, Properties integration, Map<String, ObjectNode> items)
			throws IOException {
		String url = integration.getProperty("url", "");
		String melnevo = basic(integration.getProperty("username", "") + ":" + integration.getProperty("accessKey", ""));
		int imported = 0;
		for (String project : integration.getProperty("projects", "").split(",")) {
			String exportPath = url + (url.endsWith("/") ? "" : "/") + "api/projects/" + project.trim()
					+ "/service-now/export";
			HttpResponse<String> export = get(exportPath, melnevo);
			if (export.statusCode() != 200) {
				sendError(exchange, 502, "The export of " + project.trim() + " was refused with " + export.statusCode(),
						export.body());
				return -1;
			}
			JsonNode request = JSON.readTree(export.body());
			for (int part = 0; part < request.path("numberOfParts").asInt(); part++) {
				HttpResponse<String> page = get(exportPath + "/" + request.path("exportId").asString(), melnevo);
				if (page.statusCode() != 200) {
					sendError(exchange, 502, "A part of the export of " + project.trim() + " was refused with "
							+ page.statusCode(), page.body());
					return -1;
				}
				for (JsonNode result : JSON.readTree(page.body()).path("results")) {
					String id = result.path("id").asString();
					ObjectNode item = items.computeIfAbsent(id, newId -> JSON.createObjectNode()
							.put("number", "AVIT" + String.format("%07d", 1001 + items.size())));
					item.put("source", "Melnevo Integration").put("project", project.trim()).setAll((ObjectNode) result);
					imported++;
				}
			}
		}
		return imported;
	}

	/** Returns the stored vulnerable items by their ids. */
	private Map<String, ObjectNode> readItems() throws IOException {
		Map<String, ObjectNode> items = new LinkedHashMap<>();
		Path file = folder.resolve(TABLE + ".json");
		if (Files.isRegularFile(file)) {
			for (JsonNode item : JSON.readTree(file.toFile())) {
				items.put(item.path("id").asString(), (ObjectNode) item);
			}
		}
		return items;
	}

	private HttpResponse<String> get(String url, String credential) throws IOException {
		try {
			return client.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", credential)
					.header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading " + url, e);
		}
	}

	private static String basic(String credential) {
		return "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendError(HttpExchange exchange, int status, String message, String detail) throws IOException {
		ObjectNode error = JSON.createObjectNode().put("status", "failure");
		error.putObject("error").put("message", message).put("detail", detail);
		sendJson(exchange, status, error);
	}

	private static void sendJson(HttpExchange exchange, int status, JsonNode json) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}
}
