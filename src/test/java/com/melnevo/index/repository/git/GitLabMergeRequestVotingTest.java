package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.gitlab.LocalGitLabServer;

/**
 * A GitLab project's branch adding a disabled JUnit test is analysed, then a merge request of it is opened: the
 * merge request update trigger runs the annotation trigger, which annotates the merge request on the GitLab stand-in
 * (badges in its description) and posts the added findings as discussions on their lines.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GitLabMergeRequestVotingTest {

	private static RunningServer server;

	private static LocalGitLabServer gitlab;

	private static Path directory;

	private static int iid;

	/** Creates the project, pushes the branch, then opens the merge request, announcing each, and runs the jobs. */
	@BeforeAll
	static void analyseMergeRequest() throws Exception {
		server = RunningServer.get();
		directory = Files.createTempDirectory("gl-vote-repo");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("A.java"), "public class A {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			git.branchCreate().setName("feature").call();
			git.checkout().setCreateBranch(true).setName("analysed").call();
			Files.writeString(directory.resolve("Early.java"), "import org.junit.Ignore;\nimport org.junit.Test;\n\n"
					+ "public class Early {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("early").call();
			git.checkout().setName("main").call();
		}
		gitlab = LocalGitLabServer.start(0, "token", Map.of("vote/app", directory));
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("gl-vote-clones") + "\"}", 204);
		send("POST", "external-credentials", "{\"credentialsName\":\"gl-vote\",\"uri\":\"" + gitlab.getUrl()
				+ "\",\"username\":\"bot\",\"password\":\"token\",\"connectorTypeInfo\":{\"connectorType\":"
				+ "\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GITLAB\"}}", 204);
		send("POST", "projects", "{\"name\":\"GL Vote\",\"publicIds\":[\"gl-vote\"],\"codeScopes\":[{"
				+ "\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"GitLab\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"gitlab\",\"Account\":\"gl-vote\",\"Repository Path\":\"vote/app\",\"Included file names\":"
				+ "\"**.java\",\"Default branch name\":\"main\",\"Enable branch analysis\":\"true\"}}]}", 201);
		ServerWorker.runJobs("gl-vote", 500);
		push("import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class IgnoredTest {\n\t@Ignore\n\t@Test\n"
				+ "\tpublic void test() {\n\t}\n}\n");
		iid = gitlab.openMergeRequest("vote/app", "feature", "main", "Ignored test");
		mergeRequestHook("open", iid);
	}

	@AfterAll
	static void stop() {
		gitlab.close();
	}

	/** The merge request's description gets the badges (3 added findings) between Melnevo's markers. */
	@Test
	@Order(1)
	void mergeRequestDescriptionGetsBadges() {
		String description = gitlab.getDescription("vote/app", iid);
		assertTrue(description.matches("(?s)<!-- Melnevo start -->.*findings/static\\?added=3.*<!-- Melnevo end -->"),
				description);
	}

	/** Each added finding is posted as a discussion on its line of the changed file. */
	@Test
	@Order(2)
	void findingsArePostedAsDiscussions() {
		List<Map<String, Object>> discussions = gitlab.getDiscussions("vote/app", iid);
		assertEquals(3, discussions.size(), discussions.toString());
		assertTrue(discussions.get(1).toString().matches("(?s).*Avoid disabled JUnit tests.*new_line=5, "
				+ "new_path=IgnoredTest.java.*"), discussions.toString());
	}

	/**
	 * A pushed fix of a finding removes its discussion; the other findings' discussions stay (not repeated), their
	 * text updated: the findings are no longer new in the latest commit.
	 */
	@Test
	@Order(3)
	void fixedFindingsDiscussionIsRemoved() throws Exception {
		push("import org.junit.Test;\n\npublic class IgnoredTest {\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
		mergeRequestHook("update", iid);
		List<Map<String, Object>> discussions = gitlab.getDiscussions("vote/app", iid);
		assertEquals(2, discussions.size(), discussions.toString());
		assertTrue(discussions.stream().noneMatch(discussion -> discussion.toString().matches("(?s).*(disabled|New).*")),
				discussions.toString());
		assertTrue(gitlab.getDescription("vote/app", iid).contains("added=2"), gitlab.getDescription("vote/app", iid));
	}

	/**
	 * A merge request of a branch whose head the project's first analysis analysed is annotated without a new push:
	 * badges, discussions of the added findings and the merge request's delta.
	 */
	@Test
	@Order(4)
	void mergeRequestOfAnalysedBranchIsAnnotated() throws Exception {
		int analysed = gitlab.openMergeRequest("vote/app", "analysed", "main", "Early");
		mergeRequestHook("open", analysed);
		assertTrue(gitlab.getDescription("vote/app", analysed).contains("added=4"),
				gitlab.getDescription("vote/app", analysed));
		String discussions = gitlab.getDiscussions("vote/app", analysed).toString();
		assertTrue(discussions.contains("Avoid disabled JUnit tests"), discussions);
		HttpResponse<String> delta = server.getAsAdmin("projects/gl-vote/merge-requests/vote%2Fapp%2F" + analysed
				+ "/delta");
		assertEquals(200, delta.statusCode(), server.getAsAdmin("projects/gl-vote/merge-requests").body());
	}

	/** Commits the file IgnoredTest.java with the content on branch "feature", announces the push, runs the jobs. */
	private static void push(String content) throws Exception {
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName("feature").call();
			Files.writeString(directory.resolve("IgnoredTest.java"), content);
			git.add().addFilepattern(".").call();
			git.commit().setMessage("ignored test").call();
			git.checkout().setName("main").call();
		}
		hook("Push Hook", "{\"repository\":{\"git_http_url\":\"" + directory.toUri() + "\"}}");
		ServerWorker.runJobs("gl-vote", 500);
	}

	private static void mergeRequestHook(String action, int iid) throws Exception {
		hook("Merge Request Hook", "{\"object_kind\":\"merge_request\",\"project\":{\"id\":1,\"path_with_namespace\":"
				+ "\"vote/app\",\"git_http_url\":\"" + directory.toUri() + "\"},\"object_attributes\":{\"iid\":" + iid
				+ ",\"action\":\"" + action + "\",\"source_project_id\":1,\"target_project_id\":1}}");
		ServerWorker.runJobs("gl-vote", 500);
	}

	private static void hook(String event, String json) throws Exception {
		HttpResponse<String> response = server.send(server.request("gitlab/web-hook").header("X-Gitlab-Event", event)
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)), null);
		assertEquals(200, response.statusCode(), response.body());
	}

	private static void send(String method, String path, String json, int status) throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertEquals(status, response.statusCode(), path + ": " + response.body());
	}
}
