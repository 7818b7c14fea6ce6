/*
 * Stand-in for an Azure DevOps organization (collection), which cannot be had on this machine. It serves, on
 * localhost, what the program's Azure DevOps Git connector and its Azure DevOps Boards connector call: Git
 * repositories, their pull requests (the description can be edited) with iterations, the changes of the latest
 * iteration, statuses and comment threads (comments can be deleted), the service hook subscriptions, and work items:
 * WIQL queries (conditions with AND, OR, NOT, parentheses, =, <>, <, <=, >, >=, CONTAINS, UNDER, IN and NOT IN,
 * ordered by id), work items by ids, their revisions and the fields they use. Repositories are local Git
 * repositories, given as {@code <project>/<repository>}, read with JGit and served for cloning over Git's smart HTTP
 * protocol at {@code <project>/_git/<repository>}; a pull request's iterations are the heads of its source branch seen
 * so far. Work items are created, as in Azure DevOps, with a JSON patch of their fields posted to
 * {@code <project>/_apis/wit/workitems/$<type>} (each later change would be a revision). Pull requests are opened with
 * openPullRequest. Everything is kept in memory, below any organization path. Requests without the personal access
 * token (as password of basic authentication, any user name) get 401.
 */
package local.azuredevops;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jspecify.annotations.Nullable;

import local.githost.GitHostServer;

/** A small Azure DevOps organization on localhost whose Git repositories are local Git repositories. */
public final class LocalAzureDevOpsServer extends GitHostServer {

	/** The URL path of a Git repository for cloning. */
	private static final Pattern GIT_PATH = Pattern.compile("(?:.*/)?([^/]+)/_git/([^/]+?)(?:\\.git)?");

	/** The tokens of WIQL: field names in brackets, quoted values, operators, parentheses, commas and words. */
	private static final Pattern WIQL_TOKEN = Pattern.compile("\\[[^\\]]*\\]|'(?:[^']|'')*'|<>|>=|<=|[=<>(),]"
			+ "|[^\\s=<>(),\\[']+");

	/** The pull requests by id; each knows its repository. */
	private final Map<Long, Map<String, Object>> pullRequests = new LinkedHashMap<>();

	/** The service hook subscriptions. */
	private final List<Map<String, Object>> subscriptions = new ArrayList<>();

	/** The revisions of the work items, by id. */
	private final Map<Integer, List<Map<String, Object>>> workItems = new TreeMap<>();

	/** The last id given to a status, thread or comment. */
	private long lastId;

	private LocalAzureDevOpsServer(int port, String token, Map<String, Path> repositories) throws IOException {
		super(port, token, repositories);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given personal access token and
	 * serves the given repositories by project and name (e.g. {@code shop/app}).
	 */
	public static LocalAzureDevOpsServer start(int port, String token, Map<String, Path> repositories)
			throws IOException {
		LocalAzureDevOpsServer azure = new LocalAzureDevOpsServer(port, token, repositories);
		azure.serve();
		return azure;
	}

	/**
	 * Starts the server: {@code <port> <personal access token> <project/repository>=<repository folder>...}; it runs
	 * until killed.
	 */
	public static void main(String[] args) throws IOException {
		Map<String, Path> repositories = parseRepositories(args, "LocalAzureDevOpsServer");
		LocalAzureDevOpsServer azure = start(Integer.parseInt(args[0]), args[1], repositories);
		System.out.println("Azure DevOps stand-in at " + azure.getUrl() + " serving " + repositories.keySet());
	}

	/** Opens a pull request from the source branch into the target branch of the repository; returns its id. */
	public synchronized long openPullRequest(String repository, String sourceBranch, String targetBranch,
			String title) {
		long id = pullRequests.size() + 1;
		Map<String, Object> pullRequest = new LinkedHashMap<>(Map.of("pullRequestId", id, "title", title,
				"description", "", "status", "active", "sourceRefName", "refs/heads/" + sourceBranch, "targetRefName",
				"refs/heads/" + targetBranch, "creationDate", now(), "createdBy", identity(USER),
				"reviewers", List.of()));
		pullRequest.put("_repository", repository);
		pullRequest.put("_iterations", new ArrayList<String>());
		pullRequest.put("_statuses", new ArrayList<Map<String, Object>>());
		pullRequest.put("_threads", new ArrayList<Map<String, Object>>());
		pullRequests.put(id, pullRequest);
		return id;
	}

	/** Returns the service hook subscriptions. */
	public synchronized List<Map<String, Object>> getSubscriptions() {
		return List.copyOf(subscriptions);
	}

	/** Returns the description of the pull request. */
	public synchronized String getDescription(long pullRequestId) {
		return String.valueOf(pullRequests.get(pullRequestId).get("description"));
	}

	/** Returns the statuses posted on the pull request. */
	public synchronized List<Map<String, Object>> getStatuses(long pullRequestId) {
		return List.copyOf(list(pullRequests.get(pullRequestId), "_statuses"));
	}

	/** Returns the comment threads of the pull request. */
	public synchronized List<Map<String, Object>> getThreads(long pullRequestId) {
		return List.copyOf(list(pullRequests.get(pullRequestId), "_threads"));
	}

	@Override
	protected @Nullable Path gitRepository(String path) {
		Matcher git = GIT_PATH.matcher(path);
		return git.matches() ? repositories.get(git.group(1) + "/" + git.group(2)) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected @Nullable Object answer(Request request) throws IOException, GitAPIException {
		int apis = request.path().indexOf("_apis");
		if (apis < 0) {
			return null;
		}
		List<String> prefix = request.path().subList(0, apis);
		List<String> rest = request.path().subList(apis + 1, request.path().size());
		String resource = (request.method() + " " + String.join("/", rest.stream().map(segment -> segment
				.matches("\\d+") ? "#" : segment).toList())).toLowerCase()
				.replaceFirst("^(\\w+ git/repositories)/[^/]+", "$1/*").replaceFirst("^(\\w+ hooks/subscriptions)/.+",
						"$1/*").replaceFirst("^post wit/workitems/\\$.+", "post wit/workitems/\\$");
		if (resource.matches("\\w+ git/repositories/\\*.*")) {
			String repository = repositoryPath(prefix, rest.get(2));
			Map<String, Object> pullRequest = rest.size() >= 5 ? pullRequests.get(Long.parseLong(rest.get(4))) : null;
			if (pullRequest != null && !pullRequest.get("_repository").equals(repository)) {
				return null;
			}
			try (Repository git = open(repositories.get(repository))) {
				return answerGit(request, resource.substring(resource.indexOf('*') + 1), repository, pullRequest,
						git);
			}
		}
		switch (resource) {
			case "get hooks/subscriptions":
				return Map.of("count", subscriptions.size(), "value", subscriptions);
			case "post hooks/subscriptions":
				Map<String, Object> subscription = new LinkedHashMap<>(request.json());
				subscription.put("id", UUID.randomUUID().toString());
				subscription.put("status", "enabled");
				subscriptions.add(subscription);
				return subscription;
			case "put hooks/subscriptions/*":
				Map<String, Object> replaced = subscriptions.stream().filter(existing -> existing.get("id").equals(
						rest.get(2))).findFirst().orElseThrow(IllegalArgumentException::new);
				replaced.putAll(request.json());
				replaced.put("id", rest.get(2));
				return replaced;
			case "post wit/workitems/$":
				return createWorkItem(prefix.getLast(), rest.get(2).substring(1), JSON.readValue(request.body(),
						List.class), request.user());
			case "get wit/workitems":
				List<Map<String, Object>> found = new ArrayList<>();
				for (String id : request.parameters().getOrDefault("ids", "").split(",")) {
					found.add(list(workItems, Integer.parseInt(id.strip())).getLast());
				}
				return Map.of("count", found.size(), "value", found);
			case "get wit/workitems/#/revisions":
				List<Map<String, Object>> revisions = list(workItems, Integer.parseInt(rest.get(2)));
				int skip = Math.min(revisions.size(), Integer.parseInt(request.parameters().getOrDefault("$skip",
						"0")));
				return Map.of("count", revisions.size() - skip, "value", revisions.subList(skip, revisions.size()));
			case "get wit/fields":
				Map<String, Map<String, Object>> fields = new TreeMap<>();
				workItems.values().forEach(item -> ((Map<String, Object>) item.getLast().get("fields")).forEach(
						(field, value) -> fields.put(field, Map.of("name", field.substring(field.lastIndexOf('.')
								+ 1), "referenceName", field, "type", value instanceof Number ? "integer" : "string",
								"isIdentity", value instanceof Map))));
				return Map.of("count", fields.size(), "value", fields.values());
			case "post wit/wiql":
				List<Map<String, Object>> references = new ArrayList<>();
				int top = Integer.parseInt(request.parameters().getOrDefault("$top", "20000"));
				Predicate<Map<String, Object>> condition = wiqlCondition(String.valueOf(request.json().get("query")));
				for (Map.Entry<Integer, List<Map<String, Object>>> item : workItems.entrySet()) {
					if (references.size() < top && condition.test((Map<String, Object>) item.getValue().getLast()
							.get("fields"))) {
						references.add(Map.of("id", item.getKey(), "url", item.getValue().getLast().get("url")));
					}
				}
				return Map.of("queryType", "flat", "asOf", now(), "workItems", references);
			default:
				return null;
		}
	}

	/** Answers a request below {@code git/repositories/<repository>}, the given resource. */
	private @Nullable Object answerGit(Request request, String resource, String path,
			@Nullable Map<String, Object> pullRequest, Repository repository) throws IOException, GitAPIException {
		long id = pullRequest == null ? 0 : (Long) pullRequest.get("pullRequestId");
		switch (resource) {
			case "":
				return describe(path);
			case "/pullrequests":
				List<Map<String, Object>> active = new ArrayList<>();
				for (Map<String, Object> candidate : pullRequests.values()) {
					if (candidate.get("_repository").equals(path) && candidate.get("status").equals(
							request.parameters().getOrDefault("searchCriteria.status", "active"))) {
						active.add(describe(candidate, repository, false));
					}
				}
				return Map.of("count", active.size(), "value", active);
			case "/pullrequests/#":
				if (pullRequest == null) {
					return null;
				}
				if (request.method().equals("PATCH")) {
					pullRequest.put("description", request.json().get("description"));
				}
				return describe(pullRequest, repository, true);
			case "/pullrequests/#/iterations":
				List<Map<String, Object>> iterations = new ArrayList<>();
				for (String head : iterations(pullRequest, repository)) {
					iterations.add(Map.of("id", iterations.size() + 1, "sourceRefCommit", Map.of("commitId", head)));
				}
				return Map.of("count", iterations.size(), "value", iterations);
			case "/pullrequests/#/iterations/#/changes":
				List<Map<String, Object>> entries = new ArrayList<>();
				for (DiffEntry change : changes(repository, branch(pullRequest, "targetRefName"), branch(pullRequest,
						"sourceRefName"))) {
					entries.add(Map.of("changeTrackingId", entries.size() + 1, "item", Map.of("path", "/"
							+ changedPath(change)), "changeType", change.getChangeType().name().toLowerCase()));
				}
				return Map.of("changeEntries", entries);
			case "/pullrequests/#/statuses":
				if (request.method().equals("GET")) {
					return Map.of("count", getStatuses(id).size(), "value", getStatuses(id));
				}
				Map<String, Object> status = new LinkedHashMap<>(request.json());
				status.put("id", ++lastId);
				status.put("createdBy", identity(request.user()));
				status.put("creationDate", now());
				list(pullRequest, "_statuses").add(status);
				return status;
			case "/pullrequests/#/threads":
				List<Map<String, Object>> threads = list(pullRequest, "_threads");
				if (request.method().equals("GET")) {
					return Map.of("count", threads.size(), "value", threads);
				}
				Map<String, Object> thread = new LinkedHashMap<>(request.json());
				List<Map<String, Object>> comments = new ArrayList<>();
				for (Object comment : (List<?>) thread.get("comments")) {
					comments.add(new LinkedHashMap<>(Map.of("id", comments.size() + 1, "parentCommentId", 0,
							"content", ((Map<?, ?>) comment).get("content"), "author", identity(request.user()),
							"isDeleted", false, "publishedDate", now())));
				}
				thread.put("id", ++lastId);
				thread.put("comments", comments);
				thread.put("isDeleted", false);
				thread.put("publishedDate", now());
				threads.add(thread);
				return thread;
			case "/pullrequests/#/threads/#/comments/#":
				long threadId = Long.parseLong(request.path().get(request.path().size() - 3));
				int commentId = Integer.parseInt(request.path().getLast());
				Map<String, Object> deleted = list(pullRequest, "_threads").stream().filter(existing -> existing.get(
						"id").equals(threadId)).flatMap(existing -> list(existing, "comments").stream()).filter(
								comment -> comment.get("id").equals(commentId)).findFirst().orElseThrow(
										IllegalArgumentException::new);
				deleted.put("isDeleted", true);
				return NO_CONTENT;
			default:
				return null;
		}
	}

	/** Returns the path ({@code project/repository}) of the repository with the given name or id. */
	private String repositoryPath(List<String> prefix, String nameOrId) {
		for (String path : repositories.keySet()) {
			String name = path.substring(path.indexOf('/') + 1);
			if ((prefix.isEmpty() || path.equals(prefix.getLast() + "/" + name))
					&& (name.equalsIgnoreCase(nameOrId) || id("repository", path).equals(nameOrId))) {
				return path;
			}
		}
		throw new Failure(404, "TF401019: The Git repository with name or identifier " + nameOrId
				+ " does not exist or you do not have permissions for the operation you are attempting.");
	}

	/** Describes the repository as Azure DevOps' repository resource; its remote URL serves it over HTTP. */
	private Map<String, Object> describe(String path) {
		String project = path.substring(0, path.indexOf('/'));
		String name = path.substring(path.indexOf('/') + 1);
		return Map.of("id", id("repository", path), "name", name, "remoteUrl", getUrl() + project + "/_git/" + name,
				"project", Map.of("id", id("project", project), "name", project));
	}

	/**
	 * Describes the pull request as Azure DevOps' resource: with its repository, its branches' heads and, if asked
	 * for, its commits (those of the source branch not in the target branch, newest first).
	 */
	private Map<String, Object> describe(Map<String, Object> pullRequest, Repository repository,
			boolean withCommits) throws IOException, GitAPIException {
		Map<String, Object> described = new LinkedHashMap<>(pullRequest);
		described.keySet().removeIf(key -> key.startsWith("_"));
		String path = (String) pullRequest.get("_repository");
		described.put("repository", describe(path));
		described.put("url", getUrl() + path.replace("/", "/_git/") + "/pullrequest/" + pullRequest.get(
				"pullRequestId"));
		described.put("lastMergeSourceCommit", Map.of("commitId", iterations(pullRequest, repository).getLast()));
		ObjectId target = head(repository, branch(pullRequest, "targetRefName"));
		described.put("lastMergeTargetCommit", Map.of("commitId", target == null ? "" : target.getName()));
		if (withCommits && target != null) {
			List<Map<String, Object>> commits = new ArrayList<>();
			for (RevCommit commit : Git.wrap(repository).log().add(ObjectId.fromString(iterations(pullRequest,
					repository).getLast())).not(target).call()) {
				commits.add(Map.of("commitId", commit.getName(), "comment", commit.getFullMessage(), "committer", Map
						.of("name", commit.getCommitterIdent().getName(), "date", commit.getCommitterIdent()
								.getWhenAsInstant().toString())));
			}
			described.put("commits", commits);
		}
		return described;
	}

	/** Returns the pull request's iterations: the heads of its source branch seen so far, the current one last. */
	@SuppressWarnings("unchecked")
	private static List<String> iterations(Map<String, Object> pullRequest, Repository repository)
			throws IOException {
		List<String> iterations = (List<String>) pullRequest.get("_iterations");
		ObjectId head = head(repository, branch(pullRequest, "sourceRefName"));
		if (head != null && (iterations.isEmpty() || !iterations.getLast().equals(head.getName()))) {
			iterations.add(head.getName());
		}
		return iterations;
	}

	/** Creates a work item of the type in the project from the JSON patch of its fields; returns it. */
	private Map<String, Object> createWorkItem(String project, String type, List<Map<String, Object>> patch,
			String user) {
		int id = workItems.size() + 1;
		String now = now();
		Map<String, Object> fields = new LinkedHashMap<>(Map.of("System.Id", id, "System.WorkItemType", type,
				"System.TeamProject", project, "System.AreaPath", project, "System.IterationPath", project,
				"System.State", "New", "System.Reason", "New", "System.CreatedBy", identity(user), "System.CreatedDate",
				now));
		fields.put("System.ChangedBy", identity(user));
		fields.put("System.ChangedDate", now);
		for (Map<String, Object> operation : patch) {
			String field = String.valueOf(operation.get("path"));
			if (operation.get("op").equals("add") && field.startsWith("/fields/")) {
				fields.put(field.substring("/fields/".length()), operation.get("value"));
			}
		}
		fields.put("System.Rev", 1);
		Map<String, Object> workItem = Map.of("id", id, "rev", 1, "fields", fields, "url", getUrl()
				+ "_apis/wit/workItems/" + id);
		workItems.put(id, new ArrayList<>(List.of(workItem)));
		return workItem;
	}

	/**
	 * Returns the condition of the WIQL query on the fields of a work item (always true without WHERE); field names
	 * and values are compared ignoring case.
	 */
	private static Predicate<Map<String, Object>> wiqlCondition(String query) {
		List<String> tokens = new ArrayList<>();
		for (Matcher token = WIQL_TOKEN.matcher(query); token.find();) {
			tokens.add(token.group());
		}
		int where = indexOfWord(tokens, "WHERE");
		if (where < 0) {
			return fields -> true;
		}
		int orderBy = indexOfWord(tokens, "ORDER");
		return new WiqlParser(tokens.subList(where + 1, orderBy < 0 ? tokens.size() : orderBy)).parse();
	}

	private static int indexOfWord(List<String> tokens, String word) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).equalsIgnoreCase(word)) {
				return i;
			}
		}
		return -1;
	}

	/** Parses the condition of a WHERE clause into a predicate on the fields of a work item. */
	private static final class WiqlParser {

		private final List<String> tokens;

		private int next;

		private WiqlParser(List<String> tokens) {
			this.tokens = tokens;
		}

		/** Parses all tokens; a malformed condition is refused. */
		private Predicate<Map<String, Object>> parse() {
			Predicate<Map<String, Object>> condition = or();
			if (next < tokens.size()) {
				throw new Failure(400, "Unexpected " + tokens.get(next) + " in the WIQL query");
			}
			return condition;
		}

		private Predicate<Map<String, Object>> or() {
			Predicate<Map<String, Object>> condition = and();
			while (accept("OR")) {
				condition = condition.or(and());
			}
			return condition;
		}

		private Predicate<Map<String, Object>> and() {
			Predicate<Map<String, Object>> condition = unary();
			while (accept("AND")) {
				condition = condition.and(unary());
			}
			return condition;
		}

		private Predicate<Map<String, Object>> unary() {
			if (accept("NOT")) {
				return unary().negate();
			}
			if (accept("(")) {
				Predicate<Map<String, Object>> condition = or();
				expect(")");
				return condition;
			}
			String field = token().replaceAll("^\\[|\\]$", "");
			boolean negated = accept("NOT");
			if (accept("IN")) {
				expect("(");
				List<String> values = new ArrayList<>(List.of(value()));
				while (accept(",")) {
					values.add(value());
				}
				expect(")");
				Predicate<Map<String, Object>> in = fields -> values.stream().anyMatch(value -> value
						.equalsIgnoreCase(text(fields, field)));
				return negated ? in.negate() : in;
			}
			String operator = token().toUpperCase();
			if (operator.equals("CONTAINS")) {
				accept("WORDS");
			}
			String value = value();
			return fields -> {
				String actual = text(fields, field);
				int comparison = actual.matches("-?\\d+") && value.matches("-?\\d+")
						? Long.compare(Long.parseLong(actual), Long.parseLong(value))
						: actual.compareToIgnoreCase(value);
				return switch (operator) {
					case "=" -> comparison == 0;
					case "<>" -> comparison != 0;
					case "<" -> comparison < 0;
					case "<=" -> comparison <= 0;
					case ">" -> comparison > 0;
					case ">=" -> comparison >= 0;
					case "CONTAINS" -> actual.toLowerCase().contains(value.toLowerCase());
					case "UNDER" -> comparison == 0 || actual.toLowerCase().startsWith(value.toLowerCase() + "\\");
					default -> throw new Failure(400, "Unknown WIQL operator " + operator);
				};
			};
		}

		/** Returns the field's value as text (an identity's display name, "" if absent), the field found by name. */
		private static String text(Map<String, Object> fields, String field) {
			Object value = fields.entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(field))
					.map(Map.Entry::getValue).findFirst().orElse("");
			return value instanceof Map<?, ?> identity ? String.valueOf(identity.get("displayName"))
					: String.valueOf(value);
		}

		private String value() {
			String token = token();
			return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
		}

		private String token() {
			if (next >= tokens.size()) {
				throw new Failure(400, "Incomplete WIQL query");
			}
			return tokens.get(next++);
		}

		private boolean accept(String token) {
			if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token)) {
				next++;
				return true;
			}
			return false;
		}

		private void expect(String token) {
			if (!accept(token)) {
				throw new Failure(400, "Expected " + token + " in the WIQL query");
			}
		}
	}

	/** Returns the current time as Azure DevOps gives times (ISO 8601 with at most milliseconds, in UTC). */
	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	/** Returns the name of the pull request's branch in the given ref field (e.g. {@code sourceRefName}). */
	private static String branch(Map<String, Object> pullRequest, String refField) {
		return String.valueOf(pullRequest.get(refField)).substring("refs/heads/".length());
	}

	/** Returns the list in the map's field, or the revisions of the work item, refusing unknown ones. */
	@SuppressWarnings("unchecked")
	private static <K> List<Map<String, Object>> list(Map<K, ?> map, K key) {
		Object list = map.get(key);
		if (list == null) {
			throw new Failure(404, key + " not found");
		}
		return (List<Map<String, Object>>) list;
	}

	/** Describes the user with the given name as Azure DevOps' identity reference. */
	private static Map<String, Object> identity(String name) {
		return Map.of("id", id("user", name), "displayName", name, "uniqueName", name + "@localhost");
	}

	/** Returns the stable id (a UUID) of the thing of the given kind and name. */
	private static String id(String kind, String name) {
		return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes(StandardCharsets.UTF_8))
				.toString();
	}
}
