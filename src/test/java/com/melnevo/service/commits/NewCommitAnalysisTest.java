/*
 * Creates a Git project on a one-commit repository and runs its jobs, then commits a disabled test
 * and runs the jobs again, checking that the new commit is logged and its finding reported. The
 * Git handle stays open for the whole test so the second commit can be made after the first
 * analysis; the helpers read the findings and send admin POSTs for the project new-commit.
 */
package com.melnevo.service.commits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** A commit added to a Git project's repository after its first analysis is analysed too. */
class NewCommitAnalysisTest {

	/**
	 * After the first analysis a commit (in the same second) adds a disabled test; the next periodic scheduling runs
	 * the synchronizer again (it is not run to exhaustion), so the commit is listed and its finding reported.
	 */
	@Test
	void commitAfterFirstAnalysisIsAnalysed() throws Exception {
		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory("new-commit-git");
		// The try block spans the whole test, since the repository is written to again after the
		// first job run.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			// The first commit holds only a class without a disabled test, so the first analysis
			// reports none.
			Files.writeString(directory.resolve("src/Other.java"), "public class Other {\n}\n");
			git.add().addFilepattern(".").call();
			RevCommit first = git.commit().setMessage("first").call();
			assertEquals(204, server.send(server.request("options/server/git.clone.directory")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
							"{\"cloneDirectory\":\"" + Files.createTempDirectory("new-commit-clones") + "\"}")),
					"admin:" + server.adminKey).statusCode());
			assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"new-commit-git\",\"uri\":\""
					+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
					+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
			// The project's public id, new-commit, differs from the credential name new-commit-git
			// that the Account option names.
			HttpResponse<String> created = post(server, "projects", "{\"name\":\"New Commit\",\"publicIds\":"
					+ "[\"new-commit\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
					+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
					+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"new-commit-git\","
					+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			// At least one job must run for the first commit to be analysed.
			assertTrue(ServerWorker.runJobs("new-commit", 500) > 0);
			// Baseline: no disabled-test finding exists before the second commit, so the later
			// check can only pass through the new commit.
			assertFalse(findings(server).contains("Avoid disabled JUnit tests"));

			Files.writeString(directory.resolve("src/IgnoredTest.java"), "import org.junit.Ignore;\n"
					+ "import org.junit.Test;\n\npublic class IgnoredTest {\n\t@Ignore\n\t@Test\n\tpublic void test() {\n"
					+ "\t}\n}\n");
			git.add().addFilepattern(".").call();
			// Reusing the first commit's author and committer identities gives the second commit
			// the same timestamp, the same-second case this test covers.
			RevCommit second = git.commit().setMessage("second").setAuthor(first.getAuthorIdent())
					.setCommitter(first.getCommitterIdent()).call();
			// The second run only has to end under the bound; the log and findings below show
			// whether the new commit was picked up.
			assertTrue(ServerWorker.runJobs("new-commit", 500) < 500);

			HttpResponse<String> log = server.getAsAdmin("projects/new-commit/repository-logs");
			// The log is matched by the second commit's full object id.
			assertTrue(log.body().contains(second.getName()), log.body());
			assertTrue(findings(server).contains("Avoid disabled JUnit tests"));
		}
	}

	/**
	 * Returns the body of the project's finding list after asserting status 200.
	 */
	private static String findings(RunningServer server) throws Exception {
		HttpResponse<String> findings = server.getAsAdmin("projects/new-commit/findings/list");
		assertEquals(200, findings.statusCode(), findings.body());
		return findings.body();
	}

	/**
	 * Sends a JSON POST authorised with the server's admin key.
	 */
	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
