package com.melnevo.service.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The store statistics of the running server list the stores of the global and of a project's storage system. */
class StoreStatisticsServiceTest {

	private final RunningServer server = RunningServer.get();

	/** Both statistics are CSV tables with a line per store. */
	@Test
	void storeSizesListStores() throws Exception {
		String project = "admin4-stores-" + System.nanoTime();
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project
						+ "\",\"publicIds\":[\"" + project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":"
						+ "\"Default\",\"profile\":\"Java (default)\"}]}")), "admin:" + server.adminKey);
		assertEquals(201, created.statusCode(), created.body());

		HttpResponse<String> global = server.getAsAdmin("store-size");
		assertEquals(200, global.statusCode(), global.body());
		assertTrue(global.body().startsWith("Name;Entries;Size;"), global.body());
		assertTrue(global.body().contains("\nanalysis-profile-versions;"), global.body());
		HttpResponse<String> projectStores = server.getAsAdmin("projects/" + project + "/store-size");
		assertEquals(200, projectStores.statusCode(), projectStores.body());
		assertTrue(projectStores.body().contains("\nanalysis-progress;"), projectStores.body());
	}
}
