package com.melnevo.service.project.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The languages of the analysis configuration, asked through the running server. */
class ConfigurationLanguagesServiceTest {

	/** The Java profile configures Java; all supported languages include it and more. */
	@Test
	void languagesOfProfileAndServerAreListed() throws Exception {
		String profile = get("config-languages/analysis-profile/Java%20(default)");
		assertTrue(profile.contains("{\"language\":\"JAVA\",\"name\":\"Java\"}"), profile);
		String all = get("config-languages");
		assertTrue(all.contains("\"JAVA\"") && all.length() > profile.length(), all);
	}

	private static String get(String path) throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> response = server.send(server.request(path).header("Accept", "application/json"),
				"admin:" + server.adminKey);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
