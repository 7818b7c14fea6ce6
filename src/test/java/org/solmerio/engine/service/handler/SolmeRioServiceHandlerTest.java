package org.solmerio.engine.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** The services of the older service framework answer through the running server. */
class SolmeRioServiceHandlerTest {

	/**
	 * On an analysed Git project, project services answer under {@code p/<project>/<id>} and global ones under
	 * {@code <id>}; a service's own method check answers 405, its licence check 403.
	 */
	@Test
	void olderServicesAnswerForAnalysedProject() throws Exception {
		RunningServer server = RunningServer.get();
		AnalyzedProject.create("older-git", "older@example.com");
		assertTrue(ServerWorker.runJobs("older-git", 500) > 0);

		HttpResponse<String> completions = get(server, "p/older-git/issue-query-ac?token=assignee%3Dc");
		assertEquals(200, completions.statusCode(), completions.body());
		assertTrue(completions.body().contains("currentUser()"), completions.body());
		HttpResponse<String> groups = get(server, "language-analysis-groups?language=JAVA");
		assertEquals(200, groups.statusCode(), groups.body());
		assertTrue(groups.body().startsWith("["), groups.body());
		assertEquals(405, server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "")
				+ "p/older-git/task-tags")).DELETE(), "admin:" + server.adminKey).statusCode());
		assertEquals(403, get(server, "p/older-git/external-x-clones").statusCode());
	}

	/** The store export writes the chosen global store into the directory that follows the service id. */
	@Test
	void storeExportWritesStoreIntoDirectory() throws Exception {
		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory("older-export");
		HttpResponse<String> export = get(server, "store-export/" + directory + "?store=users");
		assertEquals(200, export.statusCode(), export.body());
		assertTrue(Files.size(directory.resolve("users")) > 0, export.body());
	}

	/**
	 * Services marked anonymous answer a browser without a login (the style sheet; the scripts, with a script they do
	 * not know); another service sends it to the login page.
	 */
	@Test
	void anonymousServicesAnswerWithoutLogin() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> css = withoutLogin(server, "melnevo_0.css");
		assertEquals(200, css.statusCode(), css.body());
		HttpResponse<String> script = withoutLogin(server, "javascripts/none_0.js");
		assertEquals(400, script.statusCode(), script.body());
		assertTrue(script.body().contains("JavaScript not found: none_0.js"), script.body());
		HttpResponse<String> groups = withoutLogin(server, "language-analysis-groups?language=JAVA");
		assertEquals(303, groups.statusCode(), groups.body());
		assertTrue(groups.headers().firstValue("Location").orElseThrow().contains("login?target="));
	}

	private static HttpResponse<String> withoutLogin(RunningServer server, String path) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "") + path))
				.header("Accept", "text/html"), null);
	}

	private static HttpResponse<String> get(RunningServer server, String path) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "") + path))
				.header("Accept", "application/json"), "admin:" + server.adminKey);
	}
}
