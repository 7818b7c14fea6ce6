/*
 * Tests the merge request endpoints end to end against a running server by building real Git
 * repositories with JGit in temporary directories, registering them as credentials and a project
 * whose connector pairs a feature branch with a default branch, and running the server's jobs.
 * Each test must first set the clone directory, then create credentials, then the project, then
 * run jobs; only after that are merge requests listed and queried. The second test also uploads
 * JaCoCo coverage per partition and compares coverage seen inside and outside the merge request.
 * Helpers write files, commit them, upload reports and post JSON with the admin key.
 */
package com.melnevo.service.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/**
	 * Builds a master branch with A.java and B.java, then a feature branch that changes B.java and
	 * adds IgnoredTest.java, and checks the listing, affected files, finding churn and badge of
	 * the resulting merge request.
	 */
	@Test
	void mergeRequestOfBranchIsListedWithAffectedFilesAndFindingChurn() throws Exception {
		RunningServer server = RunningServer.get();
		// The temporary directory is the account root given to the credentials; the repository
		// sits below it at the path later passed as "Repository Path".
		Path account = Files.createTempDirectory("mr-git");
		Path directory = Files.createDirectories(account.resolve("team/repo"));
		RevCommit feature;
		// Try-with-resources closes the repository before the server reads it.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			write(directory, "src/A.java", "public class A {\n}\n");
			write(directory, "src/B.java", "public class B {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("base").call();
			git.checkout().setCreateBranch(true).setName("feature").call();
			// Only a trailing blank line is added, which is enough to make B.java an EDIT while
			// A.java, left untouched, is absent from the affected files.
			write(directory, "src/B.java", "public class B {\n}\n\n");
			write(directory, "src/IgnoredTest.java", "import org.junit.Ignore;\nimport org.junit.Test;\n\n"
					+ "public class IgnoredTest {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			feature = git.commit().setMessage("ignored test").call();
			// Leaves the working copy on master, the branch configured as "Default branch name".
			git.checkout().setName("master").call();
		}
		// The clone directory is set to a fresh temporary directory before the project is created.
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("mr-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		// The credentials point at the account root by file URI, with empty username and password.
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
		// The assertion accepts a job count strictly between 0 and the 1000 passed in.
		int jobs = ServerWorker.runJobs("mr-git", 1000);
		assertTrue(jobs > 0 && jobs < 1000, "jobs run: " + jobs);

		HttpResponse<String> list = server.getAsAdmin("projects/mr-git/merge-requests");
		assertEquals(200, list.statusCode(), list.body());
		// The listing is matched against the full commit id of the feature branch's head.
		assertTrue(list.body().contains(feature.getName()), list.body());

		String commits = "?source=feature:HEAD&target=master:HEAD";
		HttpResponse<String> affected = server.getAsAdmin("projects/mr-git/merge-requests/affected-files" + commits);
		assertEquals(200, affected.statusCode(), affected.body());
		// Each file is reduced to "path changeType" and sorted, so the comparison does not depend
		// on the order in the response.
		assertEquals(List.of("src/B.java EDIT", "src/IgnoredTest.java ADD"), JsonUtils.deserializeFromJson(
				affected.body()).valueStream().map(file -> file.get("uniformPath").asText() + " "
						+ file.get("changeType").asText()).sorted().toList(), affected.body());
		// A branch that does not exist yields 404 with a message naming the requested commit.
		HttpResponse<String> unknown = server.getAsAdmin("projects/mr-git/merge-requests/affected-files"
				+ "?source=unknown:HEAD&target=master:HEAD");
		assertEquals(404, unknown.statusCode(), unknown.body());
		assertTrue(unknown.body().contains("The commit unknown:HEAD does not exist"), unknown.body());
		HttpResponse<String> churn = server.getAsAdmin("projects/mr-git/merge-requests/finding-churn" + commits);
		assertEquals(200, churn.statusCode(), churn.body());
		assertTrue(churn.body().contains("Avoid disabled JUnit tests"), churn.body());
		// The badge lives outside the API root; normalize() removes the ".." segment, and null is
		// passed where the other requests pass admin credentials.
		HttpResponse<String> badge = server.send(HttpRequest.newBuilder(
				URI.create(server.api + "../p/mr-git/finding-merge-request-badge.svg" + commits).normalize()), null);
		assertEquals(200, badge.statusCode(), badge.body());
		assertTrue(badge.body().contains("merge request findings +3 ~0 -0"), badge.body());
	}

	/**
	 * A file's coverage within a merge request, whose branches are taken at their newest commits, comes from the
	 * partitions uploaded within it (line 9 from "unit", 13 from "it"), not from the one uploaded on "main" before
	 * it (line 5); an unknown merge request is not found.
	 */
	@Test
	void fileCoverageWithinMergeRequestComesFromItsPartitions() throws Exception {
		RunningServer server = RunningServer.get();
		Path account = Files.createTempDirectory("mr-coverage-git");
		Path directory = Files.createDirectories(account.resolve("team/shop"));
		// Not opened with try-with-resources because the repository stays in use across uploads;
		// it is closed explicitly after the last commit.
		Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call();
		commitCart(git, directory, 1);
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("mr-coverage-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"mr-coverage-git\",\"uri\":\""
				+ account.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		assertEquals(201, post(server, "projects", "{\"name\":\"MR Coverage\",\"publicIds\":[\"mr-coverage\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Artificial Merge Request Connector\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"shop\",\"Account\":\"mr-coverage-git\",\"Repository "
				+ "Path\":\"team/shop\",\"Included file names\":\"**.java\",\"Default branch name\":\"main\","
				+ "\"Branches for artificial merge requests\":\"feature -> main\"}}]}").statusCode());
		ServerWorker.runJobs("mr-coverage", 1000);
		uploadCoverage(server, "main", "base", 5);
		// the feature branch starts from a later commit on main, so the partition uploaded before is visible on it
		Thread.sleep(1000);
		// Commit 2 on main, then feature is branched from it and receives commit 3, so both
		// branches have new heads.
		commitCart(git, directory, 2);
		git.checkout().setCreateBranch(true).setName("feature").call();
		commitCart(git, directory, 3);
		git.checkout().setName("main").call();
		git.close();
		// Tells the server about the new commits using the same file URI the repository was
		// created under.
		assertEquals(204, post(server, "post-commit-hook?repository=" + directory.toUri(), "").statusCode());
		// the merge request of the new branch is found when the synchronizers poll again
		assertEquals(204, post(server, "merge-requests/rerun-synchronizers", "").statusCode());
		ServerWorker.runJobs("mr-coverage", 1000);
		uploadCoverage(server, "feature", "unit", 9);
		uploadCoverage(server, "feature", "it", 13);
		String list = server.getAsAdmin("projects/mr-coverage/merge-requests").body();
		// Takes the first merge request id from the listing; the project has one configured branch
		// pair.
		Matcher id = Pattern.compile("\"idWithRepository\":\"([^\"]+)\"").matcher(list);
		assertTrue(id.find(), list);
		// all-partitions=true asks for every partition, so the difference between the two requests
		// comes only from the merge-request-id parameter.
		String path = "projects/mr-coverage/test-coverage/src/shop/Cart.java?t=feature:HEAD&all-partitions=true";
		// The id is URL-encoded because it can contain slashes, as the unknown id with encoded
		// slashes shows.
		HttpResponse<String> coverage = server.getAsAdmin(path + "&merge-request-id="
				+ URLEncoder.encode(id.group(1), StandardCharsets.UTF_8));
		assertEquals(200, coverage.statusCode(), coverage.body());
		assertTrue(coverage.body().contains("\"fullyCoveredLines\":[9,13]"), coverage.body());
		assertTrue(server.getAsAdmin(path).body().contains("\"fullyCoveredLines\":[5,9,13]"));
		assertEquals(404, server.getAsAdmin(path + "&merge-request-id=team%2Fshop%2F99").statusCode());
	}

	/** Commits Cart.java whose first method returns the given value. */
	private static void commitCart(Git git, Path directory, int value) throws Exception {
		write(directory, "src/shop/Cart.java", "package shop;\n\npublic class Cart {\n\tint a() {\n\t\treturn " + value
				+ ";\n\t}\n\n\tint b() {\n\t\treturn 2;\n\t}\n\n\tint c() {\n\t\treturn 3;\n\t}\n}\n");
		git.add().addFilepattern(".").call();
		git.commit().setMessage("cart " + value).call();
	}

	/** Uploads a JaCoCo report on the branch's newest commit in which the line of Cart.java is covered. */
	private static void uploadCoverage(RunningServer server, String branch, String partition, int line)
			throws Exception {
		// The boundary is fixed; it only has to match the Content-Type header and must not appear
		// inside the report.
		String boundary = "mr-boundary";
		// Always uploads to the mr-coverage project; the auto-created session is tied to the given
		// partition and the branch's HEAD.
		HttpResponse<String> upload = server.send(server.request("projects/mr-coverage/external-analysis/session/"
				+ "auto-create/report?format=JACOCO&partition=" + partition + "&t=" + branch + ":HEAD")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; "
						+ "name=\"report\"; filename=\"report\"\r\n\r\n<report name=\"r\"><package name=\"shop\">"
						+ "<sourcefile name=\"Cart.java\"><line nr=\"" + line + "\" mi=\"0\" ci=\"2\" mb=\"0\" "
						+ "cb=\"0\"/></sourcefile></package></report>\r\n--" + boundary + "--\r\n")),
				"admin:" + server.adminKey);
		// After the upload is accepted with 204, jobs are run so the report is processed before
		// the caller queries coverage.
		assertEquals(204, upload.statusCode(), upload.body());
		ServerWorker.runJobs("mr-coverage", 1000);
	}

	/**
	 * Creates missing parent directories first; Files.writeString replaces an existing file's
	 * content.
	 */
	private static void write(Path directory, String path, String content) throws Exception {
		Path file = directory.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	/**
	 * Sends a POST with a JSON body authenticated as admin; callers pass an empty string for
	 * endpoints that take no body.
	 */
	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
