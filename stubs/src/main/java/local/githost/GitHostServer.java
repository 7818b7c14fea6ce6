/*
 * Base of the stand-ins for the Git hosting platforms that cannot be had on this machine (local.azuredevops,
 * local.gerrit, local.gitea, local.scmmanager): an HTTP server on localhost that serves local Git repositories, read
 * with JGit, over Git's smart HTTP protocol (fetch and clone only) and hands the platform's REST calls to the
 * platform's class. Every request must carry the server's token, as password of basic authentication (any user name)
 * or as bearer token; others get 401 with a challenge for basic authentication.
 */
package local.githost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** An HTTP server on localhost serving local Git repositories and a hosting platform's REST API. */
public abstract class GitHostServer implements AutoCloseable {

	/** Reads and writes the JSON of the REST APIs. */
	protected static final ObjectMapper JSON = new ObjectMapper();

	/** The answer that is sent as 204 without body. */
	protected static final Object NO_CONTENT = new Object();

	/** The name of the user who authenticates with a bearer token or without user name. */
	protected static final String USER = "melnevo";

	/** The repositories (their folders) by their path on the platform, e.g. {@code shop/app}, in the given order. */
	protected final Map<String, Path> repositories;

	private final String token;

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * A REST request: its method, decoded path segments, query parameters, body and the name of the user it
	 * authenticated as.
	 */
	protected record Request(String method, List<String> path, Map<String, String> parameters, byte[] body,
			String user) {

		/** Reads the body as JSON object. */
		@SuppressWarnings("unchecked")
		public Map<String, Object> json() throws IOException {
			return JSON.readValue(body, Map.class);
		}
	}

	/** Thrown by a platform to answer with the given status and message. */
	protected static final class Failure extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final int status;

		/** Constructor. */
		public Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Creates the server on the given port of localhost (0: a free one), not yet serving. */
	protected GitHostServer(int port, String token, Map<String, Path> repositories) throws IOException {
		this.token = token;
		this.repositories = new LinkedHashMap<>();
		repositories.forEach((path, folder) -> this.repositories.put(path, folder.toAbsolutePath()));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Reads the repositories of the arguments {@code <port> <token> <namespace/project>=<repository folder>...}, or
	 * ends the program with the usage if they are missing.
	 */
	protected static Map<String, Path> parseRepositories(String[] args, String serverName) {
		if (args.length < 3) {
			System.err.println("Usage: " + serverName + " <port> <token> <namespace/project>=<repository folder>...");
			System.exit(2);
		}
		Map<String, Path> repositories = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			repositories.put(args[i].substring(0, equals), Path.of(args[i].substring(equals + 1)));
		}
		return repositories;
	}

	/** Starts serving requests. */
	protected final void serve() {
		server.start();
	}

	/** Returns the base URL of the server, e.g. {@code http://127.0.0.1:4567/}. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Returns the folder of the repository that Git's smart HTTP protocol addresses with the given URL path (the part
	 * before {@code /info/refs} or {@code /git-upload-pack}), or null if there is none.
	 */
	protected abstract @Nullable Path gitRepository(String path);

	/**
	 * Answers the REST request with the object to send as JSON (status 200), {@link #NO_CONTENT}, or null for an
	 * unknown resource (404). Called with the server's lock held.
	 */
	protected abstract @Nullable Object answer(Request request) throws Exception;

	/** Returns the bytes of a successful answer's body; platforms may wrap the JSON. */
	protected byte[] serialize(Object answer) throws IOException {
		return JSON.writeValueAsBytes(answer);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + getClass().getSimpleName() + "\"");
			send(exchange, 401, Map.of("message", "Unauthorized"));
			return;
		}
		String rawPath = exchange.getRequestURI().getRawPath();
		for (String gitSuffix : List.of("/info/refs", "/git-upload-pack")) {
			Path folder = rawPath.endsWith(gitSuffix) ? gitRepository(decode(rawPath.substring(1, rawPath.length()
					- gitSuffix.length()))) : null;
			if (folder != null) {
				serveGit(exchange, folder, gitSuffix.equals("/info/refs"));
				return;
			}
		}
		List<String> path = new ArrayList<>();
		for (String segment : rawPath.substring(1).split("/")) {
			path.add(decode(segment));
		}
		Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
		Request request = new Request(exchange.getRequestMethod(), path, parameters,
				exchange.getRequestBody().readAllBytes(), user);
		Object answer;
		synchronized (this) {
			try {
				answer = answer(request);
			} catch (Failure e) {
				send(exchange, e.status, Map.of("message", e.getMessage()));
				return;
			} catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException e) {
				answer = null;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		if (answer == null) {
			System.err.println(getClass().getSimpleName() + ": no resource for " + request.method() + " "
					+ exchange.getRequestURI());
			send(exchange, 404, Map.of("message", "Not found"));
		} else if (answer == NO_CONTENT) {
			exchange.sendResponseHeaders(204, -1);
		} else {
			send(exchange, 200, answer);
		}
	}

	/** Returns the name of the user that the Authorization header authenticates with the token, or null. */
	private @Nullable String authenticate(@Nullable String authorization) {
		if (authorization == null) {
			return null;
		}
		if (authorization.equals("Bearer " + token)) {
			return USER;
		}
		if (!authorization.startsWith("Basic ")) {
			return null;
		}
		String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
				StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon < 0 || !credentials.substring(colon + 1).equals(token)) {
			return null;
		}
		return colon == 0 ? USER : credentials.substring(0, colon);
	}

	/** Serves the repository's advertisement of its refs or an upload pack (fetch) over Git's smart HTTP protocol. */
	private static void serveGit(HttpExchange exchange, Path folder, boolean advertisement) throws IOException {
		if (advertisement && !"git-upload-pack".equals(parameters(exchange.getRequestURI().getRawQuery())
				.get("service"))) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-git-upload-pack-"
				+ (advertisement ? "advertisement" : "result"));
		exchange.sendResponseHeaders(200, 0);
		try (Repository repository = open(folder); OutputStream out = exchange.getResponseBody()) {
			UploadPack upload = new UploadPack(repository);
			upload.setBiDirectionalPipe(false);
			if (advertisement) {
				PacketLineOut packets = new PacketLineOut(out);
				packets.writeString("# service=git-upload-pack\n");
				packets.end();
				upload.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packets));
			} else {
				InputStream in = exchange.getRequestBody();
				boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
				upload.upload(gzip ? new GZIPInputStream(in) : in, out, null);
			}
		}
	}

	/** Opens the repository in the folder (a working tree or a bare repository). */
	protected static Repository open(Path folder) throws IOException {
		File gitDirectory = RepositoryCache.FileKey.resolve(folder.toFile(), FS.DETECTED);
		if (gitDirectory == null) {
			throw new IOException("No Git repository in " + folder);
		}
		return new FileRepositoryBuilder().setGitDir(gitDirectory).setMustExist(true).build();
	}

	/** Returns the head commit of the branch, or null if there is no such branch. */
	protected static @Nullable ObjectId head(Repository repository, String branch) throws IOException {
		return repository.resolve(Constants.R_HEADS + branch);
	}

	/**
	 * Returns the changes from the merge base of the target and source branch to the source branch's head: what a
	 * pull request of the source branch into the target branch changes.
	 */
	protected static List<DiffEntry> changes(Repository repository, String targetBranch, String sourceBranch)
			throws IOException {
		try (RevWalk walk = new RevWalk(repository);
				DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
			RevCommit source = walk.parseCommit(head(repository, sourceBranch));
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(source);
			walk.markStart(walk.parseCommit(head(repository, targetBranch)));
			RevCommit base = walk.next();
			formatter.setRepository(repository);
			return formatter.scan(base.getTree(), source.getTree());
		}
	}

	/** Returns the path of a changed file: its new path, or its old path if it was deleted. */
	protected static String changedPath(DiffEntry entry) {
		return entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath();
	}

	/** Parses a URL query (or a form-encoded body). */
	protected static Map<String, String> parameters(@Nullable String query) {
		Map<String, String> parameters = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				parameters.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
						equals < 0 ? "" : decode(pair.substring(equals + 1)));
			}
		}
		return parameters;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** Sends the answer as JSON, wrapped by the platform if it succeeded. */
	private void send(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes = status == 200 ? serialize(answer) : JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
