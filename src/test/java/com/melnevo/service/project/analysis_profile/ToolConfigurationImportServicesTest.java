package com.melnevo.service.project.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The imports of abaplint and SwiftLint configuration files as analysis profiles, through the running server. */
class ToolConfigurationImportServicesTest {

	private static final RunningServer SERVER = RunningServer.get();

	/** An abaplint configuration with a syntax version is imported as a profile holding that version. */
	@Test
	void abapLintConfigurationIsImportedWithItsVersion() throws Exception {
		HttpResponse<String> imported = upload("import-abaplint-configuration", "configuration-files",
				"abaplint-import-test.json", "{\"syntax\": {\"version\": \"v755\"}, \"rules\": {\"keyword_case\": {}}}");
		assertEquals(200, imported.statusCode(), imported.body());
		String profile = SERVER.getAsAdmin("analysis-profiles/abaplint-import-test").body();
		assertTrue(profile.contains("\"abaplint default language\":\"v755\""), profile);
	}

	/** A SwiftLint configuration is imported as a profile; a broken one is refused. */
	@Test
	void swiftLintConfigurationIsImported() throws Exception {
		HttpResponse<String> imported = upload("import-swiftlint-configuration", "configuration",
				"swiftlint-import-test.yml", "disabled_rules:\n  - trailing_whitespace\n");
		assertEquals(200, imported.statusCode(), imported.body());
		assertEquals(200, SERVER.getAsAdmin("analysis-profiles/swiftlint-import-test").statusCode());
		assertEquals(400, upload("import-swiftlint-configuration", "configuration", "swiftlint-broken-test.yml",
				"disabled_rules: [trailing_whitespace\n").statusCode());
	}

	/** Posts the file as the multi-part form field of the import service. */
	private static HttpResponse<String> upload(String service, String field, String fileName, String content)
			throws Exception {
		String body = "--tool-import\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--tool-import--\r\n";
		return SERVER.send(SERVER.request(service).header("Content-Type", "multipart/form-data; boundary=tool-import")
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
