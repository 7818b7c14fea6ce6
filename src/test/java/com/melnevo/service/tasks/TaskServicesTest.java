/*
 * Creates a project and posts a task assigned to admin with status OPEN. It then checks that the
 * task appears in the project's task list and in the admin's tasks across projects, and that the
 * summary counts it as one open task.
 */
package com.melnevo.service.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Tasks of a project on the running server: created, listed, counted and shown among the assignee's tasks. */
class TaskServicesTest {

	private final RunningServer server = RunningServer.get();

	/**
	 * Credential of the admin user with the server's key, passed to each send.
	 */
	private final String admin = "admin:" + server.adminKey;

	/** A task assigned to the administrator is listed in the project, counted as open and listed across projects. */
	@Test
	void createdTaskIsListed() throws Exception {
		// The nanosecond suffix keeps the project name apart from other runs; the cross-project
		// list must contain this name.
		String project = "admin4-tasks-" + System.nanoTime();
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project
						+ "\",\"publicIds\":[\"" + project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":"
						+ "\"Default\",\"profile\":\"Java (default)\"}]}")), admin);
		assertEquals(201, created.statusCode(), created.body());

		HttpResponse<String> task = server.send(server.request("projects/" + project + "/tasks")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
						"{\"subject\":\"admin4 task\",\"assignee\":\"admin\",\"status\":\"OPEN\"}")), admin);
		// Creating a task answers 200, whereas creating the project answers 201.
		assertEquals(200, task.statusCode(), task.body());

		String tasks = server.getAsAdmin("projects/" + project + "/tasks").body();
		assertTrue(tasks.contains("\"subject\":\"admin4 task\""), tasks);
		String summary = server.getAsAdmin("projects/" + project + "/tasks/summary").body();
		// The project is new, so its single task makes the OPEN count exactly 1.
		assertTrue(summary.contains("\"OPEN\":1"), summary);
		String userTasks = server.getAsAdmin("tasks").body();
		assertTrue(userTasks.contains("\"subject\":\"admin4 task\""), userTasks);
		// The cross-project list must name the project the task belongs to.
		assertTrue(userTasks.contains(project), userTasks);
	}
}
