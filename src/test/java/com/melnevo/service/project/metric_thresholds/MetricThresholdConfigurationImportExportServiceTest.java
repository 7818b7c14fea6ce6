/*
 * Checks that metric threshold configurations can be imported through the running server's import
 * service and read back through its export service and the portfolio autocompletion. Each test
 * builds a multipart/form-data body by hand and posts it as admin to metric-thresholds/import. The
 * same boundary string is used in the Content-Type header and in the body, so the server can split
 * the parts. The first test imports one version-9 configuration; the second imports a version-8
 * base and a child that names it, in a single request.
 */
package com.melnevo.service.project.metric_thresholds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Metric threshold configurations through the running server's import/export service. */
class MetricThresholdConfigurationImportExportServiceTest {

	/**
	 * An imported configuration file is stored (its export gives it back), and it is listed among the threshold
	 * profiles the portfolio offers.
	 */
	@Test
	void configurationIsStoredAndListed() throws Exception {
		RunningServer server = RunningServer.get();
		// The container holds a version, the model type and the payload; the payload name
		// "reports3-thresholds" is what the export path and the autocompletion look up below.
		String file = "{\"version\":\"THRESHOLD_CONFIGURATION_VERSION_9\",\"type\":\"com.melnevo.core.analysis."
				+ "configuration.index.model.MetricThresholdConfiguration\",\"payload\":{\"name\":\"reports3-thresholds\","
				+ "\"metricThresholdGroupList\":[{\"name\":\"Code Quality\",\"metricThresholdList\":[{\"name\":"
				+ "\"Clone Coverage\",\"assessmentSpecification\":\"HIGHER_IS_WORSE\",\"thresholdYellow\":0.05,"
				+ "\"thresholdRed\":0.1}]}]}}";
		String boundary = "reports3boundary";
		// Each part starts with "--" plus the boundary and the body ends with "--" plus the
		// boundary plus "--", with CRLF line ends as multipart requires.
		HttpResponse<String> imported = server.send(server.request("metric-thresholds/import")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
						+ "metric-threshold-configuration-data\"; filename=\"t.tsthresholds\"\r\nContent-Type: "
						+ "application/json\r\n\r\n" + file + "\r\n--" + boundary + "--\r\n")),
				"admin:" + server.adminKey);
		assertEquals(204, imported.statusCode(), imported.body());

		// This export path carries the .tsthresholds suffix, while the second test's export uses
		// the bare name.
		HttpResponse<String> exported = server.getAsAdmin("metric-thresholds/reports3-thresholds.tsthresholds/export");
		assertEquals(200, exported.statusCode(), exported.body());
		assertTrue(exported.body().contains("\"thresholdRed\":0.1"), exported.body());
		// The token is the URL-encoded form of thresholdProfile=reports3, a prefix, and the quoted
		// full name must appear among the suggestions.
		assertTrue(server.getAsAdmin("portfolio-overviews/entry-query/autocomplete?token=thresholdProfile%3Dreports3")
				.body().contains("\"reports3-thresholds\""));
	}

	/**
	 * A version-8 configuration naming a base, imported with its base in the layout the export writes, holds the base's
	 * groups and its own.
	 */
	@Test
	void baseOfVersion8ConfigurationIsInlined() throws Exception {
		RunningServer server = RunningServer.get();
		// Each configuration is assembled as container + quoted name + own fields + an opened
		// group name + thresholds; thresholds closes the threshold list, group, group list,
		// payload and container, so each concatenation is complete JSON.
		String container = "{\"version\":\"THRESHOLD_CONFIGURATION_VERSION_8\",\"type\":\"com.melnevo.core.analysis."
				+ "configuration.index.model.MetricThresholdConfiguration\",\"payload\":{\"name\":";
		String thresholds = "\",\"metricThresholdList\":[{\"name\":\"Clone Coverage\",\"assessmentSpecification\":"
				+ "\"HIGHER_IS_WORSE\",\"thresholdYellow\":0.05,\"thresholdRed\":0.1}]}]}}";
		String boundary = "reports3boundary";
		// One part header is reused, so the body carries two parts of the same field: the base
		// first, then the child naming it.
		String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metric-threshold-configuration-"
				+ "data\"; filename=\"t.tsthresholds\"\r\nContent-Type: application/json\r\n\r\n";
		HttpResponse<String> imported = server.send(server.request("metric-thresholds/import")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofString(part + container + "\"reports3-base8\",\"metricThresholdGroupList\":[{"
						+ "\"name\":\"Code Quality" + thresholds + "\r\n" + part + container + "\"reports3-child8\","
						+ "\"baseConfigurationName\":\"reports3-base8\",\"metricThresholdGroupList\":[{\"name\":\"Own "
						+ "group" + thresholds + "\r\n--" + boundary + "--\r\n")),
				"admin:" + server.adminKey);
		assertEquals(204, imported.statusCode(), imported.body());

		// The child's export holds both the base's "Code Quality" group and its "Own group", so
		// the base's groups were merged into the child.
		String exported = server.getAsAdmin("metric-thresholds/reports3-child8/export").body();
		assertTrue(exported.contains("{\"name\":\"Code Quality\"") && exported.contains("{\"name\":\"Own group\""),
				exported);
	}
}
