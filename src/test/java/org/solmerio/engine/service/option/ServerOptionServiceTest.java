package org.solmerio.engine.service.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The server option services, called through the running server as the administrator. */
class ServerOptionServiceTest {

	/**
	 * The schema describes every server option, also those with enum, pair list or custom typed fields, and the mail
	 * options (with their enum field) are written and read back.
	 */
	@Test
	void schemaListsAllOptionsAndMailOptionsAreWrittenAndRead() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> schema = server.getAsAdmin("options/server/schema");
		assertEquals(200, schema.statusCode(), schema.body());
		for (String option : new String[] { "mail.options", "auth.openid", "ai-engine.apple-f7e", "ai-model-routing",
				"instance-comparison-metrics", "instance-comparison-findings" }) {
			assertTrue(schema.body().contains("\"name\":\"" + option + "\""), option);
		}
		assertTrue(schema.body().contains("\"id\":\"security\",\"name\":\"Connection security\",\"type\":\"STRING\""));

		HttpResponse<String> written = server.send(server.request("options/server/mail.options")
				.header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"host\":\"smtp.options-test.local\",\"port\":587,"
						+ "\"security\":\"STARTTLS\",\"sender\":\"melnevo@options-test.local\"}")),
				"admin:" + server.adminKey);
		assertEquals(204, written.statusCode(), written.body());
		HttpResponse<String> read = server.getAsAdmin("options/server/mail.options");
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("\"host\":\"smtp.options-test.local\""), read.body());
		assertTrue(read.body().contains("\"security\":\"STARTTLS\""), read.body());
	}
}
