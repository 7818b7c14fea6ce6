/*
 * Stand-in for a GitLab server's REST API (v4), which cannot be had on this machine. It serves, on localhost, what the
 * program's GitLab connector calls: the token's user and its project membership, projects, their webhooks, a
 * branch's commits, and merge requests. Projects are local Git repositories, read with JGit; a project's clone URL
 * (http_url_to_repo) is its repository's file URI, which the connector clones as it is, so no Git over HTTP is
 * served. Webhooks and merge requests are kept in memory; merge requests are opened with openMergeRequest. The one
 * user is the owner of the accepted token and maintainer of every project. Requests without that token (as bearer
 * token or PRIVATE-TOKEN header) get 401.
 */
package local.gitlab;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A small GitLab REST API on localhost whose projects are local Git repositories. */
public final class LocalGitLabServer implements AutoCloseable {

	/** The user who owns the accepted token. */
	private static final Map<String, Object> USER = Map.of("id", 1, "username", "melnevo", "name", "Melnevo");

	/** GitLab's access level of a maintainer, which the user has in every project. */
	private static final int MAINTAINER = 40;

	private static final ObjectMapper JSON = new ObjectMapper();

	private final String token;

	private final List<Project> projects = new ArrayList<>();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** A project: its repository, webhooks and merge requests (by iid). */
	private record Project(int id, String path, Path repository, List<Map<String, Object>> hooks,
			Map<Integer, Map<String, Object>> mergeRequests) {
	}

	private LocalGitLabServer(int port, String token, Map<String, Path> repositories) throws IOException {
		this.token = token;
		repositories.forEach((path, repository) -> projects.add(new Project(projects.size() + 1, path,
				repository.toAbsolutePath(), new ArrayList<>(), new LinkedHashMap<>())));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v4/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given token and serves the
	 * given repositories as projects, by their paths (e.g. {@code shop/app}); the projects get the ids 1, 2, … in
	 * that order.
	 */
	public static LocalGitLabServer start(int port, String token, Map<String, Path> repositories) throws IOException {
		LocalGitLabServer gitlab = new LocalGitLabServer(port, token, repositories);
		gitlab.server.start();
		return gitlab;
	}

	/** Starts the server: {@code <port> <token> <namespace/project>=<repository folder>...}; it runs until killed. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: LocalGitLabServer <port> <token> <namespace/project>=<repository folder>...");
			System.exit(2);
		}
		Map<String, Path> repositories = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			repositories.put(args[i].substring(0, equals), Path.of(args[i].substring(equals + 1)));
		}
		LocalGitLabServer gitlab = start(Integer.parseInt(args[0]), args[1], repositories);
		System.out.println("GitLab stand-in at " + gitlab.getUrl() + " serving " + repositories.keySet());
	}

	/** Returns the base URL of the server, e.g. {@code http://127.0.0.1:4567/}. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	/** Returns the URLs of the webhooks of the project with the given path. */
	public synchronized List<String> getHookUrls(String path) {
		return project(path).hooks().stream().map(hook -> String.valueOf(hook.get("url"))).toList();
	}

	/** Opens a merge request from the source branch into the target branch of the project and returns its iid. */
	public synchronized int openMergeRequest(String path, String sourceBranch, String targetBranch, String title) {
		Project project = project(path);
		int iid = project.mergeRequests().size() + 1;
		String now = Instant.now().toString();
		project.mergeRequests().put(iid, Map.of("iid", iid, "title", title, "description", "", "state", "opened",
				"source_branch", sourceBranch, "target_branch", targetBranch, "created_at", now, "updated_at", now,
				"author", USER));
		return iid;
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private Project project(String idOrPath) {
		return projects.stream().filter(project -> project.path().equals(idOrPath)
				|| String.valueOf(project.id()).equals(idOrPath)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No project " + idOrPath));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (!("Bearer " + token).equals(authorization)
				&& !token.equals(exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
			send(exchange, 401, Map.of("message", "401 Unauthorized"));
			return;
		}
		List<String> path = new ArrayList<>();
		for (String segment : exchange.getRequestURI().getRawPath().substring("/api/v4/".length()).split("/")) {
			path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
		}
		Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		Object answer;
		synchronized (this) {
			try {
				answer = answer(exchange.getRequestMethod(), path, parameters, body);
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
				answer = null;
			} catch (GitAPIException e) {
				throw new IOException(e);
			}
		}
		if (answer == null) {
			System.err.println("LocalGitLabServer: no resource for " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI());
			send(exchange, 404, Map.of("message", "404 Not Found"));
		} else {
			send(exchange, exchange.getRequestMethod().equals("POST") ? 201 : 200, answer);
		}
	}

	/** Answers the request on the path below {@code api/v4/}, or returns null for an unknown resource. */
	@SuppressWarnings("unchecked")
	private @Nullable Object answer(String method, List<String> path, Map<String, String> parameters, byte[] body)
			throws IOException, GitAPIException {
		if (method.equals("GET") && path.equals(List.of("user"))) {
			return USER;
		}
		if (path.size() < 2 || !path.get(0).equals("projects")) {
			return null;
		}
		Project project = project(path.get(1));
		List<String> rest = path.subList(2, path.size());
		Map<String, Object> mergeRequest = rest.size() == 2 && rest.get(0).equals("merge_requests")
				? project.mergeRequests().get(Integer.parseInt(rest.get(1))) : null;
		// the resource, with numeric ids as "#"
		String resource = method + " "
				+ String.join("/", rest.stream().map(segment -> segment.matches("\\d+") ? "#" : segment).toList());
		try (Repository repository = new FileRepositoryBuilder().findGitDir(project.repository().toFile()).build()) {
			switch (resource) {
				case "GET ":
					String name = project.path().substring(project.path().lastIndexOf('/') + 1);
					return Map.of("id", project.id(), "name", name, "path_with_namespace", project.path(),
							"default_branch", repository.getBranch(),
							"http_url_to_repo", project.repository().toUri().toString());
				case "GET members/all/#":
					return rest.get(2).equals(String.valueOf(USER.get("id")))
							? Map.of("id", USER.get("id"), "username", USER.get("username"), "access_level", MAINTAINER)
							: null;
				case "GET hooks":
					return project.hooks();
				case "POST hooks":
					Map<String, Object> hook = new LinkedHashMap<>(JSON.readValue(body, Map.class));
					hook.put("id", project.hooks().size() + 1);
					project.hooks().add(hook);
					return hook;
				case "PUT hooks/#":
					Map<String, Object> existing = project.hooks().get(Integer.parseInt(rest.get(1)) - 1);
					existing.putAll(JSON.readValue(body, Map.class));
					existing.put("id", Integer.parseInt(rest.get(1)));
					return existing;
				case "GET repository/commits":
					List<Map<String, Object>> commits = new ArrayList<>();
					ObjectId start = repository.resolve(parameters.getOrDefault("ref_name", Constants.HEAD));
					if (start == null) {
						return null;
					}
					for (RevCommit commit : Git.wrap(repository).log().add(start).call()) {
						commits.add(Map.of("id", commit.getName(), "message", commit.getFullMessage()));
					}
					return commits;
				case "GET merge_requests":
					List<Map<String, Object>> mergeRequests = new ArrayList<>();
					for (Map<String, Object> open : project.mergeRequests().values()) {
						if (open.get("state").equals(parameters.getOrDefault("state", "opened"))) {
							mergeRequests.add(describe(project, open, repository));
						}
					}
					return mergeRequests;
				case "GET merge_requests/#":
					return mergeRequest == null ? null : describe(project, mergeRequest, repository);
				default:
					return null;
			}
		}
	}

	/** Describes the merge request as GitLab's merge request resource; its commit is its source branch's head. */
	private static Map<String, Object> describe(Project project, Map<String, Object> mergeRequest,
			Repository repository) throws IOException {
		Map<String, Object> described = new LinkedHashMap<>(mergeRequest);
		ObjectId head = repository.resolve(Constants.R_HEADS + mergeRequest.get("source_branch"));
		described.put("sha", head == null ? null : head.getName());
		described.put("source_project_id", project.id());
		described.put("target_project_id", project.id());
		return described;
	}

	private static Map<String, String> parameters(@Nullable String query) {
		Map<String, String> parameters = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				parameters.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
