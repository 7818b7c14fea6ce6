package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Creates projects through the legacy {@code create-project} path of the running server. */
class LegacyProjectCreationServiceTest {

	/**
	 * A project with an analysis profile that does not exist is refused with the validation message and not created;
	 * one with an existing profile is created.
	 */
	@Test
	void legacyCreationReportsRefusedProject() throws Exception {
		String project = "legacy-create-" + System.nanoTime();
		HttpResponse<String> refused = createProject(project, "No such profile");
		assertEquals("{\"message\":\"no analysis profile found for code scope 'Default'\",\"reAnalysisIsRequired\":false}",
				refused.body());
		assertEquals(404, ProjectFixture.send("GET", "projects/" + project, null).statusCode());

		HttpResponse<String> created = createProject(project, "Java (default)");
		assertEquals("{\"message\":\"success\",\"reAnalysisIsRequired\":true}", created.body());
		assertEquals(200, ProjectFixture.send("GET", "projects/" + project, null).statusCode());
		assertEquals(204, ProjectFixture.send("DELETE", "projects/" + project, null).statusCode());
	}

	/** PUTs the legacy configuration of a project without connectors as the administrator. */
	private static HttpResponse<String> createProject(String project, String profile) throws Exception {
		RunningServer server = RunningServer.get();
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "create-project")))
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"name\":\""
						+ project + "\",\"id\":\"" + project + "\",\"profile\":\"" + profile + "\",\"connectors\":[]}")),
				"admin:" + server.adminKey);
	}
}
