/*
 * Creates a dashboard through the API, reads it back, finds it in the listing, and checks that a
 * create request carrying its own id is refused.
 */
package com.melnevo.service.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Dashboards through the running server's {@link DashboardService}. */
class DashboardServiceTest {

	/** A created dashboard is read back with its descriptor and is listed; a client-given ID is refused. */
	@Test
	void dashboardIsStoredAndReadBack() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		// The create answer is the new dashboard's id as a JSON string.
		HttpResponse<String> created = server.send(server.request("dashboards").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString(
						"{\"name\":\"reports3-dashboard\",\"comment\":\"\",\"descriptor\":{\"widgets\":[{\"type\":\"text\"}]}}")), admin);
		assertEquals(200, created.statusCode(), created.body());
		// Strips the JSON quotes to get the bare id for the URL.
		String id = created.body().replace("\"", "");

		HttpResponse<String> read = server.getAsAdmin("dashboards/" + id);
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"name\":\"reports3-dashboard\""), read.body());
		assertTrue(read.body().contains("\"widgets\":[{\"type\":\"text\"}]"), read.body());
		// The listing must contain the new dashboard's id field.
		assertTrue(server.getAsAdmin("dashboards").body().contains("\"id\":\"" + id + "\""));

		// A create body that reuses the existing id gives 400, so ids come only from the server.
		assertEquals(400, server.send(server.request("dashboards").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"id\":\"" + id + "\",\"name\":\"x\",\"comment\":\"\",\"descriptor\":{}}")), admin)
				.statusCode());
	}
}
