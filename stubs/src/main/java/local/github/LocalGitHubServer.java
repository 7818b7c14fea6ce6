/*
 * Stand-in for a GitHub Enterprise Server's REST API (v3) and OAuth login, which cannot be had on this machine. It
 * serves, on localhost, what the program's GitHub clients call: the GitHub App, its installations (one per owner of
 * the served repositories) and their access tokens and repositories, the meta information, the token's user with its
 * e-mail addresses and installations, repositories with their collaborators and languages (the bytes of the default
 * branch's files by their extensions), pull requests with their changed files,
 * issue comments (those of pull requests too) with reactions, check runs and the combined status of a commit, issues,
 * and OAuth's authorization and code exchange. Repositories are local Git repositories, read with JGit; a repository's
 * clone_url is its file URI, which the connector clones as it is, so no Git over HTTP is served. Pull requests and
 * issues are opened through the API as a user opens them (POST .../pulls, POST .../issues); a pull request is an issue
 * too, its head the head of its source branch, its files the diff from the merge base. Issues, pull requests,
 * comments, reactions and check runs are kept in memory; no commit statuses are reported.
 *
 * As on GitHub, the app's private key is made by the server (getAppPrivateKey; main keeps it in the file
 * local-github-app-<port>.pem of the working folder): the app's requests need a JWT signed with it (any app id). The
 * other requests need the token (as "token" or bearer token, or as password of basic authentication) or an
 * installation token issued for it; the OAuth code is exchanged for the token, with the token as the app's client
 * secret. Anything else gets 401. The one user is the token's owner, collaborator of every repository.
 */
package local.github;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jspecify.annotations.Nullable;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A small GitHub Enterprise Server on localhost whose repositories are local Git repositories. */
public final class LocalGitHubServer implements AutoCloseable {

	/** The user who owns the accepted token. */
	private static final Map<String, Object> USER = Map.of("id", 1, "login", "melnevo", "name", "Melnevo", "email",
			"melnevo@localhost", "type", "User");

	/** GitHub's names of the languages of some file extensions. */
	private static final Map<String, String> LANGUAGES = Map.of("java", "Java", "js", "JavaScript", "ts",
			"TypeScript", "py", "Python", "c", "C", "cpp", "C++", "cs", "C#", "kt", "Kotlin", "go", "Go");

	/** The installation tokens issued: the installation's id and the token. */
	private static final Pattern INSTALLATION_TOKEN = Pattern.compile("ghs_(\\d+)_(.*)");

	/** Answer of a request that succeeded without content. */
	private static final Object NO_CONTENT = new Object();

	private static final ObjectMapper JSON = new ObjectMapper();

	/** The last id given: ids are unique among the stand-ins of a JVM, as GitHub's are on a server. */
	private static final AtomicLong LAST_ID = new AtomicLong();

	private final String token;

	private final KeyPair appKey;

	/** The installation of the app for each owner of a repository, by the owner. */
	private final Map<String, Long> installations = new LinkedHashMap<>();

	private final Map<String, Repo> repositories = new LinkedHashMap<>();

	/** The reactions to each issue comment, by comment id. */
	private final Map<Long, List<Map<String, Object>>> reactions = new HashMap<>();

	/** The client ids of the OAuth codes not exchanged yet, by code. */
	private final Map<String, String> codes = new HashMap<>();

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * A repository: its issues (pull requests too) by number, the source and target branch of each pull request, its
	 * issue comments and check runs.
	 */
	private record Repo(long id, String fullName, Path folder, Map<Integer, Map<String, Object>> issues,
			Map<Integer, Map<String, String>> branches, List<Map<String, Object>> comments,
			List<Map<String, Object>> checkRuns) {
	}

	private LocalGitHubServer(int port, String token, KeyPair appKey, Map<String, Path> repositories)
			throws IOException {
		this.token = token;
		this.appKey = appKey;
		repositories.forEach((fullName, folder) -> {
			installations.computeIfAbsent(fullName.substring(0, fullName.indexOf('/')),
					owner -> LAST_ID.incrementAndGet());
			this.repositories.put(fullName, new Repo(LAST_ID.incrementAndGet(), fullName, folder.toAbsolutePath(),
					new LinkedHashMap<>(), new HashMap<>(), new ArrayList<>(), new ArrayList<>()));
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			}
		});
		server.setExecutor(executor);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given token, with a new app key,
	 * and serves the given repositories by their full names (e.g. {@code octo/shop}).
	 */
	public static LocalGitHubServer start(int port, String token, Map<String, Path> repositories)
			throws IOException, GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return start(port, token, generator.generateKeyPair(), repositories);
	}

	private static LocalGitHubServer start(int port, String token, KeyPair appKey, Map<String, Path> repositories)
			throws IOException {
		LocalGitHubServer gitHub = new LocalGitHubServer(port, token, appKey, repositories);
		gitHub.server.start();
		return gitHub;
	}

	/**
	 * Starts the server: {@code <port> <token> <owner/repository>=<repository folder>...}; it runs until killed. The
	 * app's private key is read from {@code local-github-app-<port>.pem}, which is written first if there is none.
	 */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		if (args.length < 3) {
			System.err.println("Usage: LocalGitHubServer <port> <token> <owner/repository>=<repository folder>...");
			System.exit(2);
		}
		Map<String, Path> repositories = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			repositories.put(args[i].substring(0, equals), Path.of(args[i].substring(equals + 1)));
		}
		Path keyFile = Path.of("local-github-app-" + args[0] + ".pem").toAbsolutePath();
		LocalGitHubServer gitHub;
		if (Files.exists(keyFile)) {
			try (PEMParser parser = new PEMParser(new StringReader(Files.readString(keyFile)))) {
				gitHub = start(Integer.parseInt(args[0]), args[1],
						new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) parser.readObject()), repositories);
			}
		} else {
			gitHub = start(Integer.parseInt(args[0]), args[1], repositories);
			Files.writeString(keyFile, gitHub.getAppPrivateKey());
		}
		System.out.println("GitHub stand-in at " + gitHub.getUrl() + " serving " + repositories.keySet()
				+ "; the app's private key is " + keyFile);
	}

	/** Returns the base URL of the server, e.g. {@code http://127.0.0.1:4567/}. */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	/** Returns the private key of the GitHub App in PEM form, as GitHub gives it. */
	public String getAppPrivateKey() throws IOException {
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			writer.writeObject(appKey.getPrivate());
		}
		return pem.toString();
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String rawPath = exchange.getRequestURI().getRawPath();
		Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (rawPath.startsWith("/login/oauth/")) {
			oAuth(exchange, rawPath.substring("/login/oauth/".length()), parameters, body);
			return;
		}
		if (!rawPath.startsWith("/api/v3/")) {
			send(exchange, 404, Map.of("message", "Not Found"));
			return;
		}
		List<String> path = new ArrayList<>();
		for (String segment : rawPath.substring("/api/v3/".length()).split("/")) {
			path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
		}
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Long appId = path.get(0).equals("app") ? appId(authorization) : null;
		Long installation = path.get(0).equals("app") ? null : installation(authorization);
		if (appId == null && installation == null) {
			send(exchange, 401, Map.of("message", path.get(0).equals("app") ? "A JSON web token could not be decoded"
					: "Bad credentials"));
			return;
		}
		Object answer;
		synchronized (this) {
			try {
				answer = appId != null ? answerApp(exchange.getRequestMethod(), path, appId)
						: answer(exchange.getRequestMethod(), path, installation, parameters, body);
			} catch (IllegalArgumentException | IndexOutOfBoundsException | DateTimeException e) {
				answer = null;
			}
		}
		if (answer == null) {
			System.err.println("LocalGitHubServer: no resource for " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI());
			send(exchange, 404, Map.of("message", "Not Found"));
		} else if (answer == NO_CONTENT) {
			exchange.sendResponseHeaders(204, -1);
		} else {
			send(exchange, exchange.getRequestMethod().equals("POST") ? 201 : 200, answer);
		}
	}

	/** Returns the app id of the app's JWT in the authorization header, or null if it isn't signed with the key. */
	private @Nullable Long appId(String authorization) {
		try {
			return Long.valueOf(JWT.require(Algorithm.RSA256((RSAPublicKey) appKey.getPublic(), null)).build()
					.verify(authorization.substring("Bearer ".length())).getIssuer());
		} catch (JWTVerificationException | IndexOutOfBoundsException | NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the installation whose token the authorization header holds, 0 for the token itself, or null if it holds
	 * neither.
	 */
	private @Nullable Long installation(String authorization) {
		String credential = authorization.replaceFirst("^(token|Bearer) ", "");
		if (authorization.startsWith("Basic ")) {
			credential = new String(Base64.getMimeDecoder().decode(authorization.substring("Basic ".length())),
					StandardCharsets.UTF_8).replaceFirst("^[^:]*:", "");
		}
		Matcher installationToken = INSTALLATION_TOKEN.matcher(credential);
		if (installationToken.matches() && installationToken.group(2).equals(token)
				&& installations.containsValue(Long.valueOf(installationToken.group(1)))) {
			return Long.valueOf(installationToken.group(1));
		}
		return credential.equals(token) ? 0L : null;
	}

	/** Answers the app's request on the path below {@code api/v3/}, or returns null for an unknown resource. */
	private @Nullable Object answerApp(String method, List<String> path, long appId) {
		String resource = method + " " + String.join("/", path.stream().map(segment -> segment.matches("\\d+") ? "#"
				: segment).toList());
		switch (resource) {
			case "GET app":
				return Map.of("id", appId, "slug", "melnevo", "name", "Melnevo", "owner", USER, "html_url",
						getUrl() + "apps/melnevo");
			case "GET app/installations":
				return installations.entrySet().stream().map(installation -> Map.of("id", installation.getValue(),
						"app_id", appId, "target_type", "Organization", "account", Map.of("login",
								installation.getKey(), "id", installation.getValue(), "type", "Organization")))
						.toList();
			case "POST app/installations/#/access_tokens":
				long installation = Long.parseLong(path.get(2));
				return installations.containsValue(installation) ? Map.of("token", "ghs_" + installation + "_" + token,
						"expires_at", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
								.toString()) : null;
			default:
				return null;
		}
	}

	/**
	 * Answers the request of the user (installation 0) or of an installation on the path below {@code api/v3/}, or
	 * returns null for an unknown resource.
	 */
	@SuppressWarnings("unchecked")
	private @Nullable Object answer(String method, List<String> path, long installation,
			Map<String, String> parameters, byte[] body) throws IOException {
		switch (method + " " + String.join("/", path)) {
			case "GET meta":
				return Map.of("installed_version", "3.14.0");
			case "GET user":
				return USER;
			case "GET user/emails":
				return List.of(Map.of("email", USER.get("email"), "primary", true, "verified", true));
			case "GET user/installations":
				return Map.of("total_count", installations.size(), "installations", answerApp("GET",
						List.of("app", "installations"), 0));
			case "GET installation/repositories":
				List<Object> accessible = new ArrayList<>();
				for (Repo repo : repositories.values()) {
					if (installation == 0 || installations.get(owner(repo)) == installation) {
						accessible.add(describe(repo));
					}
				}
				return Map.of("total_count", accessible.size(), "repositories", accessible);
			default:
				break;
		}
		if (path.size() < 3 || !path.get(0).equals("repos")) {
			return null;
		}
		Repo repo = repositories.get(path.get(1) + "/" + path.get(2));
		if (repo == null) {
			return null;
		}
		List<String> rest = path.subList(3, path.size());
		// the resource, with numeric ids as "#" and a commit's ref or a collaborator's name as "*"
		List<String> resource = new ArrayList<>(rest.stream().map(segment -> segment.matches("\\d+") ? "#" : segment)
				.toList());
		if (rest.size() > 1 && (rest.get(0).equals("commits") || rest.get(0).equals("collaborators"))) {
			resource.set(1, "*");
		}
		Map<String, Object> request = body.length == 0 ? Map.of() : JSON.readValue(body, Map.class);
		Map<String, Object> issue = rest.size() > 1 && rest.get(1).matches("\\d+")
				&& (rest.get(0).equals("issues") || rest.get(0).equals("pulls"))
						? repo.issues().get(Integer.parseInt(rest.get(1))) : null;
		try (Repository repository = new FileRepositoryBuilder().findGitDir(repo.folder().toFile()).build()) {
			switch (method + " " + String.join("/", resource)) {
				case "GET ":
					return describe(repo);
				case "GET collaborators/*":
					return rest.get(1).equals(USER.get("login")) ? NO_CONTENT : null;
				case "GET collaborators":
					return List.of(Map.of("login", USER.get("login"), "id", USER.get("id"), "permissions",
							Map.of("admin", true, "push", true, "pull", true)));
				case "GET languages":
					return languages(repository);
				case "POST pulls":
					String head = String.valueOf(request.get("head"));
					String base = String.valueOf(request.get("base"));
					if (repository.resolve(Constants.R_HEADS + head) == null
							|| repository.resolve(Constants.R_HEADS + base) == null) {
						throw new IllegalArgumentException("No branch " + head + " or " + base);
					}
					Map<String, Object> opened = open(repo, request);
					opened.put("pull_request", Map.of("html_url", opened.get("html_url")));
					repo.branches().put((Integer) opened.get("number"), Map.of("head", head, "base", base));
					return pullRequest(repo, opened, repository);
				case "GET pulls":
					List<Object> pullRequests = new ArrayList<>();
					for (Map<String, Object> pullRequest : repo.issues().values()) {
						if (pullRequest.containsKey("pull_request") && pullRequest.get("state")
								.equals(parameters.getOrDefault("state", "open"))) {
							pullRequests.add(pullRequest(repo, pullRequest, repository));
						}
					}
					return pullRequests;
				case "GET pulls/#":
					return issue == null || !issue.containsKey("pull_request") ? null
							: pullRequest(repo, issue, repository);
				case "GET pulls/#/files":
					return issue == null || !issue.containsKey("pull_request") ? null
							: files(repo.branches().get((Integer) issue.get("number")), repository);
				case "POST issues":
					return open(repo, request);
				case "GET issues":
					String state = parameters.getOrDefault("state", "open");
					Instant since = parameters.containsKey("since")
							? OffsetDateTime.parse(parameters.get("since").replace(' ', '+')).toInstant() : Instant.EPOCH;
					String order = parameters.getOrDefault("sort", "created") + "_at";
					Comparator<Map<String, Object>> byOrder = Comparator.comparing(listed -> String.valueOf(
							listed.get(order)));
					return repo.issues().values().stream().filter(listed -> (state.equals("all")
							|| listed.get("state").equals(state)) && !Instant.parse(String.valueOf(listed
									.get("updated_at"))).isBefore(since))
							.sorted(parameters.getOrDefault("direction", "desc").equals("asc") ? byOrder
									: byOrder.reversed()).toList();
				case "GET issues/#/comments":
					return issue == null ? null : repo.comments().stream().filter(comment -> comment.get("issue_url")
							.equals(issue.get("url"))).toList();
				case "POST issues/#/comments":
					if (issue == null) {
						return null;
					}
					Map<String, Object> comment = created(Map.of("body", request.get("body"), "issue_url",
							issue.get("url"), "user", USER));
					comment.put("html_url", issue.get("html_url") + "#issuecomment-" + comment.get("id"));
					repo.comments().add(comment);
					return comment;
				case "DELETE issues/comments/#":
					return repo.comments().removeIf(existing -> existing.get("id").equals(Long.valueOf(rest.get(2))))
							? NO_CONTENT : null;
				case "GET issues/comments/#/reactions":
					return reactions(repo, Long.parseLong(rest.get(2)));
				case "POST issues/comments/#/reactions":
					List<Map<String, Object>> commentReactions = reactions(repo, Long.parseLong(rest.get(2)));
					Map<String, Object> reaction = commentReactions.stream().filter(existing -> existing
							.get("content").equals(request.get("content"))).findFirst().orElseGet(() -> created(Map
									.of("content", request.get("content"), "user", USER)));
					if (!commentReactions.contains(reaction)) {
						commentReactions.add(reaction);
					}
					return reaction;
				case "DELETE issues/comments/#/reactions/#":
					return reactions(repo, Long.parseLong(rest.get(2))).removeIf(existing -> existing.get("id")
							.equals(Long.valueOf(rest.get(4)))) ? NO_CONTENT : null;
				case "POST check-runs":
					Map<String, Object> checkRun = created(Map.of("status", "queued"));
					repo.checkRuns().add(checkRun);
					return update(checkRun, request);
				case "GET check-runs/#":
					return checkRun(repo, Long.parseLong(rest.get(1)));
				case "PATCH check-runs/#":
					Map<String, Object> updated = checkRun(repo, Long.parseLong(rest.get(1)));
					return updated == null ? null : update(updated, request);
				case "GET commits/*/check-runs":
					ObjectId commit = repository.resolve(rest.get(1));
					Map<Object, Map<String, Object>> checkRuns = new LinkedHashMap<>();
					for (Map<String, Object> listed : repo.checkRuns()) {
						String name = String.valueOf(listed.get("name"));
						String status = String.valueOf(listed.get("status"));
						if (commit != null && listed.get("head_sha").equals(commit.getName())
								&& name.equals(parameters.getOrDefault("check_name", name))
								&& status.equals(parameters.getOrDefault("status", status))) {
							// only the latest check run of each name, unless all are asked for
							checkRuns.put(parameters.getOrDefault("filter", "latest").equals("all") ? listed.get("id")
									: name, listed);
						}
					}
					return Map.of("total_count", checkRuns.size(), "check_runs", checkRuns.values());
				case "GET commits/*/status":
					ObjectId ref = repository.resolve(rest.get(1));
					return ref == null ? null : Map.of("state", "pending", "sha", ref.getName(), "total_count", 0,
							"statuses", List.of());
				default:
					return null;
			}
		}
	}

	/** Answers the OAuth web flow's authorization (as its user) and code exchange. */
	private void oAuth(HttpExchange exchange, String step, Map<String, String> parameters, byte[] body)
			throws IOException {
		if (step.equals("authorize") && parameters.containsKey("redirect_uri")) {
			String code = UUID.randomUUID().toString();
			synchronized (this) {
				codes.put(code, parameters.get("client_id"));
			}
			String redirect = parameters.get("redirect_uri");
			exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code="
					+ code + "&state=" + URLEncoder.encode(parameters.getOrDefault("state", ""),
							StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(302, -1);
		} else if (step.equals("access_token")) {
			Map<String, String> form = parameters(new String(body, StandardCharsets.UTF_8));
			String clientId;
			synchronized (this) {
				clientId = codes.remove(String.valueOf(form.get("code")));
			}
			if (clientId == null || !clientId.equals(form.get("client_id"))) {
				send(exchange, 200, Map.of("error", "bad_verification_code", "error_description",
						"The code passed is incorrect or expired."));
			} else if (!token.equals(form.get("client_secret"))) {
				send(exchange, 200, Map.of("error", "incorrect_client_credentials", "error_description",
						"The client_id and/or client_secret passed are incorrect."));
			} else {
				send(exchange, 200, Map.of("access_token", token, "token_type", "bearer", "scope", "user:email"));
			}
		} else {
			// the app's callback URL is registered on GitHub, which the stand-in holds no registration for
			send(exchange, 400, Map.of("message", "Give the app's callback URL as redirect_uri"));
		}
	}

	/** Opens an issue (or pull request) by the user as the request describes it. */
	private Map<String, Object> open(Repo repo, Map<String, Object> request) {
		Map<String, Object> issue = created(Map.of("state", "open", "user", USER));
		int number = repo.issues().size() + 1;
		issue.put("number", number);
		issue.put("title", request.get("title"));
		issue.put("body", request.get("body"));
		List<?> assignees = (List<?>) request.getOrDefault("assignees", List.of());
		issue.put("assignees", assignees.stream().map(login -> Map.of("login", login)).toList());
		issue.put("assignee", assignees.isEmpty() ? null : Map.of("login", assignees.getFirst()));
		issue.put("closed_at", null);
		issue.put("url", getUrl() + "api/v3/repos/" + repo.fullName() + "/issues/" + number);
		issue.put("html_url", getUrl() + repo.fullName() + (request.containsKey("head") ? "/pull/" : "/issues/")
				+ number);
		repo.issues().put(number, issue);
		return issue;
	}

	/** Describes the repository as GitHub's repository resource. */
	private Map<String, Object> describe(Repo repo) throws IOException {
		try (Repository repository = new FileRepositoryBuilder().findGitDir(repo.folder().toFile()).build()) {
			return Map.of("id", repo.id(), "name", repo.fullName().substring(repo.fullName().indexOf('/') + 1),
					"full_name", repo.fullName(), "owner", Map.of("login", owner(repo), "id",
							installations.get(owner(repo)), "type", "Organization"), "private", true, "has_issues",
					true, "default_branch", repository.getBranch(), "html_url", getUrl() + repo.fullName(),
					"clone_url", repo.folder().toUri().toString());
		}
	}

	/** Returns the bytes of the files in the head of the default branch by their languages, known by extension. */
	private static Map<String, Long> languages(Repository repository) throws IOException {
		Map<String, Long> languages = new LinkedHashMap<>();
		try (TreeWalk walk = new TreeWalk(repository)) {
			walk.addTree(repository.parseCommit(repository.resolve(Constants.HEAD)).getTree());
			walk.setRecursive(true);
			while (walk.next()) {
				String language = LANGUAGES.get(walk.getPathString().replaceFirst(".*\\.", ""));
				if (language != null) {
					languages.merge(language, repository.open(walk.getObjectId(0)).getSize(), Long::sum);
				}
			}
		}
		return languages;
	}

	/** Describes the pull request as GitHub's pull request resource; its refs' commits are their branches' heads. */
	private Map<String, Object> pullRequest(Repo repo, Map<String, Object> issue, Repository repository)
			throws IOException {
		Map<String, Object> pullRequest = new LinkedHashMap<>(issue);
		pullRequest.remove("pull_request");
		pullRequest.put("merged", false);
		pullRequest.put("requested_reviewers", List.of());
		Map<String, Object> described = describe(repo);
		for (Map.Entry<String, String> side : repo.branches().get((Integer) issue.get("number")).entrySet()) {
			ObjectId sha = repository.resolve(Constants.R_HEADS + side.getValue());
			pullRequest.put(side.getKey(), Map.of("ref", side.getValue(), "sha", sha == null ? "" : sha.getName(),
					"label", owner(repo) + ":" + side.getValue(), "repo", described));
		}
		return pullRequest;
	}

	/**
	 * Returns the files the pull request of the branches changes: the diff from the merge base of its base and head to
	 * its head, as GitHub's pull request files.
	 */
	private static List<Map<String, Object>> files(Map<String, String> branches, Repository repository)
			throws IOException {
		List<Map<String, Object>> files = new ArrayList<>();
		try (RevWalk walk = new RevWalk(repository); DiffFormatter formatter = new DiffFormatter(
				DisabledOutputStream.INSTANCE)) {
			RevCommit head = walk.parseCommit(repository.resolve(Constants.R_HEADS + branches.get("head")));
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(head);
			walk.markStart(walk.parseCommit(repository.resolve(Constants.R_HEADS + branches.get("base"))));
			RevCommit base = walk.next();
			formatter.setRepository(repository);
			formatter.setDetectRenames(true);
			for (DiffEntry entry : formatter.scan(base.getTree(), head.getTree())) {
				Map<String, Object> file = new HashMap<>();
				file.put("filename", entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath()
						: entry.getNewPath());
				file.put("status", switch (entry.getChangeType()) {
					case ADD -> "added";
					case DELETE -> "removed";
					case RENAME -> "renamed";
					case COPY -> "copied";
					case MODIFY -> "modified";
				});
				if (entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
					file.put("previous_filename", entry.getOldPath());
				}
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Applies the check run's creation or update: given fields replace the run's, given annotations are added to its
	 * earlier ones, and a conclusion completes it.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> update(Map<String, Object> checkRun, Map<String, Object> request) {
		Map<String, Object> output = (Map<String, Object>) checkRun.get("output");
		Object id = checkRun.get("id");
		checkRun.putAll(request);
		checkRun.put("id", id);
		if (output != null && request.get("output") instanceof Map<?, ?> newOutput) {
			Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) newOutput);
			List<Object> annotations = new ArrayList<>((List<Object>) output.getOrDefault("annotations", List.of()));
			annotations.addAll((List<Object>) merged.getOrDefault("annotations", List.of()));
			merged.put("annotations", annotations);
			checkRun.put("output", merged);
		}
		if (request.get("conclusion") != null) {
			checkRun.put("status", "completed");
			checkRun.putIfAbsent("completed_at", now());
		}
		checkRun.put("updated_at", now());
		return checkRun;
	}

	private static @Nullable Map<String, Object> checkRun(Repo repo, long id) {
		return repo.checkRuns().stream().filter(checkRun -> checkRun.get("id").equals(id)).findFirst().orElse(null);
	}

	/** Returns the reactions to the comment of the repository; an unknown comment is refused. */
	private List<Map<String, Object>> reactions(Repo repo, long commentId) {
		if (repo.comments().stream().noneMatch(comment -> comment.get("id").equals(commentId))) {
			throw new IllegalArgumentException("No comment " + commentId);
		}
		return reactions.computeIfAbsent(commentId, key -> new ArrayList<>());
	}

	/** Creates a resource with the given fields, a new id and its creation time. */
	private static Map<String, Object> created(Map<String, Object> fields) {
		Map<String, Object> resource = new LinkedHashMap<>(fields);
		resource.put("id", LAST_ID.incrementAndGet());
		resource.put("created_at", now());
		resource.put("updated_at", now());
		return resource;
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static String owner(Repo repo) {
		return repo.fullName().substring(0, repo.fullName().indexOf('/'));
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
