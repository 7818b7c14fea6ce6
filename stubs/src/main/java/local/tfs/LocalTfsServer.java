/*
 * Stand-in for a collection of a Team Foundation Server (Azure DevOps Server), which cannot be had on this machine. It
 * serves, on localhost, the calls of the program's TFVC connector to the REST API: projects, items (listing, download,
 * item batch), changesets (search, batch, single, changes, work items) and branches. The version control tree is a
 * folder: its directories are the team projects ($/<name>/...), and changeset 1 adds all its folders and files; the
 * changeset's date is the newest modification time in the folder, its author the folder's owner. There are no
 * branches and no work items. Given a file of identities, it also serves the identities API (LocalTfsIdentities).
 * Requests are served only with the given personal access token (basic authentication, any user name); others get 401.
 */
package local.tfs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A small TFS collection on localhost whose one changeset adds the files of a folder. */
public final class LocalTfsServer implements AutoCloseable {

	/** The id of the only changeset. */
	private static final int CHANGESET = 1;

	/** An item descriptor of an item batch request. */
	private static final Pattern DESCRIPTOR_PATTERN = Pattern.compile("\\{[^{}]*\\}");

	private final Path root;

	private final String token;

	/** The file of the users and groups, if any. */
	private final @Nullable Path identities;

	private final HttpServer server;

	private LocalTfsServer(int port, String token, Path root, @Nullable Path identities) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		this.token = token;
		this.identities = identities;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
	}

	/**
	 * Starts a collection on the given port of localhost (0 for a free one) that serves the folder to requests with
	 * the given personal access token.
	 */
	public static LocalTfsServer start(int port, String token, Path root) throws IOException {
		return start(port, token, root, null);
	}

	/** Starts the collection as {@link #start(int, String, Path)}, also serving the identities of the file, if any. */
	public static LocalTfsServer start(int port, String token, Path root, @Nullable Path identities)
			throws IOException {
		LocalTfsServer tfs = new LocalTfsServer(port, token, root, identities);
		tfs.server.start();
		return tfs;
	}

	/** Starts the collection: {@code <port> <personal access token> <folder> [<identities file>]}. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3 && args.length != 4) {
			System.err.println("Usage: LocalTfsServer <port> <personal access token> <folder> [<identities file>]");
			System.exit(2);
		}
		LocalTfsServer tfs = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]),
				args.length == 4 ? Path.of(args[3]) : null);
		System.out.println("TFS collection " + tfs.getCollectionUrl() + " serves " + tfs.root);
	}

	/** Returns the URL of the collection, e.g. {@code http://localhost:8081/DefaultCollection/}. */
	public String getCollectionUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/DefaultCollection/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String logon = authorization == null || !authorization.startsWith("Basic ") ? ""
				: new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		if (!logon.contains(":") || !logon.substring(logon.indexOf(':') + 1).equals(token)) {
			send(exchange, 401, "");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String resource = path.contains("/_apis/") ? path.substring(path.indexOf("/_apis/") + 7).toLowerCase() : "";
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int top = Integer.parseInt(query.getOrDefault("$top", "100"));
		int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
		Matcher changesetPath = Pattern.compile("tfvc/changesets/(\\d+)(/changes|/workitems)?").matcher(resource);
		if (resource.equals("projects")) {
			List<String> projects;
			try (Stream<Path> children = Files.list(root)) {
				projects = children.filter(Files::isDirectory).sorted()
						.map(folder -> "{\"name\":\"" + escape(folder.getFileName().toString()) + "\"}").toList();
			}
			send(exchange, 200, "{\"count\":" + page(projects, 0, top).size() + ",\"value\":" + page(projects, 0, top)
					+ "}");
		} else if (resource.equals("tfvc/items") && "true".equals(query.get("download"))) {
			Path file = toFile(query.getOrDefault("path", ""));
			if (file == null || !Files.isRegularFile(file)) {
				sendNotFound(exchange);
				return;
			}
			byte[] content = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
			exchange.getResponseBody().write(content);
		} else if (resource.equals("tfvc/items")) {
			List<String> items = items(query.getOrDefault("scopePath", "$/"), query.getOrDefault("recursionLevel", ""));
			if (items.isEmpty()) {
				sendNotFound(exchange);
				return;
			}
			send(exchange, 200, "{\"value\":" + items + "}");
		} else if (resource.equals("tfvc/itembatch")) {
			List<String> itemSets = new ArrayList<>();
			Matcher descriptor = DESCRIPTOR_PATTERN.matcher(body);
			while (descriptor.find()) {
				String version = field(descriptor.group(), "version");
				boolean existing = version == null || version.isEmpty() || Integer.parseInt(version) >= CHANGESET;
				itemSets.add(String.valueOf(existing ? items(String.valueOf(field(descriptor.group(), "path")),
						String.valueOf(field(descriptor.group(), "recursionLevel"))) : List.of()));
			}
			send(exchange, 200, "{\"value\":" + itemSets + "}");
		} else if (resource.equals("tfvc/changesets")) {
			List<String> changesets = new ArrayList<>();
			if (isInChangeset(query)) {
				changesets.add(changeset());
			}
			send(exchange, 200, "{\"count\":" + page(changesets, skip, top).size() + ",\"value\":"
					+ page(changesets, skip, top) + "}");
		} else if (resource.equals("tfvc/changesetsbatch")) {
			boolean asked = Pattern.compile("\"changesetIds\"\\s*:\\s*\\[[^\\]]*\\b" + CHANGESET + "\\b").matcher(body)
					.find();
			send(exchange, 200, "{\"value\":[" + (asked ? changeset() : "") + "]}");
		} else if (changesetPath.matches() && Integer.parseInt(changesetPath.group(1)) == CHANGESET) {
			if (changesetPath.group(2) == null) {
				send(exchange, 200, changeset());
			} else if (changesetPath.group(2).equals("/changes")) {
				List<String> changes = new ArrayList<>();
				for (String item : items("$/", "full")) {
					if (!item.contains("\"path\":\"$/\"")) {
						changes.add("{\"item\":" + item + ",\"changeType\":\"add\"}");
					}
				}
				send(exchange, 200, "{\"count\":" + page(changes, skip, top).size() + ",\"value\":"
						+ page(changes, skip, top) + "}");
			} else {
				send(exchange, 200, "{\"count\":0,\"value\":[]}");
			}
		} else if (resource.equals("tfvc/branches")) {
			send(exchange, 200, "{\"count\":0,\"value\":[]}");
		} else if (resource.equals("identities") && identities != null) {
			send(exchange, 200, LocalTfsIdentities.answer(identities, path.substring(1, path.indexOf("/_apis/")),
					query));
		} else {
			sendNotFound(exchange);
		}
	}

	/** Returns whether changeset 1 meets the search criteria of the query. */
	private boolean isInChangeset(Map<String, String> query) throws IOException {
		String itemPath = query.get("searchCriteria.itemPath");
		String fromId = query.get("searchCriteria.fromId");
		String toId = query.get("searchCriteria.toId");
		String fromDate = query.get("searchCriteria.fromDate");
		String toDate = query.get("searchCriteria.toDate");
		Instant date = getChangesetDate();
		return (itemPath == null || !items(itemPath, "none").isEmpty())
				&& (fromId == null || Integer.parseInt(fromId) <= CHANGESET)
				&& (toId == null || Integer.parseInt(toId) >= CHANGESET)
				&& (fromDate == null || !Instant.parse(fromDate).isAfter(date))
				&& (toDate == null || !Instant.parse(toDate).isBefore(date));
	}

	/** Returns the changeset as JSON. */
	private String changeset() throws IOException {
		String owner = Files.getOwner(root).getName();
		return "{\"changesetId\":" + CHANGESET + ",\"createdDate\":\"" + getChangesetDate() + "\",\"comment\":\"Adds "
				+ escape(root.getFileName().toString()) + "\",\"author\":{\"id\":\"" + escape(owner)
				+ "\",\"uniqueName\":\"" + escape(owner) + "\"}}";
	}

	/** Returns the newest modification time in the folder, in whole seconds. */
	private Instant getChangesetDate() throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			return files.map(file -> {
				try {
					return Files.getLastModifiedTime(file).toInstant();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).max(Instant::compareTo).orElseThrow().truncatedTo(ChronoUnit.SECONDS);
		}
	}

	/**
	 * Returns the items (as JSON) at the server path: the item alone, with its children ("oneLevel") or with all below
	 * it ("full"). Returns an empty list if the path does not exist.
	 */
	private List<String> items(String serverPath, String recursionLevel) throws IOException {
		Path start = toFile(serverPath);
		if (start == null || !Files.exists(start)) {
			return List.of();
		}
		int depth = switch (recursionLevel.toLowerCase()) {
			case "onelevel" -> 1;
			case "full" -> Integer.MAX_VALUE;
			default -> 0;
		};
		try (Stream<Path> files = Files.walk(start, depth)) {
			return files.sorted().map(file -> "{\"path\":\"" + escape(toServerPath(file)) + "\",\"version\":"
					+ CHANGESET + ",\"isFolder\":" + Files.isDirectory(file) + ",\"isBranch\":false}").toList();
		}
	}

	/** Returns the file of the server path ({@code $/...}), or null if it lies outside the folder. */
	private @Nullable Path toFile(String serverPath) {
		if (!serverPath.startsWith("$")) {
			return null;
		}
		Path file = root.resolve(serverPath.replaceFirst("^\\$/?", "")).normalize();
		return file.startsWith(root) ? file : null;
	}

	private String toServerPath(Path file) {
		return "$/" + root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
	}

	/** Returns the value of a string or number field of a flat JSON object, or null. */
	private static @Nullable String field(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static List<String> page(List<String> values, int skip, int top) {
		return values.subList(Math.min(skip, values.size()), Math.min(values.size(), skip + Math.max(top, 0)));
	}

	private static Map<String, String> parseQuery(@Nullable String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void sendNotFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "{\"message\":\"The items requested either do not exist on the server at the specified "
				+ "versions, or you do not have permission to access them.\"}");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
