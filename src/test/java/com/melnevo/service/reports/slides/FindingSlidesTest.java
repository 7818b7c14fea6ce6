/*
 * Exercises finding and task detail slides end to end for one project, in an order the steps
 * depend on. First it registers an external finding group and type and derives an analysis profile
 * "r5" from the default Java profile, so the project can be created with that profile. It then
 * analyses the project, uploads an external findings report and analyses again. After that it
 * tells computed from uploaded findings by their analysis timestamp, renders both detail slides
 * and a task slide, and checks the finding delta. The get, post and render helpers send every
 * request with the admin key.
 */
package com.melnevo.service.reports.slides;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.JsonNode;

import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** Finding and task detail slides of findings computed by the analysis and of uploaded findings. */
class FindingSlidesTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "reports5-findings";

	/**
	 * The finding detail slide of a computed and of an uploaded finding and the task detail slide of a task with a
	 * computed finding render with the finding's code; the finding delta keeps the uploaded finding's analysis time.
	 */
	@Test
	void slidesOfComputedAndUploadedFindingsRender() throws Exception {
		// a profile with a custom external finding type for the uploaded finding
		assertEquals(204, post("external-findings/groups", "application/json",
				"{\"groupName\": \"R5 Lint\", \"mapping\": \"r5-.*\"}").statusCode());
		// The type id r5-null matches the group's mapping pattern r5-.*, so it falls into group
		// "R5 Lint".
		assertEquals(204, post("external-findings/descriptions", "application/json", "{\"typeId\": \"r5-null\", "
				+ "\"name\": \"Null\", \"description\": \"May be null\", \"enablement\": \"YELLOW\"}").statusCode());
		// The default profile's JSON is edited as text: it is renamed to r5, CUSTOM is added after
		// SONAR_LINT, and an "R5 Lint" group enabling r5-null as YELLOW is prepended to
		// Comprehensibility's groups. String.replace changes nothing when a fragment is absent, so
		// each fragment must match the server's serialization exactly.
		assertEquals(204, post("analysis-profiles", "application/json", SERVER.getAsAdmin(
				"analysis-profiles/Java%20(default)").body().replace("\"name\":\"Java (default)\"", "\"name\":\"r5\"")
				.replace("\"SONAR_LINT\"]", "\"SONAR_LINT\",\"CUSTOM\"]").replace("\"Comprehensibility\",\"groups\":[",
						"\"Comprehensibility\",\"groups\":[{\"name\":\"R5 Lint\",\"options\":{\"r5-null\":\"YELLOW\"}},"))
				.statusCode());
		long time = AnalyzedProject.create(PROJECT, "dev@example.com", "r5").time();
		// The first run analyses the initial commit, so ShopTest.java exists before the report
		// refers to it.
		ServerWorker.runJobs(PROJECT, 500);
		String boundary = "r5-boundary";
		assertEquals(204, post("projects/" + PROJECT + "/external-analysis/session/auto-create/report?format=FINDINGS"
				+ "&partition=lint", "multipart/form-data; boundary=" + boundary, "--" + boundary + "\r\nContent-"
						+ "Disposition: form-data; name=\"report\"; filename=\"report\"\r\n\r\n[{\"path\": \"ShopTest.java\","
						+ " \"findings\": [{\"findingTypeId\": \"r5-null\", \"message\": \"May be null\", \"startLine\": 4,"
						+ " \"endLine\": 4}]}]\r\n--" + boundary + "--\r\n").statusCode());
		// A second run processes the uploaded report, so the finding appears in the list.
		ServerWorker.runJobs(PROJECT, 500);

		String computed = null;
		String uploaded = null;
		String list = get("findings/list");
		for (JsonNode finding : JsonUtils.deserializeFromJson(list)) {
			// Findings from the analysis have a null analysisTimestamp and uploaded ones carry a
			// number; if a kind occurs several times, the last one listed wins.
			if (finding.get("analysisTimestamp").isNull()) {
				computed = finding.get("id").asText();
			} else {
				uploaded = finding.get("id").asText();
			}
		}
		assertTrue(computed != null && uploaded != null, list);
		for (String id : new String[] { computed, uploaded }) {
			HttpResponse<String> slide = render("finding-detail-slide", "\"typeId\":\"FINDING_DETAIL\",\"findingId\":\""
					+ id + "\",\"codeRenderMode\":\"WITH_SCROLLBARS\"");
			assertEquals(200, slide.statusCode(), slide.body());
			assertTrue(slide.body().contains("public class ShopTest"), slide.body());
		}
		// The body of the task creation response is used directly as the task id.
		String task = post("projects/" + PROJECT + "/tasks", "application/json", "{\"subject\":\"r5 task\","
				+ "\"status\":\"OPEN\",\"findings\":[{\"findingId\":\"" + computed + "\",\"branchName\":\"master\"}]}")
				.body();
		HttpResponse<String> slide = render("task-detail-slide", "\"typeId\":\"TASK_DETAIL\",\"taskId\":\""
				+ task + "\"");
		assertEquals(200, slide.statusCode(), slide.body());
		assertTrue(slide.body().contains("public class ShopTest") && slide.body().contains(computed), slide.body());

		// t1 is one second before the commit time, so the window covers the analysed commit. (?s)
		// lets .* cross line breaks, and the numeric match proves the uploaded finding keeps its
		// timestamp.
		String delta = get("findings/delta?t1=" + (time - 1000) + "&t2=" + System.currentTimeMillis());
		assertTrue(delta.contains("May be null") && delta.contains("\"analysisTimestamp\":null")
				&& delta.matches("(?s).*\"analysisTimestamp\":\\d+.*"), delta);
	}

	/** Renders the slide of the project's default branch for report "reports5-report". */
	private static HttpResponse<String> render(String slide, String parameters) throws Exception {
		// An empty path with a null branch addresses the code root on the default branch.
		String path = "{\"projectOrAlias\":\"" + PROJECT + "\",\"path\":\"\",\"branch\":null}";
		return post("reports/reports5-report/slides/" + slide, "application/json", "{\"parameters\":{" + parameters
				+ ",\"projectBranchPath\":" + path + ",\"slideTitle\":\"\",\"comments\":[]},\"qualityArtifactProfile\":"
				+ "{\"thresholdProfileName\":\"Project Default\",\"baselineWithType\":{\"type\":\"TIMESTAMP\","
				+ "\"timestamp\":0},\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":" + System.currentTimeMillis()
				+ "},\"defaultProjectSetting\":" + path + "}}");
	}

	/**
	 * The path is relative to the project, and it is included in the failure message.
	 */
	private static String get(String path) throws Exception {
		HttpResponse<String> response = SERVER.getAsAdmin("projects/" + PROJECT + "/" + path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	/**
	 * The status is not checked here; each caller asserts the one it expects.
	 */
	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type).POST(BodyPublishers.ofString(body)),
				"admin:" + SERVER.adminKey);
	}
}
