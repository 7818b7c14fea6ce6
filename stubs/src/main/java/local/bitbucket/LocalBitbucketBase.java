/*
 * Shared part of the stand-ins for Bitbucket Data Center (LocalBitbucketServer) and Bitbucket Cloud
 * (LocalBitbucketCloudServer), which cannot be had on this machine: an HTTP server on localhost answering JSON, and the
 * reading of local Git repositories with JGit (branch heads, merge bases, the files and lines changed between two
 * commits).
 */
package local.bitbucket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** An HTTP server on localhost whose answers are computed from local Git repositories. */
abstract class LocalBitbucketBase implements AutoCloseable {

	/** Reads and writes the JSON bodies. */
	static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** A request refused with a status (e.g. 401, 404, 409) and a JSON body. */
	static final class Refusal extends Exception {

		private static final long serialVersionUID = 1L;

		private final int status;

		private final transient Object body;

		Refusal(int status, Object body) {
			super(String.valueOf(body));
			this.status = status;
			this.body = body;
		}
	}

	/**
	 * A file changed between two commits.
	 *
	 * @param oldPath the path before (null if added)
	 * @param newPath the path after (null if deleted)
	 * @param oldText the content before (empty if added)
	 * @param newText the content after (empty if deleted)
	 * @param edits   the edited lines (none for binary files)
	 */
	record FileChange(@Nullable String oldPath, @Nullable String newPath, RawText oldText, RawText newText,
			EditList edits) {
	}

	/** Starts the server on the given port of localhost (0: a free one). */
	LocalBitbucketBase(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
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
	 * Answers the request on the (decoded) path segments; returns the JSON answer, or null for an unknown resource.
	 * Response headers may be set on the exchange.
	 */
	abstract @Nullable Object answer(HttpExchange exchange, List<String> path, Map<String, String> parameters,
			byte[] body) throws Refusal, IOException;

	/** Returns the JSON body of an error with the message, in the platform's form. */
	abstract Object error(String message);

	private void handle(HttpExchange exchange) throws IOException {
		List<String> path = new ArrayList<>();
		for (String segment : exchange.getRequestURI().getRawPath().substring(1).split("/")) {
			path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
		}
		Map<String, String> parameters = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		Object answer;
		int status;
		try {
			synchronized (this) {
				answer = answer(exchange, path, parameters, body);
			}
			status = method.equals("POST") ? 201 : method.equals("DELETE") ? 204 : 200;
			if (answer == null) {
				System.err.println(getClass().getSimpleName() + ": no resource for " + method + " "
						+ exchange.getRequestURI());
				status = 404;
				answer = error("No resource " + exchange.getRequestURI().getPath());
			}
		} catch (Refusal refusal) {
			status = refusal.status;
			answer = refusal.body;
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			answer = error(e.toString());
		}
		if (status == 204) {
			exchange.sendResponseHeaders(204, -1);
			return;
		}
		byte[] bytes = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Reads the JSON object of a request body. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> read(byte[] body) throws IOException {
		return new LinkedHashMap<>(JSON.readValue(body, Map.class));
	}

	/** Opens the Git repository of the folder (a work tree or a bare repository). */
	static Repository open(Path folder) throws IOException {
		return new FileRepositoryBuilder().findGitDir(folder.toFile()).setMustExist(true).build();
	}

	/** Returns the head commit of the branch, or null if there is no such branch. */
	static @Nullable ObjectId head(Repository repository, String branch) throws IOException {
		return repository.resolve(Constants.R_HEADS + branch);
	}

	/** Returns the files changed from the merge base of the target and the source to the source. */
	static List<FileChange> changes(Repository repository, ObjectId target, ObjectId source) throws IOException {
		List<FileChange> changes = new ArrayList<>();
		try (RevWalk walk = new RevWalk(repository); ObjectReader reader = repository.newObjectReader();
				TreeWalk treeWalk = new TreeWalk(repository, reader)) {
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(walk.parseCommit(target));
			walk.markStart(walk.parseCommit(source));
			RevCommit base = walk.next();
			walk.reset();
			walk.setRevFilter(RevFilter.ALL);
			treeWalk.addTree(walk.parseCommit(base).getTree());
			treeWalk.addTree(walk.parseCommit(source).getTree());
			treeWalk.setRecursive(true);
			for (DiffEntry entry : DiffEntry.scan(treeWalk)) {
				RawText oldText = text(reader, entry.getOldId());
				RawText newText = text(reader, entry.getNewId());
				boolean binary = RawText.isBinary(oldText.getRawContent()) || RawText.isBinary(newText.getRawContent());
				DiffEntry.ChangeType type = entry.getChangeType();
				changes.add(new FileChange(type == DiffEntry.ChangeType.ADD ? null : entry.getOldPath(),
						type == DiffEntry.ChangeType.DELETE ? null : entry.getNewPath(), oldText, newText,
						binary ? new EditList() : DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
								.diff(RawTextComparator.DEFAULT, oldText, newText)));
			}
		}
		return changes;
	}

	private static RawText text(ObjectReader reader, AbbreviatedObjectId id) throws IOException {
		return id.toObjectId().equals(ObjectId.zeroId()) ? RawText.EMPTY_TEXT
				: new RawText(reader.open(id.toObjectId()).getBytes());
	}

	/** Parses the arguments {@code <path>=<repository folder>...} from the given index on. */
	static Map<String, Path> repositories(String[] args, int from) {
		Map<String, Path> repositories = new LinkedHashMap<>();
		for (int i = from; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			repositories.put(args[i].substring(0, equals), Path.of(args[i].substring(equals + 1)).toAbsolutePath());
		}
		return repositories;
	}
}
