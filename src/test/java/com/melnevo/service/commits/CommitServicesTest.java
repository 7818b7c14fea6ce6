/*
 * Builds a local two-commit Git repository, registers it as a server credential and creates a
 * project on it whose Git connector gives no default branch name, then runs the project's queued
 * jobs once for all tests. The static server field is set in the @BeforeAll method and used by
 * both tests and by the post helper, so that setup has to run first. The tests then ask the
 * default-branch, repository-log and affected-files services about that shared state.
 */
package com.melnevo.service.commits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** Commit services of a Git project whose connector leaves the default branch option unset. */
class CommitServicesTest {

	/** Time of the second commit (ms). */
	private static final long SECOND = 1_700_000_060_000L;

	/**
	 * Set by createProject before any test runs; every request of this class goes through it.
	 */
	private static RunningServer server;

	/** Creates the project on a two-commit repository and runs its jobs. */
	@BeforeAll
	static void createProject() throws Exception {
		server = RunningServer.get();
		Path directory = Files.createTempDirectory("commits-git");
		// The initial branch is named master so the fallback test can look for that name in the
		// default-branch answer.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/First.java"), "public class First {\n}\n");
			// Git stores commit times in whole seconds; both times end in 000, so SECOND - 60_000
			// = 1_700_000_000_000 and SECOND keep their exact millisecond values, which the
			// affected-files test reuses in its commit descriptor.
			commit(git, "first", SECOND - 60_000);
			// The second commit only adds this file and leaves First.java unchanged.
			Files.writeString(directory.resolve("src/Other.java"), "public class Other {\n}\n");
			commit(git, "second", SECOND);
		}
		// Points the server's Git clone directory at a fresh temporary folder; 204 means the
		// option was stored.
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("commits-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		// The credential's URI is the local repository, and its name is what the connector's
		// Account option refers to; user name and password are empty.
		assertEquals(204, post("external-credentials", "{\"credentialsName\":\"commits-git\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		// The connector options carry no default branch name, which is the case this class covers;
		// only .java files are included.
		HttpResponse<String> created = post("projects", "{\"name\":\"Commits Git\",\"publicIds\":[\"commits-git\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
				+ "\"timespan\":\"10 years\"}]},\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"commits-git\",\"Included file names\":\"**.java\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		// A positive count shows the project queued work, and a count under the 500 passed in
		// shows the run ended before that bound.
		int jobs = ServerWorker.runJobs("commits-git", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
	}

	/** Without the option the project's default branch is the Git connector's default, and its commits are logged. */
	@Test
	void defaultBranchFallsBackToConnectorDefault() throws Exception {
		HttpResponse<String> branch = server.getAsAdmin("projects/commits-git/default-branch");
		assertEquals(200, branch.statusCode(), branch.body());
		// A plain substring check, so any answer that names master passes.
		assertTrue(branch.body().contains("master"), branch.body());
		HttpResponse<String> log = server.getAsAdmin("projects/commits-git/repository-logs");
		assertTrue(log.body().contains("second"), log.body());
	}

	/** The second commit is compared against its parent, so only the file it adds is affected. */
	@Test
	void affectedFilesOfSecondCommitAreComparedToParent() throws Exception {
		// The commit descriptor is branch:timestamp in milliseconds, here master:1700000060000.
		HttpResponse<String> affected = server.getAsAdmin(
				"projects/commits-git/commits/affected-files?commit=master:" + SECOND);
		assertEquals(200, affected.statusCode(), affected.body());
		assertTrue(affected.body().contains("src/Other.java"), affected.body());
		// First.java exists from the first commit on, so its absence shows the second commit is
		// diffed against its parent.
		assertFalse(affected.body().contains("First.java"), affected.body());
	}

	/**
	 * Stages every file under the working tree, then commits with one fixed identity as author and
	 * committer at the given time in UTC.
	 */
	private static void commit(Git git, String message, long time) throws Exception {
		PersonIdent person = new PersonIdent("Dev", "dev@example.org", new Date(time), TimeZone.getTimeZone("UTC"));
		git.add().addFilepattern(".").call();
		git.commit().setMessage(message).setAuthor(person).setCommitter(person).call();
	}

	/**
	 * Sends a JSON POST authorised with the server's admin key.
	 */
	private static HttpResponse<String> post(String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
