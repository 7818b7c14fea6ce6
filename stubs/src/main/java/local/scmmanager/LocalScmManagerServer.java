/*
 * Stand-in for an SCM-Manager server's REST API (v2) with the Melnevo plugin, which cannot be had on this machine. It
 * serves, on localhost, what the program's SCM-Manager connector calls: repositories with their HTTP clone link, the
 * parsed diff of two branches, the plugin's configuration (the Melnevo URL that its webhooks go to), pull requests with
 * the findings badge and comments (their text can be edited), and CI statuses of pull requests. Repositories are
 * local Git repositories, read with JGit and served for cloning over Git's smart HTTP protocol at
 * {@code repo/<namespace>/<name>}; a pull request's source revision is its source branch's head. The configuration,
 * pull requests, badges, comments and statuses are kept in memory; pull requests are opened with openPullRequest.
 * The API answers below any context path (e.g. {@code /scm/}). Requests without the token (as password of any user or
 * as bearer token) get 401; comments are written by the authenticated user.
 */
package local.scmmanager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.Nullable;

import local.githost.GitHostServer;

/** A small SCM-Manager REST API on localhost whose repositories are local Git repositories. */
public final class LocalScmManagerServer extends GitHostServer {

	/** The header of a hunk of a unified diff: old start and line count, new start and line count. */
	private static final Pattern HUNK_HEADER = Pattern.compile("@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@.*");

	/** The Melnevo URL configured for each repository, by namespace and name. */
	private final Map<String, String> melnevoUrls = new HashMap<>();

	/** The pull requests of each repository (by namespace and name), by id. */
	private final Map<String, Map<String, Map<String, Object>>> pullRequests = new HashMap<>();

	/** The comments, findings badge and CI statuses of each pull request, by repository and id. */
	private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();

	private final Map<String, String> badges = new HashMap<>();

	private final Map<String, Map<String, Map<String, Object>>> ciStatuses = new HashMap<>();

	/** The last id given to a comment. */
	private long lastId;

	private LocalScmManagerServer(int port, String token, Map<String, Path> repositories) throws IOException {
		super(port, token, repositories);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given token and serves the
	 * given repositories by namespace and name (e.g. {@code shop/app}).
	 */
	public static LocalScmManagerServer start(int port, String token, Map<String, Path> repositories)
			throws IOException {
		LocalScmManagerServer scmManager = new LocalScmManagerServer(port, token, repositories);
		scmManager.serve();
		return scmManager;
	}

	/** Starts the server: {@code <port> <token> <namespace/name>=<repository folder>...}; it runs until killed. */
	public static void main(String[] args) throws IOException {
		Map<String, Path> repositories = parseRepositories(args, "LocalScmManagerServer");
		LocalScmManagerServer scmManager = start(Integer.parseInt(args[0]), args[1], repositories);
		System.out.println("SCM-Manager stand-in at " + scmManager.getUrl() + " serving " + repositories.keySet());
	}

	/** Opens a pull request from the source branch into the target branch of the repository; returns its id. */
	public synchronized long openPullRequest(String repository, String sourceBranch, String targetBranch,
			String title) {
		Map<String, Map<String, Object>> repositoryPullRequests = pullRequests.computeIfAbsent(repository,
				key -> new LinkedHashMap<>());
		String id = String.valueOf(repositoryPullRequests.size() + 1);
		String now = Instant.now().toString();
		repositoryPullRequests.put(id, new HashMap<>(Map.of("id", id, "title", title, "description", "", "source",
				sourceBranch, "target", targetBranch, "status", "OPEN", "creationDate", now, "lastModified", now,
				"author", user(USER))));
		return Long.parseLong(id);
	}

	/** Returns the Melnevo URL configured for the repository, or null. */
	public synchronized @Nullable String getMelnevoUrl(String repository) {
		return melnevoUrls.get(repository);
	}

	/** Returns the CI statuses of the pull request. */
	public synchronized List<Map<String, Object>> getCiStatuses(String repository, long id) {
		return List.copyOf(ciStatuses.getOrDefault(repository + "#" + id, Map.of()).values());
	}

	/** Returns the comments of the pull request. */
	public synchronized List<Map<String, Object>> getComments(String repository, long id) {
		return List.copyOf(comments.getOrDefault(repository + "#" + id, List.of()));
	}

	/** Returns the findings badge (markdown) of the pull request, or null. */
	public synchronized @Nullable String getFindingsBadge(String repository, long id) {
		return badges.get(repository + "#" + id);
	}

	@Override
	protected @Nullable Path gitRepository(String path) {
		int repo = path.indexOf("repo/");
		return repo < 0 ? null : repositories.get(path.substring(repo + "repo/".length()));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected @Nullable Object answer(Request request) throws IOException {
		int api = String.join("/", request.path()).indexOf("api/v2/");
		if (api < 0) {
			return null;
		}
		String contextPath = String.join("/", request.path()).substring(0, api);
		List<String> rest = List.of(String.join("/", request.path()).substring(api + "api/v2/".length()).split("/"));
		// the resource: its path with namespace and name as "*", the pull request id as "#", branches as "_"
		String resource = request.method() + " " + String.join("/", rest).replaceFirst(
				"^(repositories|melnevo/configuration|melnevo/pull-request/comments|melnevo/pull-request|"
						+ "pull-requests|ci)/[^/]+/[^/]+", "$1/*").replaceFirst("^(.*/\\*)/incoming/.*/diff/parsed$",
								"$1/incoming/_/diff/parsed").replaceAll("/\\d+(?=/|$)", "/#")
				.replaceFirst("^(ci/\\*/pullrequest/#)/[^/]+/[^/]+$", "$1/_");
		int namespace = rest.get(0).equals("melnevo") ? rest.get(2).equals("comments") ? 3 : 2 : 1;
		String repositoryName = rest.get(namespace) + "/" + rest.get(namespace + 1);
		Path folder = repositories.get(repositoryName);
		if (folder == null) {
			throw new Failure(404, "repository not found");
		}
		List<String> idAndMore = rest.subList(namespace + 2, rest.size());
		String key = idAndMore.isEmpty() ? repositoryName : repositoryName + "#" + idAndMore.get(
				rest.get(0).equals("ci") ? 1 : 0);
		try (Repository repository = open(folder)) {
			switch (resource) {
				case "GET repositories/*":
					return Map.of("namespace", rest.get(1), "name", rest.get(2), "type", "git", "_links", Map.of(
							"protocol", List.of(Map.of("name", "http", "href", getUrl() + contextPath + "repo/"
									+ repositoryName))));
				case "GET repositories/*/incoming/_/diff/parsed":
					int incoming = rest.indexOf("incoming");
					return Map.of("files", parsedDiff(repository, rest.get(incoming + 2), rest.get(incoming + 1)));
				case "GET melnevo/configuration/*":
					return Map.of("url", melnevoUrls.getOrDefault(repositoryName, ""));
				case "PUT melnevo/configuration/*":
					melnevoUrls.put(repositoryName, String.valueOf(request.json().get("url")));
					return NO_CONTENT;
				case "GET melnevo/pull-request/*":
					List<Map<String, Object>> open = new ArrayList<>();
					for (Map<String, Object> pullRequest : pullRequests.getOrDefault(repositoryName, Map.of())
							.values()) {
						if (pullRequest.get("status").equals(request.parameters().getOrDefault("status", "OPEN"))) {
							open.add(describe(pullRequest, repository));
						}
					}
					return Map.of("_embedded", Map.of("pullRequests", open));
				case "GET melnevo/pull-request/*/#":
					return describe(pullRequests.get(repositoryName).get(idAndMore.get(0)), repository);
				case "GET melnevo/pull-request/*/#/findings":
					return Map.of("content", badges.getOrDefault(key, ""));
				case "PUT melnevo/pull-request/*/#/findings":
					badges.put(key, String.valueOf(request.json().get("content")));
					return NO_CONTENT;
				case "GET melnevo/pull-request/comments/*/#":
					return Map.of("_embedded", Map.of("pullRequestComments", comments.getOrDefault(key, List.of())));
				case "POST melnevo/pull-request/comments/*/#":
					Map<String, Object> comment = new LinkedHashMap<>(request.json());
					comment.put("id", String.valueOf(++lastId));
					comment.put("author", user(request.user()));
					comment.put("date", Instant.now().toString());
					comment.put("_embedded", Map.of("replies", List.of()));
					comments.computeIfAbsent(key, name -> new ArrayList<>()).add(comment);
					return NO_CONTENT;
				case "DELETE melnevo/pull-request/comments/*/#/#":
					return comments.getOrDefault(key, List.of()).removeIf(existing -> existing.get("id").equals(
							idAndMore.get(1))) ? NO_CONTENT : null;
				case "PUT pull-requests/*/#/comments/#":
					Map<String, Object> edited = comments.getOrDefault(key, List.of()).stream().filter(existing ->
							existing.get("id").equals(idAndMore.get(2))).findFirst().orElseThrow(
									IllegalArgumentException::new);
					edited.put("comment", request.json().get("comment"));
					return NO_CONTENT;
				case "GET ci/*/pullrequest/#":
					return Map.of("_embedded", Map.of("ciStatus", getCiStatuses(repositoryName, Long.parseLong(
							idAndMore.get(1)))));
				case "PUT ci/*/pullrequest/#/_":
					ciStatuses.computeIfAbsent(key, name -> new LinkedHashMap<>()).put(idAndMore.get(2) + "/"
							+ idAndMore.get(3), request.json());
					return NO_CONTENT;
				default:
					return null;
			}
		}
	}

	/** Describes the pull request as SCM-Manager's resource; its revisions are its branches' heads. */
	private static Map<String, Object> describe(Map<String, Object> pullRequest, Repository repository)
			throws IOException {
		Map<String, Object> described = new LinkedHashMap<>(pullRequest);
		for (String side : List.of("source", "target")) {
			ObjectId head = head(repository, (String) pullRequest.get(side));
			described.put(side + "Revision", head == null ? null : head.getName());
		}
		return described;
	}

	/**
	 * Returns the parsed diff of a pull request from the source into the target branch: per changed file its paths,
	 * type and hunks with each line's change and line numbers.
	 */
	private static List<Map<String, Object>> parsedDiff(Repository repository, String targetBranch,
			String sourceBranch) throws IOException {
		List<Map<String, Object>> files = new ArrayList<>();
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(); DiffFormatter formatter = new DiffFormatter(
				out)) {
			formatter.setRepository(repository);
			for (DiffEntry entry : changes(repository, targetBranch, sourceBranch)) {
				out.reset();
				formatter.format(entry);
				List<Map<String, Object>> hunks = new ArrayList<>();
				List<Map<String, Object>> changes = null;
				int oldLine = 0;
				int newLine = 0;
				for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
					Matcher header = HUNK_HEADER.matcher(line);
					if (header.matches()) {
						oldLine = Integer.parseInt(header.group(1));
						newLine = Integer.parseInt(header.group(3));
						changes = new ArrayList<>();
						hunks.add(Map.of("content", line, "oldStart", oldLine, "oldLines", header.group(2) == null
								? 1 : Integer.parseInt(header.group(2)), "newStart", newLine, "newLines",
								header.group(4) == null ? 1 : Integer.parseInt(header.group(4)), "changes", changes));
					} else if (changes != null && line.startsWith("+")) {
						changes.add(Map.of("type", "insert", "lineNumber", newLine++, "content", line.substring(1)));
					} else if (changes != null && line.startsWith("-")) {
						changes.add(Map.of("type", "delete", "lineNumber", oldLine++, "content", line.substring(1)));
					} else if (changes != null && line.startsWith(" ")) {
						changes.add(Map.of("type", "normal", "oldLineNumber", oldLine++, "newLineNumber", newLine++,
								"content", line.substring(1)));
					}
				}
				String type = switch (entry.getChangeType()) {
					case ADD -> "add";
					case DELETE -> "delete";
					case MODIFY -> "modify";
					case RENAME -> "rename";
					case COPY -> "copy";
				};
				files.add(Map.of("oldPath", entry.getOldPath(), "newPath", entry.getNewPath(), "type", type, "hunks",
						hunks));
			}
		}
		return files;
	}

	/** Describes the user with the given name as SCM-Manager's user resource. */
	private static Map<String, Object> user(String name) {
		return Map.of("id", name, "displayName", name, "mail", name + "@localhost");
	}
}
