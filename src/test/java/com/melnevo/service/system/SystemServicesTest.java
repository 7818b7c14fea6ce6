package com.melnevo.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

	/** The Prometheus metrics come in the text exposition format. */
	@Test
	void prometheusMetricsAnswer() throws Exception {
		HttpResponse<String> metrics = server.getAsAdmin("monitoring/prometheus");
		assertEquals(200, metrics.statusCode(), metrics.body());
		assertTrue(metrics.body().contains("# TYPE melnevo_critical_system_state gauge"), metrics.body());
	}
}
