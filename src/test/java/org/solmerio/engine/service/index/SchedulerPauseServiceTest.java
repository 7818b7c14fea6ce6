package org.solmerio.engine.service.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Pausing the scheduler of the running server. */
class SchedulerPauseServiceTest {

	private final RunningServer server = RunningServer.get();

	/** A paused scheduler shows in its status; it is resumed afterwards for the other tests. */
	@Test
	void pauseShowsInStatus() throws Exception {
		try {
			assertEquals(204, setMode("PAUSED"));
			String status = server.getAsAdmin("scheduler/mode").body();
			assertTrue(status.contains("\"schedulingMode\":\"PAUSED\""), status);
		} finally {
			assertEquals(204, setMode("ALL"));
		}
		assertTrue(server.getAsAdmin("scheduler/mode").body().contains("\"schedulingMode\":\"ALL\""));
	}

	private int setMode(String mode) throws Exception {
		return server.send(server.request("scheduler/mode").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString('"' + mode + '"')), "admin:" + server.adminKey).statusCode();
	}
}
