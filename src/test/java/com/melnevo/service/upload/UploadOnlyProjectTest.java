package com.melnevo.service.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * A project without repository connector, that only receives external analysis uploads, has the default branch that
 * the project creation gives it, so its jobs integrate its uploads there.
 */
class UploadOnlyProjectTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "upload-only";

	/**
	 * A findings report uploaded in a session is integrated by the project's jobs as an upload commit of the branch
	 * "default". (Its finding is not listed: findings of files that are not in the project are dropped on upload.)
	 */
	@Test
	void uploadIsIntegratedOnDefaultBranch() throws Exception {
		assertEquals(201, post("projects", "application/json", "{\"name\":\"" + PROJECT + "\",\"publicIds\":[\""
				+ PROJECT + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")
				.statusCode());
		String session = post("projects/" + PROJECT + "/external-analysis/session?partition=lint", "application/json",
				"").body().replace("\"", "");
		String boundary = "upload-only-boundary";
		assertEquals(204, post("projects/" + PROJECT + "/external-analysis/session/" + session
				+ "/report?format=FINDINGS", "multipart/form-data; boundary=" + boundary, "--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n\r\n[{\"path\": "
				+ "\"src/Cart.java\", \"findings\": [{\"findingTypeId\": \"lint-null\", \"message\": \"May be null\", "
				+ "\"startLine\": 1, \"endLine\": 1}]}]\r\n--" + boundary + "--\r\n").statusCode());
		assertEquals(204, post("projects/" + PROJECT + "/external-analysis/session/" + session, "application/json", "")
				.statusCode());
		ServerWorker.runJobs(PROJECT, 100);
		String log = SERVER.getAsAdmin("projects/" + PROJECT + "/repository-logs").body();
		assertTrue(log.contains("\"revision\":\"EA:default:") && log.contains("External analysis data upload (lint)"),
				log);
		assertEquals(200, SERVER.getAsAdmin("projects/" + PROJECT + "/findings/list").statusCode());
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
