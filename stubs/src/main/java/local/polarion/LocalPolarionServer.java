/*
 * Stand-in for a Polarion ALM server's REST API (v1), which cannot be had on this machine. It serves, on localhost below
 * /polarion/rest/v1/, what the program's Polarion client calls: a project's work items (JSON:API resources, paged by
 * page[size] and page[number]) that match a Lucene query, and the options of the project's enumerations "type" and
 * "workitem-link-role". The query takes field:value, field:(value value ...), field:[from TO to] and field:{from TO to}
 * (dates as yyyyMMdd), joined by AND, OR and NOT, and parentheses. The projects are the directories of a folder and their
 * work items the files "<work item ID>.json" in them, each a work item resource as the API gives it (its "attributes"
 * and "relationships"; its type and ID are taken from the project and file name). The enumerations' options are the
 * types and link roles the work items use. Requests must carry the personal access token the server was started with
 * as bearer token; others get 401.
 */
package local.polarion;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** A small Polarion REST API on localhost whose projects are the directories of a folder. */
public final class LocalPolarionServer implements AutoCloseable {

	private static final String API = "/polarion/rest/v1/";

	/** The day format of dates in Lucene queries. */
	private static final DateTimeFormatter QUERY_DAY = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);

	/** A token of a Lucene query: a quoted value, a parenthesis or bracket, or a word (with a trailing colon). */
	private static final Pattern QUERY_TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|[()\\[\\]{}]|[^\\s()\\[\\]{}\"]+)");

	private static final JsonMapper JSON = JsonMapper.builder().build();

	private final Path folder;

	private final String token;

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LocalPolarionServer(int port, String token, Path folder) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(API, exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given personal access token and
	 * serves the projects (directories of work item JSON files) of the folder.
	 */
	public static LocalPolarionServer start(int port, String token, Path folder) throws IOException {
		LocalPolarionServer polarion = new LocalPolarionServer(port, token, folder);
		polarion.server.start();
		return polarion;
	}

	/** Starts the server with the arguments port, access token and project folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalPolarionServer <port> <personal access token> <folder of projects>");
			System.exit(2);
		}
		LocalPolarionServer polarion = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("Polarion stand-in at " + polarion.getUrl() + " serving the projects in " + args[2]);
	}

	/** Returns the URL of the Polarion application, e.g. {@code http://127.0.0.1:4567/polarion}. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/polarion";
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			sendError(exchange, 401, "Unauthorized", "The access token is missing, invalid or expired.");
			return;
		}
		String[] path = exchange.getRequestURI().getPath().substring(API.length()).split("/");
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (!exchange.getRequestMethod().equals("GET") || path.length < 3 || !path[0].equals("projects")) {
			sendError(exchange, 404, "Not Found", "No resource " + exchange.getRequestURI().getPath());
			return;
		}
		Path project = folder.resolve(path[1]).normalize();
		if (!folder.equals(project.getParent()) || !Files.isDirectory(project)) {
			sendError(exchange, 404, "Not Found", "Project " + path[1] + " does not exist.");
			return;
		}
		List<ObjectNode> workItems = readWorkItems(project);
		if (path.length == 3 && path[2].equals("workitems")) {
			Predicate<ObjectNode> condition;
			try {
				condition = new LuceneQuery(query.getOrDefault("query", "")).parse();
			} catch (IllegalArgumentException e) {
				sendError(exchange, 400, "Bad Request", "Invalid query: " + e.getMessage());
				return;
			}
			int size = Integer.parseInt(query.getOrDefault("page[size]", "100"));
			int number = Integer.parseInt(query.getOrDefault("page[number]", "1"));
			ObjectNode answer = JSON.createObjectNode();
			ArrayNode data = answer.putArray("data");
			workItems.stream().filter(condition).skip((long) size * (number - 1)).limit(size).forEach(data::add);
			send(exchange, 200, answer);
		} else if (path.length == 6 && path[2].equals("enumerations") && path[3].equals("~") && path[5].equals("~")) {
			ObjectNode enumeration = JSON.createObjectNode();
			ObjectNode data = enumeration.putObject("data").put("type", "enumerations")
					.put("id", path[1] + "/~/" + path[4] + "/~");
			ArrayNode options = data.putObject("attributes").putArray("options");
			TreeSet<String> ids = new TreeSet<>();
			for (ObjectNode workItem : workItems) {
				if (path[4].equals("workitem-link-role")) {
					workItem.path("relationships").path("linkedWorkItems").path("data").forEach(link -> {
						String[] parts = link.path("id").asString().split("/");
						if (parts.length == 5) {
							ids.add(parts[2]);
						}
					});
				} else {
					ids.add(workItem.path("attributes").path(path[4]).asString(""));
				}
			}
			ids.remove("");
			ids.forEach(id -> {
				ObjectNode option = options.addObject().put("id", id).put("name", id);
				if (path[4].equals("workitem-link-role")) {
					option.put("oppositeName", id);
				}
			});
			send(exchange, 200, enumeration);
		} else {
			sendError(exchange, 404, "Not Found", "No resource " + exchange.getRequestURI().getPath());
		}
	}

	/** Reads the work items of the project directory, with their type, ID and the ID in their attributes. */
	private static List<ObjectNode> readWorkItems(Path project) throws IOException {
		List<ObjectNode> workItems = new ArrayList<>();
		try (Stream<Path> files = Files.list(project)) {
			for (Path file : files.filter(file -> file.toString().endsWith(".json")).sorted().toList()) {
				String id = file.getFileName().toString().replaceFirst("\\.json$", "");
				ObjectNode workItem = (ObjectNode) JSON.readTree(file.toFile());
				workItem.put("type", "workitems").put("id", project.getFileName() + "/" + id);
				ObjectNode attributes = workItem.withObjectProperty("attributes");
				if (!attributes.has("id")) {
					attributes.put("id", id);
				}
				workItems.add(workItem);
			}
		}
		return workItems;
	}

	/** Returns the value of the work item's field as Lucene indexes it: a date as yyyyMMdd, texts in lower case. */
	private static String valueOf(ObjectNode workItem, String field) {
		JsonNode value = workItem.path("attributes").path(field);
		if (value.isObject()) {
			value = value.path("value");
		}
		String text = value.asString("");
		try {
			return QUERY_DAY.format(OffsetDateTime.parse(text));
		} catch (DateTimeParseException e) {
			return text.toLowerCase(Locale.ROOT);
		}
	}

	/** A Lucene query on work items. */
	private static final class LuceneQuery {

		private final List<String> tokens = new ArrayList<>();

		private int position;

		/** Splits the query into tokens; an unexpected character gives an {@link IllegalArgumentException}. */
		private LuceneQuery(String text) {
			Matcher matcher = QUERY_TOKEN.matcher(text);
			int end = 0;
			while (matcher.lookingAt()) {
				tokens.add(matcher.group(1));
				end = matcher.end();
				matcher.region(end, text.length());
			}
			if (!text.substring(end).isBlank()) {
				throw new IllegalArgumentException("unexpected '" + text.substring(end).strip() + "'");
			}
		}

		private Predicate<ObjectNode> parse() {
			Predicate<ObjectNode> condition = position < tokens.size() ? or() : workItem -> true;
			if (position < tokens.size()) {
				throw new IllegalArgumentException("unexpected '" + tokens.get(position) + "'");
			}
			return condition;
		}

		private Predicate<ObjectNode> or() {
			Predicate<ObjectNode> result = and();
			while (position < tokens.size() && !tokens.get(position).equals(")")) {
				accept("OR");
				result = result.or(and());
			}
			return result;
		}

		private Predicate<ObjectNode> and() {
			Predicate<ObjectNode> result = clause();
			while (accept("AND")) {
				result = result.and(clause());
			}
			return result;
		}

		private Predicate<ObjectNode> clause() {
			if (accept("NOT")) {
				return clause().negate();
			}
			if (accept("(")) {
				Predicate<ObjectNode> inner = or();
				expect(")");
				return inner;
			}
			String term = next();
			if (!term.endsWith(":")) {
				throw new IllegalArgumentException("expected field:value but found '" + term + "'");
			}
			String field = term.substring(0, term.length() - 1);
			if (accept("(")) {
				List<String> values = new ArrayList<>();
				while (!accept(")")) {
					values.add(value(next()));
				}
				return workItem -> values.contains(valueOf(workItem, field));
			}
			if (accept("[") || accept("{")) {
				boolean inclusive = tokens.get(position - 1).equals("[");
				String from = value(next());
				expect("TO");
				String to = value(next());
				expect(inclusive ? "]" : "}");
				return workItem -> {
					String value = valueOf(workItem, field);
					int fromComparison = value.compareTo(from);
					int toComparison = value.compareTo(to);
					return inclusive ? fromComparison >= 0 && toComparison <= 0 : fromComparison > 0 && toComparison < 0;
				};
			}
			String value = value(next());
			return workItem -> valueOf(workItem, field).equals(value);
		}

		/** Returns the term without quotes, in lower case (as indexed). */
		private static String value(String token) {
			return token.replaceAll("^\"(.*)\"$", "$1").toLowerCase(Locale.ROOT);
		}

		/** Splits "field:value" into two tokens, else returns the next token. */
		private String next() {
			if (position >= tokens.size()) {
				throw new IllegalArgumentException("the query ends too early");
			}
			String token = tokens.get(position);
			int colon = token.indexOf(':');
			if (colon > 0 && colon < token.length() - 1 && !token.startsWith("\"")) {
				tokens.set(position, token.substring(colon + 1));
				return token.substring(0, colon + 1);
			}
			position++;
			return token;
		}

		private boolean accept(String keyword) {
			if (position < tokens.size() && tokens.get(position).equals(keyword)) {
				position++;
				return true;
			}
			return false;
		}

		private void expect(String keyword) {
			if (!accept(keyword)) {
				throw new IllegalArgumentException("expected '" + keyword + "'");
			}
		}
	}

	private static Map<String, String> parseQuery(@Nullable String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null && !rawQuery.isEmpty()) {
			for (String parameter : rawQuery.split("&")) {
				String[] nameAndValue = parameter.split("=", 2);
				query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	/** Sends a JSON:API error document. */
	private static void sendError(HttpExchange exchange, int status, String title, String detail) throws IOException {
		ObjectNode error = JSON.createObjectNode();
		error.putArray("errors").addObject().put("status", String.valueOf(status)).put("title", title)
				.put("detail", detail);
		send(exchange, status, error);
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
