/*
 * Stand-in for a Gitea server's REST API (v1), which cannot be had on this machine. It serves, on localhost, what the
 * program's Gitea connector calls: repositories (the token's user is their admin), their webhooks, pull requests
 * (their description can be edited) with their changed files, reviews with line comments, conversation comments, and
 * commit statuses. Repositories are local Git repositories, read with JGit and served for cloning over Git's smart
 * HTTP protocol at {@code <owner>/<repository>.git}; a pull request's head is its source branch's head and its files
 * are the changes from the merge base of its branches. Webhooks, pull requests, reviews, comments and statuses are
 * kept in memory; pull requests are opened with openPullRequest. Requests without the token get 401.
 */
package local.gitea;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.Nullable;

import local.githost.GitHostServer;

/** A small Gitea REST API on localhost whose repositories are local Git repositories. */
public final class LocalGiteaServer extends GitHostServer {

	/** The webhooks of each repository, by its full name. */
	private final Map<String, List<Map<String, Object>>> hooks = new HashMap<>();

	/** The pull requests of each repository (by its full name), by number. */
	private final Map<String, Map<Long, Map<String, Object>>> pullRequests = new HashMap<>();

	/** The reviews of each pull request, by repository full name and number. */
	private final Map<String, List<Map<String, Object>>> reviews = new HashMap<>();

	/** The conversation comments of each pull request, by repository full name and number. */
	private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();

	/** The commit statuses of each commit, by repository full name and commit. */
	private final Map<String, List<Map<String, Object>>> statuses = new HashMap<>();

	/** The last id given to a webhook, review, comment or status. */
	private long lastId;

	private LocalGiteaServer(int port, String token, Map<String, Path> repositories) throws IOException {
		super(port, token, repositories);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given token and serves the
	 * given repositories by their full names (e.g. {@code shop/app}).
	 */
	public static LocalGiteaServer start(int port, String token, Map<String, Path> repositories) throws IOException {
		LocalGiteaServer gitea = new LocalGiteaServer(port, token, repositories);
		gitea.serve();
		return gitea;
	}

	/** Starts the server: {@code <port> <token> <owner/repository>=<repository folder>...}; it runs until killed. */
	public static void main(String[] args) throws IOException {
		Map<String, Path> repositories = parseRepositories(args, "LocalGiteaServer");
		LocalGiteaServer gitea = start(Integer.parseInt(args[0]), args[1], repositories);
		System.out.println("Gitea stand-in at " + gitea.getUrl() + " serving " + repositories.keySet());
	}

	/** Opens a pull request from the source branch into the target branch of the repository; returns its number. */
	public synchronized long openPullRequest(String fullName, String sourceBranch, String targetBranch,
			String title) {
		Map<Long, Map<String, Object>> repositoryPullRequests = pullRequests.computeIfAbsent(fullName,
				key -> new LinkedHashMap<>());
		long number = repositoryPullRequests.size() + 1;
		String now = Instant.now().toString();
		repositoryPullRequests.put(number, new HashMap<>(Map.of("number", number, "title", title, "body", "",
				"state", "open", "merged", false, "head", sourceBranch, "base", targetBranch, "created_at", now,
				"updated_at", now, "user", user(USER))));
		return number;
	}

	/** Returns the webhooks of the repository. */
	public synchronized List<Map<String, Object>> getHooks(String fullName) {
		return List.copyOf(hooks.getOrDefault(fullName, List.of()));
	}

	/** Returns the description (body) of the pull request. */
	public synchronized String getDescription(String fullName, long number) {
		return String.valueOf(pullRequests.get(fullName).get(number).get("body"));
	}

	/** Returns the statuses of the commit, newest first. */
	public synchronized List<Map<String, Object>> getStatuses(String fullName, String commit) {
		return List.copyOf(statuses.getOrDefault(fullName + "@" + commit, List.of()));
	}

	/** Returns the reviews of the pull request, each with its line comments. */
	public synchronized List<Map<String, Object>> getReviews(String fullName, long number) {
		return List.copyOf(reviews.getOrDefault(fullName + "#" + number, List.of()));
	}

	@Override
	protected @Nullable Path gitRepository(String path) {
		return path.endsWith(".git") ? repositories.get(path.substring(0, path.length() - ".git".length())) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected @Nullable Object answer(Request request) throws IOException {
		List<String> path = request.path();
		if (path.size() < 5 || !String.join("/", path.subList(0, 3)).equals("api/v1/repos")) {
			return null;
		}
		String fullName = path.get(3) + "/" + path.get(4);
		Path folder = repositories.get(fullName);
		if (folder == null) {
			throw new Failure(404, "The target couldn't be found.");
		}
		List<String> rest = path.subList(5, path.size());
		Map<String, Object> pullRequest = rest.size() >= 2 && rest.get(0).equals("pulls")
				? pullRequests.getOrDefault(fullName, Map.of()).get(Long.parseLong(rest.get(1))) : null;
		String key = pullRequest == null ? "" : fullName + "#" + pullRequest.get("number");
		// the resource, with numeric ids as "#" and a commit as "*"
		String resource = request.method() + " " + String.join("/", rest.stream().map(segment -> segment
				.matches("\\d+") ? "#" : segment).toList()).replaceFirst("^statuses/.+", "statuses/*");
		try (Repository repository = open(folder)) {
			switch (resource) {
				case "GET ":
					return describe(fullName, repository);
				case "GET hooks":
					return hooks.getOrDefault(fullName, List.of());
				case "POST hooks":
					Map<String, Object> hook = new LinkedHashMap<>(request.json());
					hook.put("id", ++lastId);
					hooks.computeIfAbsent(fullName, name -> new ArrayList<>()).add(hook);
					return hook;
				case "GET pulls":
					List<Map<String, Object>> open = new ArrayList<>();
					for (Map<String, Object> candidate : pullRequests.getOrDefault(fullName, Map.of()).values()) {
						if (candidate.get("state").equals(request.parameters().getOrDefault("state", "open"))) {
							open.add(describe(fullName, candidate, repository));
						}
					}
					return open;
				case "GET pulls/#":
					return pullRequest == null ? null : describe(fullName, pullRequest, repository);
				case "PATCH pulls/#":
					if (pullRequest == null) {
						return null;
					}
					pullRequest.put("body", request.json().get("body"));
					pullRequest.put("updated_at", Instant.now().toString());
					return describe(fullName, pullRequest, repository);
				case "GET pulls/#/files":
					List<Map<String, Object>> files = new ArrayList<>();
					for (DiffEntry change : changes(repository, (String) pullRequest.get("base"),
							(String) pullRequest.get("head"))) {
						files.add(Map.of("filename", changedPath(change), "status",
								change.getChangeType().name().toLowerCase()));
					}
					return files;
				case "GET pulls/#/reviews":
					return reviews.getOrDefault(key, List.of());
				case "POST pulls/#/reviews":
					Map<String, Object> posted = request.json();
					List<Map<String, Object>> lineComments = new ArrayList<>();
					for (Map<String, Object> comment : (List<Map<String, Object>>) posted.get("comments")) {
						lineComments.add(Map.of("id", ++lastId, "body", comment.get("body"), "path",
								comment.get("path"), "position", comment.get("new_position"), "user", user(
										request.user())));
					}
					Map<String, Object> review = new LinkedHashMap<>(Map.of("id", ++lastId, "body", posted.get(
							"body"), "state", posted.get("event"), "submitted_at", Instant.now().toString(), "user",
							user(request.user())));
					review.put("comments", lineComments);
					reviews.computeIfAbsent(key, name -> new ArrayList<>()).add(review);
					return review;
				case "GET pulls/#/reviews/#/comments":
					return review(key, Long.parseLong(rest.get(3))).get("comments");
				case "DELETE pulls/#/reviews/#":
					reviews.get(key).remove(review(key, Long.parseLong(rest.get(3))));
					return NO_CONTENT;
				case "GET issues/#/comments":
					return comments.getOrDefault(fullName + "#" + rest.get(1), List.of());
				case "POST issues/#/comments":
					Map<String, Object> comment = Map.of("id", ++lastId, "body", request.json().get("body"), "user",
							user(request.user()), "created_at", Instant.now().toString());
					comments.computeIfAbsent(fullName + "#" + rest.get(1), name -> new ArrayList<>()).add(comment);
					return comment;
				case "DELETE issues/comments/#":
					long commentId = Long.parseLong(rest.get(2));
					return comments.values().stream().anyMatch(list -> list.removeIf(existing -> existing.get("id")
							.equals(commentId))) ? NO_CONTENT : null;
				case "GET statuses/*":
					return getStatuses(fullName, rest.get(1));
				case "POST statuses/*":
					Map<String, Object> status = new LinkedHashMap<>(request.json());
					status.put("id", ++lastId);
					status.put("status", status.get("state"));
					status.put("created_at", Instant.now().toString());
					statuses.computeIfAbsent(fullName + "@" + rest.get(1), name -> new ArrayList<>()).addFirst(status);
					return status;
				default:
					return null;
			}
		}
	}

	/** Describes the repository as Gitea's repository resource; its clone URL serves it over HTTP. */
	private Map<String, Object> describe(String fullName, Repository repository) throws IOException {
		return Map.of("id", List.copyOf(repositories.keySet()).indexOf(fullName) + 1, "full_name", fullName, "name",
				fullName.substring(fullName.indexOf('/') + 1), "clone_url", getUrl() + fullName + ".git",
				"default_branch", repository.getBranch(), "permissions", Map.of("admin", true, "push", true, "pull",
						true));
	}

	/** Describes the pull request as Gitea's pull request resource; its head is its source branch's head. */
	private Map<String, Object> describe(String fullName, Map<String, Object> pullRequest, Repository repository)
			throws IOException {
		Map<String, Object> described = new LinkedHashMap<>(pullRequest);
		described.put("url", getUrl() + fullName + "/pulls/" + pullRequest.get("number"));
		for (String side : List.of("head", "base")) {
			ObjectId head = head(repository, (String) pullRequest.get(side));
			described.put(side, Map.of("ref", pullRequest.get(side), "sha", head == null ? "" : head.getName(),
					"repo", describe(fullName, repository)));
		}
		return described;
	}

	/** Returns the review of the pull request with the given id; an unknown review is not found. */
	private Map<String, Object> review(String key, long id) {
		return reviews.getOrDefault(key, List.of()).stream().filter(review -> review.get("id").equals(id))
				.findFirst().orElseThrow(IllegalArgumentException::new);
	}

	/** Describes the user with the given name as Gitea's user resource. */
	private static Map<String, Object> user(String name) {
		return Map.of("id", 1, "login", name, "full_name", name, "email", name + "@localhost");
	}
}
