/*
 * Checks that a project with a Git connector and a problem connector on a local server, which also
 * issues the authentication tokens, is refused while the application password is wrong and, with
 * the right one, imports only the problems its saved query selects. Everything happens in
 * problemsOfSavedQueryAreImported: it seeds the server's directory, points the production URLs at
 * it through system properties, sets server options and posts the same project JSON twice. The
 * static radar field lets stopRadar close the server after the test, and send wraps each admin
 * request with an explicit HTTP method.
 */
package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.radar.LocalRadarServer;

/**
 * A project with a Git and a Radar connector on the Radar stand-in, which also hands out the A3 tokens: the saved query
 * selects two of its three problems. A wrong application password of the IdMS identification is refused; with the
 * right one the project's jobs import the two problems, which the issue query lists.
 */
class RadarProjectJobsTest {

	private static LocalRadarServer radar;

	@AfterAll
	static void stopRadar() {
		radar.close();
	}

	/** The project is refused while the application password is wrong, then imports the problems of the query. */
	@Test
	void problemsOfSavedQueryAreImported() throws Exception {
		// Dates lie a minute in the past and are formatted with the client's own date formatter in
		// UTC.
		String date = RadarClient.RADAR_DATE_FORMATTER.format(Instant.now().minusSeconds(60).atZone(ZoneOffset.UTC));
		Path problems = Files.createTempDirectory("radar");
		// Saved query 77, the ID the connector's query option names, selects components Settings
		// and About: problems 501 and 502 match, 503 in Kernel does not.
		Files.writeString(problems.resolve("query-77.json"), "{\"name\":\"App\",\"query\":{\"component\":{\"name\":"
				+ "{\"any\":[\"Settings\",\"About\"]}}}}");
		Files.writeString(problems.resolve("501.json"), problem(501, "Settings crash", "Settings", date));
		Files.writeString(problems.resolve("502.json"), problem(502, "About box typo", "About", date));
		Files.writeString(problems.resolve("503.json"), problem(503, "Kernel panic", "Kernel", date));
		// The credential pair holds application id 4711, the id setApplicationPassword sends,
		// together with the right password.
		radar = LocalRadarServer.start(0, "4711:app-secret", problems);
		// Both URLs are set before the project is posted, since the refused creation below already
		// depends on a token request.
		System.setProperty("com.melnevo.apple.production.idms-url", radar.getIdmsUrl());
		System.setProperty("com.melnevo.apple.production.radar-url", radar.getRadarUrl());

		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory("radar-git");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve("Settings.java"), "public class Settings {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("settings").call();
		}
		assertEquals(204, send(server, "PUT", "options/server/git.clone.directory", "{\"cloneDirectory\":\""
				+ Files.createTempDirectory("radar-clones") + "\"}").statusCode());
		assertEquals(204, send(server, "POST", "external-credentials", "{\"credentialsName\":\"radar-git\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		// The option id is URL-encoded, %2F standing for /; its context radar is the value the
		// connector's A3 option identifier refers to.
		assertEquals(204, send(server, "PUT", "options/server/apple.idms.a3.auth%2Fradar", "{\"context\":\"radar\","
				+ "\"otherApplicationId\":99,\"personId\":\"123\"}").statusCode());
		String project = "{\"name\":\"Radar\",\"publicIds\":[\"radar-project\"],\"codeScopes\":[{\"name\":\"Default\","
				+ "\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":"
				+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"radar-git\","
				+ "\"Included file names\":\"**.java\",\"Default branch name\":\"master\"}},{\"type\":\"Radar\","
				+ "\"connectorIdentifierOptionName\":\"Issue Connector Identifier\",\"options\":{\"Issue Connector "
				+ "Identifier\":\"radar\",\"Radar Query ID\":\"77\",\"Apple A3 Option Identifier\":\"radar\"}}]}";

		// First attempt with a wrong password: the token request fails and project creation
		// answers 400.
		assertEquals(204, setApplicationPassword(server, "wrong").statusCode());
		HttpResponse<String> refused = send(server, "POST", "projects", project);
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Radar authentication token request failed."), refused.body());

		// With the right password the same JSON is accepted with 201.
		assertEquals(204, setApplicationPassword(server, "app-secret").statusCode());
		HttpResponse<String> created = send(server, "POST", "projects", project);
		assertEquals(201, created.statusCode(), created.body());
		// Cap 500; the count must be above zero and below the cap.
		int jobs = ServerWorker.runJobs("radar-project", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
		HttpResponse<String> issues = server.getAsAdmin("projects/radar-project/issue-query?query=");
		assertEquals(200, issues.statusCode(), issues.body());
		// resultSize 2: problem 503 lies outside the saved query.
		assertTrue(issues.body().contains("\"resultSize\":2") && issues.body().contains("Settings crash")
				&& issues.body().contains("About box typo"), issues.body());
	}

	/** A problem in Radar's JSON form, created and last modified at the date, in the given component. */
	private static String problem(long id, String title, String component, String date) {
		// One user object serves as originator, description author and history author.
		String user = "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"ann@example.com\"}";
		// The component's id reuses the problem id.
		String componentJson = "{\"id\":" + id + ",\"name\":\"" + component + "\",\"version\":\"1.0\"}";
		return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"description\":[{\"addedAt\":\"" + date + "\","
				+ "\"addedBy\":" + user + ",\"text\":\"" + title + "\"}],\"originator\":" + user + ",\"createdAt\":\""
				+ date + "\",\"lastModifiedAt\":\"" + date + "\",\"component\":" + componentJson + ",\"history\":[{"
				+ "\"changedAt\":\"" + date + "\",\"changedBy\":" + user + ",\"assignee\":null,\"changedState\":"
				+ "\"Analyze\",\"component\":" + componentJson + "}],\"keywords\":[],\"relatedProblems\":[]}";
	}

	private static HttpResponse<String> setApplicationPassword(RunningServer server, String password)
			throws Exception {
		// Only the admin password varies between calls; the application id stays 4711.
		return send(server, "PUT", "options/server/apple.idms.application.identification",
				"{\"productionApplicationId\":4711,\"productionApplicationAdminPassword\":\"" + password + "\"}");
	}

	private static HttpResponse<String> send(RunningServer server, String method, String path, String json)
			throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json").method(method,
				HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
