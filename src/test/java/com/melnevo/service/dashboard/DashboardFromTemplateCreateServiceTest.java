package com.melnevo.service.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Dashboards created from the default templates through the running server's {@link DashboardFromTemplateCreateService}. */
class DashboardFromTemplateCreateServiceTest {

	/**
	 * A dashboard created from the default "Overview Dashboard" template for a project has the project and path in
	 * its widgets and names the template in its comment; an unknown template is not found.
	 */
	@Test
	void dashboardIsCreatedFromTemplate() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		HttpResponse<String> project = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString("{\"name\":\"reports4-template\",\"publicIds\":"
						+ "[\"reports4-template\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				admin);
		assertEquals(201, project.statusCode(), project.body());

		HttpResponse<String> created = create(server, "0c6b1d6e-0d7e-4d0c-9a4e-6f1f0b7a0001");
		assertEquals(200, created.statusCode(), created.body());
		String dashboard = server.getAsAdmin("dashboards/" + created.body().replace("\"", "")).body();
		assertTrue(dashboard.contains("\"name\":\"reports4-board\""), dashboard);
		assertTrue(dashboard.contains("Created from template 'Overview Dashboard'"), dashboard);
		assertTrue(dashboard.contains("{\"project\":\"reports4-template\",\"path\":\"src\"}"), dashboard);

		assertEquals(404, create(server, "0c6b1d6e-0d7e-4d0c-9a4e-6f1f0b7a0999").statusCode());
	}

	private static HttpResponse<String> create(RunningServer server, String template) throws Exception {
		return server.send(server.request("dashboards/from-template?template=" + template
				+ "&project=reports4-template&dashboard-name=reports4-board&path=src").POST(BodyPublishers.noBody()),
				"admin:" + server.adminKey);
	}
}
