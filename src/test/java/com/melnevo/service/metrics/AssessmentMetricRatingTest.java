/*
 * Creates an analyzed project, runs its jobs, imports a threshold profile and asks the server for
 * a system quality overview slide rated by that profile. The profile holds one group "Docs" with
 * two thresholds on the same metric that differ only in their evaluation option. The slide names
 * the profile and spans the project's commit time to now. The test then checks the rating of the
 * group and of each threshold.
 */
package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** Assessment metrics of an analyzed project rated by an imported threshold profile. */
class AssessmentMetricRatingTest {

	/**
	 * One shared server; each request here authenticates as administrator with its key.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * The undocumented class and method of the project make its comment completeness all red: a red share of 1 does
	 * not exceed a red limit of 1 but the yellow limit, so it is yellow, and red where any violated limit makes it red.
	 */
	@Test
	void assessmentMetricIsRatedByColorShares() throws Exception {
		// The commit time becomes the slide's baseline timestamp.
		long commit = AnalyzedProject.create("assess-rating", "dev@example.com").time();
		// The jobs run before the import and the slide request, which read the project's analysis.
		ServerWorker.runJobs("assess-rating", 500);
		// Group "Docs" is the assessment name the body must start with; "assess-limits" is the
		// profile name the slide request uses.
		String file = "{\"version\":\"THRESHOLD_CONFIGURATION_VERSION_9\",\"type\":\"com.melnevo.core.analysis."
				+ "configuration.index.model.MetricThresholdConfiguration\",\"payload\":{\"name\":\"assess-limits\","
				+ "\"metricThresholdGroupList\":[{\"name\":\"Docs\",\"metricThresholdList\":[" + threshold("cc-yellow", "")
				+ "," + threshold("cc-any", "ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED") + "]}]}}";
		// Multipart upload with boundary b4; the import answers 204 with an empty body.
		HttpResponse<String> imported = SERVER.send(SERVER.request("metric-thresholds/import").header("Content-Type",
				"multipart/form-data; boundary=b4").POST(BodyPublishers.ofString("--b4\r\nContent-Disposition: "
						+ "form-data; name=\"metric-threshold-configuration-data\"; filename=\"t.tsthresholds\"\r\n"
						+ "Content-Type: application/json\r\n\r\n" + file + "\r\n--b4--\r\n")), "admin:" + SERVER.adminKey);
		assertEquals(204, imported.statusCode(), imported.body());

		// The empty path is the project root and the branch is null; both slide fields below reuse
		// this text.
		String path = "{\"projectOrAlias\":\"assess-rating\",\"path\":\"\",\"branch\":null}";
		HttpResponse<String> slide = SERVER.send(SERVER.request("reports/ar/slides/system-quality-overview-slide")
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"parameters\":{\"typeId\":"
						+ "\"SYSTEM_QUALITY_OVERVIEW\",\"projectBranchPath\":" + path + ",\"slideTitle\":\"Q\","
						+ "\"metricNames\":[\"Comment Completeness Assessment\"],\"metricOverrides\":[],"
						+ "\"includeOptions\":[],\"comments\":[]},\"qualityArtifactProfile\":{\"thresholdProfileName\":"
						+ "\"assess-limits\",\"baselineWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":" + commit
						+ "},\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":" + System.currentTimeMillis()
						+ "},\"defaultProjectSetting\":" + path + "}}")), "admin:" + SERVER.adminKey);
		// The assertion message is the body, so a failure shows the server's error.
		assertEquals(200, slide.statusCode(), slide.body());
		String body = slide.body();
		assertTrue(body.startsWith("{\"assessments\":[{\"name\":\"Docs\",\"rating\":\"RED\""), body);
		// Up to 120 characters may sit between a rating and its display name, and cc-yellow must
		// come before cc-any.
		assertTrue(body.matches(".*\"rating\":\"YELLOW\",\"baseRating\":\"YELLOW\",.{0,120}\"displayName\":"
				+ "\"cc-yellow\".*\"rating\":\"RED\",\"baseRating\":\"RED\",.{0,120}\"displayName\":\"cc-any\".*"), body);
	}

	/**
	 * Builds one threshold entry with yellow 0.5 and red 1.0; an empty option gives
	 * "evaluationOptions":[], and "cc-any" with its option gives a list of that one string.
	 */
	private static String threshold(String name, String option) {
		return "{\"name\":\"Comment Completeness Assessment\",\"customName\":\"" + name + "\",\"evaluationOptions\":["
				+ (option.isEmpty() ? "" : "\"" + option + "\"") + "],\"thresholdYellow\":0.5,\"thresholdRed\":1.0}";
	}
}
