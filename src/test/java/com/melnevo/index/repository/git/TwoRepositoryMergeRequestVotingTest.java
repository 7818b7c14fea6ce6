package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.gitea.LocalGiteaServer;
import local.gitlab.LocalGitLabServer;

/**
 * Projects with two repositories (connector "a" for team/a, "b" for team/b), each with a branch "feature": the merge
 * request of a repository, voted on after a push to its branch, counts, comments and votes only the findings of its
 * own repository; the content of a repository is imported past an older commit of the other's branch.
 */
class TwoRepositoryMergeRequestVotingTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * The time of the last commit made, in seconds: Git keeps whole seconds, so the commits are made a second apart
	 * (the branch's newest commit decides the repository voted on).
	 */
	private static final AtomicLong COMMIT_TIME = new AtomicLong(System.currentTimeMillis() / 1000 - 3600);

	/**
	 * On GitLab, team/b's branch adds a disabled test, then a push adds one to team/a's branch: team/a's merge request
	 * gets the badges and discussions of its own finding only. team/b's merge request, opened now, is voted on at the
	 * next push to its branch (the branch's newest code commit decides the repository voted on), with team/b's
	 * findings only; each vote names its own repository's head.
	 */
	@Test
	void gitLabMergeRequestsCountOwnFindings() throws Exception {
		Map<String, Path> repositories = repositories();
		Path a = repositories.get("team/a");
		Path b = repositories.get("team/b");
		try (LocalGitLabServer gitlab = LocalGitLabServer.start(0, "token", repositories)) {
			createProject("mr-two-gl", "GITLAB", "GitLab", gitlab.getUrl());
			String headA = push(a, "src/a/A.java", "gitlab/web-hook", "X-Gitlab-Event", "Push Hook",
					"{\"repository\":{\"git_http_url\":\"" + a.toUri() + "\"}}", "mr-two-gl");
			int iidA = gitlab.openMergeRequest("team/a", "feature", "main", "A");
			gitLabMergeRequestHook(1, "team/a", a, iidA);
			assertAnnotated(gitlab.getDescription("team/a", iidA), "added=4&",
					gitlab.getDiscussions("team/a", iidA).toString(), "src/a/A.java", "src/b/", headA);

			int iidB = gitlab.openMergeRequest("team/b", "feature", "main", "B");
			gitLabMergeRequestHook(2, "team/b", b, iidB);
			String headB = push(b, "src/b/B2.java", "gitlab/web-hook", "X-Gitlab-Event", "Push Hook",
					"{\"repository\":{\"git_http_url\":\"" + b.toUri() + "\"}}", "mr-two-gl");
			assertAnnotated(gitlab.getDescription("team/b", iidB), "added=8&",
					gitlab.getDiscussions("team/b", iidB).toString(), "src/b/B2.java", "src/a/", headB);
		} finally {
			send("DELETE", "projects/mr-two-gl", null, 204);
		}
	}

	/**
	 * Asserts the badge's counts in the description, the file in the discussions and no other repository's folder,
	 * and the voting record on the head in the project's merge request list.
	 */
	private static void assertAnnotated(String description, String counts, String discussions, String file,
			String otherFolder, String head) throws Exception {
		assertTrue(description.contains(counts), description);
		assertTrue(discussions.contains("new_path=" + file) && !discussions.contains(otherFolder), discussions);
		assertTrue(mergeRequests("mr-two-gl").contains("on revision " + head), mergeRequests("mr-two-gl"));
	}

	/** On Gitea, a pull request of team/a whose branch adds no finding is voted positive beside team/b's findings. */
	@Test
	void giteaPullRequestWithoutOwnFindingsIsVotedPositive() throws Exception {
		Map<String, Path> repositories = repositories();
		Path a = repositories.get("team/a");
		try (LocalGiteaServer gitea = LocalGiteaServer.start(0, "token", repositories)) {
			createProject("mr-two-gitea", "GITEA", "Gitea", gitea.getUrl());
			String head = push(a, "src/a/Clean.java", "gitea/web-hook", "X-Gitea-Event", "push",
					"{\"ref\":\"refs/heads/feature\",\"repository\":{\"id\":1,\"full_name\":\"team/a\"}}",
					"mr-two-gitea");
			long number = gitea.openPullRequest("team/a", "feature", "main", "A");
			hook("gitea/web-hook", "X-Gitea-Event", "pull_request", "{\"action\":\"opened\",\"number\":" + number
					+ ",\"pull_request\":{\"number\":" + number + "},\"repository\":{\"id\":1,"
					+ "\"full_name\":\"team/a\"}}");
			ServerWorker.runJobs("mr-two-gitea", 500);
			assertEquals("success", gitea.getStatuses("team/a", head).getFirst().get("status"),
					gitea.getStatuses("team/a", head).toString());
			assertTrue(mergeRequests("mr-two-gitea").contains("\"state\":\"VOTED_POSITIVE\""),
					mergeRequests("mr-two-gitea"));
		} finally {
			send("DELETE", "projects/mr-two-gitea", null, 204);
		}
	}

	/**
	 * A Git connector "a" on team/a, whose main renames Util.java and moves calc.cpp before its branch feature adds a
	 * file, beside an artificial merge request connector "b" on team/b, whose branch feature has an older commit and
	 * exists when the project is created: a's feature commit, its later merge into main and b's later rename are
	 * imported, and the renamed and moved files answer at their new paths.
	 */
	@Test
	void olderBranchOfOtherRepositoryKeepsContentUpdateGoing() throws Exception {
		Path account = Files.createTempDirectory("two-repos-older");
		Path a = Files.createDirectories(account.resolve("team/a"));
		Path b = Files.createDirectories(account.resolve("team/b"));
		try (Git gitA = Git.init().setDirectory(a.toFile()).setInitialBranch("main").call();
				Git gitB = Git.init().setDirectory(b.toFile()).setInitialBranch("main").call()) {
			change(gitB, null, "Base.java", null);
			change(gitA, null, "Util.java", null);
			change(gitA, null, "src/cpp/calc.cpp", null);
			change(gitB, "feature", "Old.java", null);
			change(gitA, "main", "Helper.java", "Util.java");
			change(gitA, "main", "src/native/calc.cpp", "src/cpp/calc.cpp");
			change(gitA, "feature", "Feature.java", null);
			send("PUT", "options/server/git.clone.directory", "{\"cloneDirectory\":\""
					+ Files.createTempDirectory("two-repos-clones") + "\"}", 204);
			send("POST", "external-credentials", "{\"credentialsName\":\"two-repos-older\",\"uri\":\""
					+ account.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":{"
					+ "\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}", 204);
			send("POST", "projects", "{\"name\":\"two-repos-older\",\"publicIds\":[\"two-repos-older\"],"
					+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":["
					+ connector("two-repos-older", "Git", "a").replace("Repository Path", "Path suffix")
							.replace("**.java", "**.java,**.cpp") + ","
					+ connector("two-repos-older", "Artificial Merge Request Connector", "b").replace("}}",
							",\"Branches for artificial merge requests\":\"feature -> main\"}}") + "]}", 201);
			ServerWorker.runJobs("two-repos-older", 500);
			change(gitA, "feature", "Later.java", null);
			gitA.merge().include(gitA.getRepository().resolve("feature")).setFastForward(FastForwardMode.NO_FF)
					.setCommit(false).call();
			change(gitA, null, null, null);
			change(gitB, "feature", "Renamed.java", "Old.java");
			ServerWorker.runJobs("two-repos-older", 500);
			// the paths of a project with two repositories start with the connector identifier
			for (String file : new String[] { "a/Helper.java?t=feature:HEAD", "a/src/native/calc.cpp?t=feature:HEAD",
					"a/Later.java?t=main:HEAD", "b/Renamed.java?t=feature:HEAD" }) {
				HttpResponse<String> source = SERVER.getAsAdmin("projects/two-repos-older/source-code-download/"
						+ file);
				assertEquals(200, source.statusCode(), file + ": " + source.body());
			}
		} finally {
			send("DELETE", "projects/two-repos-older", null, 204);
		}
	}

	/**
	 * Checks out the branch (creating it if new; none: the current one), writes the file (none: no file) or moves the
	 * origin there, commits all changes and checks out main.
	 */
	private static void change(Git git, String branch, String file, String origin) throws Exception {
		Path directory = git.getRepository().getWorkTree().toPath();
		if (branch != null) {
			git.checkout().setName(branch).setCreateBranch(git.getRepository().resolve(branch) == null).call();
		}
		if (origin != null) {
			Files.createDirectories(directory.resolve(file).getParent());
			Files.move(directory.resolve(origin), directory.resolve(file));
		} else if (file != null) {
			write(directory, file);
		}
		git.add().addFilepattern(".").call();
		PersonIdent author = nextAuthor();
		git.commit().setAll(true).setMessage("change " + file).setAuthor(author).setCommitter(author).call();
		git.checkout().setName("main").call();
	}

	/**
	 * Creates a repository whose branch main holds the first file and whose branch feature adds the others (each a
	 * disabled JUnit test).
	 */
	private static Path repository(String base, String... feature) throws Exception {
		Path directory = Files.createTempDirectory("two-repos");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			write(directory, base);
			git.add().addFilepattern(".").call();
			PersonIdent author = nextAuthor();
			git.commit().setMessage("base").setAuthor(author).setCommitter(author).call();
			git.branchCreate().setName("feature").call();
		}
		for (String file : feature) {
			commit(directory, file);
		}
		return directory;
	}

	/**
	 * Creates the repositories team/a (Base.java on main, no commit on feature) and team/b (Base.java on main, a
	 * disabled test on feature) and returns them in this order.
	 */
	private static Map<String, Path> repositories() throws Exception {
		Map<String, Path> repositories = new LinkedHashMap<>();
		repositories.put("team/a", repository("src/a/Base.java"));
		repositories.put("team/b", repository("src/b/Base.java", "src/b/B.java"));
		return repositories;
	}

	/** Commits the file on branch feature, returns the commit. */
	private static RevCommit commit(Path directory, String file) throws Exception {
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName("feature").call();
			write(directory, file);
			git.add().addFilepattern(".").call();
			PersonIdent author = nextAuthor();
			RevCommit commit = git.commit().setMessage("add " + file).setAuthor(author).setCommitter(author).call();
			git.checkout().setName("main").call();
			return commit;
		}
	}

	/** Returns the author of the next commit, a second after the last one. */
	private static PersonIdent nextAuthor() {
		return new PersonIdent("dev", "dev@example.org", Instant.ofEpochSecond(COMMIT_TIME.incrementAndGet()),
				ZoneOffset.UTC);
	}

	/** Writes the class of the file: a disabled JUnit test unless named Base or Clean. */
	private static void write(Path directory, String file) throws Exception {
		Path path = directory.resolve(file);
		Files.createDirectories(path.getParent());
		String name = path.getFileName().toString().replace(".java", "");
		Files.writeString(path, name.equals("Base") || name.equals("Clean")
				? "/** " + name + ". */\npublic class " + name + " {\n}\n"
				: PlatformProjects.IGNORED_TEST.replace("IgnoredTest", name));
	}

	/** Commits the file on branch feature, announces the push with the webhook, runs the jobs; returns the commit. */
	private static String push(Path directory, String file, String webhook, String header, String event,
			String payload, String project) throws Exception {
		RevCommit commit = commit(directory, file);
		hook(webhook, header, event, payload);
		ServerWorker.runJobs(project, 500);
		return commit.getName();
	}

	/** Creates the account and the project with the connectors "a" (team/a) and "b" (team/b), runs its jobs. */
	private static void createProject(String project, String connectorEnum, String type, String uri)
			throws Exception {
		send("PUT", "options/server/git.clone.directory", "{\"cloneDirectory\":\""
				+ Files.createTempDirectory("two-repos-clones") + "\"}", 204);
		send("POST", "external-credentials", "{\"credentialsName\":\"" + project + "\",\"uri\":\"" + uri
				+ "\",\"username\":\"bot\",\"password\":\"token\",\"connectorTypeInfo\":{\"connectorType\":"
				+ "\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"" + connectorEnum + "\"}}", 204);
		send("POST", "projects", "{\"name\":\"" + project + "\",\"publicIds\":[\"" + project + "\"],\"codeScopes\":[{"
				+ "\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[" + connector(project, type,
						"a") + "," + connector(project, type, "b") + "]}", 201);
		ServerWorker.runJobs(project, 500);
	}

	private static String connector(String project, String type, String name) {
		return "{\"type\":\"" + type + "\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"" + name + "\",\"Account\":\"" + project + "\",\"Repository Path\":"
				+ "\"team/" + name + "\",\"Included file names\":\"**.java\",\"Default branch name\":\"main\","
				+ "\"Enable branch analysis\":\"true\"}}";
	}

	private static void gitLabMergeRequestHook(int id, String path, Path directory, int iid) throws Exception {
		hook("gitlab/web-hook", "X-Gitlab-Event", "Merge Request Hook", "{\"object_kind\":\"merge_request\","
				+ "\"project\":{\"id\":" + id + ",\"path_with_namespace\":\"" + path + "\",\"git_http_url\":\""
				+ directory.toUri() + "\"},\"object_attributes\":{\"iid\":" + iid + ",\"action\":\"open\","
				+ "\"source_project_id\":" + id + ",\"target_project_id\":" + id + "}}");
		ServerWorker.runJobs("mr-two-gl", 500);
	}

	private static String mergeRequests(String project) throws Exception {
		return SERVER.getAsAdmin("projects/" + project + "/merge-requests").body();
	}

	private static void hook(String path, String header, String event, String json) throws Exception {
		HttpResponse<String> response = SERVER.send(SERVER.request(path).header(header, event)
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)),
				"admin:" + SERVER.adminKey);
		assertTrue(response.statusCode() == 200 || response.statusCode() == 204, response.body());
	}

	private static void send(String method, String path, String json, int status) throws Exception {
		HttpResponse<String> response = SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(json)), "admin:" + SERVER.adminKey);
		assertEquals(status, response.statusCode(), path + ": " + response.body());
	}
}
