/*
 * Creates one Git-backed project through AnalyzedProject before any test, runs its jobs and keeps
 * its first commit's time in the shared field commit. Both tests use that time as the start of
 * their interval. The first imports a threshold profile and renders a quality overview slide with
 * it, checking each metric's rating and the group's. The second reads the project's findings delta
 * badge.
 */
package com.melnevo.service.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** Threshold assessments and badges of an analyzed project of the running server. */
class ProjectAssessmentsTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * Epoch milliseconds rounded down to a whole second by AnalyzedProject.create, about an hour
	 * before setup ran.
	 */
	private static long commit;

	@BeforeAll
	static void analyzeProject() throws Exception {
		commit = AnalyzedProject.create("reports4-assess", "dev@example.com").time();
		// Jobs run here, once, so that both tests see the analyzed commit.
		ServerWorker.runJobs("reports4-assess", 500);
	}

	/**
	 * An imported threshold profile rates the project's metrics on a quality overview slide: no clones is green, ten
	 * lines of code above a red limit of five are red, and the group takes the worst rating.
	 */
	@Test
	void thresholdProfileRatesProjectMetrics() throws Exception {
		// Limits: Clone Coverage yellow 0.05 and red 0.1, Lines of Code yellow 1 and red 5, both
		// higher-is-worse, in one group "Size".
		String file = "{\"version\":\"THRESHOLD_CONFIGURATION_VERSION_9\",\"type\":\"com.melnevo.core.analysis."
				+ "configuration.index.model.MetricThresholdConfiguration\",\"payload\":{\"name\":\"reports4-limits\","
				+ "\"metricThresholdGroupList\":[{\"name\":\"Size\",\"metricThresholdList\":[" + threshold("Clone Coverage",
						0.05, 0.1) + "," + threshold("Lines of Code", 1, 5) + "]}]}}";
		HttpResponse<String> imported = SERVER.send(SERVER.request("metric-thresholds/import").header("Content-Type",
				"multipart/form-data; boundary=b4").POST(BodyPublishers.ofString("--b4\r\nContent-Disposition: "
						+ "form-data; name=\"metric-threshold-configuration-data\"; filename=\"t.tsthresholds\"\r\n"
						+ "Content-Type: application/json\r\n\r\n" + file + "\r\n--b4--\r\n")), "admin:" + SERVER.adminKey);
		assertEquals(204, imported.statusCode(), imported.body());

		// This same path goes into both the slide's projectBranchPath and the profile's
		// defaultProjectSetting; the empty path names the project root.
		String path = "{\"projectOrAlias\":\"reports4-assess\",\"path\":\"\",\"branch\":null}";
		// The interval runs from the commit's time up to now, so the analyzed commit falls inside
		// it.
		HttpResponse<String> slide = SERVER.send(SERVER.request("reports/r4/slides/system-quality-overview-slide")
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"parameters\":{\"typeId\":"
						+ "\"SYSTEM_QUALITY_OVERVIEW\",\"projectBranchPath\":" + path + ",\"slideTitle\":\"Q\","
						+ "\"metricNames\":[\"Clone Coverage\",\"Lines of Code\"],\"metricOverrides\":[],"
						+ "\"includeOptions\":[],\"comments\":[]},\"qualityArtifactProfile\":{\"thresholdProfileName\":"
						+ "\"reports4-limits\",\"baselineWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":" + commit
						+ "},\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":" + System.currentTimeMillis()
						+ "},\"defaultProjectSetting\":" + path + "}}")), "admin:" + SERVER.adminKey);
		assertEquals(200, slide.statusCode(), slide.body());
		String body = slide.body();
		// The group's rating leads the body and takes the worse of its two metrics, here RED.
		assertTrue(body.startsWith("{\"assessments\":[{\"name\":\"Size\",\"rating\":\"RED\""), body);
		// Clone Coverage 0.0 is at most the yellow limit 0.05, hence GREEN.
		assertTrue(body.contains("\"value\":0.0,\"trend\":\"STABLE\",\"rating\":\"GREEN\""), body);
		// Lines of Code 10.0 exceeds the red limit 5, hence RED.
		assertTrue(body.contains("\"value\":10.0,\"trend\":\"STABLE\",\"rating\":\"RED\""), body);
	}

	/** The finding delta badge of the project counts the findings its commit added. */
	@Test
	void findingBadgeCountsAddedFindings() throws Exception {
		// t1 is one second before the commit (times are whole seconds), so the commit lies after
		// t1.
		HttpResponse<String> badge = SERVER.getAsAdmin("projects/reports4-assess/findings/delta/badge?t1="
				+ (commit - 1000) + "&t2=" + System.currentTimeMillis());
		assertEquals(200, badge.statusCode(), badge.body());
		// Matches "findings +N ~0 -0" with N at least 1 and no leading zero: findings were added,
		// none changed or removed.
		assertTrue(Pattern.compile("aria-label=\"findings \\+[1-9]\\d* ~0 -0\"").matcher(badge.body()).find(),
				badge.body());
	}

	/**
	 * Doubles are joined through Double.toString, so 1 becomes "1.0" and 0.05 stays "0.05" in the
	 * JSON.
	 */
	private static String threshold(String metric, double yellow, double red) {
		return "{\"name\":\"" + metric + "\",\"assessmentSpecification\":\"HIGHER_IS_WORSE\",\"thresholdYellow\":"
				+ yellow + ",\"thresholdRed\":" + red + "}";
	}
}
