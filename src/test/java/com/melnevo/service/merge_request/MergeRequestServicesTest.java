package com.melnevo.service.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * A project whose artificial merge request connector (offered in the server's test mode) turns branch "feature" into a merge request on
 * "master": the merge request is listed, and its affected files and finding churn are computed from the analysed
 * branches.
 */
class MergeRequestServicesTest {

	@Test
	void mergeRequestOfBranchIsListedWithAffectedFilesAndFindingChurn() throws Exception {
		RunningServer server = RunningServer.get();
		Path account = Files.createTempDirectory("mr-git");
		Path directory = Files.createDirectories(account.resolve("team/repo"));
		RevCommit feature;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			write(directory, "src/A.java", "public class A {\n}\n");
			write(directory, "src/B.java", "public class B {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			git.checkout().setCreateBranch(true).setName("feature").call();
			write(directory, "src/B.java", "public class B {\n}\n\n");
			write(directory, "src/IgnoredTest.java", "import org.junit.Ignore;\nimport org.junit.Test;\n\n"
					+ "public class IgnoredTest {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			feature = git.commit().setMessage("ignored test").call();
			git.checkout().setName("master").call();
		}
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("mr-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"mr-git\",\"uri\":\""
				+ account.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = post(server, "projects", "{\"name\":\"MR Git\",\"publicIds\":"
				+ "[\"mr-git\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Artificial Merge Request Connector\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
				+ "\"Connector Identifier\":\"repo\",\"Account\":\"mr-git\",\"Repository Path\":\"team/repo\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\","
				+ "\"Branches for artificial merge requests\":\"feature -> master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs("mr-git", 1000);
		assertTrue(jobs > 0 && jobs < 1000, "jobs run: " + jobs);

		HttpResponse<String> list = server.getAsAdmin("projects/mr-git/merge-requests");
		assertEquals(200, list.statusCode(), list.body());
		assertTrue(list.body().contains(feature.getName()), list.body());

		String commits = "?source=feature:HEAD&target=master:HEAD";
		HttpResponse<String> affected = server.getAsAdmin("projects/mr-git/merge-requests/affected-files" + commits);
		assertEquals(200, affected.statusCode(), affected.body());
		assertEquals(List.of("src/B.java EDIT", "src/IgnoredTest.java ADD"), JsonUtils.deserializeFromJson(
				affected.body()).valueStream().map(file -> file.get("uniformPath").asText() + " "
						+ file.get("changeType").asText()).sorted().toList(), affected.body());
		HttpResponse<String> unknown = server.getAsAdmin("projects/mr-git/merge-requests/affected-files"
				+ "?source=unknown:HEAD&target=master:HEAD");
		assertEquals(404, unknown.statusCode(), unknown.body());
		assertTrue(unknown.body().contains("The commit unknown:HEAD does not exist"), unknown.body());
		HttpResponse<String> churn = server.getAsAdmin("projects/mr-git/merge-requests/finding-churn" + commits);
		assertEquals(200, churn.statusCode(), churn.body());
		assertTrue(churn.body().contains("Avoid disabled JUnit tests"), churn.body());
		HttpResponse<String> badge = server.send(HttpRequest.newBuilder(
				URI.create(server.api + "../p/mr-git/finding-merge-request-badge.svg" + commits).normalize()), null);
		assertEquals(200, badge.statusCode(), badge.body());
		assertTrue(badge.body().contains("merge request findings +3 ~0 -0"), badge.body());
	}

	private static void write(Path directory, String path, String content) throws Exception {
		Path file = directory.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
