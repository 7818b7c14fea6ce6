/*
 * Builds a local Git repository with two Java files and registers it on the running server as a
 * project whose analysis profile turns on the review rating. The project's jobs analyse it once,
 * before any test runs. Each test then posts a review status for its own file, runs the project's
 * jobs again so the status is applied, and reads the status back. One test posts through the
 * review status service and the other through the upload path outside the API. Using a separate
 * file per test keeps the two statuses apart on the shared project.
 */
package com.melnevo.service.reviews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * Review statuses of files of an analysed Git project whose profile switches on the review rating: uploaded through
 * the review status service or the older upload service, applied by the project's jobs and read back.
 */
class ElementReviewStatusTest {

	/**
	 * Static because the once-only setup and the static send helper both use it.
	 */
	private static RunningServer server;

	/**
	 * Runs once for the class, so the repository, credentials, profile and project are created a
	 * single time; send fails on any status of 300 or above, so each of these posts must succeed.
	 */
	@BeforeAll
	static void analyseProject() throws Exception {
		server = RunningServer.get();
		// Both files sit under src, so their paths become src/A.java and src/B.java, the paths the
		// tests address.
		Path directory = Files.createTempDirectory("reviews-git");
		// The initial branch is master to match the connector's Default branch name option below.
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src"));
			Files.writeString(directory.resolve("src/A.java"), "class A {\n}\n");
			Files.writeString(directory.resolve("src/B.java"), "class B {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").call();
		}
		send("PUT", "options/server/git.clone.directory",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("reviews-clones") + "\"}");
		// Credentials named reviews-git point at the repository by its file URI with an empty user
		// and password; the project's connector names them through its Account option.
		send("POST", "external-credentials", "{\"credentialsName\":\"reviews-git\",\"uri\":\"" + directory.toUri()
				+ "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}");
		// Copies the default Java profile, renames it to Reviews and puts a Code review group with
		// Review Rating set to true at the head of the Comprehensibility groups; if either text is
		// absent, replace leaves the body unchanged.
		send("POST", "analysis-profiles", server.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"Reviews\"").replace("\"Comprehensibility\","
						+ "\"groups\":[", "\"Comprehensibility\",\"groups\":[{\"name\":\"Code review\",\"options\":"
						+ "{\"Review Rating\":\"true\"}},"));
		send("POST", "projects", "{\"name\":\"Reviews\",\"publicIds\":[\"reviews\"],\"codeScopes\":[{\"name\":"
				+ "\"Default\",\"profile\":\"Reviews\"}],\"connectors\":[{\"type\":\"Git\","
				+ "\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector Identifier\":"
				+ "\"git\",\"Account\":\"reviews-git\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}]}");
		// Analyses the two files before any test sets a status on them.
		ServerWorker.runJobs("reviews", 500);
	}

	/** A status set through the review status service is applied by the upload jobs and read back with its user. */
	@Test
	void statusSetThroughServiceIsReadBack() throws Exception {
		// The file path is one encoded segment, with %2F standing for the slash in src/A.java.
		String path = "projects/reviews/src%2FA.java/review-status";
		send("POST", path, "{\"reviewStatus\":\"REVIEWED\"}");
		// Runs the jobs again so the posted status is applied before it is read.
		ServerWorker.runJobs("reviews", 100);
		HttpResponse<String> status = server.getAsAdmin(path);
		assertEquals(200, status.statusCode(), status.body());
		assertTrue(status.body().contains("\"status\":\"REVIEWED\"") && status.body().contains("\"admin\""),
				status.body());
	}

	/** A status uploaded through the older upload service is applied likewise. */
	@Test
	void statusUploadedThroughUploadServiceIsReadBack() throws Exception {
		// The upload path is derived from the API base by replacing its /api/ segment, and it
		// takes the file path with plain slashes; send builds the request directly from any path
		// that starts with http.
		send("POST", server.api.replace("/api/", "/p/reviews/element-review-upload/src/B.java"),
				"{\"reviewStatus\":\"REWORK\"}");
		ServerWorker.runJobs("reviews", 100);
		HttpResponse<String> status = server.getAsAdmin("projects/reviews/src%2FB.java/review-status");
		assertTrue(status.body().contains("\"status\":\"REWORK\""), status.body());
	}

	/**
	 * Sends a JSON body with any method as admin and fails the setup or test on a status of 300 or
	 * above, with the path and body in the message; any path not starting with http is resolved by
	 * server.request.
	 */
	private static void send(String method, String path, String json) throws Exception {
		HttpResponse<String> response = server.send((path.startsWith("http") ? HttpRequest.newBuilder(URI.create(path))
				: server.request(path)).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
		assertTrue(response.statusCode() < 300, path + ": " + response.body());
	}
}
