/*
 * Stand-in for a JFrog platform instance (Artifactory and Xray under one base URL), which cannot be had on this
 * machine. It serves, on localhost, what the program's Artifactory connector and JFrog Xray connector call:
 * Artifactory's repository list, AQL search (items.find with $and, $or, $eq, $ne, $match, $nmatch, $gt, $gte, $lt and
 * $lte on repo, path, name, type, size, created and modified; files only unless the query names a type), file
 * download and a build's build info; Xray's build list, build versions, build summary, the violations of a build
 * version and the ignore rules (listed, created and deleted, kept in memory).
 * The repositories are the directories of a folder, their files and folders the items (created and modified: the
 * time the file was last written). A repository "<project key>-build-info" ("artifactory-build-info" for the default
 * project) holds the builds of that JFrog project: Artifactory's build-info JSON files ("name", "number", "started",
 * "vcs", "modules" with their "dependencies"). The file "xray-issues.json" of the folder is Xray's vulnerability
 * database: a list of issues (issue_id, summary, description, issue_type, severity, provider, created, cves) with the
 * "components" they affect (dependency ids as in the build infos) and, for an issue that a watch's policy catches,
 * the "watch". A build version's vulnerabilities are the issues of its dependencies, its violations those of them
 * with a watch; it counts as scanned when its build-info file was last written. Requests must carry the account the
 * server was started with: basic authentication with user and password, or the password as bearer token.
 */
package local.artifactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

/** A small JFrog platform (Artifactory and Xray) on localhost whose repositories are the directories of a folder. */
public final class LocalArtifactoryServer implements AutoCloseable {

	private static final JsonMapper JSON = JsonMapper.builder().build();

	/** The suffix of the repositories that hold the build infos of a JFrog project. */
	private static final String BUILD_INFO_SUFFIX = "-build-info";

	/** The key of JFrog's default project. */
	private static final String DEFAULT_PROJECT = "artifactory";

	/** The fields of AQL that hold timestamps. */
	private static final List<String> TIME_FIELDS = List.of("created", "modified");

	private final Path folder;

	private final String user;

	private final String basicAuthorization;

	private final String bearerAuthorization;

	/** The ignore rules by their ids, in the order they were created. */
	private final Map<String, ObjectNode> ignoreRules = new LinkedHashMap<>();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private LocalArtifactoryServer(int port, String credential, Path folder) throws IOException {
		this.folder = folder;
		int colon = credential.indexOf(':');
		this.user = credential.substring(0, colon);
		this.basicAuthorization = "Basic "
				+ Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
		this.bearerAuthorization = "Bearer " + credential.substring(colon + 1);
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
	 * {@code user:password} (or the password as bearer token) and serves the repositories in the folder.
	 */
	public static LocalArtifactoryServer start(int port, String credential, Path folder) throws IOException {
		LocalArtifactoryServer jfrog = new LocalArtifactoryServer(port, credential, folder);
		jfrog.server.start();
		return jfrog;
	}

	/** Starts the server with the arguments port, {@code user:password} and repository folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalArtifactoryServer <port> <user:password> <folder of repository directories>");
			System.exit(2);
		}
		LocalArtifactoryServer jfrog = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("Artifactory and Xray stand-in at " + jfrog.getUrl() + " serving the repositories in "
				+ args[2]);
	}

	/** Returns the base URL of the server, e.g. {@code http://localhost:4567/}. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (!basicAuthorization.equals(authorization) && !bearerAuthorization.equals(authorization)) {
			sendError(exchange, 401, "Bad credentials");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestMethod();
		try {
			if (path.startsWith("/artifactory/")) {
				handleArtifactory(exchange, method, path.substring("/artifactory/".length()), query);
			} else if (path.startsWith("/xray/")) {
				handleXray(exchange, method, path.substring("/xray/".length()), query);
			} else {
				sendError(exchange, 404, "Not Found");
			}
		} catch (JacksonException | IllegalArgumentException | DateTimeParseException e) {
			sendError(exchange, 400, e.getMessage());
		}
	}

	private void handleArtifactory(HttpExchange exchange, String method, String resource, Map<String, String> query)
			throws IOException {
		if (resource.equals("api/repositories") && method.equals("GET")) {
			ArrayNode repositories = JSON.createArrayNode();
			for (String repository : listRepositories()) {
				repositories.addObject().put("key", repository).put("type", "LOCAL")
						.put("url", getUrl() + "artifactory/" + repository);
			}
			sendJson(exchange, 200, repositories);
		} else if (resource.equals("api/search/aql") && method.equals("POST")) {
			search(exchange, new String(readBody(exchange), StandardCharsets.UTF_8));
		} else if (resource.startsWith("api/build/") && method.equals("GET")) {
			String nameAndNumber = resource.substring("api/build/".length());
			String name = nameAndNumber.substring(0, Math.max(0, nameAndNumber.lastIndexOf('/')));
			String number = nameAndNumber.substring(nameAndNumber.lastIndexOf('/') + 1);
			BuildFile build = findBuild(buildRepository(query.get("project")), name, number);
			if (build == null) {
				sendError(exchange, 404, "No build was found for build name: " + name + ", build number: " + number);
				return;
			}
			ObjectNode result = JSON.createObjectNode().put("uri", getUrl() + "artifactory/" + resource);
			sendJson(exchange, 200, result.set("buildInfo", build.info()));
		} else if (method.equals("GET")) {
			Path file = folder.resolve(resource).normalize();
			if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
				sendError(exchange, 404, "File not found.");
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(file, body);
			}
		} else {
			sendError(exchange, 405, "Method not allowed");
		}
	}

	/** Answers an AQL query {@code items.find(<criteria>)}, optionally followed by {@code .include(<fields>)}. */
	private void search(HttpExchange exchange, String aql) throws IOException {
		String trimmed = aql.trim();
		int include = trimmed.lastIndexOf(").include(");
		int end = include < 0 ? trimmed.lastIndexOf(')') : include;
		if (!trimmed.startsWith("items.find(") || end < "items.find(".length()) {
			sendError(exchange, 400, "Failed to parse query: " + aql);
			return;
		}
		String criteriaText = trimmed.substring("items.find(".length(), end).trim();
		JsonNode criteria = criteriaText.isEmpty() ? JSON.createObjectNode() : JSON.readTree(criteriaText);
		boolean anyType = criteria.findValue("type") != null;
		ArrayNode results = JSON.createArrayNode();
		for (String repository : listRepositories()) {
			Path directory = folder.resolve(repository);
			try (Stream<Path> paths = Files.walk(directory)) {
				for (Path item : paths.filter(item -> !item.equals(directory)).sorted().toList()) {
					Map<String, String> fields = itemFields(repository, directory, item);
					if ((anyType || fields.get("type").equals("file")) && matches(criteria, fields)) {
						ObjectNode result = results.addObject();
						fields.forEach(result::put);
						result.put("size", Long.parseLong(fields.get("size")));
					}
				}
			}
		}
		ObjectNode answer = JSON.createObjectNode().set("results", results);
		answer.putObject("range").put("start_pos", 0).put("end_pos", results.size()).put("total", results.size());
		sendJson(exchange, 200, answer);
	}

	/** Returns the AQL fields of a file or folder of a repository. */
	private static Map<String, String> itemFields(String repository, Path directory, Path item) throws IOException {
		String relative = directory.relativize(item).toString().replace(item.getFileSystem().getSeparator(), "/");
		int slash = relative.lastIndexOf('/');
		String written = DateTimeFormatter.ISO_OFFSET_DATE_TIME
				.format(Files.getLastModifiedTime(item).toInstant().truncatedTo(ChronoUnit.MILLIS).atOffset(ZoneOffset.UTC));
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("repo", repository);
		fields.put("path", slash < 0 ? "." : relative.substring(0, slash));
		fields.put("name", relative.substring(slash + 1));
		fields.put("type", Files.isDirectory(item) ? "folder" : "file");
		fields.put("size", Long.toString(Files.isDirectory(item) ? 0 : Files.size(item)));
		fields.put("created", written);
		fields.put("modified", written);
		return fields;
	}

	/** Returns whether the item's fields fulfil all criteria of the AQL object. */
	private static boolean matches(JsonNode criteria, Map<String, String> fields) {
		for (Map.Entry<String, JsonNode> criterion : criteria.properties()) {
			String key = criterion.getKey();
			JsonNode value = criterion.getValue();
			List<JsonNode> operands = value.isArray() ? List.copyOf(value.values()) : List.of(value);
			boolean fulfilled = switch (key) {
				case "$and" -> operands.stream().allMatch(operand -> matches(operand, fields));
				case "$or" -> operands.stream().anyMatch(operand -> matches(operand, fields));
				default -> {
					if (!value.isObject()) {
						yield compare(key, fields.get(key), "$eq", value.asString());
					}
					yield value.properties().stream().allMatch(
							operation -> compare(key, fields.get(key), operation.getKey(), operation.getValue().asString()));
				}
			};
			if (!fulfilled) {
				return false;
			}
		}
		return true;
	}

	/** Applies an AQL comparison operator to a field's value. */
	private static boolean compare(String field, @Nullable String actual, String operator, String expected) {
		if (actual == null) {
			throw new IllegalArgumentException("Unknown field: " + field);
		}
		int comparison;
		if (TIME_FIELDS.contains(field)) {
			comparison = OffsetDateTime.parse(actual).toInstant().compareTo(OffsetDateTime.parse(expected).toInstant());
		} else if (field.equals("size")) {
			comparison = Long.compare(Long.parseLong(actual), Long.parseLong(expected));
		} else {
			comparison = actual.compareTo(expected);
		}
		return switch (operator) {
			case "$eq" -> comparison == 0;
			case "$ne" -> comparison != 0;
			case "$gt" -> comparison > 0;
			case "$gte" -> comparison >= 0;
			case "$lt" -> comparison < 0;
			case "$lte" -> comparison <= 0;
			case "$match" -> wildcard(expected).matcher(actual).matches();
			case "$nmatch" -> !wildcard(expected).matcher(actual).matches();
			default -> throw new IllegalArgumentException("Unknown operator: " + operator);
		};
	}

	/** Turns an AQL pattern ({@code *} any characters, {@code ?} one) into a regular expression. */
	private static Pattern wildcard(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[*?])|(?<=[*?])")) {
			regex.append(switch (part) {
				case "*" -> ".*";
				case "?" -> ".";
				default -> Pattern.quote(part);
			});
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	private void handleXray(HttpExchange exchange, String method, String resource, Map<String, String> query)
			throws IOException {
		String projectKey = query.get("projectKey");
		if (resource.equals("api/v1/builds") && method.equals("GET")) {
			listBuilds(exchange, buildRepository(projectKey), query);
		} else if (resource.startsWith("api/v1/builds/") && resource.endsWith("/versions") && method.equals("GET")) {
			String name = resource.substring("api/v1/builds/".length(), resource.length() - "/versions".length());
			if ("true".equals(query.get("base64id"))) {
				name = new String(Base64.getDecoder().decode(name), StandardCharsets.UTF_8);
			}
			listVersions(exchange, query.getOrDefault("build_repository", buildRepository(projectKey)), name, query);
		} else if (resource.equals("api/v2/summary/build") && method.equals("GET")) {
			String repository = query.getOrDefault("build_repo", buildRepository(projectKey));
			BuildFile found = findBuild(repository, query.get("build_name"), query.get("build_number"));
			if (found == null) {
				sendError(exchange, 404, "Build not found");
				return;
			}
			JsonNode build = found.info();
			ObjectNode summary = JSON.createObjectNode();
			summary.putObject("build").put("name", query.get("build_name"))
					.put("component_id", componentId(repository, build)).put("pkg_type", "Build");
			ArrayNode issues = summary.putArray("issues");
			for (JsonNode issue : issuesOf(build)) {
				ObjectNode summaryIssue = issues.addObject();
				for (String field : List.of("issue_id", "summary", "description", "issue_type", "severity", "provider",
						"created")) {
					summaryIssue.put(field, issue.path(field).asString(""));
				}
				summaryIssue.set("cves", issue.path("cves").isArray() ? issue.get("cves") : JSON.createArrayNode());
				ArrayNode impactPaths = summaryIssue.putArray("impact_path");
				affectedDependencies(issue, build).forEach(dependency -> impactPaths.add(componentId(repository, build)
						+ "/" + dependency));
			}
			summary.putArray("licenses");
			summary.putArray("operational_risks");
			summary.putArray("errors");
			sendJson(exchange, 200, summary);
		} else if (resource.equals("ui/unified/userIssues/details") && method.equals("POST")) {
			listViolations(exchange, JSON.readTree(readBody(exchange)), buildRepository(projectKey), query);
		} else if (resource.equals("api/v1/ignore_rules") && method.equals("GET")) {
			ArrayNode rules = JSON.createArrayNode();
			synchronized (ignoreRules) {
				ignoreRules.values().stream().filter(rule -> isOfProject(rule, projectKey)).forEach(rules::add);
			}
			ObjectNode answer = JSON.createObjectNode().put("total_count", rules.size());
			sendJson(exchange, 200, answer.set("data", rules));
		} else if (resource.equals("api/v1/ignore_rules") && method.equals("POST")) {
			JsonNode request = JSON.readTree(readBody(exchange));
			String id = UUID.randomUUID().toString();
			ObjectNode rule = JSON.createObjectNode().put("id", id).put("author", user)
					.put("created", DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)))
					.put("notes", request.path("notes").asString(""));
			if (request.hasNonNull("expires_at")) {
				rule.put("expires_at", request.get("expires_at").asString());
			}
			rule.set("ignore_filters", request.path("ignore_filters").deepCopy());
			synchronized (ignoreRules) {
				ignoreRules.put(id, rule);
			}
			sendJson(exchange, 201, JSON.createObjectNode().put("info", "Successfully added ignore rule with id: " + id));
		} else if (resource.startsWith("api/v1/ignore_rules/") && method.equals("DELETE")) {
			String id = resource.substring("api/v1/ignore_rules/".length());
			ObjectNode removed;
			synchronized (ignoreRules) {
				removed = ignoreRules.remove(id);
			}
			if (removed == null) {
				sendError(exchange, 404, "Ignore rule " + id + " was not found");
				return;
			}
			sendJson(exchange, 200, JSON.createObjectNode().put("info", "Successfully deleted ignore rule " + id));
		} else {
			sendError(exchange, 404, "Not Found");
		}
	}

	/** Returns whether an ignore rule belongs to the project (no project key: to the default project). */
	private static boolean isOfProject(JsonNode rule, @Nullable String projectKey) {
		JsonNode projects = rule.path("ignore_filters").path("projects");
		if (projectKey == null || projectKey.equals(DEFAULT_PROJECT)) {
			return projects.isEmpty();
		}
		return projects.values().stream().anyMatch(project -> project.asString().equals(projectKey));
	}

	/** Answers Xray's build list of a build-info repository, a page of at most {@code limit} builds. */
	private void listBuilds(HttpExchange exchange, String repository, Map<String, String> query) throws IOException {
		Map<String, List<BuildFile>> builds = new TreeMap<>();
		for (BuildFile build : readBuilds(repository)) {
			builds.computeIfAbsent(build.info().path("name").asString(), name -> new ArrayList<>()).add(build);
		}
		List<ObjectNode> data = new ArrayList<>();
		builds.forEach((name, versions) -> {
			BuildFile latest = versions.getLast();
			Instant updated = versions.stream().map(BuildFile::written).max(Comparator.naturalOrder()).orElseThrow();
			data.add(JSON.createObjectNode().put("name", name).put("build_repository", repository)
					.put("latest_version", latest.info().path("number").asString())
					.put("latest_build_time", latest.info().path("started").asString(""))
					.put("number_of_versions", versions.size())
					.put("updated_at", DateTimeFormatter.ISO_INSTANT.format(updated)));
		});
		sendPage(exchange, data, Integer.parseInt(query.getOrDefault("offset", "0")),
				Integer.parseInt(query.getOrDefault("limit", "100")));
	}

	/** Answers Xray's version list of a build, a page of at most {@code num_of_rows} versions. */
	private void listVersions(HttpExchange exchange, String repository, String name, Map<String, String> query)
			throws IOException {
		List<ObjectNode> data = new ArrayList<>();
		for (BuildFile build : readBuilds(repository)) {
			if (!build.info().path("name").asString().equals(name)) {
				continue;
			}
			List<JsonNode> issues = issuesOf(build.info());
			ObjectNode version = JSON.createObjectNode().put("version", build.info().path("number").asString())
					.put("violations", issues.stream().filter(issue -> issue.hasNonNull("watch")).count())
					.put("created_at", build.info().path("started").asString("")).put("status", "")
					.put("package_id", "build://[" + repository + "]/" + name)
					.put("component_id", componentId(repository, build.info()));
			version.putObject("sec_issues").put("total",
					issues.stream().filter(issue -> issue.path("issue_type").asString("").equals("security")).count());
			version.putObject("scans_status").putObject("overall").put("status", "DONE")
					.put("time", DateTimeFormatter.ISO_INSTANT.format(build.written()));
			data.add(version);
		}
		sendPage(exchange, data.reversed(), Integer.parseInt(query.getOrDefault("offset", "0")),
				Integer.parseInt(query.getOrDefault("num_of_rows", "100")));
	}

	/** Answers the violations of a build version ({@code package_id} {@code build://[repository]/name}). */
	private void listViolations(HttpExchange exchange, JsonNode filter, String defaultRepository,
			Map<String, String> query) throws IOException {
		String packageId = filter.path("package_id").asString("");
		if (!packageId.startsWith("build://")) {
			sendError(exchange, 400, "Only the violations of builds are served");
			return;
		}
		String name = packageId.substring("build://".length());
		String repository = defaultRepository;
		if (name.startsWith("[") && name.contains("]/")) {
			repository = name.substring(1, name.indexOf("]/"));
			name = name.substring(name.indexOf("]/") + 2);
		}
		BuildFile build = findBuild(repository, name, filter.path("version").asString(""));
		List<ObjectNode> violations = new ArrayList<>();
		if (build != null) {
			for (JsonNode issue : issuesOf(build.info())) {
				if (!issue.hasNonNull("watch")) {
					continue;
				}
				ObjectNode violation = JSON.createObjectNode()
						.put("user_issue_id", issue.path("issue_id").asString() + "-" + name + "-" + filter.path("version").asString())
						.put("issue_id", issue.path("issue_id").asString())
						.put("type", issue.path("issue_type").asString(""))
						.put("summary", issue.path("summary").asString(""))
						.put("severity", issue.path("severity").asString(""))
						.put("updated", DateTimeFormatter.ISO_INSTANT.format(build.written()))
						.put("watcher_name", issue.get("watch").asString());
				ArrayNode sources = violation.putArray("sources");
				for (String dependency : affectedDependencies(issue, build.info())) {
					int colon = dependency.lastIndexOf(':');
					sources.addObject().put("source", colon < 0 ? dependency : dependency.substring(0, colon))
							.put("source_version", colon < 0 ? "" : dependency.substring(colon + 1))
							.put("source_id", "gav://" + dependency).put("is_ignored", false);
				}
				violations.add(violation);
			}
		}
		int rows = Integer.parseInt(query.getOrDefault("num_of_rows", "100"));
		int from = Math.min(violations.size(), (Integer.parseInt(query.getOrDefault("page_num", "1")) - 1) * rows);
		ArrayNode data = JSON.createArrayNode().addAll(violations.subList(from, Math.min(violations.size(), from + rows)));
		sendJson(exchange, 200, JSON.createObjectNode().put("total_count", violations.size()).set("data", data));
	}

	/** Sends a page of Xray's list form: {@code data} and the next {@code offset}, -1 after the last page. */
	private static void sendPage(HttpExchange exchange, List<ObjectNode> items, int offset, int limit)
			throws IOException {
		int from = Math.min(offset, items.size());
		int to = Math.min(items.size(), from + limit);
		ObjectNode page = JSON.createObjectNode().put("offset", to < items.size() ? to : -1);
		sendJson(exchange, 200, page.set("data", JSON.createArrayNode().addAll(items.subList(from, to))));
	}

	/** A build-info file: its content and when it was last written. */
	private record BuildFile(JsonNode info, Instant written) {
	}

	/** Returns the build infos of a build-info repository, ordered by their start and number. */
	private List<BuildFile> readBuilds(String repository) throws IOException {
		Path directory = folder.resolve(repository).normalize();
		if (!directory.startsWith(folder.normalize()) || !Files.isDirectory(directory)) {
			return List.of();
		}
		List<BuildFile> builds = new ArrayList<>();
		try (Stream<Path> files = Files.walk(directory)) {
			for (Path file : files.filter(file -> file.toString().endsWith(".json")).toList()) {
				builds.add(new BuildFile(JSON.readTree(file.toFile()),
						Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.MILLIS)));
			}
		}
		builds.sort(Comparator.comparing((BuildFile build) -> build.info().path("started").asString(""))
				.thenComparing(build -> build.info().path("number").asString("")));
		return builds;
	}

	/** Returns the build-info file with the given name and number, or {@code null}. */
	private @Nullable BuildFile findBuild(String repository, @Nullable String name, @Nullable String number)
			throws IOException {
		return readBuilds(repository).stream().filter(build -> build.info().path("name").asString().equals(name)
				&& build.info().path("number").asString().equals(number)).findFirst().orElse(null);
	}

	/** Returns the issues of the vulnerability database that affect a dependency of the build. */
	private List<JsonNode> issuesOf(JsonNode build) throws IOException {
		Path database = folder.resolve("xray-issues.json");
		if (!Files.isRegularFile(database)) {
			return List.of();
		}
		return JSON.readTree(database.toFile()).values().stream()
				.filter(issue -> !affectedDependencies(issue, build).isEmpty()).toList();
	}

	/** Returns the ids of the build's dependencies that the issue affects. */
	private static List<String> affectedDependencies(JsonNode issue, JsonNode build) {
		List<String> components = issue.path("components").values().stream().map(JsonNode::asString).toList();
		return build.path("modules").values().stream()
				.flatMap(module -> module.path("dependencies").values().stream())
				.map(dependency -> dependency.path("id").asString("")).filter(components::contains).distinct().toList();
	}

	/** Returns Xray's component id of a build, {@code build://[repository]/name:number}. */
	private static String componentId(String repository, JsonNode build) {
		return "build://[" + repository + "]/" + build.path("name").asString() + ":" + build.path("number").asString();
	}

	/** Returns the build-info repository of a JFrog project. */
	private static String buildRepository(@Nullable String projectKey) {
		return Objects.requireNonNullElse(projectKey, DEFAULT_PROJECT) + BUILD_INFO_SUFFIX;
	}

	/** Returns the repositories, the directories of the folder. */
	private List<String> listRepositories() throws IOException {
		try (Stream<Path> entries = Files.list(folder)) {
			return entries.filter(Files::isDirectory).map(entry -> entry.getFileName().toString()).sorted().toList();
		}
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		try (InputStream body = exchange.getRequestBody()) {
			return body.readAllBytes();
		}
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode error = JSON.createObjectNode();
		error.putArray("errors").addObject().put("status", status).put("message", message);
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

	private static Map<String, String> parseQuery(@Nullable String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return query;
		}
		for (String parameter : rawQuery.split("&")) {
			String[] nameAndValue = parameter.split("=", 2);
			query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}
}
