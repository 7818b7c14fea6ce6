package com.melnevo.index.configuration.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The custom external metrics that a project's analysis profiles turn on, called through the running server. */
class CustomExternalMetricsConfigurationTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String ADMIN = "admin:" + SERVER.adminKey;

	/**
	 * Of two metrics with the same name in different analysis groups, only the one of the group that the profile turns
	 * on is in the schema of a project; also when the profile is that of a code scope other than the default one.
	 */
	@Test
	void onlyTheTurnedOnMetricOfEqualNamesIsInTheSchema() throws Exception {
		assertEquals(204, send("external-metrics/CODE", "PUT", "[" + metric("cem-size", "Cem Size") + ", "
				+ metric("cem-load", "Cem Load") + "]").statusCode());
		String profile = SERVER.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"cem-profile\"")
				.replace("\"SONAR_LINT\"]", "\"SONAR_LINT\",\"CUSTOM_METRICS\"]")
				.replace("\"qualityIndicators\":[", "\"qualityIndicators\":[{\"name\":\"Custom Metrics\",\"groups\":"
						+ "[{\"name\":\"Cem Size\",\"options\":{\"Volume\":\"true\"}}]},");
		assertEquals(204, send("analysis-profiles", "POST", profile).statusCode());

		assertSchemaHoldsOnlySize("cem-default", "{\"name\":\"Default\",\"profile\":\"cem-profile\"}");
		assertSchemaHoldsOnlySize("cem-extra", "{\"name\":\"Default\",\"profile\":\"Java (default)\"},"
				+ "{\"name\":\"Extra\",\"profile\":\"cem-profile\",\"pathIncludes\":[\"extra/**\"]}");
	}

	/** Creates the project with the given code scopes and asserts that its schema holds the size metric only. */
	private static void assertSchemaHoldsOnlySize(String project, String codeScopes) throws Exception {
		HttpResponse<String> created = send("projects", "POST", "{\"name\":\"" + project + "\",\"publicIds\":[\""
				+ project + "\"],\"codeScopes\":[" + codeScopes + "]}");
		assertEquals(201, created.statusCode(), created.body());
		String schema = SERVER.getAsAdmin("projects/" + project + "/metric-schema/CODE").body();
		assertTrue(schema.contains("\"description\":\"Cem Size volume\""), schema);
		assertFalse(schema.contains("\"description\":\"Cem Load volume\""), schema);
	}

	/** The definition of an external code metric named Volume in the given group, described by the group. */
	private static String metric(String id, String group) {
		return "{\"metricId\": \"" + id + "\", \"analysisGroup\": \"" + group + "\", \"metricDefinition\": {\"name\": "
				+ "\"Volume\", \"description\": \"" + group + " volume\", \"aggregation\": \"SUM\", \"valueType\": "
				+ "\"NUMERIC\", \"properties\": []}}";
	}

	private static HttpResponse<String> send(String path, String method, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", "application/json")
				.method(method, BodyPublishers.ofString(body)), ADMIN);
	}
}
