/*
 * Stand-in for a GitLab server's REST API (v4), which cannot be had on this machine. It serves, on localhost, what the
 * program's GitLab connector calls: the token's user and its project membership, projects, their webhooks, a
 * branch's commits, and merge requests (their description can be edited) with their changes, discussions, notes (their
 * text can be edited) and the notes' award emoji; and what its GitLab issues client calls: a project's issues (filtered
 * by label, update time and state, ordered by creation or update time), created (title, description and labels as
 * query or form parameters) and deleted. Projects are local Git repositories, read with JGit; a project's
 * clone URL (http_url_to_repo) is its repository's file URI, which the connector clones as it is, so no Git over HTTP
 * is served. A merge request's changes are the diff from the merge base of its branches to its source branch's head.
 * Webhooks, issues, merge requests, discussions and award emoji are kept in memory; merge requests are opened with
 * openMergeRequest, other users comment with comment. The one user of the API is the owner of the accepted token and
 * maintainer of every project. Requests without that token (as bearer token or PRIVATE-TOKEN header) get 401.
 */
package local.gitlab;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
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

	/** The award emoji of each note, by note id. */
	private final Map<Long, List<Map<String, Object>>> awards = new HashMap<>();

	/** The last id given to a note, discussion or award emoji. */
	private long lastId;

	/**
	 * A project: its repository, webhooks, issues and merge requests (by iid) and the merge requests' discussions (by
	 * merge request iid).
	 */
	private record Project(int id, String path, Path repository, List<Map<String, Object>> hooks,
			Map<Integer, Map<String, Object>> issues, Map<Integer, Map<String, Object>> mergeRequests,
			Map<Integer, List<Map<String, Object>>> discussions) {
	}

	private LocalGitLabServer(int port, String token, Map<String, Path> repositories) throws IOException {
		this.token = token;
		repositories.forEach((path, repository) -> projects.add(new Project(projects.size() + 1, path,
				repository.toAbsolutePath(), new ArrayList<>(), new LinkedHashMap<>(), new LinkedHashMap<>(),
				new HashMap<>())));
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
		project.mergeRequests().put(iid, new HashMap<>(Map.of("iid", iid, "title", title, "description", "", "state",
				"opened", "source_branch", sourceBranch, "target_branch", targetBranch, "created_at", now, "updated_at",
				now, "author", USER)));
		return iid;
	}

	/**
	 * Lets the user with the given name comment on the merge request in a new discussion and returns the note as a
	 * Note Hook's {@code object_attributes} give it: its id, text, noteable type and discussion id.
	 */
	public synchronized Map<String, Object> comment(String path, int iid, String username, String body) {
		Map<String, Object> discussion = discussion(project(path), iid, note(Map.of("id", 2, "username", username),
				body, null));
		Map<String, Object> note = notes(discussion).getFirst();
		return Map.of("id", note.get("id"), "note", body, "noteable_type", "MergeRequest", "discussion_id",
				discussion.get("id"));
	}

	/** Returns the description of the merge request. */
	public synchronized String getDescription(String path, int iid) {
		return String.valueOf(project(path).mergeRequests().get(iid).get("description"));
	}

	/** Returns the discussions of the merge request, each with its notes. */
	public synchronized List<Map<String, Object>> getDiscussions(String path, int iid) {
		return List.copyOf(project(path).discussions().getOrDefault(iid, List.of()));
	}

	/** Returns the names of the award emoji on the note. */
	public synchronized List<String> getAwardEmojiNames(long noteId) {
		return awards.getOrDefault(noteId, List.of()).stream().map(award -> String.valueOf(award.get("name")))
				.toList();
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
			} catch (IllegalStateException e) {
				send(exchange, 404, Map.of("message", "404 " + e.getMessage() + " Not Found"));
				return;
			} catch (GitAPIException e) {
				throw new IOException(e);
			}
		}
		if (answer == null) {
			System.err.println("LocalGitLabServer: no resource for " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI());
			send(exchange, 404, Map.of("message", "404 Not Found"));
		} else if (exchange.getRequestMethod().equals("DELETE")) {
			exchange.sendResponseHeaders(204, -1);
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
		Map<String, Object> mergeRequest = rest.size() >= 2 && rest.get(0).equals("merge_requests")
				? project.mergeRequests().get(Integer.parseInt(rest.get(1))) : null;
		int iid = mergeRequest == null ? 0 : (Integer) mergeRequest.get("iid");
		// the resource, with numeric ids as "#" and discussion ids as "*"
		String resource = method + " " + String.join("/", rest.stream().map(segment -> segment.matches("\\d+") ? "#"
				: segment).toList()).replaceFirst("^merge_requests/#/discussions/[^/]+", "merge_requests/#/discussions/*");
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
				case "GET issues":
					return listIssues(project, parameters);
				case "POST issues":
					Map<String, String> fields = new HashMap<>(parameters);
					fields.putAll(form(body));
					return createIssue(project, fields);
				case "DELETE issues/#":
					return project.issues().remove(Integer.parseInt(rest.get(1)));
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
				case "PUT merge_requests/#":
					if (mergeRequest == null) {
						return null;
					}
					mergeRequest.put("description", form(body).get("description"));
					mergeRequest.put("updated_at", Instant.now().toString());
					return describe(project, mergeRequest, repository);
				case "GET merge_requests/#/changes":
					return mergeRequest == null ? null : withChanges(describe(project, mergeRequest, repository),
							repository);
				case "GET merge_requests/#/discussions":
					return mergeRequest == null ? null : getDiscussions(project.path(), iid);
				case "POST merge_requests/#/discussions":
					Map<String, Object> posted = JSON.readValue(body, Map.class);
					return mergeRequest == null ? null : discussion(project, iid, note(USER,
							String.valueOf(posted.get("body")), (Map<String, Object>) posted.get("position")));
				case "POST merge_requests/#/discussions/*/notes":
					Map<String, Object> reply = note(USER, form(body).get("body"), null);
					notes(project.discussions().get(iid).stream().filter(discussion -> discussion.get("id")
							.equals(rest.get(3))).findFirst().orElseThrow(IllegalArgumentException::new)).add(reply);
					return reply;
				case "PUT merge_requests/#/discussions/*/notes/#":
					Map<String, Object> edited = project.discussions().getOrDefault(iid, List.of()).stream()
							.filter(discussion -> discussion.get("id").equals(rest.get(3)))
							.flatMap(discussion -> notes(discussion).stream())
							.filter(note -> note.get("id").equals(Long.parseLong(rest.get(5)))).findFirst()
							.orElseThrow(IllegalArgumentException::new);
					edited.put("body", form(body).get("body"));
					edited.put("updated_at", Instant.now().toString());
					return edited;
				case "DELETE merge_requests/#/notes/#":
					long deleted = Long.parseLong(rest.get(3));
					List<Map<String, Object>> discussions = project.discussions().getOrDefault(iid, List.of());
					if (discussions.stream().noneMatch(discussion -> notes(discussion).removeIf(note -> note.get("id")
							.equals(deleted)))) {
						return null;
					}
					discussions.removeIf(discussion -> notes(discussion).isEmpty());
					return Map.of();
				case "GET merge_requests/#/notes/#/award_emoji":
					return awards(project, iid, Long.parseLong(rest.get(3)));
				case "POST merge_requests/#/notes/#/award_emoji":
					List<Map<String, Object>> noteAwards = awards(project, iid, Long.parseLong(rest.get(3)));
					String emoji = form(body).get("name");
					if (noteAwards.stream().anyMatch(award -> award.get("name").equals(emoji))) {
						throw new IllegalStateException("Award Emoji Name has already been taken");
					}
					Map<String, Object> award = Map.of("id", ++lastId, "name", emoji, "user", USER);
					noteAwards.add(award);
					return award;
				case "DELETE merge_requests/#/notes/#/award_emoji/#":
					return awards(project, iid, Long.parseLong(rest.get(3))).removeIf(existingAward -> existingAward
							.get("id").equals(Long.parseLong(rest.get(5)))) ? Map.of() : null;
				default:
					return null;
			}
		}
	}

	/**
	 * Lists the project's issues in the given state (default: all), with all the given labels (comma-separated), updated
	 * at or after the given time, ordered by creation (default) or update time, descending (default) or ascending.
	 */
	private static List<Map<String, Object>> listIssues(Project project, Map<String, String> parameters) {
		String state = parameters.getOrDefault("state", "all");
		List<String> labels = parameters.getOrDefault("labels", "").isEmpty() ? List.of()
				: List.of(parameters.get("labels").split(","));
		Instant updatedAfter = parameters.containsKey("updated_after") ? Instant.parse(parameters.get("updated_after"))
				: Instant.MIN;
		String order = "updated_at".equals(parameters.get("order_by")) ? "updated_at" : "created_at";
		List<Map<String, Object>> issues = new ArrayList<>();
		for (Map<String, Object> issue : project.issues().values()) {
			if ((state.equals("all") || issue.get("state").equals(state))
					&& ((List<?>) issue.get("labels")).containsAll(labels)
					&& !Instant.parse(String.valueOf(issue.get("updated_at"))).isBefore(updatedAfter)) {
				issues.add(issue);
			}
		}
		issues.sort(Comparator.comparing(issue -> Instant.parse(String.valueOf(issue.get(order)))));
		if (!parameters.getOrDefault("sort", "desc").equals("asc")) {
			Collections.reverse(issues);
		}
		return issues;
	}

	/** Opens an issue in the project with the given title, description and labels (comma-separated). */
	private Map<String, Object> createIssue(Project project, Map<String, String> fields) {
		if (!fields.containsKey("title")) {
			throw new IllegalArgumentException("title is missing");
		}
		int iid = project.issues().keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
		String now = Instant.now().toString();
		Map<String, Object> issue = new LinkedHashMap<>();
		issue.put("id", ++lastId);
		issue.put("iid", iid);
		issue.put("project_id", project.id());
		issue.put("title", fields.get("title"));
		issue.put("description", fields.get("description"));
		issue.put("state", "opened");
		issue.put("created_at", now);
		issue.put("updated_at", now);
		issue.put("closed_at", null);
		issue.put("closed_by", null);
		issue.put("labels", fields.getOrDefault("labels", "").isEmpty() ? List.of()
				: List.of(fields.get("labels").split(",")));
		issue.put("assignees", List.of());
		issue.put("author", USER);
		issue.put("issue_type", "issue");
		issue.put("web_url", getUrl() + project.path() + "/-/issues/" + iid);
		project.issues().put(iid, issue);
		return issue;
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

	/**
	 * Adds the merge request's diff refs and changes: the diff from the merge base of its target and source branch to
	 * the source branch's head, each file's diff from its first hunk on, as GitLab gives it.
	 */
	private static Map<String, Object> withChanges(Map<String, Object> described, Repository repository)
			throws IOException {
		ObjectId head = repository.resolve(Constants.R_HEADS + described.get("source_branch"));
		ObjectId target = repository.resolve(Constants.R_HEADS + described.get("target_branch"));
		List<Map<String, Object>> changes = new ArrayList<>();
		try (RevWalk walk = new RevWalk(repository);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DiffFormatter formatter = new DiffFormatter(out)) {
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(walk.parseCommit(head));
			walk.markStart(walk.parseCommit(target));
			RevCommit base = walk.next();
			formatter.setRepository(repository);
			for (DiffEntry entry : formatter.scan(base.getTree(), walk.parseCommit(head).getTree())) {
				out.reset();
				formatter.format(entry);
				String diff = out.toString(StandardCharsets.UTF_8);
				boolean added = entry.getChangeType() == DiffEntry.ChangeType.ADD;
				boolean deleted = entry.getChangeType() == DiffEntry.ChangeType.DELETE;
				changes.add(Map.of("old_path", added ? entry.getNewPath() : entry.getOldPath(), "new_path",
						deleted ? entry.getOldPath() : entry.getNewPath(), "new_file", added, "deleted_file", deleted,
						"diff", diff.contains("\n@@") ? diff.substring(diff.indexOf("\n@@") + 1) : ""));
			}
			described.put("diff_refs", Map.of("base_sha", base.getName(), "start_sha", target.getName(), "head_sha",
					head.getName()));
		}
		described.put("changes", changes);
		return described;
	}

	/** Opens a discussion on the merge request with the note as its first note and returns it. */
	private Map<String, Object> discussion(Project project, int iid, Map<String, Object> note) {
		Map<String, Object> discussion = new LinkedHashMap<>();
		discussion.put("id", "%040x".formatted(++lastId));
		discussion.put("notes", new ArrayList<>(List.of(note)));
		project.discussions().computeIfAbsent(iid, key -> new ArrayList<>()).add(discussion);
		return discussion;
	}

	/** Creates a note by the given author, on the diff at the position if there is one. */
	private Map<String, Object> note(Map<String, Object> author, String body, @Nullable Map<String, Object> position) {
		String now = Instant.now().toString();
		Map<String, Object> note = new LinkedHashMap<>();
		note.put("id", ++lastId);
		note.put("type", position == null ? "DiscussionNote" : "DiffNote");
		note.put("body", body);
		note.put("author", author);
		note.put("created_at", now);
		note.put("updated_at", now);
		note.put("system", false);
		note.put("resolved", false);
		if (position != null) {
			note.put("position", position);
		}
		return note;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> notes(Map<String, Object> discussion) {
		return (List<Map<String, Object>>) discussion.get("notes");
	}

	/** Returns the award emoji of the note of the merge request; an unknown note is refused. */
	private List<Map<String, Object>> awards(Project project, int iid, long noteId) {
		if (project.discussions().getOrDefault(iid, List.of()).stream().noneMatch(discussion -> notes(discussion)
				.stream().anyMatch(note -> note.get("id").equals(noteId)))) {
			throw new IllegalArgumentException("No note " + noteId);
		}
		return awards.computeIfAbsent(noteId, key -> new ArrayList<>());
	}

	/** Reads a form-encoded request body. */
	private static Map<String, String> form(byte[] body) {
		return parameters(new String(body, StandardCharsets.UTF_8));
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
