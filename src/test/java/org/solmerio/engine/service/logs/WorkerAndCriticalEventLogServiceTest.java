package org.solmerio.engine.service.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The worker log and the critical-event log of the running server answer an administrator. */
class WorkerAndCriticalEventLogServiceTest {

	private final RunningServer server = RunningServer.get();

	/** Both logs list their entries, and the worker log counts its entries per project. */
	@Test
	void logsAnswer() throws Exception {
		for (String log : new String[] { "logs/worker", "logs/critical-events" }) {
			HttpResponse<String> entries = server.getAsAdmin(log);
			assertEquals(200, entries.statusCode(), entries.body());
			assertTrue(entries.body().contains("\"logEntries\":["), entries.body());
		}
		HttpResponse<String> frequencies = server.getAsAdmin("logs/worker/frequencies");
		assertEquals(200, frequencies.statusCode(), frequencies.body());
		assertTrue(frequencies.body().contains("\"project\":\"##maintenance##\""), frequencies.body());
	}
}
