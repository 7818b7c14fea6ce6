/*
 * Tests the instance comparison endpoints against the shared running server, with every request
 * sent with admin credentials. Each test creates a project with a unique name, requests snapshots
 * and runs the snapshot creation job directly, so a snapshot is finished before it is read. It
 * then posts a comparison between two snapshot ids and reads its metadata and results. The
 * projects are plain, backed by a local Git repository, or backed by a local Jira server, and the
 * tests check that unchanged data gives an empty result list.
 */
package com.melnevo.service.admin.instance_comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

import local.jira.LocalJiraServer;

/** Snapshots of the running server are created by their job and compared through the instance comparison service. */
class InstanceComparisonServiceTest {

	/**
	 * One server is shared by all tests, so project and credential names carry System.nanoTime()
	 * to stay unique on it.
	 */
	private final RunningServer server = RunningServer.get();

	/**
	 * User and key pair passed to server.send for admin access to the API.
	 */
	private final String admin = "admin:" + server.adminKey;

	/** A snapshot of a project is completed by its job and compared with itself. */
	@Test
	void snapshotIsCreatedAndCompared() throws Exception {
		String project = "admin-compare-" + System.nanoTime();
		assertEquals(201, post("projects", "application/json", "{\"name\":\"" + project + "\",\"publicIds\":[\""
				+ project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")
				.statusCode());

		// The response body is the new snapshot's id, which is used in every later path.
		String id = post("instance-comparison/snapshots", "application/x-www-form-urlencoded", "project=" + project)
				.body();
		// Runs the creation job now, so the snapshot's status is final before the GET below.
		ServerJobs.run(null, InstanceComparisonSnapshotCreationTrigger.class);
		HttpResponse<String> snapshot = server.getAsAdmin("instance-comparison/snapshots/" + id);
		assertEquals(200, snapshot.statusCode(), snapshot.body());
		assertTrue(snapshot.body().contains(project) && snapshot.body().contains("\"status\":\"SUCCESS\""),
				snapshot.body());

		// Compares the snapshot with itself, so the local and remote ids are the same.
		HttpResponse<String> comparison = post("instance-comparison/snapshots/" + id + "/comparisons",
				"application/x-www-form-urlencoded", "remote-snapshot-id=" + id);
		assertEquals(200, comparison.statusCode(), comparison.body());
		// The comparison POST returns the comparison's id, which selects its metadata and results.
		String path = "instance-comparison/snapshots/" + id + "/comparisons/" + comparison.body();
		HttpResponse<String> metadata = server.getAsAdmin(path);
		assertTrue(metadata.body().contains("\"status\":\"SUCCESS\""), metadata.body());
		HttpResponse<String> results = server.getAsAdmin(path + "/results");
		assertEquals(200, results.statusCode(), results.body());
	}

	/**
	 * A detailed snapshot of a Git project with findings compared with itself has no differences; a snapshot after a
	 * commit with one more finding, compared with the first one, lists that finding's difference.
	 */
	@Test
	void snapshotsOfProjectWithFindingsAreCompared() throws Exception {
		String project = "compare-findings-" + System.nanoTime();
		Path directory = Files.createTempDirectory(project);
		// A fresh repository on branch master, which matches the connector's "Default branch name"
		// below.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			// An ignored JUnit test, so each class formatted from this template gives one
			// ignored-junit-test finding.
			String test = "import org.junit.Ignore;\nimport org.junit.Test;\n\npublic class %s {\n\t@Ignore\n\t@Test\n"
					+ "\tpublic void test() {\n\t}\n}\n";
			Files.writeString(directory.resolve("ATest.java"), test.formatted("ATest"));
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").call();
			// The server needs a clone directory before a Git connector can fetch the repository.
			assertEquals(204, server.send(server.request("options/server/git.clone.directory")
					.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
							"{\"cloneDirectory\":\"" + Files.createTempDirectory(project) + "\"}")), admin).statusCode());
			// The credentials' name is used as the connector's "Account", which ties the project
			// to this repository URI.
			assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\":\"" + project
					+ "\",\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\","
					+ "\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}")
					.statusCode());
			assertEquals(201, post("projects", "application/json", "{\"name\":\"" + project + "\",\"publicIds\":[\""
					+ project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
					+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
					+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"" + project + "\","
					+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}]}").statusCode());
			// Analyses the first commit, so the first snapshot holds one finding.
			ServerWorker.runJobs(project, 500);
			String first = snapshot(project);
			// A snapshot compared with itself gives an empty result list.
			assertEquals("[]", compare(first, first));

			// BTest adds a second finding of the same rule.
			Files.writeString(directory.resolve("BTest.java"), test.formatted("BTest"));
			git.add().addFilepattern(".").call();
			git.commit().setMessage("second").call();
			ServerWorker.runJobs(project, 500);
			// The newer snapshot is local and the first one is remote, so the expected finding
			// count is 2 locally and 1 remotely.
			String results = compare(snapshot(project), first);
			// (?s) lets . match across lines. The regex requires the Findings contributor, normal
			// counts 2 and 1 for the rule, and BTest.java under missingRemote, which is the
			// finding that exists only locally.
			assertTrue(results.matches("(?s).*\"contributor\":\"Findings\".*\"name\":\"[^\"]*ignored-junit-test/"
					+ "Comprehensibility/Bad Practice\",\"localValue\":\\{\"normal\":2,[^}]*},\"remoteValue\":"
					+ "\\{\"normal\":1,.*?\"missingRemote\":"
					+ "\\[\\{[^]]*\"humanReadable\":\"BTest.java\".*"), results);
			// An unknown remote snapshot id gives 404.
			assertEquals(404, post("instance-comparison/snapshots/" + first + "/comparisons",
					"application/x-www-form-urlencoded", "remote-snapshot-id=unknown").statusCode());
		}
	}

	/**
	 * A project with a Jira connector reads its configuration alike each time, and two snapshots of it
	 * have no differences, also with the first one fetched from this server's URL.
	 */
	@Test
	void snapshotsOfJiraProjectAreComparedAlsoByUrl() throws Exception {
		String project = "compare-jira-" + System.nanoTime();
		// The credentials bot/secret given here are the same ones the external credentials below
		// use.
		try (LocalJiraServer jira = LocalJiraServer.start(0, "bot:secret",
				Path.of(getClass().getResource("/local/jira/shop").toURI()))) {
			assertEquals(204, post("external-credentials", "application/json", "{\"credentialsName\":\"" + project
					+ "\",\"uri\":\"" + jira.getUrl() + "\",\"username\":\"bot\",\"password\":\"secret\","
					+ "\"connectorTypeInfo\":{\"connectorType\":\"ISSUE_TRACKER\",\"connectorEnum\":\"JIRA\"}}")
					.statusCode());
			assertEquals(201, post("projects", "application/json", "{\"name\":\"" + project + "\",\"publicIds\":[\""
					+ project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
					+ "\"connectors\":[{\"type\":\"Jira\",\"connectorIdentifierOptionName\":\"Issue Connector "
					+ "Identifier\",\"options\":{\"Issue Connector Identifier\":\"jira\",\"Account\":\"" + project
					+ "\"}}]}").statusCode());
			String configuration = "projects/" + project + "/configuration";
			// Reading the configuration twice must give the same body, so the snapshots cannot
			// differ because of how it is read.
			assertEquals(server.getAsAdmin(configuration).body(), server.getAsAdmin(configuration).body());
			String first = snapshot(project);
			String second = snapshot(project);
			assertEquals("[]", compare(second, first));
			// compare puts the remote argument into the form body, so the extra parameters make
			// the comparison fetch the first snapshot from this server's base URL, built by
			// removing "api/" from server.api, using the admin key as access token.
			assertEquals("[]", compare(second, first + "&remote-url=" + server.api.replace("api/", "")
					+ "&remote-user=admin&remote-access-token=" + server.adminKey));
		}
	}

	/** Creates a detailed snapshot of the project by its job and returns its id. */
	private String snapshot(String project) throws Exception {
		// detailed=true asks for a detailed snapshot, which the findings comparison needs.
		String id = post("instance-comparison/snapshots", "application/x-www-form-urlencoded",
				"project=" + project + "&detailed=true").body();
		ServerJobs.run(null, InstanceComparisonSnapshotCreationTrigger.class);
		return id;
	}

	/** Compares the local snapshot with the remote one and returns the results of the successful comparison. */
	private String compare(String local, String remote) throws Exception {
		// The local id goes in the path and the remote id goes in the form body, so swapping the
		// arguments swaps local and remote values in the results.
		HttpResponse<String> comparison = post("instance-comparison/snapshots/" + local + "/comparisons",
				"application/x-www-form-urlencoded", "remote-snapshot-id=" + remote);
		assertEquals(200, comparison.statusCode(), comparison.body());
		String path = "instance-comparison/snapshots/" + local + "/comparisons/" + comparison.body();
		HttpResponse<String> metadata = server.getAsAdmin(path);
		assertTrue(metadata.body().contains("\"status\":\"SUCCESS\""), metadata.body());
		return server.getAsAdmin(path + "/results").body();
	}

	/**
	 * POSTs a body with the given content type as admin and returns the response without checking
	 * its status.
	 */
	private HttpResponse<String> post(String path, String contentType, String body) throws Exception {
		return server.send(server.request(path).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)), admin);
	}
}
