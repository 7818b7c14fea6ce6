/*
 * Creates the project options-test and checks its option services over HTTP, all as admin except
 * the final permission checks. The checks cover listing defaults, writing options and reading them
 * back, and the effect of two options on other services (the ServiceNow export info and the report
 * upload). It also checks that bad requests are refused. Near the end it creates a user with only
 * the Observer role, who may read an option but not change it.
 */
package org.solmerio.engine.service.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The project option services, called through the running server. */
class ProjectOptionServiceTest {

	/**
	 * Obtained once at class initialisation and shared by the test and the `send` helper.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * Basic credentials "admin:<key>", as `RunningServer.send` takes them.
	 */
	private static final String ADMIN = "admin:" + SERVER.adminKey;

	/**
	 * A new project's options are listed with their defaults; the ServiceNow export switched on is read back and
	 * offered for export, a maximum upload age of one day refuses a report of an older commit, and an unknown option,
	 * an invalid value and an editor without the permission are refused.
	 */
	@Test
	void optionsAreListedEditedAndRefused() throws Exception {
		assertEquals(201, send("projects", "POST", "{\"name\":\"options-test\",\"publicIds\":[\"options-test\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}", ADMIN).statusCode());
		String options = SERVER.getAsAdmin("projects/options-test/options").body();
		assertTrue(options.contains("\"portfolio.entry/Default\"") && options.contains("\"upload.max-age\""), options);

		assertEquals(204, send("projects/options-test/options/servicenow.vulnerabilities.export", "PUT",
				"{\"enableVulnerabilitiesExport\":true,\"serviceNowExportProjectId\":\"shop\"}", ADMIN).statusCode());
		assertTrue(SERVER.getAsAdmin("projects/options-test/options/servicenow.vulnerabilities.export").body()
				.contains("\"enableVulnerabilitiesExport\":true"));
		// Setting the export option on the project is enough for the global export info to list
		// it.
		assertTrue(SERVER.getAsAdmin("service-now/export-info").body().contains("\"options-test\""));

		assertEquals(204, send("projects/options-test/options/upload.max-age", "PUT", "{\"maxUploadDays\":\"1\"}",
				ADMIN).statusCode());
		// A multipart form with boundary "b" whose single part, named report, holds an empty JSON
		// array.
		String report = "--b\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n\r\n[]\r\n--b--\r\n";
		// The t parameter's timestamp is three days ago in milliseconds (3 × 86,400,000 ms before
		// now). That is older than the one-day maximum just set, so the upload is refused with
		// 400.
		HttpResponse<String> refused = SERVER.send(SERVER.request("projects/options-test/external-analysis/session/"
				+ "auto-create/report?format=FINDINGS&partition=lint&t=master:"
				+ (System.currentTimeMillis() - 3 * 86_400_000L)).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(BodyPublishers.ofString(report)), ADMIN);
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Max allowed days: 1"), refused.body());

		// An option id the project does not have answers 404.
		assertEquals(404, SERVER.getAsAdmin("projects/options-test/options/no.such-option").statusCode());
		// A negative number of days is an invalid value and answers 400.
		assertEquals(400, send("projects/options-test/options/upload.max-age", "PUT", "{\"maxUploadDays\":\"-3\"}",
				ADMIN).statusCode());
		assertEquals(204, send("users/options-test-user", "PUT", "{\"firstName\":\"Op\",\"password\":\"opt-Pass1\"}",
				ADMIN).statusCode());
		// The body of the access-key answer is the new key, which becomes the password in the
		// user's credentials.
		String user = "options-test-user:" + send("users/options-test-user/access-key", "POST", "", ADMIN).body();
		// Grants the Observer role on options-test only, so the checks below show what that role
		// allows.
		assertEquals(204, send("roles/project-role-assignments/options-test", "POST", "{\"additions\":[{"
				+ "\"subjectType\":\"USER\",\"subjectId\":\"options-test-user\",\"roleName\":\"Observer\"}],"
				+ "\"removals\":[]}", ADMIN).statusCode());
		// Observer may read the option.
		assertEquals(200, SERVER.send(SERVER.request("projects/options-test/options/upload.max-age"), user)
				.statusCode());
		// Observer may not change the option, even to a valid value.
		assertEquals(403, send("projects/options-test/options/upload.max-age", "PUT", "{\"maxUploadDays\":\"5\"}",
				user).statusCode());
	}

	private static HttpResponse<String> send(String path, String method, String json, String credentials)
			throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json").method(method,
				BodyPublishers.ofString(json)), credentials);
	}
}
