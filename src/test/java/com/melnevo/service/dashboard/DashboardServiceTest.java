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
		HttpResponse<String> created = server.send(server.request("dashboards").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString(
						"{\"name\":\"reports3-dashboard\",\"comment\":\"\",\"descriptor\":{\"widgets\":[{\"type\":\"text\"}]}}")), admin);
		assertEquals(200, created.statusCode(), created.body());
		String id = created.body().replace("\"", "");

		HttpResponse<String> read = server.getAsAdmin("dashboards/" + id);
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"name\":\"reports3-dashboard\""), read.body());
		assertTrue(read.body().contains("\"widgets\":[{\"type\":\"text\"}]"), read.body());
		assertTrue(server.getAsAdmin("dashboards").body().contains("\"id\":\"" + id + "\""));

		assertEquals(400, server.send(server.request("dashboards").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"id\":\"" + id + "\",\"name\":\"x\",\"comment\":\"\",\"descriptor\":{}}")), admin)
				.statusCode());
	}

	/**
	 * A file of descriptor version 29 already carries the summary settings of the issue treemap, so its import keeps
	 * them and only drops "Show actions"; a file of version 28 gets both steps.
	 */
	@Test
	void olderDashboardFilesAreMigratedOnImport() throws Exception {
		RunningServer server = RunningServer.get();
		assertEquals("[{\"widget-id\":\"issue-treemap\",\"Show summary\":false,\"Summary type\":\"THRESHOLD_BASED\","
				+ "\"Violation threshold\":5}]", importedWidgets(server, "DASHBOARD_DESCRIPTOR_VERSION_29",
						"{\"widget-id\":\"issue-treemap\",\"Show summary\":false,\"Summary type\":\"THRESHOLD_BASED\","
								+ "\"Violation threshold\":5,\"Show actions\":true}"));
		assertEquals("[{\"widget-id\":\"issue-treemap\",\"Show summary\":false,\"Summary type\":\"AVERAGE_BASED\","
				+ "\"Violation threshold\":1}]", importedWidgets(server, "DASHBOARD_DESCRIPTOR_VERSION_28",
						"{\"widget-id\":\"issue-treemap\",\"Show weighted averages\":false,\"Show actions\":true}"));
	}

	/** Imports a dashboard file of the given version with the given widget and returns the stored widgets. */
	private static String importedWidgets(RunningServer server, String version, String widget) throws Exception {
		String file = "{\"version\":\"" + version + "\",\"type\":\"com.melnevo.index.dashboard.DashboardDescriptor\","
				+ "\"payload\":{\"comment\":\"\",\"descriptor\":{\"widgets\":[" + widget + "]},\"name\":\"import-"
				+ version + "\"}}";
		String boundary = "dashboard-" + System.nanoTime();
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"dashboard\"; filename=\"d.tsdashboard\""
				+ "\r\n\r\n" + file + "\r\n--" + boundary + "--\r\n";
		HttpResponse<String> imported = server.send(server.request("dashboards/import")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofString(body)), "admin:" + server.adminKey);
		assertEquals(200, imported.statusCode(), imported.body());
		String read = server.getAsAdmin("dashboards/" + imported.body().replaceAll("[\\[\\]\"]", "")).body();
		return read.substring(read.indexOf("\"widgets\":") + "\"widgets\":".length(), read.indexOf("]}") + 1);
	}
}
