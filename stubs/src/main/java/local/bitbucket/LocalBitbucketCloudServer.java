/*
 * Stand-in for Bitbucket Cloud (its REST API 2.0 and the site's OAuth token endpoint), which cannot be had on
 * this machine. It serves, on localhost, what the program's Bitbucket Cloud connector, its pull request jobs and
 * its app call: the exchange of the app installation's JWT for an access token (POST site/oauth2/access_token),
 * workspaces, repositories, pull requests (opened with POST, as in Bitbucket's API; title and description can be
 * edited) with their diffstat and comments, commits and their build statuses. Repositories are local Git
 * repositories, read with JGit; a repository's HTTPS clone link is its folder's file URI, which the connector
 * clones as it is. A pull request's diffstat runs from the merge base of its branches to its source branch's
 * head. What the connector writes is kept in memory. The token it is started with is the shared secret of the
 * app installation of each workspace (client key "local-<workspace>", principal the workspace's UUID), as
 * Bitbucket would send it to the app's "installed" lifecycle URL; getInstallation gives that installation and
 * getWebhookAuthorization the JWT Bitbucket signs the app's webhooks with. A JWT signed with another secret gets
 * 401, as do API requests without an access token of such an exchange (or the token as password of basic
 * authentication, as an app password).
 */
package local.bitbucket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;

/** A small Bitbucket Cloud API on localhost whose repositories are local Git repositories. */
public final class LocalBitbucketCloudServer extends LocalBitbucketBase {

	/** The user of the app installations' access tokens. */
	private static final Map<String, Object> APP_USER = Map.of("type", "app_user", "uuid", uuid("user", "melnevo"),
			"display_name", "Melnevo", "nickname", "melnevo");

	private final String sharedSecret;

	/** The access tokens given in exchange for JWTs. */
	private final Set<String> accessTokens = new HashSet<>();

	private final List<Repo> repositories = new ArrayList<>();

	/** The build statuses of each commit, by key. */
	private final Map<String, Map<String, Map<String, Object>>> buildStatuses = new HashMap<>();

	/** The last id given to a comment. */
	private int lastId;

	/** A repository: its pull requests and their comments, by pull request id. */
	private record Repo(String workspace, String slug, Path folder, Map<Long, Map<String, Object>> pullRequests,
			Map<Long, List<Map<String, Object>>> comments) {
	}

	private LocalBitbucketCloudServer(int port, String sharedSecret, Map<String, Path> repositories)
			throws IOException {
		super(port);
		if (sharedSecret.length() < 32) {
			close();
			throw new IllegalArgumentException("The shared secret must have at least 32 characters (HS256)");
		}
		this.sharedSecret = sharedSecret;
		repositories.forEach((path, folder) -> this.repositories.add(new Repo(path.substring(0, path.indexOf('/')),
				path.substring(path.indexOf('/') + 1), folder, new LinkedHashMap<>(), new HashMap<>())));
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) whose app installations have the given shared
	 * secret (at least 32 characters) and which serves the given repositories by their paths {@code
	 * <workspace>/<repository>}.
	 */
	public static LocalBitbucketCloudServer start(int port, String sharedSecret, Map<String, Path> repositories)
			throws IOException {
		return new LocalBitbucketCloudServer(port, sharedSecret, repositories);
	}

	/**
	 * Starts the server: {@code <port> <shared secret> <workspace/repository>=<repository folder>...}; prints each
	 * workspace's app installation and the Authorization header of its webhooks.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: LocalBitbucketCloudServer <port> <shared secret> "
					+ "<workspace/repository>=<repository folder>...");
			System.exit(2);
		}
		Map<String, Path> repositories = repositories(args, 2);
		LocalBitbucketCloudServer bitbucket = start(Integer.parseInt(args[0]), args[1], repositories);
		System.out.println("Bitbucket Cloud stand-in at " + bitbucket.getUrl() + " serving " + repositories.keySet());
		for (String workspace : bitbucket.repositories.stream().map(Repo::workspace).distinct().toList()) {
			System.out.println("Workspace " + workspace + ": app installation " + bitbucket.getInstallation(workspace)
					+ "\n  webhook header: Authorization: " + bitbucket.getWebhookAuthorization(workspace));
		}
	}

	/**
	 * Returns the app installation of the workspace as JSON, as Bitbucket posts it to the app's "installed" lifecycle
	 * URL: client key, shared secret and principal (the workspace's UUID).
	 */
	public String getInstallation(String workspace) throws JsonProcessingException {
		return JSON.writeValueAsString(Map.of("clientKey", "local-" + workspace, "sharedSecret", sharedSecret,
				"principal", Map.of("uuid", uuid("workspace", workspace))));
	}

	/** Returns the Authorization header of the app's webhooks for the workspace: a JWT issued by its client key. */
	public String getWebhookAuthorization(String workspace) {
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
				.issuer("local-" + workspace).issueTime(new Date()).build());
		try {
			jwt.sign(new MACSigner(sharedSecret.getBytes(StandardCharsets.UTF_8)));
		} catch (JOSEException e) {
			throw new IllegalStateException(e);
		}
		return "JWT " + jwt.serialize();
	}

	/** Returns a UUID in curly braces, as Bitbucket gives them, derived from the kind and name of the thing. */
	private static String uuid(String kind, String name) {
		return "{" + UUID.nameUUIDFromBytes((kind + " " + name).getBytes(StandardCharsets.UTF_8)) + "}";
	}

	@Override
	Object error(String message) {
		return Map.of("type", "error", "error", Map.of("message", message));
	}

	@Override
	@Nullable Object answer(HttpExchange exchange, List<String> path, Map<String, String> parameters, byte[] body)
			throws Refusal, IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.equals(List.of("site", "oauth2", "access_token"))) {
			if (!isInstallationJwt(authorization)) {
				throw new Refusal(401, Map.of("error", "invalid_grant", "error_description", "Invalid JWT"));
			}
			String accessToken = UUID.randomUUID().toString();
			accessTokens.add(accessToken);
			return Map.of("access_token", accessToken, "token_type", "bearer", "expires_in", 7200, "scopes",
					"account pullrequest:write repository team");
		}
		Map<String, Object> user = authenticate(authorization);
		if (path.size() < 3 || !path.get(0).equals("2.0")) {
			return null;
		}
		if (path.get(1).equals("workspaces") && path.size() == 3) {
			return workspace(repositories.stream().filter(repo -> isWorkspace(repo, path.get(2))).findFirst()
					.orElseThrow(() -> new Refusal(404, error("No workspace " + path.get(2)))).workspace());
		}
		if (path.get(1).equals("repositories") && path.size() == 3) {
			return page(repositories.stream().filter(repo -> isWorkspace(repo, path.get(2))).map(this::repository)
					.toList());
		}
		if (path.size() < 4 || !path.get(1).equals("repositories")) {
			return null;
		}
		Repo repo = repositories.stream().filter(candidate -> isWorkspace(candidate, path.get(2))
				&& (candidate.slug().equals(path.get(3)) || uuid("repository", candidate.workspace() + "/"
						+ candidate.slug()).equals(path.get(3)))).findFirst()
				.orElseThrow(() -> new Refusal(404, error("Repository " + path.get(2) + "/" + path.get(3)
						+ " not found")));
		List<String> rest = path.subList(4, path.size());
		List<String> resource = new ArrayList<>();
		for (int i = 0; i < rest.size(); i++) {
			resource.add(i > 0 && rest.get(i - 1).equals("commit") ? "*" : rest.get(i).matches("\\d+") ? "#"
					: rest.get(i));
		}
		try (Repository git = open(repo.folder())) {
			return answer(exchange.getRequestMethod() + " " + String.join("/", resource), repo, git, rest, user,
					parameters, body);
		}
	}

	/** Answers a request on a repository, its path below {@code 2.0/repositories/<workspace>/<slug>} given as rest. */
	private @Nullable Object answer(String request, Repo repo, Repository git, List<String> rest,
			Map<String, Object> user, Map<String, String> parameters, byte[] body) throws Refusal, IOException {
		Map<String, Object> pullRequest = rest.size() >= 2 && rest.get(0).equals("pullrequests")
				? repo.pullRequests().get(Long.parseLong(rest.get(1))) : null;
		if (rest.size() >= 2 && rest.get(0).equals("pullrequests") && pullRequest == null) {
			throw new Refusal(404, error("No pull request " + rest.get(1)));
		}
		switch (request) {
			case "GET ":
				return repository(repo);
			case "GET pullrequests":
				String state = parameters.getOrDefault("state", "OPEN");
				List<Object> pullRequests = new ArrayList<>();
				for (Map<String, Object> candidate : repo.pullRequests().values()) {
					if (candidate.get("state").equals(state)) {
						pullRequests.add(describe(repo, git, candidate));
					}
				}
				return page(pullRequests);
			case "POST pullrequests":
				Map<String, Object> opened = read(body);
				String now = Instant.now().toString();
				Map<String, Object> created = new LinkedHashMap<>();
				created.put("id", (long) repo.pullRequests().size() + 1);
				created.put("title", opened.get("title"));
				created.put("description", opened.getOrDefault("description", ""));
				created.put("state", "OPEN");
				created.put("source", branch(opened.get("source")));
				created.put("destination", opened.get("destination") == null ? git.getBranch()
						: branch(opened.get("destination")));
				created.put("author", user);
				created.put("reviewers", List.of());
				created.put("created_on", now);
				created.put("updated_on", now);
				repo.pullRequests().put((Long) created.get("id"), created);
				return describe(repo, git, created);
			case "GET pullrequests/#":
				return describe(repo, git, pullRequest);
			case "PUT pullrequests/#":
				Map<String, Object> update = read(body);
				update.keySet().retainAll(List.of("title", "description"));
				pullRequest.putAll(update);
				pullRequest.put("updated_on", Instant.now().toString());
				return describe(repo, git, pullRequest);
			case "GET pullrequests/#/diffstat":
				List<Object> diffStats = new ArrayList<>();
				for (FileChange change : changes(git, head(git, (String) pullRequest.get("destination")),
						head(git, (String) pullRequest.get("source")))) {
					Map<String, Object> diffStat = new LinkedHashMap<>();
					diffStat.put("type", "diffstat");
					diffStat.put("status", change.oldPath() == null ? "added" : change.newPath() == null ? "removed"
							: "modified");
					diffStat.put("lines_added", change.edits().stream().mapToInt(Edit::getLengthB).sum());
					diffStat.put("lines_removed", change.edits().stream().mapToInt(Edit::getLengthA).sum());
					diffStat.put("old", change.oldPath() == null ? null : Map.of("path", change.oldPath()));
					diffStat.put("new", change.newPath() == null ? null : Map.of("path", change.newPath()));
					diffStats.add(diffStat);
				}
				return page(diffStats);
			case "GET pullrequests/#/comments":
				return page(comments(repo, pullRequest));
			case "POST pullrequests/#/comments":
				Map<String, Object> posted = read(body);
				String postedOn = Instant.now().toString();
				Map<String, Object> comment = new LinkedHashMap<>();
				comment.put("id", ++lastId);
				comment.put("type", "pullrequest_comment");
				comment.put("content", Map.of("raw", ((Map<?, ?>) posted.get("content")).get("raw"), "markup",
						"markdown"));
				if (posted.get("inline") != null) {
					comment.put("inline", posted.get("inline"));
				}
				comment.put("user", user);
				comment.put("created_on", postedOn);
				comment.put("updated_on", postedOn);
				comment.put("deleted", false);
				comments(repo, pullRequest).add(comment);
				return comment;
			case "DELETE pullrequests/#/comments/#":
				return comments(repo, pullRequest).removeIf(existing -> existing.get("id").equals(Integer.parseInt(
						rest.get(3)))) ? Map.of() : null;
			case "GET commit/*":
				RevCommit commit = commit(git, rest.get(1));
				return commit == null ? null : Map.of("type", "commit", "hash", commit.getName(), "message",
						commit.getFullMessage(), "date", Instant.ofEpochSecond(commit.getCommitTime()).toString());
			case "POST commit/*/statuses/build":
				RevCommit built = commit(git, rest.get(1));
				if (built == null) {
					return null;
				}
				Map<String, Object> status = read(body);
				status.put("type", "build");
				status.put("updated_on", Instant.now().toString());
				buildStatuses.computeIfAbsent(built.getName(), key -> new LinkedHashMap<>())
						.put(String.valueOf(status.get("key")), status);
				return status;
			case "GET commit/*/statuses":
				RevCommit statusCommit = commit(git, rest.get(1));
				return statusCommit == null ? null : page(new ArrayList<>(buildStatuses.getOrDefault(
						statusCommit.getName(), Map.of()).values()));
			default:
				return null;
		}
	}

	/** Whether the header carries a JWT of the client key of an installation, signed with the shared secret. */
	private boolean isInstallationJwt(String authorization) {
		try {
			SignedJWT jwt = SignedJWT.parse(authorization.replaceFirst("^JWT ", ""));
			String clientKey = jwt.getJWTClaimsSet().getSubject();
			return authorization.startsWith("JWT ") && jwt.verify(new MACVerifier(sharedSecret.getBytes(
					StandardCharsets.UTF_8))) && repositories.stream().anyMatch(repo -> ("local-" + repo.workspace())
							.equals(clientKey));
		} catch (ParseException | JOSEException e) {
			return false;
		}
	}

	/** Returns the user of an access token or of basic authentication with the shared secret; refuses others (401). */
	private Map<String, Object> authenticate(String authorization) throws Refusal {
		if (authorization.startsWith("Bearer ") && accessTokens.contains(authorization.substring(7))) {
			return APP_USER;
		}
		if (authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
					StandardCharsets.UTF_8).split(":", 2);
			if (credentials.length == 2 && credentials[1].equals(sharedSecret)) {
				return Map.of("type", "user", "uuid", uuid("user", credentials[0]), "display_name", credentials[0],
						"nickname", credentials[0]);
			}
		}
		throw new Refusal(401, error("Access token expired or invalid"));
	}

	private static boolean isWorkspace(Repo repo, String slugOrUuid) {
		return repo.workspace().equals(slugOrUuid) || uuid("workspace", repo.workspace()).equals(slugOrUuid);
	}

	private static Map<String, Object> workspace(String workspace) {
		return Map.of("type", "workspace", "uuid", uuid("workspace", workspace), "slug", workspace, "name",
				workspace);
	}

	/** Describes the repository as Bitbucket's repository resource, with its folder's URI as HTTPS clone link. */
	private Map<String, Object> repository(Repo repo) {
		String fullName = repo.workspace() + "/" + repo.slug();
		return Map.of("type", "repository", "uuid", uuid("repository", fullName), "slug", repo.slug(), "name",
				repo.slug(), "full_name", fullName, "workspace", workspace(repo.workspace()), "project",
				Map.of("key", repo.workspace().toUpperCase()), "links", Map.of("clone", List.of(Map.of("name", "https",
						"href", repo.folder().toUri().toString())), "html", Map.of("href", getUrl() + fullName)));
	}

	private static String branch(Object endpoint) {
		return String.valueOf(((Map<?, ?>) ((Map<?, ?>) endpoint).get("branch")).get("name"));
	}

	/**
	 * Describes the pull request as Bitbucket's resource: source and destination with their branch, head commit
	 * (abbreviated, as Bitbucket gives it) and repository.
	 */
	private Map<String, Object> describe(Repo repo, Repository git, Map<String, Object> pullRequest)
			throws IOException {
		Map<String, Object> described = new LinkedHashMap<>(pullRequest);
		for (String side : List.of("source", "destination")) {
			String branch = (String) pullRequest.get(side);
			ObjectId head = head(git, branch);
			described.put(side, Map.of("branch", Map.of("name", branch), "commit", Map.of("hash", head == null ? ""
					: head.abbreviate(12).name()), "repository", repository(repo)));
		}
		described.put("links", Map.of("html", Map.of("href", getUrl() + repo.workspace() + "/" + repo.slug()
				+ "/pull-requests/" + pullRequest.get("id"))));
		return described;
	}

	private static List<Map<String, Object>> comments(Repo repo, Map<String, Object> pullRequest) {
		return repo.comments().computeIfAbsent((Long) pullRequest.get("id"), key -> new ArrayList<>());
	}

	private static @Nullable RevCommit commit(Repository git, String hash) throws IOException {
		ObjectId id = git.resolve(hash);
		if (id == null) {
			return null;
		}
		try (RevWalk walk = new RevWalk(git)) {
			return walk.parseCommit(id);
		}
	}

	/** Returns the values as the only page of a paginated resource. */
	private static Map<String, Object> page(List<?> values) {
		return Map.of("size", values.size(), "page", 1, "pagelen", Math.max(10, values.size()), "values", values);
	}
}
