package com.melnevo.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The system services of the running server answer an administrator. */
class SystemServicesTest {

	private final RunningServer server = RunningServer.get();

	/** System info describes the Java VM the server runs in. */
	@Test
	void systemInfoAnswers() throws Exception {
		HttpResponse<String> info = server.getAsAdmin("system-info");
		assertEquals(200, info.statusCode(), info.body());
		assertTrue(info.body().contains("\"caption\":\"Java VM\""), info.body());
	}

	/** The service log lists the requests the server answered. */
	@Test
	void serviceLogListsRequests() throws Exception {
		server.getAsAdmin("system-info");
		HttpResponse<String> log = server.getAsAdmin("logs/service");
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains("\"type\":\"ShortServiceLog\""), log.body());
	}

	/** The Prometheus metrics come in the text exposition format, with the metrics of each project. */
	@Test
	void prometheusMetricsAnswer() throws Exception {
		String project = "admin-metrics-" + System.nanoTime();
		assertEquals(201, server.send(server.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project + "\",\"publicIds\":[\"" + project
						+ "\"],\"connectors\":[],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				"admin:" + server.adminKey).statusCode());
		HttpResponse<String> metrics = server.getAsAdmin("monitoring/prometheus");
		assertEquals(200, metrics.statusCode(), metrics.body());
		assertTrue(metrics.body().contains("# TYPE melnevo_critical_system_state gauge"), metrics.body());
		assertTrue(metrics.body().contains("project=\"" + project + "\""), metrics.body());
	}

	/** The probes answer without login once the server has started. */
	@Test
	void probesAnswer() throws Exception {
		for (String probe : new String[] { "startup", "readiness", "liveness" }) {
			HttpResponse<String> response = server.send(server.request("probes/" + probe), null);
			assertEquals(200, response.statusCode(), probe + ": " + response.body());
		}
	}

	/** The scheduler control offers its page and takes the reload command, but no missing command. */
	@Test
	void schedulerControlReloads() throws Exception {
		assertTrue(server.getAsAdmin("scheduler").body().contains("<form"));
		for (String[] command : new String[][] { { "command=RELOAD", "204" }, { "", "400" } }) {
			assertEquals(Integer.parseInt(command[1]), server.send(server.request("scheduler").header("Content-Type",
					"application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(command[0])),
					"admin:" + server.adminKey).statusCode());
		}
	}
}
