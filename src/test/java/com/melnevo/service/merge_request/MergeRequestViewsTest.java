package com.melnevo.service.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The views of an analysed artificial merge request (branch "feature" into "master"): its finding delta, the postponed
 * votes debug view, test suggestions and repository churn.
 */
class MergeRequestViewsTest {

	private static final String COMMITS = "?source=feature:HEAD&target=master:HEAD";

	private static RunningServer server;

	/** The merge request's id with its repository, URL-encoded. */
	private static String mergeRequest;

	@BeforeAll
	static void analyseMergeRequest() throws Exception {
		server = RunningServer.get();
		Path account = Files.createTempDirectory("mr-views-git");
		Path directory = Files.createDirectories(account.resolve("team/repo"));
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			write(directory, "src/A.java", "public class A {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			git.checkout().setCreateBranch(true).setName("feature").call();
			write(directory, "src/B.java", "public class B {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base of feature").call();
			git.checkout().setName("master").call();
		}
		assertEquals(204, send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("mr-views-clones") + "\"}").statusCode());
		assertEquals(204, send("POST", "external-credentials", "{\"credentialsName\":\"mr-views-git\",\"uri\":\""
				+ account.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = send("POST", "projects", "{\"name\":\"MR Views\",\"publicIds\":"
				+ "[\"mr-views\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Artificial Merge Request Connector\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"repo\",\"Account\":\"mr-views-git\",\"Repository Path\":\"team/repo\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\","
				+ "\"Branches for artificial merge requests\":\"feature -> master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("mr-views", 1000);
		// the merge request is voted on (and its delta stored) for commits analysed live, after the initial analysis
		try (Git git = Git.open(directory.toFile())) {
			git.checkout().setName("feature").call();
			write(directory, "src/IgnoredTest.java", "import org.junit.Ignore;\nimport org.junit.Test;\n\n"
					+ "public class IgnoredTest {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("ignored test").call();
			git.checkout().setName("master").call();
		}
		assertEquals(204, send("POST", "post-commit-hook?repository=" + directory.toUri(), "").statusCode());
		ServerWorker.runJobs("mr-views", 1000);
		String list = server.getAsAdmin("projects/mr-views/merge-requests").body();
		Matcher id = Pattern.compile("\"idWithRepository\":\"([^\"]+)\"").matcher(list);
		assertTrue(id.find(), list);
		mergeRequest = URLEncoder.encode(id.group(1), StandardCharsets.UTF_8);
	}

	@Test
	void deltaListsTheAddedFinding() throws Exception {
		HttpResponse<String> delta = server.getAsAdmin("projects/mr-views/merge-requests/" + mergeRequest + "/delta");
		assertEquals(200, delta.statusCode(), delta.body());
		assertTrue(delta.body().contains("Avoid disabled JUnit tests"), delta.body());
	}

	@Test
	void postponedVoteIsRecordedAndShownInDebugView() throws Exception {
		String path = "projects/mr-views/merge-requests/debug/postponed-votes";
		assertEquals(204, send("POST", path + "/" + mergeRequest, "").statusCode());
		HttpResponse<String> view = server.getAsAdmin(path);
		assertEquals(200, view.statusCode(), view.body());
		assertTrue(view.body().contains("# Postponed Votes:") && view.body().contains("repo"), view.body());
	}

	@Test
	void testSuggestionsNeedTestwiseCoverage() throws Exception {
		HttpResponse<String> suggestions = server
				.getAsAdmin("projects/mr-views/merge-requests/test-suggestions" + COMMITS);
		assertEquals(200, suggestions.statusCode(), suggestions.body());
		// without test-wise coverage no test is impacted
		assertTrue(suggestions.body().contains("\"hasTestwiseCoverage\":false")
				&& suggestions.body().contains("\"impactedTests\":[]"), suggestions.body());
	}

	@Test
	void repositoryChurnListsTheFeatureCommit() throws Exception {
		HttpResponse<String> churn = server.getAsAdmin("projects/mr-views/merge-requests/repository-churn" + COMMITS);
		assertEquals(200, churn.statusCode(), churn.body());
		assertTrue(churn.body().contains("ignored test") && !churn.body().contains("\"base\""), churn.body());
	}

	private static void write(Path directory, String path, String content) throws Exception {
		Path file = directory.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
