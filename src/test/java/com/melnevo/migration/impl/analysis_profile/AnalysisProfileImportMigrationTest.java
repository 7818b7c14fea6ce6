package com.melnevo.migration.impl.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Analysis profiles exported in an older file version are migrated when imported into the running server. */
class AnalysisProfileImportMigrationTest {

	private final RunningServer server = RunningServer.get();

	/**
	 * Every default profile, written as version 232 (older ones need the check table of the 232 migrator, which is
	 * missing), runs through the migrators 233 to 235 on import and reads back under its new name.
	 */
	@Test
	void defaultProfilesOfVersion232AreImported() throws Exception {
		List<String> failures = new ArrayList<>();
		for (String name : server.getAsAdmin("analysis-profiles").body().replaceAll("[\\[\\]\"]", "").split(",")) {
			String exported = server.getAsAdmin(path(name) + "/export").body();
			String renamed = name + " v232";
			String old = exported.replaceFirst("ANALYSIS_PROFILE_VERSION_\\d+", "ANALYSIS_PROFILE_VERSION_232")
					.replace("\"name\":\"" + name + "\"", "\"name\":\"" + renamed + "\"");
			HttpResponse<String> imported = importProfile(old);
			if (imported.statusCode() != 204) {
				failures.add(name + ": " + imported.statusCode() + " " + imported.body());
				continue;
			}
			String readBack = server.getAsAdmin(path(renamed)).body();
			assertTrue(readBack.contains("\"name\":\"" + renamed + "\""), readBack);
		}
		assertEquals(List.of(), failures);
	}

	private static String path(String profileName) {
		return "analysis-profiles/" + URLEncoder.encode(profileName, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private HttpResponse<String> importProfile(String json) throws Exception {
		String boundary = "migr-" + System.nanoTime();
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"analysis-profile\"; filename=\"p.json\""
				+ "\r\nContent-Type: application/json\r\n\r\n" + json + "\r\n--" + boundary + "--\r\n";
		return server.send(server.request("analysis-profiles/import")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + server.adminKey);
	}
}
