package com.melnevo.service.commits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** A project with a Git connector, its jobs run as the server's worker runs them. */
class GitProjectJobsTest {

	/**
	 * The project is created through the API on a local repository; its queued jobs (change retrieval, persisting,
	 * content update, analysis) run until the queue is empty; then the repository log lists the commits, the file's source is served and the
	 * profile's checks have reported the disabled test and the unwanted import.
	 */
	@Test
	void jobsOfGitProjectRunAndCommitsAreListed() throws Exception {
		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory("driver-git");
		RevCommit first;
		RevCommit second;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Path file = directory.resolve("src/IgnoredTest.java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, "import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class IgnoredTest {\n"
					+ "\t@Ignore\n\t@Test\n\tpublic void test() {\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			first = git.commit().setMessage("first").call();
			Files.writeString(directory.resolve("src/Other.java"), "import sun.misc.Unsafe;\n\npublic class Other {\n}\n");
			git.add().addFilepattern(".").call();
			second = git.commit().setMessage("second").call();
		}
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("driver-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"driver-git\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		HttpResponse<String> created = post(server, "projects", "{\"name\":\"Driver Git\",\"publicIds\":"
				+ "[\"driver-git\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"driver-git\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());

		int jobs = ServerWorker.runJobs("driver-git", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);

		HttpResponse<String> log = server.getAsAdmin("projects/driver-git/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains(first.getName()) && log.body().contains(second.getName()), log.body());
		HttpResponse<String> source = server.getAsAdmin("projects/driver-git/source-code-download/src/IgnoredTest.java");
		assertEquals(200, source.statusCode(), source.body());
		assertTrue(source.body().contains("@Ignore"), source.body());
		HttpResponse<String> findings = server.getAsAdmin("projects/driver-git/findings/list");
		assertEquals(200, findings.statusCode(), findings.body());
		assertTrue(findings.body().contains("Avoid disabled JUnit tests"), findings.body());
		// the check's default option (a set of patterns) reaches it through the default profile
		assertTrue(findings.body().contains("Unwanted import"), findings.body());
	}

	/**
	 * The account that a project's connector uses is edited: a URI without a protocol is refused with the connector's
	 * message; a new user name and URI (the repository moved and got a further commit) are taken, and after its jobs
	 * run the project reads the repository at the new URI. The used account can't be deleted.
	 */
	@Test
	void editedAccountOfProjectIsUsed() throws Exception {
		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory("edited-account");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("Old.java"), "public class Old {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("old").call();
		}
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("edited-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		assertEquals(204, post(server, "external-credentials", account(directory.toUri().toString(), "")).statusCode());
		HttpResponse<String> created = post(server, "projects", "{\"name\":\"Edited Account\",\"publicIds\":"
				+ "[\"edited-account\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"edited-account\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("edited-account", 500);

		Path moved = Files.createTempDirectory("edited-account-moved");
		RevCommit added;
		try (Git git = Git.cloneRepository().setURI(directory.toUri().toString()).setDirectory(moved.toFile()).call()) {
			Files.writeString(moved.resolve("Moved.java"), "public class Moved {\n}\n");
			git.add().addFilepattern(".").call();
			added = git.commit().setMessage("moved").call();
		}
		HttpResponse<String> invalid = put(server, "external-credentials/edited-account",
				account("no-protocol", "bot"));
		assertEquals(400, invalid.statusCode(), invalid.body());
		assertEquals(204, put(server, "external-credentials/edited-account", account(moved.toUri().toString(), "bot"))
				.statusCode());
		assertEquals(400, server.send(server.request("external-credentials/edited-account").DELETE(),
				"admin:" + server.adminKey).statusCode());
		ServerWorker.runJobs("edited-account", 500);

		String log = server.getAsAdmin("projects/edited-account/repository-logs").body();
		assertTrue(log.contains(added.getName()), log);
	}

	/** Editing an account that doesn't exist answers 404. */
	@Test
	void editOfUnknownAccountIsNotFound() throws Exception {
		HttpResponse<String> unknown = put(RunningServer.get(), "external-credentials/unknown-account",
				account("file:///unknown", ""));
		assertEquals(404, unknown.statusCode(), unknown.body());
	}

	/**
	 * Branch master is reset to C1, dropping the analysed C2 (and its unwanted import), and C3 is committed;
	 * the dropped commit is rolled back: the repository log and the files at HEAD hold C3 but not C2, C2's finding is
	 * gone, and a later commit C4 is imported. The same when C1 and C2 lie before the analysis start (a year ago), C2
	 * analysed as the import commit.
	 */
	@Test
	void commitDroppedByForcePushIsRolledBack() throws Exception {
		dropCommitByForcePush("force-push", 0);
		dropCommitByForcePush("force-push-old", 400 * 86_400_000L);
	}

	/** Runs the force push of {@link #commitDroppedByForcePushIsRolledBack()} with C1 and C2 older by the age. */
	private static void dropCommitByForcePush(String id, long age) throws Exception {
		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory(id);
		long now = System.currentTimeMillis();
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			RevCommit first = commit(git, directory, "C1", "", now - age - 3 * 3_600_000);
			RevCommit dropped = commit(git, directory, "C2", "import sun.misc.Unsafe;\n", now - age - 2 * 3_600_000);
			assertEquals(204, put(server, "options/server/git.clone.directory", "{\"cloneDirectory\":\""
					+ Files.createTempDirectory(id + "-clones") + "\"}").statusCode());
			assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"" + id + "\",\"uri\":\""
					+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
					+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
			assertEquals(201, post(server, "projects", "{\"name\":\"" + id + "\",\"publicIds\":[\"" + id + "\"],"
					+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{"
					+ "\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{"
					+ "\"Connector Identifier\":\"git\",\"Account\":\"" + id + "\",\"Included file names\":"
					+ "\"**.java\",\"Default branch name\":\"master\"}}]}").statusCode());
			ServerWorker.runJobs(id, 500);
			assertTrue(server.getAsAdmin("projects/" + id + "/findings/list").body().contains("Unwanted import"));
			git.reset().setMode(ResetCommand.ResetType.HARD).setRef(first.getName()).call();
			RevCommit third = commit(git, directory, "C3", "", now - 3_600_000);
			ServerWorker.runJobs(id, 500);
			RevCommit fourth = commit(git, directory, "C4", "", now - 60_000);
			ServerWorker.runJobs(id, 500);
			String log = server.getAsAdmin("projects/" + id + "/repository-logs").body();
			assertTrue(log.contains(third.getName()) && log.contains(fourth.getName())
					&& !log.contains(dropped.getName()), log);
			String files = server.getAsAdmin("projects/" + id + "/directory?uniform-path=src&t=master:HEAD").body();
			assertTrue(files.contains("src/C3.java") && !files.contains("src/C2.java"), files);
			assertFalse(server.getAsAdmin("projects/" + id + "/findings/list").body().contains("Unwanted import"));
		}
	}

	/** Commits the class of the name (after the given imports) in src at the time. */
	private static RevCommit commit(Git git, Path directory, String name, String imports, long time)
			throws Exception {
		Files.createDirectories(directory.resolve("src"));
		Files.writeString(directory.resolve("src/" + name + ".java"), imports + "public class " + name + " {\n}\n");
		git.add().addFilepattern(".").call();
		PersonIdent ident = new PersonIdent(new PersonIdent("Tester", "tester@example.com"), time, 0);
		return git.commit().setMessage(name).setAuthor(ident).setCommitter(ident).call();
	}

	private static String account(String uri, String username) {
		return "{\"credentialsName\":\"edited-account\",\"uri\":\"" + uri + "\",\"username\":\"" + username
				+ "\",\"password\":\"\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"GIT\"}}";
	}

	private static HttpResponse<String> put(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}

	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
