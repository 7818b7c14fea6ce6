package com.melnevo.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The debug views of the running server (thread dump, performance CSVs, a project's triggers and scheduler) answer an
 * administrator with their content type.
 */
class DebugViewsTest {

	private final RunningServer server = RunningServer.get();

	/** Each view answers 200 with its content type and starts (or for JSON contains) its expected content. */
	@Test
	void debugViewsAnswer() throws Exception {
		String project = "admin4-debug-" + System.nanoTime();
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project
						+ "\",\"publicIds\":[\"" + project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":"
						+ "\"Default\",\"profile\":\"Java (default)\"}]}")), "admin:" + server.adminKey);
		assertEquals(201, created.statusCode(), created.body());

		String triggers = "projects/" + project + "/triggers/debug";
		Map<String, String[]> views = Map.of("system/debug/thread-dump", new String[] { "text/plain", "Thread[" },
				"system/performance/debug/job-performance.csv", new String[] { "text/csv", "NAME;FREQUENCY;" },
				"system/performance/debug/trigger/aggregate.csv", new String[] { "text/csv", "Project;State;Trigger;" },
				"system/performance/debug/trigger/details.csv", new String[] { "text/csv", "Project;State;Trigger;" },
				"system/performance/debug/state-changes.csv", new String[] { "text/csv", "Project;State;Timestamp" },
				"system/performance/debug/store-details.csv", new String[] { "text/csv", "Project;State;Trigger;" },
				triggers, new String[] { "application/json", "\"com.melnevo.index.report.AnalysisReportIntegrator\"" },
				triggers + "/graph/dot", new String[] { "text/plain", "digraph {" },
				triggers + "/graph-json", new String[] { "application/json", "\"id\":\"AnalysisReportIntegrator\"" },
				"projects/" + project + "/scheduler/debug/status", new String[] { "text/plain", "Assigned Jobs:" });
		for (Map.Entry<String, String[]> view : views.entrySet()) {
			// asked for its type: the thread dump answers */* as text or as HTML, whichever method Jersey finds first
			HttpResponse<String> response = server.send(server.request(view.getKey()).header("Accept",
					view.getValue()[0]), "admin:" + server.adminKey);
			assertEquals(200, response.statusCode(), view.getKey() + ": " + response.body());
			String contentType = response.headers().firstValue("Content-Type").orElse("");
			assertTrue(contentType.startsWith(view.getValue()[0]), view.getKey() + ": " + contentType);
			String expected = view.getValue()[1];
			assertTrue(contentType.startsWith("application/json") ? response.body().contains(expected)
					: response.body().startsWith(expected), view.getKey() + ": " + response.body());
		}
		// the triggers reached from the report integrator, and those that reach it (none but itself)
		String slice = "projects/" + project + "/debug/trigger-graph-slice?slice-nodes="
				+ "com.melnevo.index.report.AnalysisReportIntegrator&forward-slice=";
		assertTrue(server.getAsAdmin(slice + "true").body()
				.contains("\"com.melnevo.index.report.AnalysisReportPersister\""));
		assertEquals(1, server.getAsAdmin(slice + "false").body().split("shape=ellipse").length - 1);
	}

	/** After a project's jobs ran, the aggregate performance CSV lists them, a column per header field. */
	@Test
	void performanceAggregatesListJobsRun() throws Exception {
		String project = "admin-performance-" + System.nanoTime();
		assertEquals(201, server.send(server.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project + "\",\"publicIds\":[\"" + project
						+ "\"],\"connectors\":[],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				"admin:" + server.adminKey).statusCode());
		assertTrue(ServerWorker.runJobs(project, 200) > 0);
		String[] lines = server.getAsAdmin("system/performance/debug/trigger/aggregate.csv").body().split("\n");
		assertTrue(lines[0].contains(";Section Name;Sum: Section Time (sec);"), lines[0]);
		assertTrue(java.util.Arrays.stream(lines).anyMatch(line -> line.startsWith(project + ";")), lines[0]);
	}

	/** A throttle for a path pattern slows the requests of those paths only, until it is deleted. */
	@Test
	void throttleSlowsMatchingRequestsUntilDeleted() throws Exception {
		String path = "users/throttled-" + System.nanoTime();
		assertEquals(204, server.send(server.request("debug/throttle?uri-pattern=" + path + "&throttle-duration=PT1.5S")
				.PUT(HttpRequest.BodyPublishers.noBody()), "admin:" + server.adminKey).statusCode());
		assertTrue(timeOfRequest(path) >= 1500);
		assertTrue(timeOfRequest("users/admin") < 1500);
		assertEquals(204, server.send(server.request("debug/throttle").DELETE(), "admin:" + server.adminKey)
				.statusCode());
		assertTrue(timeOfRequest(path) < 1500);
	}

	/** Returns the milliseconds that a GET of the path below the API took. */
	private long timeOfRequest(String path) throws Exception {
		long start = System.nanoTime();
		server.getAsAdmin(path);
		return (System.nanoTime() - start) / 1_000_000;
	}
}
