/*
 * Stand-in for a Jira Server instance (its REST API version 2), which cannot be had on this machine. It serves, on
 * localhost, what the program's Jira connector calls: serverInfo, field, project, mypermissions, search and GET and
 * PUT of one issue. The search takes the JQL the connector sends: clauses with =, !=, <, <=, >, >=, in and not in,
 * joined by AND and OR, parentheses, and ORDER BY. The issues are the files "<issue key>.json" of a folder, each one
 * issue in Jira's JSON form ("fields"; optionally "names" and "schema" of its fields, as Jira's expand=names,schema
 * gives them); a PUT sets the given fields in the issue's file. The field and project lists are taken from the
 * issues. Requests must carry the one account the server was started with as basic authentication; that account may
 * browse and edit issues but holds no administration permission.
 */
package local.jira;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** A small Jira server on localhost whose issues are the JSON files of a folder. */
public final class LocalJiraServer implements AutoCloseable {

	private static final String API = "/rest/api/2/";

	/** The format of Jira's timestamps, e.g. {@code 2023-05-02T10:00:00.000+0000}. */
	private static final DateTimeFormatter JIRA_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** A date of JQL: {@code yyyy/MM/dd} or {@code yyyy-MM-dd}, optionally with {@code HH:mm}. */
	private static final Pattern JQL_DATE = Pattern.compile("(\\d{4})[/-](\\d{2})[/-](\\d{2})(?: (\\d{2}):(\\d{2}))?");

	/** A token of JQL: a quoted value, an operator or parenthesis, or a word. */
	private static final Pattern JQL_TOKEN = Pattern
			.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|!=|<=|>=|[=<>(),]|[^\\s=!<>(),\"']+)");

	private static final JsonMapper JSON = JsonMapper.builder().build();

	private final Path folder;

	private final String username;

	private final String authorization;

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LocalJiraServer(int port, String credential, Path folder) throws IOException {
		this.folder = folder;
		this.username = credential.substring(0, credential.indexOf(':'));
		this.authorization = "Basic "
				+ Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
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
	 * {@code user:password} and serves the issues in the JSON files of the folder.
	 */
	public static LocalJiraServer start(int port, String credential, Path folder) throws IOException {
		LocalJiraServer jira = new LocalJiraServer(port, credential, folder);
		jira.server.start();
		return jira;
	}

	/** Starts the server with the arguments port, {@code user:password} and issue folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalJiraServer <port> <user:password> <folder of issue JSON files>");
			System.exit(2);
		}
		LocalJiraServer jira = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("Jira stand-in at " + jira.getUrl() + " serving the issues in " + args[2]);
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
			sendError(exchange, 401, "You are not authenticated. Authentication required to perform this operation.");
			return;
		}
		exchange.getResponseHeaders().set("X-AUSERNAME", username);
		String path = exchange.getRequestURI().getPath();
		int api = path.indexOf(API);
		String resource = api < 0 ? "" : path.substring(api + API.length());
		Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestMethod();
		if (resource.startsWith("issue/") && method.equals("PUT")) {
			updateIssue(exchange, resource.substring("issue/".length()));
			return;
		}
		if (!method.equals("GET")) {
			sendError(exchange, 405, "The method is not allowed.");
			return;
		}
		switch (resource) {
			case "serverInfo" -> sendJson(exchange, 200,
					JSON.createObjectNode().put("baseUrl", getUrl()).put("deploymentType", "Server"));
			case "field" -> sendJson(exchange, 200, listFields());
			case "project" -> sendJson(exchange, 200, listProjects());
			case "mypermissions" -> sendJson(exchange, 200, listPermissions(query));
			case "search" -> search(exchange, query);
			default -> {
				ObjectNode issue = resource.startsWith("issue/") ? readIssues().get(resource.substring(6)) : null;
				if (issue == null) {
					sendError(exchange, 404, "Issue Does Not Exist");
				} else {
					sendJson(exchange, 200, served(issue, false));
				}
			}
		}
	}

	/** Reads the issues of the folder by key, the name of their file. */
	private Map<String, ObjectNode> readIssues() throws IOException {
		Map<String, ObjectNode> issues = new TreeMap<>(LocalJiraServer::compareKeys);
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : files.filter(file -> file.toString().endsWith(".json")).toList()) {
				String key = file.getFileName().toString().replaceFirst("\\.json$", "");
				issues.put(key, ((ObjectNode) JSON.readTree(file.toFile())).put("key", key));
			}
		}
		return issues;
	}

	/** Sets the fields of the request body in the issue and stores it. */
	private void updateIssue(HttpExchange exchange, String key) throws IOException {
		ObjectNode issue = readIssues().get(key);
		if (issue == null) {
			sendError(exchange, 404, "Issue Does Not Exist");
			return;
		}
		JsonNode fields;
		try (InputStream body = exchange.getRequestBody()) {
			fields = JSON.readTree(body).path("fields");
		} catch (JacksonException e) {
			sendError(exchange, 400, "The request body is not valid JSON.");
			return;
		}
		ObjectNode stored = issue.withObjectProperty("fields");
		fields.properties().forEach(field -> stored.set(field.getKey(), field.getValue()));
		stored.put("updated", JIRA_TIMESTAMP.format(OffsetDateTime.now(ZoneOffset.UTC)));
		Files.writeString(folder.resolve(key + ".json"), JSON.writerWithDefaultPrettyPrinter().writeValueAsString(issue));
		exchange.sendResponseHeaders(204, -1);
	}

	/** Answers a search: the issues matching the JQL, in its order, one page from startAt on. */
	private void search(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
		Jql jql;
		try {
			jql = new Jql(first(query, "jql", ""));
		} catch (IllegalArgumentException e) {
			sendError(exchange, 400, "Error in the JQL Query: " + e.getMessage());
			return;
		}
		List<ObjectNode> matches = readIssues().values().stream().filter(jql.condition).sorted(jql.order).toList();
		int startAt = Integer.parseInt(first(query, "startAt", "0"));
		int maxResults = Integer.parseInt(first(query, "maxResults", "50"));
		boolean rendered = first(query, "expand", "").contains("renderedFields");
		ObjectNode result = JSON.createObjectNode().put("startAt", startAt).put("maxResults", maxResults)
				.put("total", matches.size());
		ArrayNode issues = result.putArray("issues");
		matches.stream().skip(startAt).limit(maxResults).forEach(issue -> issues.add(served(issue, rendered)));
		sendJson(exchange, 200, result);
	}

	/** The issue as Jira sends it: key, self and fields, and the description rendered as HTML if asked for. */
	private ObjectNode served(ObjectNode issue, boolean rendered) {
		String key = issue.get("key").asString();
		ObjectNode served = JSON.createObjectNode().put("key", key).put("self", getUrl() + API + "issue/" + key);
		served.set("fields", issue.path("fields"));
		JsonNode description = issue.path("fields").path("description");
		if (rendered && description.isString()) {
			served.putObject("renderedFields").put("description", "<p>" + description.asString().replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>\n") + "</p>");
		}
		return served;
	}

	/** Lists the fields the issues use, with their names and schema from the issues or derived from the values. */
	private ArrayNode listFields() throws IOException {
		Map<String, ObjectNode> fields = new TreeMap<>();
		for (ObjectNode issue : readIssues().values()) {
			issue.path("fields").properties().forEach(field -> fields.computeIfAbsent(field.getKey(), id -> {
				ObjectNode schema = issue.path("schema").path(id) instanceof ObjectNode given ? given
						: JSON.createObjectNode().put("type", typeOf(id, field.getValue()));
				String name = issue.path("names").path(id).asString(
						Character.toUpperCase(id.charAt(0)) + id.substring(1));
				ObjectNode fieldNode = JSON.createObjectNode().put("id", id).put("key", id).put("name", name)
						.put("custom", id.startsWith("customfield_"));
				fieldNode.set("schema", schema);
				return fieldNode;
			}));
		}
		return JSON.createArrayNode().addAll(fields.values());
	}

	private static String typeOf(String id, JsonNode value) {
		if (value.isArray()) {
			return "array";
		}
		if (value.isNumber()) {
			return "number";
		}
		if (value.isObject()) {
			return id;
		}
		return toInstant(value.asString()) != null ? "datetime" : "string";
	}

	/** Lists the projects of the issues ("project" field, else the key's prefix). */
	private ArrayNode listProjects() throws IOException {
		Map<String, ObjectNode> projects = new TreeMap<>();
		for (ObjectNode issue : readIssues().values()) {
			String prefix = issue.get("key").asString().replaceFirst("-\\d+$", "");
			JsonNode project = issue.path("fields").path("project");
			String key = project.path("key").asString(prefix);
			projects.putIfAbsent(key, JSON.createObjectNode().put("key", key).put("name", project.path("name")
					.asString(key)));
		}
		return JSON.createArrayNode().addAll(projects.values());
	}

	/** Answers the asked permissions: the account holds no administration permission, but may browse and edit. */
	private static ObjectNode listPermissions(Map<String, List<String>> query) {
		ObjectNode result = JSON.createObjectNode();
		ObjectNode permissions = result.putObject("permissions");
		for (String names : query.getOrDefault("permissions", List.of())) {
			for (String name : names.split(",")) {
				boolean granted = name.equals("BROWSE_PROJECTS") || name.equals("EDIT_ISSUES");
				permissions.putObject(name).put("key", name).put("name", name).put("type", "PROJECT")
						.put("havePermission", granted);
			}
		}
		return result;
	}

	/** Returns the values of the field of the issue as text; an object gives its name, key, value and ID. */
	private static List<String> valuesOf(ObjectNode issue, String field) {
		String name = field.toLowerCase(Locale.ROOT);
		String key = issue.get("key").asString();
		if (name.equals("key") || name.equals("issuekey")) {
			return List.of(key);
		}
		JsonNode fields = issue.path("fields");
		if (name.equals("project") && !fields.has("project")) {
			return List.of(key.replaceFirst("-\\d+$", ""));
		}
		String id = name.equals("type") ? "issuetype" : name;
		List<String> values = new ArrayList<>();
		fields.properties().stream().filter(entry -> entry.getKey().equalsIgnoreCase(id))
				.forEach(entry -> addValues(entry.getValue(), values));
		return values;
	}

	private static void addValues(JsonNode value, List<String> values) {
		if (value.isArray()) {
			value.forEach(element -> addValues(element, values));
		} else if (value.isObject()) {
			Stream.of("name", "key", "value", "id").filter(value::has).forEach(name -> values.add(value.get(name)
					.asString()));
		} else if (!value.isNull()) {
			values.add(value.asString());
		}
	}

	/** Compares two values as dates or times, as numbers or else as text ignoring case. */
	private static int compareValues(String left, String right) {
		Instant leftInstant = toInstant(left);
		Instant rightInstant = toInstant(right);
		if (leftInstant != null && rightInstant != null) {
			return leftInstant.compareTo(rightInstant);
		}
		try {
			return new BigDecimal(left).compareTo(new BigDecimal(right));
		} catch (NumberFormatException e) {
			return left.compareToIgnoreCase(right);
		}
	}

	/** Parses a Jira timestamp or a JQL date (taken as UTC); null if the text is neither. */
	private static @Nullable Instant toInstant(String text) {
		try {
			return OffsetDateTime.parse(text, JIRA_TIMESTAMP).toInstant();
		} catch (DateTimeParseException e) {
			Matcher date = JQL_DATE.matcher(text);
			if (!date.matches()) {
				return null;
			}
			return LocalDateTime.of(Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)),
					Integer.parseInt(date.group(3)), date.group(4) == null ? 0 : Integer.parseInt(date.group(4)),
					date.group(5) == null ? 0 : Integer.parseInt(date.group(5))).toInstant(ZoneOffset.UTC);
		}
	}

	/** Orders issue keys by project, then by number. */
	private static int compareKeys(String left, String right) {
		String[] leftParts = left.split("-(?=\\d+$)");
		String[] rightParts = right.split("-(?=\\d+$)");
		int byProject = leftParts[0].compareTo(rightParts[0]);
		if (byProject != 0 || leftParts.length < 2 || rightParts.length < 2) {
			return byProject != 0 ? byProject : left.compareTo(right);
		}
		return Long.compare(Long.parseLong(leftParts[1]), Long.parseLong(rightParts[1]));
	}

	/** A parsed JQL query: the condition the issues must meet and their order. */
	private static final class Jql {

		private final List<String> tokens = new ArrayList<>();

		private int position;

		private Predicate<ObjectNode> condition = issue -> true;

		private Comparator<ObjectNode> order = Comparator.comparing(issue -> issue.get("key").asString(),
				LocalJiraServer::compareKeys);

		/** Parses the query; a malformed one gives an {@link IllegalArgumentException}. */
		private Jql(String text) {
			Matcher matcher = JQL_TOKEN.matcher(text);
			int end = 0;
			while (matcher.lookingAt()) {
				tokens.add(matcher.group(1));
				end = matcher.end();
				matcher.region(end, text.length());
			}
			if (!text.substring(end).isBlank()) {
				throw new IllegalArgumentException("unexpected '" + text.substring(end).strip() + "'");
			}
			if (position < tokens.size() && !isKeyword("order")) {
				condition = or();
			}
			if (accept("order")) {
				expect("by");
				Comparator<ObjectNode> sorting = null;
				do {
					String field = word();
					Comparator<ObjectNode> byField = Comparator.comparing(issue -> valuesOf(issue, field).stream()
							.findFirst().orElse(""), LocalJiraServer::compareValues);
					if (accept("desc")) {
						byField = byField.reversed();
					} else {
						accept("asc");
					}
					sorting = sorting == null ? byField : sorting.thenComparing(byField);
				} while (accept(","));
				order = sorting.thenComparing(order);
			}
			if (position < tokens.size()) {
				throw new IllegalArgumentException("unexpected '" + tokens.get(position) + "'");
			}
		}

		private Predicate<ObjectNode> or() {
			Predicate<ObjectNode> result = and();
			while (accept("or")) {
				result = result.or(and());
			}
			return result;
		}

		private Predicate<ObjectNode> and() {
			Predicate<ObjectNode> result = clause();
			while (accept("and")) {
				result = result.and(clause());
			}
			return result;
		}

		private Predicate<ObjectNode> clause() {
			if (accept("(")) {
				Predicate<ObjectNode> inner = or();
				expect(")");
				return inner;
			}
			String field = word();
			boolean negated = accept("not");
			if (negated || accept("in")) {
				if (negated) {
					expect("in");
				}
				expect("(");
				List<String> operands = new ArrayList<>();
				do {
					operands.add(value());
				} while (accept(","));
				expect(")");
				return issue -> negated != valuesOf(issue, field).stream()
						.anyMatch(value -> operands.stream().anyMatch(operand -> compareValues(value, operand) == 0));
			}
			String operator = next();
			String operand = value();
			Predicate<Integer> test = switch (operator) {
				case "=", "!=" -> comparison -> comparison == 0;
				case "<" -> comparison -> comparison < 0;
				case "<=" -> comparison -> comparison <= 0;
				case ">" -> comparison -> comparison > 0;
				case ">=" -> comparison -> comparison >= 0;
				default -> throw new IllegalArgumentException("unknown operator '" + operator + "' after " + field);
			};
			boolean unequal = operator.equals("!=");
			return issue -> unequal != valuesOf(issue, field).stream()
					.anyMatch(value -> test.test(compareValues(value, operand)));
		}

		/** The next token as a value: a quoted text or a word. */
		private String value() {
			String token = next();
			if (token.startsWith("\"")) {
				return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
			}
			if (token.startsWith("'")) {
				return token.substring(1, token.length() - 1);
			}
			if (token.matches("[=<>(),]|!=|<=|>=")) {
				throw new IllegalArgumentException("expected a value but found '" + token + "'");
			}
			return token;
		}

		private String word() {
			String token = next();
			if (!token.matches("[\\w.\\[\\]-]+")) {
				throw new IllegalArgumentException("expected a field but found '" + token + "'");
			}
			return token;
		}

		private String next() {
			if (position >= tokens.size()) {
				throw new IllegalArgumentException("the query ends too early");
			}
			return tokens.get(position++);
		}

		private boolean isKeyword(String keyword) {
			return position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword);
		}

		private boolean accept(String keyword) {
			if (isKeyword(keyword)) {
				position++;
				return true;
			}
			return false;
		}

		private void expect(String keyword) {
			if (!accept(keyword)) {
				throw new IllegalArgumentException("expected '" + keyword + "'"
						+ (position < tokens.size() ? " but found '" + tokens.get(position) + "'" : ""));
			}
		}
	}

	private static String first(Map<String, List<String>> query, String name, String fallback) {
		List<String> values = query.get(name);
		return values == null ? fallback : values.getFirst();
	}

	private static Map<String, List<String>> parseQuery(@Nullable String rawQuery) {
		Map<String, List<String>> query = new HashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return query;
		}
		for (String parameter : rawQuery.split("&")) {
			String[] nameAndValue = parameter.split("=", 2);
			query.computeIfAbsent(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
					.add(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode error = JSON.createObjectNode();
		error.putArray("errorMessages").add(message);
		error.putObject("errors");
		sendJson(exchange, status, error);
	}

	private static void sendJson(HttpExchange exchange, int status, JsonNode json) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}
}
