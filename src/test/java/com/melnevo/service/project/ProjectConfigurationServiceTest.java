package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.ServerWorker;

import tools.jackson.databind.node.ObjectNode;

/** Changing and deleting a project with a Git connector, through the running server, with the jobs this queues. */
class ProjectConfigurationServiceTest {

	/**
	 * A changed code scope (an excluded path) is stored and, asked for, re-analyses the project: the project is
	 * marked as re-analysing until the queued jobs ran, after which the commits are listed again.
	 */
	@Test
	void changedCodeScopeReanalysesProject() throws Exception {
		var repository = ProjectFixture.gitProject("config-update");
		ServerWorker.runJobs("config-update", 500);
		HttpResponse<String> read = ProjectFixture.send("GET", "projects/config-update/configuration", null);
		assertEquals(200, read.statusCode(), read.body());
		ObjectNode configuration = JsonUtils.deserializeFromJson(read.body(), ObjectNode.class);
		((ObjectNode) configuration.get("codeScopes").get(0)).putArray("pathExcludes").add("two.txt");

		HttpResponse<String> changed = ProjectFixture.send("PUT",
				"projects/config-update/configuration?reanalyze-if-required=true", configuration.toString());
		assertEquals(200, changed.statusCode(), changed.body());
		assertEquals("true", changed.body());
		assertTrue(project("config-update").contains("\"reanalyzing\":true"));
		assertEquals(1, ServerWorker.runJobs("config-update", 500));
		int jobs = ServerWorker.runJobs("config-update", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
		assertTrue(project("config-update").contains("\"reanalyzing\":false"));
		assertTrue(ProjectFixture.send("GET", "projects/config-update/configuration", null).body()
				.contains("\"two.txt\""));
		String log = ProjectFixture.send("GET", "projects/config-update/repository-logs", null).body();
		assertTrue(log.contains(repository.four().getName()), log);
	}

	/**
	 * A project created without branching configuration gets the default one, so its configuration read back is
	 * accepted: a new name is stored without re-analysis, a changed time span of a branch needs one and is stored once
	 * the request allows it.
	 */
	@Test
	void editsAreStoredUnlessReanalysisIsRequired() throws Exception {
		ProjectFixture.gitAccount("config-edit");
		assertEquals(201, ProjectFixture.send("POST", "projects", "{\"name\":\"config-edit\",\"publicIds\":"
				+ "[\"config-edit\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[" + ProjectFixture.gitConnector("config-edit") + "]}").statusCode());
		ObjectNode configuration = configuration();
		configuration.put("name", "Config Edited");
		assertEquals("false", edit(configuration, false));
		assertEquals("Config Edited", configuration().get("name").asString());

		((ObjectNode) configuration.get("branchingConfiguration").get("branchConfigurations").get(1)).put("timespan",
				"2 years");
		assertEquals("true", edit(configuration, false));
		assertFalse(configuration().toString().contains("2 years"));
		assertEquals("true", edit(configuration, true));
		assertTrue(configuration().toString().contains("2 years"));
	}

	/** A deleted project is gone once the deletion job queued for it ran. */
	@Test
	void deletedProjectIsRemovedByItsJob() throws Exception {
		ProjectFixture.gitProject("config-delete");
		assertEquals(204, ProjectFixture.send("DELETE", "projects/config-delete", null).statusCode());
		ServerWorker.runJobs("config-delete", 50);
		HttpResponse<String> read = ProjectFixture.send("GET", "projects/config-delete", null);
		assertEquals(404, read.statusCode(), read.body());
	}

	/** Reads the configuration of the project of the edit test. */
	private static ObjectNode configuration() throws Exception {
		HttpResponse<String> read = ProjectFixture.send("GET", "projects/config-edit/configuration", null);
		assertEquals(200, read.statusCode(), read.body());
		return JsonUtils.deserializeFromJson(read.body(), ObjectNode.class);
	}

	/** Puts the configuration of the project of the edit test; returns the answer (whether re-analysis is required). */
	private static String edit(ObjectNode configuration, boolean reanalyzeIfRequired) throws Exception {
		HttpResponse<String> edited = ProjectFixture.send("PUT",
				"projects/config-edit/configuration?reanalyze-if-required=" + reanalyzeIfRequired,
				configuration.toString());
		assertEquals(200, edited.statusCode(), edited.body());
		return edited.body();
	}

	private static String project(String id) throws Exception {
		HttpResponse<String> response = ProjectFixture.send("GET", "projects/" + id, null);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
