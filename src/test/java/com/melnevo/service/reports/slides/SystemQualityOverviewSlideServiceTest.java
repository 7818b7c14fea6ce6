package com.melnevo.service.reports.slides;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Slides of a quality report through the running server's slide services. */
class SystemQualityOverviewSlideServiceTest {

	/**
	 * The system quality overview slide of a quality report on a project created through the API renders on the
	 * project's default branch with the report's threshold profile; the project holds no metrics (no analysis runs
	 * without a licence), so it has no group assessments. An unknown project is refused.
	 */
	@Test
	void slideOfProjectRenders() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		HttpResponse<String> project = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString("{\"name\":\"reports3-slides\",\"publicIds\":"
						+ "[\"reports3-slides\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				admin);
		assertEquals(201, project.statusCode(), project.body());

		HttpResponse<String> slide = render(server, "reports3-slides");
		assertEquals(200, slide.statusCode(), slide.body());
		assertEquals("{\"assessments\":[],\"comments\":[]}", slide.body());

		HttpResponse<String> unknown = render(server, "reports3-no-such-project");
		assertEquals(400, unknown.statusCode(), unknown.body());
	}

	/** Renders the slide of the given project for report "reports3-report" with the report's profile. */
	private static HttpResponse<String> render(RunningServer server, String projectId) throws Exception {
		String path = "{\"projectOrAlias\":\"" + projectId + "\",\"path\":\"\",\"branch\":null}";
		return server.send(server.request("reports/reports3-report/slides/system-quality-overview-slide")
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"parameters\":{\"typeId\":"
						+ "\"SYSTEM_QUALITY_OVERVIEW\",\"projectBranchPath\":" + path + ",\"slideTitle\":\"Quality\","
						+ "\"metricNames\":[\"Clone Coverage\"],\"metricOverrides\":[],\"includeOptions\":[],"
						+ "\"comments\":[]},\"qualityArtifactProfile\":{\"thresholdProfileName\":\"Project Default\","
						+ "\"baselineWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":0},\"endWithType\":{\"type\":"
						+ "\"TIMESTAMP\",\"timestamp\":" + System.currentTimeMillis() + "},\"defaultProjectSetting\":"
						+ path + "}}")), "admin:" + server.adminKey);
	}
}
