/*
 * Stand-in for a Gerrit server's REST API, which cannot be had on this machine. It serves, on localhost, what the
 * program's Gerrit connector calls: the projects, the query of changes (by project and status), a change with its
 * current patch set, and reviews (a message, label votes and file comments) posted on a patch set, which the change
 * then lists in its messages and labels. Projects are local Git repositories, read with JGit and served for cloning
 * over Git's smart HTTP protocol at {@code <project>} and {@code a/<project>}; a change's patch set is the ref
 * {@code refs/changes/<last two digits>/<change>/<patch set>} that createChange writes into the repository. Changes
 * and reviews are kept in memory. JSON answers carry Gerrit's {@code )]}'} prefix. Requests without the token (as
 * HTTP password of any user) get 401.
 */
package local.gerrit;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.Nullable;

import local.githost.GitHostServer;

/** A small Gerrit REST API on localhost whose projects are local Git repositories. */
public final class LocalGerritServer extends GitHostServer {

	/** Gerrit's format of timestamps (UTC). */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.nnnnnnnnn")
			.withZone(ZoneOffset.UTC);

	/** The project term of a change query. */
	private static final Pattern PROJECT_TERM = Pattern.compile("project:(?:\"([^\"]*)\"|(\\S+))");

	/** A status term of a change query. */
	private static final Pattern STATUS_TERM = Pattern.compile("status:(\\w+)");

	/** The changes by number: project, branch, status, times, the commits of the patch sets, reviews. */
	private final Map<Long, Map<String, Object>> changes = new LinkedHashMap<>();

	private LocalGerritServer(int port, String token, Map<String, Path> repositories) throws IOException {
		super(port, token, repositories);
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts the given token and serves the
	 * given repositories as projects, by their names (e.g. {@code shop/app}).
	 */
	public static LocalGerritServer start(int port, String token, Map<String, Path> repositories) throws IOException {
		LocalGerritServer gerrit = new LocalGerritServer(port, token, repositories);
		gerrit.serve();
		return gerrit;
	}

	/** Starts the server: {@code <port> <token> <project>=<repository folder>...}; it runs until killed. */
	public static void main(String[] args) throws IOException {
		Map<String, Path> repositories = parseRepositories(args, "LocalGerritServer");
		LocalGerritServer gerrit = start(Integer.parseInt(args[0]), args[1], repositories);
		System.out.println("Gerrit stand-in at " + gerrit.getUrl() + " serving " + repositories.keySet());
	}

	/**
	 * Creates an open change of the project for the branch whose first patch set is the given commit of the
	 * repository (written as the patch set's ref); returns the change's number.
	 */
	public synchronized long createChange(String project, String branch, String commit) throws IOException {
		long number = changes.size() + 1;
		try (Repository repository = open(repositories.get(project))) {
			RefUpdate ref = repository.updateRef("refs/changes/%02d/%d/1".formatted(number % 100, number));
			ref.setNewObjectId(ObjectId.fromString(commit));
			ref.forceUpdate();
		}
		String now = TIMESTAMP.format(Instant.now());
		Map<String, Object> change = new LinkedHashMap<>(Map.of("_number", number, "project", project, "branch",
				branch, "change_id", "I%040x".formatted(number), "status", "NEW", "created", now, "updated", now));
		change.put("patch_sets", new ArrayList<>(List.of(commit)));
		change.put("reviews", new ArrayList<Map<String, Object>>());
		changes.put(number, change);
		return number;
	}

	/** Returns the reviews posted on the change, each with the number of its patch set ({@code patch_set}). */
	@SuppressWarnings("unchecked")
	public synchronized List<Map<String, Object>> getReviews(long change) {
		return List.copyOf((List<Map<String, Object>>) changes.get(change).get("reviews"));
	}

	@Override
	protected @Nullable Path gitRepository(String path) {
		String project = path.replaceFirst("^a/", "").replaceFirst("/$", "").replaceFirst("\\.git$", "");
		return repositories.get(project);
	}

	@Override
	protected byte[] serialize(Object answer) throws IOException {
		return (")]}'\n" + JSON.writeValueAsString(answer)).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected @Nullable Object answer(Request request) throws IOException {
		List<String> path = request.path().getFirst().equals("a") ? request.path().subList(1, request.path().size())
				: request.path();
		Map<String, Object> change = path.size() >= 2 && path.get(0).equals("changes")
				? changes.get(Long.parseLong(path.get(1))) : null;
		String resource = request.method() + " " + String.join("/", path.stream().map(segment -> segment
				.matches("\\d+") ? "#" : segment).toList());
		switch (resource) {
			case "GET projects":
				Map<String, Object> projects = new LinkedHashMap<>();
				for (String project : repositories.keySet()) {
					projects.put(project, Map.of("id", URLEncoder.encode(project, StandardCharsets.UTF_8)
							.replace("+", "%20"), "state", "ACTIVE"));
				}
				return projects;
			case "GET changes":
				return query(request.parameters().getOrDefault("q", ""), Integer.parseInt(request.parameters()
						.getOrDefault("n", "500")), Integer.parseInt(request.parameters().getOrDefault("S", "0")));
			case "GET changes/#":
				return change == null ? null : describe(change);
			case "POST changes/#/revisions/#/review":
				int patchSet = Integer.parseInt(path.get(3));
				if (change == null || patchSet > ((List<String>) change.get("patch_sets")).size()) {
					return null;
				}
				Map<String, Object> review = new LinkedHashMap<>(request.json());
				review.put("patch_set", patchSet);
				review.put("author", request.user());
				((List<Map<String, Object>>) change.get("reviews")).add(review);
				change.put("updated", TIMESTAMP.format(Instant.now()));
				return Map.of("labels", review.getOrDefault("labels", Map.of()));
			default:
				return null;
		}
	}

	/** Returns the changes matching the query's project and status terms, from the start on, at most the limit. */
	private List<Map<String, Object>> query(String query, int limit, int start) {
		Matcher projectTerm = PROJECT_TERM.matcher(query);
		String project = projectTerm.find() ? projectTerm.group(projectTerm.group(1) == null ? 2 : 1) : null;
		Set<String> statuses = new HashSet<>();
		for (Matcher statusTerm = STATUS_TERM.matcher(query); statusTerm.find();) {
			statuses.add(statusTerm.group(1).toLowerCase());
		}
		List<Map<String, Object>> matching = new ArrayList<>();
		for (Map<String, Object> change : changes.values()) {
			String status = change.get("status").equals("NEW") ? "open" : String.valueOf(change.get("status"))
					.toLowerCase();
			if ((project == null || project.equals(change.get("project")))
					&& (statuses.isEmpty() || statuses.contains(status))) {
				matching.add(describe(change));
			}
		}
		List<Map<String, Object>> page = new ArrayList<>(matching.subList(Math.min(start, matching.size()),
				Math.min(start + limit, matching.size())));
		if (start + limit < matching.size()) {
			page.getLast().put("_more_changes", true);
		}
		return page;
	}

	/**
	 * Describes the change as Gerrit's ChangeInfo: with its current patch set as revision, the messages of its reviews
	 * and each label's votes.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> describe(Map<String, Object> change) {
		Map<String, Object> described = new LinkedHashMap<>(change);
		described.remove("patch_sets");
		described.remove("reviews");
		described.put("id", change.get("project") + "~" + change.get("branch") + "~" + change.get("change_id"));
		List<String> patchSets = (List<String>) change.get("patch_sets");
		described.put("revisions", Map.of(patchSets.getLast(), Map.of("_number", patchSets.size(), "ref",
				"refs/changes/%02d/%d/%d".formatted((Long) change.get("_number") % 100, change.get("_number"),
						patchSets.size()), "created", change.get("updated"))));
		List<Map<String, Object>> messages = new ArrayList<>();
		Map<String, Map<String, Object>> labels = new LinkedHashMap<>();
		for (Map<String, Object> review : (List<Map<String, Object>>) change.get("reviews")) {
			messages.add(Map.of("id", String.valueOf(messages.size() + 1), "tag", review.getOrDefault("tag", ""),
					"message", "Patch Set " + review.get("patch_set") + ":\n\n" + review.get("message"),
					"_revision_number", review.get("patch_set")));
			((Map<String, Object>) review.getOrDefault("labels", Map.of())).forEach((label, value) -> labels.put(
					label, Map.of("value", value, "all", List.of(Map.of("username", review.get("author"), "value",
							value)))));
		}
		described.put("messages", messages);
		described.put("labels", labels);
		return described;
	}
}
