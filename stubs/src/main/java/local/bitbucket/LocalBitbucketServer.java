/*
 * Stand-in for a Bitbucket Data Center (Server) instance's REST API, which cannot be had on this machine. It serves, on
 * localhost, what the program's Bitbucket Data Center connector, its pull request jobs and its webhook service call:
 * the application properties (the version; the user of basic authentication in the X-AUSERNAME header), repositories
 * with their webhooks, pull requests (opened with POST, as in Bitbucket's API; their description can be edited) with
 * their changes, diff, activities, comments (with replies and reactions) and the participants' review status, the build
 * statuses of commits, and Code Insights reports with their annotations. Repositories are local Git repositories, read
 * with JGit; a repository's HTTP clone link is its folder's file URI, which the connector clones as it is. A pull
 * request's changes and diff run from the merge base of its branches to its source branch's head. What the connector
 * writes is kept in memory. Requests must carry the token as bearer token, or as password of basic authentication
 * (any user name); others get 401.
 */
package local.bitbucket;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.Nullable;

import com.sun.net.httpserver.HttpExchange;

/** A small Bitbucket Data Center REST API on localhost whose repositories are local Git repositories. */
public final class LocalBitbucketServer extends LocalBitbucketBase {

	/** The version answered, one that has the repository's build status and Code Insights APIs. */
	private static final String VERSION = "8.9.0";

	/** The user of bearer authentication (the owner of the token). */
	private static final String TOKEN_USER = "melnevo";

	/** The context lines around the changes of a diff's hunks, Bitbucket's default. */
	private static final int CONTEXT = 10;

	private final String token;

	private final List<Repo> repositories = new ArrayList<>();

	/** The build statuses of each commit, by key. */
	private final Map<String, Map<String, Map<String, Object>>> buildStatuses = new HashMap<>();

	/** The last id given to a pull request comment. */
	private long lastId;

	/**
	 * A repository: its webhooks, its pull requests and their top-level comments (by pull request id), its Code
	 * Insights reports and their annotations (by commit and report key, "commit/key").
	 */
	private record Repo(String key, String slug, Path folder, List<Map<String, Object>> hooks,
			Map<Long, Map<String, Object>> pullRequests, Map<Long, List<Map<String, Object>>> comments,
			Map<String, Map<String, Object>> reports, Map<String, List<Object>> annotations) {
	}

	private LocalBitbucketServer(int port, String token, Map<String, Path> repositories) throws IOException {
		super(port);
		this.token = token;
		repositories.forEach((path, folder) -> this.repositories.add(new Repo(path.substring(0, path.indexOf('/')),
				path.substring(path.indexOf('/') + 1), folder, new ArrayList<>(), new LinkedHashMap<>(),
				new HashMap<>(), new LinkedHashMap<>(), new HashMap<>())));
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given token and serves the given
	 * repositories by their paths {@code <project key>/<repository slug>}.
	 */
	public static LocalBitbucketServer start(int port, String token, Map<String, Path> repositories)
			throws IOException {
		return new LocalBitbucketServer(port, token, repositories);
	}

	/** Starts the server: {@code <port> <token> <project key/repository slug>=<repository folder>...}. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: LocalBitbucketServer <port> <token> "
					+ "<project/repository>=<repository folder>...");
			System.exit(2);
		}
		Map<String, Path> repositories = repositories(args, 2);
		LocalBitbucketServer bitbucket = start(Integer.parseInt(args[0]), args[1], repositories);
		System.out.println("Bitbucket Data Center stand-in at " + bitbucket.getUrl() + " serving "
				+ repositories.keySet());
	}

	@Override
	Object error(String message) {
		return error(message, "com.atlassian.bitbucket.NoSuchEntityException");
	}

	private static Map<String, Object> error(String message, String exceptionName) {
		return Map.of("errors", List.of(Map.of("message", message, "exceptionName", exceptionName)));
	}

	@Override
	@Nullable Object answer(HttpExchange exchange, List<String> path, Map<String, String> parameters, byte[] body)
			throws Refusal, IOException {
		String user = authenticate(exchange);
		if (path.size() < 4 || !path.get(0).equals("rest")) {
			return null;
		}
		boolean inRepository = path.size() >= 7 && path.get(3).equals("projects") && path.get(5).equals("repos");
		List<String> rest = path.subList(inRepository ? 7 : 3, path.size());
		// the resource, e.g. "GET api:pull-requests/#/comments", numeric ids as "#", commit hashes and keys as "*"
		List<String> resource = new ArrayList<>();
		for (int i = 0; i < rest.size(); i++) {
			resource.add(i > 0 && List.of("commits", "reports", "reactions", "participants").contains(rest.get(i - 1))
					? "*" : rest.get(i).matches("\\d+") ? "#" : rest.get(i));
		}
		String method = exchange.getRequestMethod();
		String request = method + " " + path.get(1) + ":" + String.join("/", resource);
		if (!inRepository) {
			return switch (request) {
				case "GET api:application-properties" -> Map.of("version", VERSION, "buildNumber", "8009000",
						"displayName", "Bitbucket");
				case "POST build-status:commits/*" -> putBuildStatus(rest.get(1), body);
				case "GET build-status:commits/*" ->
					page(new ArrayList<>(buildStatuses.getOrDefault(rest.get(1), Map.of()).values()));
				default -> null;
			};
		}
		Repo repo = repository(path.get(4), path.get(6));
		try (Repository git = open(repo.folder())) {
			return answer(request, repo, git, rest, user, parameters, body);
		}
	}

	/** Answers a request on a repository, its path below {@code projects/<key>/repos/<slug>} given as rest. */
	@SuppressWarnings("unchecked")
	private @Nullable Object answer(String request, Repo repo, Repository git, List<String> rest, String user,
			Map<String, String> parameters, byte[] body) throws Refusal, IOException {
		Map<String, Object> pullRequest = rest.size() >= 2 && rest.get(0).equals("pull-requests")
				? pullRequest(repo, Long.parseLong(rest.get(1))) : null;
		String report = rest.size() >= 4 ? rest.get(1) + "/" + rest.get(3) : "";
		switch (request) {
			case "GET api:":
				return repository(repo);
			case "GET api:webhooks":
				return page(repo.hooks());
			case "POST api:webhooks":
				Map<String, Object> hook = read(body);
				hook.put("id", repo.hooks().size() + 1);
				repo.hooks().add(hook);
				return hook;
			case "PUT api:webhooks/#":
				Map<String, Object> existing = repo.hooks().get(Integer.parseInt(rest.get(1)) - 1);
				existing.putAll(read(body));
				existing.put("id", Integer.parseInt(rest.get(1)));
				return existing;
			case "GET api:pull-requests":
				String at = parameters.get("at");
				String side = "outgoing".equalsIgnoreCase(parameters.get("direction")) ? "source" : "target";
				List<Object> open = new ArrayList<>();
				for (Map<String, Object> candidate : repo.pullRequests().values()) {
					if (candidate.get("state").equals("OPEN")
							&& (at == null || at.equals(Constants.R_HEADS + candidate.get(side)))) {
						open.add(describe(repo, git, candidate));
					}
				}
				return page(open);
			case "POST api:pull-requests":
				return describe(repo, git, openPullRequest(repo, read(body), user));
			case "GET api:pull-requests/#":
				return describe(repo, git, pullRequest);
			case "PUT api:pull-requests/#":
				Map<String, Object> update = read(body);
				checkVersion(pullRequest, ((Number) update.get("version")).longValue(),
						"com.atlassian.bitbucket.pull.PullRequestOutOfDateException");
				pullRequest.put("description", update.get("description"));
				pullRequest.put("updatedDate", System.currentTimeMillis());
				return describe(repo, git, pullRequest);
			case "GET api:pull-requests/#/changes":
				Map<String, Object> changes = page(changes(git, pullRequest).stream().map(change -> Map.of("path",
						Map.of("toString", change.newPath() == null ? change.oldPath() : change.newPath()), "type",
						change.oldPath() == null ? "ADD" : change.newPath() == null ? "DELETE" : "MODIFY")).toList());
				changes.putAll(hashes(git, pullRequest));
				return changes;
			case "GET api:pull-requests/#/diff":
				List<Object> diffs = new ArrayList<>();
				for (FileChange change : changes(git, pullRequest)) {
					Map<String, Object> diff = new LinkedHashMap<>();
					diff.put("source", change.oldPath() == null ? null : Map.of("toString", change.oldPath()));
					diff.put("destination", change.newPath() == null ? null : Map.of("toString", change.newPath()));
					diff.put("hunks", hunks(change));
					diffs.add(diff);
				}
				Map<String, Object> diffAnswer = new LinkedHashMap<>(hashes(git, pullRequest));
				diffAnswer.put("contextLines", CONTEXT);
				diffAnswer.put("diffs", diffs);
				return diffAnswer;
			case "GET api:pull-requests/#/activities":
				return page(comments(repo, pullRequest).stream().map(comment -> Map.of("id", comment.get("id"),
						"action", "COMMENTED", "commentAction", "ADDED", "comment", comment)).toList());
			case "GET api:pull-requests/#/comments":
				return page(comments(repo, pullRequest).stream().filter(comment -> comment.get("anchor")
						instanceof Map<?, ?> anchor && String.valueOf(anchor.get("path")).equals(parameters.get(
								"path"))).toList());
			case "POST api:pull-requests/#/comments":
				Map<String, Object> posted = read(body);
				Map<String, Object> comment = new LinkedHashMap<>();
				long now = System.currentTimeMillis();
				comment.put("id", ++lastId);
				comment.put("version", 0);
				comment.put("text", posted.get("text"));
				comment.put("author", user(user));
				comment.put("createdDate", now);
				comment.put("updatedDate", now);
				comment.put("comments", new ArrayList<>());
				if (posted.get("anchor") != null) {
					comment.put("anchor", posted.get("anchor"));
				}
				if (posted.get("parent") instanceof Map<?, ?> parent) {
					comment.put("parent", Map.of("id", parent.get("id")));
					replies(comment(repo, pullRequest, ((Number) parent.get("id")).longValue())).add(comment);
				} else {
					comments(repo, pullRequest).add(comment);
				}
				return comment;
			case "GET api:pull-requests/#/comments/#":
				return comment(repo, pullRequest, Long.parseLong(rest.get(3)));
			case "PUT api:pull-requests/#/comments/#":
				Map<String, Object> edited = comment(repo, pullRequest, Long.parseLong(rest.get(3)));
				Map<String, Object> edit = read(body);
				checkVersion(edited, ((Number) edit.get("version")).longValue(),
						"com.atlassian.bitbucket.comment.CommentOutOfDateException");
				edited.put("text", edit.get("text"));
				edited.put("updatedDate", System.currentTimeMillis());
				return edited;
			case "DELETE api:pull-requests/#/comments/#":
				Map<String, Object> deleted = comment(repo, pullRequest, Long.parseLong(rest.get(3)));
				checkVersion(deleted, Long.parseLong(parameters.getOrDefault("version", "-1")),
						"com.atlassian.bitbucket.comment.CommentOutOfDateException");
				removeComment(comments(repo, pullRequest), deleted);
				return Map.of();
			case "PUT comment-likes:pull-requests/#/comments/#/reactions/*":
				List<String> reactions = (List<String>) comment(repo, pullRequest, Long.parseLong(rest.get(3)))
						.computeIfAbsent("reactions", key -> new ArrayList<>());
				if (!reactions.contains(rest.get(5))) {
					reactions.add(rest.get(5));
				}
				return Map.of("emoticon", Map.of("shortcut", rest.get(5)), "user", user(user));
			case "DELETE comment-likes:pull-requests/#/comments/#/reactions/*":
				((List<String>) comment(repo, pullRequest, Long.parseLong(rest.get(3))).getOrDefault("reactions",
						new ArrayList<>())).remove(rest.get(5));
				return Map.of();
			case "PUT api:pull-requests/#/participants/*":
				String status = String.valueOf(read(body).get("status"));
				List<Map<String, Object>> reviewers = (List<Map<String, Object>>) pullRequest.get("reviewers");
				reviewers.removeIf(reviewer -> ((Map<?, ?>) reviewer.get("user")).get("slug").equals(rest.get(3)));
				Map<String, Object> participant = Map.of("user", user(rest.get(3)), "role", "REVIEWER", "approved",
						status.equals("APPROVED"), "status", status);
				reviewers.add(participant);
				return participant;
			case "POST api:commits/*/builds":
				return putBuildStatus(rest.get(1), body);
			case "GET insights:commits/*/reports":
				return page(repo.reports().entrySet().stream().filter(entry -> entry.getKey().startsWith(rest.get(1)
						+ "/")).map(entry -> (Object) entry.getValue()).toList());
			case "GET insights:commits/*/reports/*":
				return repo.reports().get(report);
			case "PUT insights:commits/*/reports/*":
				Map<String, Object> insightReport = read(body);
				insightReport.put("key", rest.get(3));
				insightReport.put("createdDate", System.currentTimeMillis());
				repo.reports().put(report, insightReport);
				return insightReport;
			case "DELETE insights:commits/*/reports/*":
				repo.annotations().remove(report);
				return repo.reports().remove(report) == null ? null : Map.of();
			case "POST insights:commits/*/reports/*/annotations":
				if (!repo.reports().containsKey(report)) {
					return null;
				}
				repo.annotations().computeIfAbsent(report, key -> new ArrayList<>())
						.addAll((List<Object>) read(body).get("annotations"));
				return Map.of();
			case "GET insights:commits/*/reports/*/annotations":
				List<Object> annotations = repo.annotations().getOrDefault(report, List.of());
				return repo.reports().containsKey(report) ? Map.of("annotations", annotations, "totalCount",
						annotations.size()) : null;
			default:
				return null;
		}
	}

	/** Returns the user name of the request's credentials; refuses other credentials (401). */
	private String authenticate(HttpExchange exchange) throws Refusal {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (authorization.equals("Bearer " + token)) {
			return TOKEN_USER;
		}
		if (authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
					StandardCharsets.UTF_8).split(":", 2);
			if (credentials.length == 2 && credentials[1].equals(token)) {
				exchange.getResponseHeaders().set("X-AUSERNAME", URLEncoder.encode(credentials[0],
						StandardCharsets.UTF_8));
				return credentials[0];
			}
		}
		throw new Refusal(401, error("Authentication failed. Please check your credentials and try again.",
				"com.atlassian.bitbucket.auth.IncorrectPasswordAuthenticationException"));
	}

	private Repo repository(String key, String slug) throws Refusal {
		return repositories.stream().filter(repo -> repo.key().equalsIgnoreCase(key) && repo.slug().equalsIgnoreCase(
				slug)).findFirst().orElseThrow(() -> new Refusal(404, error("Repository " + key + "/" + slug
						+ " does not exist.", "com.atlassian.bitbucket.repository.NoSuchRepositoryException")));
	}

	/** Describes the repository as Bitbucket's repository resource, with its folder's URI as HTTP clone link. */
	private Map<String, Object> repository(Repo repo) {
		return Map.of("slug", repo.slug(), "name", repo.slug(), "project", Map.of("key", repo.key(), "name",
				repo.key()), "links", Map.of("clone", List.of(Map.of("name", "http", "href", repo.folder().toUri()
						.toString())), "self", List.of(Map.of("href", getUrl() + "projects/" + repo.key() + "/repos/"
								+ repo.slug() + "/browse"))));
	}

	private static Map<String, Object> user(String name) {
		return Map.of("name", name, "slug", name, "displayName", name, "emailAddress", name + "@localhost");
	}

	/** Opens a pull request from the body's fromRef into its toRef ("refs/heads/…" or branch names). */
	private Map<String, Object> openPullRequest(Repo repo, Map<String, Object> body, String user) {
		long id = repo.pullRequests().size() + 1;
		long now = System.currentTimeMillis();
		Map<String, Object> pullRequest = new LinkedHashMap<>();
		pullRequest.put("id", id);
		pullRequest.put("version", 0);
		pullRequest.put("state", "OPEN");
		pullRequest.put("title", body.get("title"));
		pullRequest.put("description", body.getOrDefault("description", ""));
		pullRequest.put("source", branch(body.get("fromRef")));
		pullRequest.put("target", branch(body.get("toRef")));
		pullRequest.put("author", Map.of("user", user(user), "role", "AUTHOR", "approved", false));
		pullRequest.put("reviewers", new ArrayList<>());
		pullRequest.put("createdDate", now);
		pullRequest.put("updatedDate", now);
		repo.pullRequests().put(id, pullRequest);
		return pullRequest;
	}

	private static String branch(Object ref) {
		return String.valueOf(((Map<?, ?>) ref).get("id")).replaceFirst("^" + Constants.R_HEADS, "");
	}

	private Map<String, Object> pullRequest(Repo repo, long id) throws Refusal {
		Map<String, Object> pullRequest = repo.pullRequests().get(id);
		if (pullRequest == null) {
			throw new Refusal(404, error("Pull request " + id + " does not exist in " + repo.key() + "/"
					+ repo.slug() + ".", "com.atlassian.bitbucket.pull.NoSuchPullRequestException"));
		}
		return pullRequest;
	}

	/** Describes the pull request as Bitbucket's resource: its refs with their latest commits and repository. */
	private Map<String, Object> describe(Repo repo, Repository git, Map<String, Object> pullRequest)
			throws IOException {
		Map<String, Object> described = new LinkedHashMap<>(pullRequest);
		described.remove("source");
		described.remove("target");
		described.put("open", pullRequest.get("state").equals("OPEN"));
		for (String side : List.of("source", "target")) {
			String branch = (String) pullRequest.get(side);
			ObjectId head = head(git, branch);
			described.put(side.equals("source") ? "fromRef" : "toRef", Map.of("id", Constants.R_HEADS + branch,
					"displayId", branch, "latestCommit", head == null ? "" : head.getName(), "repository",
					repository(repo)));
		}
		return described;
	}

	/** The target branch's head and the source branch's head, as "fromHash" and "toHash" of changes and diffs. */
	private static Map<String, Object> hashes(Repository git, Map<String, Object> pullRequest) throws IOException {
		return Map.of("fromHash", head(git, (String) pullRequest.get("target")).getName(), "toHash",
				head(git, (String) pullRequest.get("source")).getName());
	}

	private static List<FileChange> changes(Repository git, Map<String, Object> pullRequest) throws IOException {
		return changes(git, head(git, (String) pullRequest.get("target")), head(git, (String) pullRequest.get(
				"source")));
	}

	/** Returns the hunks of the change: its edits with up to {@link #CONTEXT} lines around them. */
	private static List<Object> hunks(FileChange change) {
		List<Object> hunks = new ArrayList<>();
		EditList edits = change.edits();
		for (int first = 0, last; first < edits.size(); first = last + 1) {
			last = first;
			while (last + 1 < edits.size()
					&& edits.get(last + 1).getBeginA() - edits.get(last).getEndA() <= 2 * CONTEXT) {
				last++;
			}
			int startA = Math.max(0, edits.get(first).getBeginA() - CONTEXT);
			int startB = edits.get(first).getBeginB() - (edits.get(first).getBeginA() - startA);
			int endA = Math.min(change.oldText().size(), edits.get(last).getEndA() + CONTEXT);
			int endB = edits.get(last).getEndB() + endA - edits.get(last).getEndA();
			List<Object> segments = new ArrayList<>();
			int a = startA;
			int b = startB;
			for (Edit edit : edits.subList(first, last + 1)) {
				addSegment(segments, "CONTEXT", change.oldText(), a, edit.getBeginA() - a, a + 1, b + 1);
				addSegment(segments, "REMOVED", change.oldText(), edit.getBeginA(), edit.getLengthA(),
						edit.getBeginA() + 1, edit.getBeginB() + 1);
				addSegment(segments, "ADDED", change.newText(), edit.getBeginB(), edit.getLengthB(), edit.getEndA() + 1,
						edit.getBeginB() + 1);
				a = edit.getEndA();
				b = edit.getEndB();
			}
			addSegment(segments, "CONTEXT", change.oldText(), a, endA - a, a + 1, b + 1);
			hunks.add(Map.of("sourceLine", startA + 1, "sourceSpan", endA - startA, "destinationLine", startB + 1,
					"destinationSpan", endB - startB, "segments", segments));
		}
		return hunks;
	}

	/**
	 * Adds a segment of the given lines of the text, if any, numbered from the source and destination line on (added
	 * lines keep the source line, removed ones the destination line).
	 */
	private static void addSegment(List<Object> segments, String type, RawText text, int from, int count, int source,
			int destination) {
		List<Object> lines = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			lines.add(Map.of("source", source + (type.equals("ADDED") ? 0 : i), "destination",
					destination + (type.equals("REMOVED") ? 0 : i), "line", text.getString(from + i)));
		}
		if (count > 0) {
			segments.add(Map.of("type", type, "lines", lines));
		}
	}

	private static List<Map<String, Object>> comments(Repo repo, Map<String, Object> pullRequest) {
		return repo.comments().computeIfAbsent((Long) pullRequest.get("id"), key -> new ArrayList<>());
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> replies(Map<String, Object> comment) {
		return (List<Map<String, Object>>) comment.get("comments");
	}

	/** Returns the comment of the pull request (or reply to one of its comments) with the id. */
	private Map<String, Object> comment(Repo repo, Map<String, Object> pullRequest, long id) throws Refusal {
		List<Map<String, Object>> thread = new ArrayList<>(comments(repo, pullRequest));
		for (int i = 0; i < thread.size(); i++) {
			if (((Number) thread.get(i).get("id")).longValue() == id) {
				return thread.get(i);
			}
			thread.addAll(replies(thread.get(i)));
		}
		throw new Refusal(404, error("Comment " + id + " does not exist.",
				"com.atlassian.bitbucket.comment.NoSuchCommentException"));
	}

	private static void removeComment(List<Map<String, Object>> comments, Map<String, Object> comment) {
		if (!comments.remove(comment)) {
			comments.forEach(other -> removeComment(replies(other), comment));
		}
	}

	/** Refuses (409) a change of the pull request or comment based on another version than its current one. */
	private static void checkVersion(Map<String, Object> item, long version, String exceptionName) throws Refusal {
		if (((Number) item.get("version")).longValue() != version) {
			throw new Refusal(409, error("You are attempting to modify an item based on out-of-date information.",
					exceptionName));
		}
		item.put("version", version + 1);
	}

	/** Creates or replaces (by key) the build status of the commit. */
	private Map<String, Object> putBuildStatus(String commit, byte[] body) throws IOException {
		Map<String, Object> status = read(body);
		status.put("dateAdded", System.currentTimeMillis());
		buildStatuses.computeIfAbsent(commit, key -> new LinkedHashMap<>()).put(String.valueOf(status.get("key")),
				status);
		return status;
	}

	/** Returns the values as the last (only) page of a paged resource. */
	private static Map<String, Object> page(List<?> values) {
		Map<String, Object> page = new LinkedHashMap<>();
		page.put("size", values.size());
		page.put("limit", values.size());
		page.put("start", 0);
		page.put("isLastPage", true);
		page.put("values", values);
		return page;
	}
}
