package com.melnevo.service.project.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The documentation of an analysis profile, downloaded through the running server. */
class AnalysisProfileDocumentationServiceTest {

	/** The Java profile's documentation is a Markdown file that describes the findings its checks report. */
	@Test
	void documentationOfDefaultProfileDescribesItsFindings() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> response = server.getAsAdmin("analysis-profiles/Java%20(default)/documentation");
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/markdown"));
		assertTrue(response.body().contains("| cqse\\-ignored\\-junit\\-test | YELLOW | Reports disabled JUnit tests"),
				response.body());
	}
}
