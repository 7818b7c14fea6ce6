/*
 * Checks that a project with two Git connectors on two local repositories keeps each connector's
 * files under that connector's identifier and reports a status for each connector. For each name
 * the test builds a repository, registers a credential and appends a connector to one JSON array.
 * It then sets the server's clone directory, creates the project from that array, runs its jobs,
 * downloads each file and reads the connector statuses. It also checks that asking for the
 * statuses of an unknown project is answered with 404.
 */
package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** A project with two Git connectors: each connector's files lie under its identifier, each has its status. */
class TwoGitConnectorsTest {

	/**
	 * Both repositories hold "src/A.java"; they are served as "front/src/A.java" and "back/src/A.java", and both
	 * connectors' statuses are healthy.
	 */
	@Test
	void filesOfEachConnectorAreUnderItsIdentifier() throws Exception {
		RunningServer server = RunningServer.get();
		StringBuilder connectors = new StringBuilder();
		// Each name gets its own temporary repository, credential and connector, so both
		// repositories can hold the same path src/A.java.
		for (String name : new String[] { "front", "back" }) {
			Path directory = Files.createTempDirectory("two-git-" + name);
			try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
				Files.createDirectories(directory.resolve("src"));
				// The class body carries the line "// front" or "// back", and only that line
				// tells the two files apart in the download check below.
				Files.writeString(directory.resolve("src/A.java"), "public class A {\n\t// " + name + "\n}\n");
				// The pattern "." stages the whole working tree, which here is only src/A.java.
				git.add().addFilepattern(".").call();
				git.commit().setMessage(name).call();
			}
			// The credential points at the repository's file URI, with an empty user name and
			// password. Its name "two-git-<name>" is what the connector's Account option refers
			// to.
			assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"two-git-" + name
					+ "\",\"uri\":\"" + directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
					+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
			// A comma goes before every connector except the first, so after both names the
			// builder holds "{...},{...}", ready to sit inside the project's JSON array.
			connectors.append(connectors.isEmpty() ? "" : ",").append("{\"type\":\"Git\","
					+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":\""
					+ name + "\",\"Account\":\"two-git-" + name + "\","
					+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}}");
		}
		// A fresh temporary clone directory is set as a server option before the project is
		// created and its jobs fetch the repositories.
		assertEquals(204, server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("two-git-clones") + "\"}")),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> created = post(server, "projects", "{\"name\":\"Two Git\",\"publicIds\":[\"two-git\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":["
				+ connectors + "]}");
		assertEquals(201, created.statusCode(), created.body());
		// At least one job must run, and the count must stay below the limit of 1000 passed to
		// runJobs, so reaching the limit fails the test.
		int jobs = ServerWorker.runJobs("two-git", 1000);
		assertTrue(jobs > 0 && jobs < 1000, "jobs run: " + jobs);

		for (String name : new String[] { "front", "back" }) {
			// The download path is the connector identifier followed by the file's path in its
			// repository, for example "front/src/A.java".
			HttpResponse<String> source = server.getAsAdmin("projects/two-git/source-code-download/" + name + "/src/A.java");
			assertEquals(200, source.statusCode(), source.body());
			assertTrue(source.body().contains("// " + name), source.body());
		}
		String statuses = server.getAsAdmin("projects/two-git/connector-statuses").body();
		// The check matches exact JSON text, so it depends on connectorIdentifier coming directly
		// before status in each entry.
		assertTrue(statuses.contains("\"connectorIdentifier\":\"front\",\"status\":\"HEALTHY\"")
				&& statuses.contains("\"connectorIdentifier\":\"back\",\"status\":\"HEALTHY\""), statuses);
		HttpResponse<String> unknown = server.getAsAdmin("projects/no-such-project/connector-statuses");
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("Could not find a project with ID no-such-project"), unknown.body());
	}

	/**
	 * Sends the JSON body as administrator, authenticating with the server's admin key.
	 */
	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
