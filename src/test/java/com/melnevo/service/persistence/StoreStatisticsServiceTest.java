/*
 * Tests the running server's store statistics and store export and import endpoints, called as the
 * administrator. Each test first creates a project under a fresh name so the project-scoped
 * endpoints have a project to address. The export test runs once for the global storage and once
 * for the project, each into a new temporary folder, and then compares the export's report with
 * the import's report.
 */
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
		// The nanoTime suffix keeps the name distinct from projects made by other runs against the
		// same shared server.
		String project = "admin4-stores-" + System.nanoTime();
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project
						+ "\",\"publicIds\":[\"" + project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":"
						+ "\"Default\",\"profile\":\"Java (default)\"}]}")), "admin:" + server.adminKey);
		assertEquals(201, created.statusCode(), created.body());

		HttpResponse<String> global = server.getAsAdmin("store-size");
		assertEquals(200, global.statusCode(), global.body());
		assertTrue(global.body().startsWith("Name;Entries;Size;"), global.body());
		// The leading newline makes the store name match only at the start of a row, not inside
		// another row.
		assertTrue(global.body().contains("\nanalysis-profile-versions;"), global.body());
		HttpResponse<String> projectStores = server.getAsAdmin("projects/" + project + "/store-size");
		assertEquals(200, projectStores.statusCode(), projectStores.body());
		assertTrue(projectStores.body().contains("\nanalysis-progress;"), projectStores.body());
	}

	/** A store exported to a folder is read again by the import, globally and for a project. */
	@Test
	void storesAreExportedAndImported() throws Exception {
		String project = "admin-stores-" + System.nanoTime();
		assertEquals(201, server.send(server.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + project + "\",\"publicIds\":[\"" + project
						+ "\"],\"connectors\":[],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				"admin:" + server.adminKey).statusCode());
		// Each pair holds a path prefix and an extra query part; the empty prefix addresses the
		// global endpoints, whose export is limited to one store.
		for (String[] stores : new String[][] { { "", "&stores=analysis-profile-versions" },
				{ "projects/" + project + "/", "" } }) {
			String folder = java.nio.file.Files.createTempDirectory("admin-stores").toString();
			HttpResponse<String> exported = server.getAsAdmin(stores[0] + "store-export?store-directory=" + folder
					+ stores[1]);
			// The (?s) flag lets the pattern span lines, and [1-9]\d* requires at least one
			// written entry.
			assertTrue(exported.body().matches("(?s).*Wrote [1-9]\\d* entries.*"), exported.body());
			HttpResponse<String> imported = server.send(server.request(stores[0] + "store-import?store-directory="
					+ folder).POST(HttpRequest.BodyPublishers.noBody()), "admin:" + server.adminKey);
			for (String line : exported.body().split("\n")) {
				// Lines other than "Wrote" lines pass; a line such as "Wrote 3 entries" must
				// reappear as "Read 3 entries" in the import answer.
				assertTrue(!line.startsWith("Wrote") || imported.body().contains(line.replace("Wrote", "Read")),
						line + "\n" + imported.body());
			}
		}
	}
}
