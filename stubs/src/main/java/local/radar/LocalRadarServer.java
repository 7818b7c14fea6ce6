/*
 * Stand-in for Radar, Apple's internal problem tracker, and for the IdMS sign-in service that hands out the A3 tokens
 * Radar is signed on with; neither can be had outside Apple. On localhost it serves below /idms/ the A3 token request
 * (POST auth/a3token) and below /radar/ what the program's Radar client calls: signon (a Radar token for an A3 token),
 * saved queries (GET query/<id>), the problem search (POST problems/find: the IDs of the problems matching the criteria
 * of the body) and problems by ID (GET problems/<id>,<id>...: one problem as object, several as list, with the fields
 * of the X-Fields-Requested header). A criterion is a value the problem's field must equal, a list of such values, an
 * object of operators (eq, gt, gte, lt, lte, like, any) or an object of criteria on the fields of a nested object;
 * dates compare as points in time. The problems are the files "<problem id>.json" of a folder, in Radar's JSON form,
 * the saved queries the files "query-<id>.json" ({"name": ..., "query": {criteria}}). Only the application ID and
 * password the server was started with get A3 tokens, only A3 tokens it issued get Radar tokens, and Radar's
 * resources answer only requests with a Radar token it issued (header Radar-Authentication); others get 401.
 */
package local.radar;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** A small Radar and IdMS on localhost whose problems and saved queries are the JSON files of a folder. */
public final class LocalRadarServer implements AutoCloseable {

	/** How long A3 and Radar tokens are valid. */
	private static final Duration TOKEN_LIFETIME = Duration.ofHours(1);

	/** Radar's dates ({@code 2019-08-09T09:05:12+0200}) and ISO dates, with or without milliseconds. */
	private static final DateTimeFormatter DATE = new DateTimeFormatterBuilder()
			.append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendPattern("[XXX][XX]").toFormatter();

	/** The operators of criteria. */
	private static final Set<String> OPERATORS = Set.of("eq", "gt", "gte", "lt", "lte", "like", "any");

	private static final JsonMapper JSON = JsonMapper.builder().build();

	private final Path folder;

	private final String applicationId;

	private final String applicationPassword;

	/** The A3 tokens issued, with the person each is for ("" if none) and when they expire. */
	private final Map<String, Map.Entry<String, Instant>> a3Tokens = new ConcurrentHashMap<>();

	/** The Radar tokens issued, with when they expire. */
	private final Map<String, Instant> radarTokens = new ConcurrentHashMap<>();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LocalRadarServer(int port, String credential, Path folder) throws IOException {
		this.folder = folder;
		this.applicationId = credential.substring(0, credential.indexOf(':'));
		this.applicationPassword = credential.substring(credential.indexOf(':') + 1);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/idms/", exchange -> serve(exchange, this::handleIdms));
		server.createContext("/radar/", exchange -> serve(exchange, this::handleRadar));
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that gives A3 tokens to the application
	 * {@code id:password} and serves the problems and saved queries in the JSON files of the folder.
	 */
	public static LocalRadarServer start(int port, String credential, Path folder) throws IOException {
		LocalRadarServer radar = new LocalRadarServer(port, credential, folder);
		radar.server.start();
		return radar;
	}

	/** Starts the server with the arguments port, {@code application id:password} and folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalRadarServer <port> <application id:password> <folder of problem and query "
					+ "JSON files>");
			System.exit(2);
		}
		LocalRadarServer radar = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("IdMS stand-in at " + radar.getIdmsUrl() + " and Radar stand-in at " + radar.getRadarUrl()
				+ " serving the problems in " + args[2]);
	}

	/** Returns the base URL of the IdMS services, e.g. {@code http://127.0.0.1:4567/idms/}. */
	public String getIdmsUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/idms/";
	}

	/** Returns the base URL of Radar, e.g. {@code http://127.0.0.1:4567/radar/}. */
	public String getRadarUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/radar/";
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Lets the handler answer the request; a request body that is no JSON gets 400. */
	private static void serve(HttpExchange exchange, HttpHandler handler) throws IOException {
		try (exchange) {
			try {
				handler.handle(exchange);
			} catch (JacksonException e) {
				sendError(exchange, 400, "The request body is not valid JSON.");
			}
		}
	}

	/** Answers the A3 token request of the application, for the person of the request. */
	private void handleIdms(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/idms/auth/a3token") || !exchange.getRequestMethod()
				.equals("POST")) {
			sendError(exchange, 404, "Not found.");
			return;
		}
		JsonNode request = JSON.readTree(exchange.getRequestBody());
		if (!applicationId.equals(request.path("appId").asString())
				|| !applicationPassword.equals(request.path("appPassword").asString())) {
			sendError(exchange, 401, "Invalid application ID or password.");
		} else {
			Instant expiry = Instant.now().plus(TOKEN_LIFETIME);
			String token = HexFormat.of().formatHex(randomBytes()) + ":" + ThreadLocalRandom.current().nextLong(1,
					Long.MAX_VALUE) + ":" + expiry.toEpochMilli() + ":1";
			a3Tokens.put(token, Map.entry(request.path("prsId").asString(""), expiry));
			send(exchange, 200, JSON.createObjectNode().put("token", token));
		}
	}

	private void handleRadar(HttpExchange exchange) throws IOException {
		String resource = exchange.getRequestURI().getPath().substring("/radar/".length());
		String method = exchange.getRequestMethod();
		if (resource.equals("signon") && method.equals("GET")) {
			signOn(exchange);
			return;
		}
		Instant expiry = radarTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Radar-Authentication")));
		if (expiry == null || expiry.isBefore(Instant.now())) {
			sendError(exchange, 401, "Radar authentication required.");
			return;
		}
		if (resource.startsWith("query/") && method.equals("GET")) {
			String id = resource.substring("query/".length());
			JsonNode query = id.matches("\\d+") ? read("query-" + id + ".json") : null;
			if (query == null) {
				sendError(exchange, 404, "Query " + id + " not found.");
			} else {
				send(exchange, 200, ((ObjectNode) query).put("id", Long.parseLong(id)));
			}
		} else if (resource.equals("problems/find") && method.equals("POST")) {
			find(exchange);
		} else if (resource.startsWith("problems/") && method.equals("GET")) {
			getProblems(exchange, List.of(resource.substring("problems/".length()).split(",")));
		} else {
			sendError(exchange, 404, "Not found.");
		}
	}

	/** Gives a Radar token for an A3 token that this server issued to the application for the person. */
	private void signOn(HttpExchange exchange) throws IOException {
		Map.Entry<String, Instant> a3Token = a3Tokens.get(String.valueOf(exchange.getRequestHeaders()
				.getFirst("X-Apple-IDMS-A3-Token")));
		String personId = exchange.getRequestHeaders().getFirst("X-Apple-User-ID");
		if (a3Token == null || a3Token.getValue().isBefore(Instant.now())
				|| !applicationId.equals(exchange.getRequestHeaders().getFirst("X-Apple-Client-App-ID"))
				|| !a3Token.getKey().equals(personId == null ? "" : personId)) {
			sendError(exchange, 401, "Invalid A3 token.");
			return;
		}
		String token = UUID.randomUUID().toString();
		Instant expiry = Instant.now().plus(TOKEN_LIFETIME);
		radarTokens.put(token, expiry);
		send(exchange, 200, JSON.createObjectNode().put("accessToken", token).put("expiresAt", expiry.toEpochMilli()));
	}

	/** Answers the IDs of the problems that match all criteria of the request body, up to its row limit. */
	private void find(HttpExchange exchange) throws IOException {
		JsonNode criteria = JSON.readTree(exchange.getRequestBody());
		int rowLimit = criteria.path("rowLimit").asInt(-1);
		ArrayNode ids = JSON.createArrayNode();
		for (JsonNode problem : readProblems()) {
			if ((rowLimit < 0 || ids.size() < rowLimit) && criteria.properties().stream()
					.filter(criterion -> !criterion.getKey().equals("idsOnly") && !criterion.getKey().equals("rowLimit"))
					.allMatch(criterion -> matches(problem.path(criterion.getKey()), criterion.getValue()))) {
				ids.add(problem.path("id").asLong());
			}
		}
		send(exchange, 200, ids);
	}

	/** Answers the problems with the IDs, each with the requested fields; a problem not found is an error entry. */
	private void getProblems(HttpExchange exchange, List<String> ids) throws IOException {
		String requested = exchange.getRequestHeaders().getFirst("X-Fields-Requested");
		ArrayNode problems = JSON.createArrayNode();
		for (String id : ids) {
			JsonNode problem = id.matches("\\d+") ? read(id + ".json") : null;
			if (problem == null) {
				problems.addObject().put("id", id).put("status", "404 Problem " + id + " not found");
				continue;
			}
			ObjectNode selected = problems.addObject().put("id", Long.parseLong(id));
			problem.properties().stream().filter(field -> requested == null || List.of(requested.split(","))
					.contains(field.getKey())).forEach(field -> selected.set(field.getKey(), field.getValue()));
		}
		if (ids.size() > 1) {
			send(exchange, 200, problems);
		} else if (problems.get(0).has("status")) {
			sendError(exchange, 404, problems.get(0).path("status").asString());
		} else {
			send(exchange, 200, problems.get(0));
		}
	}

	/** Returns whether the value (any element of an array) meets the criterion. */
	private static boolean matches(JsonNode value, JsonNode criterion) {
		if (value.isArray()) {
			return value.valueStream().anyMatch(element -> matches(element, criterion));
		}
		if (criterion.isArray()) {
			return criterion.valueStream().anyMatch(element -> matches(value, element));
		}
		if (!criterion.isObject()) {
			return compare(value, criterion) == 0;
		}
		return criterion.properties().stream().allMatch(condition -> {
			JsonNode operand = condition.getValue();
			return switch (OPERATORS.contains(condition.getKey()) ? condition.getKey() : "") {
				case "eq" -> compare(value, operand) == 0;
				case "gt" -> compare(value, operand) > 0;
				case "gte" -> compare(value, operand) >= 0;
				case "lt" -> compare(value, operand) < 0;
				case "lte" -> compare(value, operand) <= 0;
				case "any" -> operand.valueStream().anyMatch(element -> compare(value, element) == 0);
				case "like" -> value.isValueNode() && value.asString().toLowerCase(Locale.ROOT).matches(".*"
						+ operand.asString().toLowerCase(Locale.ROOT).replace("%", ".*") + ".*");
				default -> matches(value.path(condition.getKey()), operand);
			};
		});
	}

	/** Compares two values as dates, as numbers or else as texts ignoring case; a missing value is smallest. */
	private static int compare(JsonNode left, JsonNode right) {
		if (!left.isValueNode() || left.isNull()) {
			return -1;
		}
		String leftText = left.asString();
		String rightText = right.asString();
		try {
			return OffsetDateTime.parse(leftText, DATE).toInstant().compareTo(OffsetDateTime.parse(rightText, DATE)
					.toInstant());
		} catch (DateTimeParseException e) {
			try {
				return new BigDecimal(leftText).compareTo(new BigDecimal(rightText));
			} catch (NumberFormatException notNumbers) {
				return leftText.compareToIgnoreCase(rightText);
			}
		}
	}

	/** Reads the problems of the folder, ordered by ID. */
	private List<JsonNode> readProblems() throws IOException {
		List<JsonNode> problems = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : files.filter(file -> file.getFileName().toString().matches("\\d+\\.json")).toList()) {
				problems.add(JSON.readTree(file.toFile()));
			}
		}
		problems.sort((left, right) -> Long.compare(left.path("id").asLong(), right.path("id").asLong()));
		return problems;
	}

	private @Nullable JsonNode read(String fileName) throws IOException {
		Path file = folder.resolve(fileName);
		return Files.isRegularFile(file) && file.getParent().equals(folder) ? JSON.readTree(file.toFile()) : null;
	}

	private static byte[] randomBytes() {
		byte[] bytes = new byte[16];
		ThreadLocalRandom.current().nextBytes(bytes);
		return bytes;
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		send(exchange, status, JSON.createObjectNode().put("status", status).put("message", message));
	}

	private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}
}
