package com.melnevo.service.portfolio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.service.portfolio.calc.precompute.PortfolioPrecomputeTrigger;
import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/** The portfolio through the running server's {@link PortfolioOverviewService}. */
class PortfolioOverviewServiceTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * A project created through the API is listed under its "Default" entry (the default entry of the multi option
	 * that no one configured), in the preview and, with the same entry id, in a saved overview (not calculated before
	 * its pre-computation ran); the lines of code are those of the project's file (10).
	 */
	@Test
	void createdProjectIsListedWithItsDefaultEntry() throws Exception {
		AnalyzedProject.create("portfolio-default", "dev@example.com");
		ServerWorker.runJobs("portfolio-default", 500);
		String config = "{\"startDate\":{\"type\":\"TIMESPAN\",\"value\":30},\"endDate\":{\"type\":\"TIMESTAMP\","
				+ "\"value\":" + System.currentTimeMillis() + "},\"columns\":[{\"type\":\"ENTRY_NAME\",\"id\":"
				+ "\"00000000-0000-0000-0000-000000000001\",\"title\":\"Entry\"},{\"type\":\"CODE_METRIC\",\"id\":"
				+ "\"00000000-0000-0000-0000-000000000002\",\"title\":\"LoC\",\"metricName\":\"Lines of Code\","
				+ "\"showTrend\":false,\"showAssessment\":false}],\"visuals\":[],\"query\":\"projectId = "
				+ "\\\"portfolio-default\\\"\",\"showSummaryRow\":false}";
		String preview = send(SERVER.request("portfolio-overviews/preview").POST(BodyPublishers.ofString(config)));
		assertTrue(preview.matches("\\{\"lastCalculatedAtMillis\":null,\"entries\":\\[\\{\"entryId\":\"[-0-9a-f]{36}"
				+ "\",\"projectId\":\"portfolio-default\",\"entryName\":\"Default\",.*\"organizationPath\":\"\",.*"),
				preview);
		assertTrue(preview.contains("{\"displayValue\":\"Default\"}") && preview.contains("\"value\":10.0,"), preview);

		String id = send(SERVER.request("portfolio-overviews").POST(BodyPublishers.ofString("{\"metadata\":{\"name\":"
				+ "\"Portfolio\"},\"config\":" + config + "}"))).replace("\"", "");
		String data = "portfolio-overviews/" + id + "/data";
		assertTrue(send(SERVER.request(data).GET()).startsWith("{\"lastCalculatedAtMillis\":null,\"entries\":[{"));
		ServerJobs.run(null, PortfolioPrecomputeTrigger.class);
		String overview = send(SERVER.request(data).GET());
		assertTrue(overview.matches("\\{\"lastCalculatedAtMillis\":\\d+,.*\"value\":10.0,.*"), overview);
		assertTrue(overview.contains(preview.substring(31, 120)), overview);
	}

	/** Sends the JSON request as the administrator and returns the body of its answer, which must be 200. */
	private static String send(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = SERVER.send(request.header("Content-Type", "application/json"),
				"admin:" + SERVER.adminKey);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
