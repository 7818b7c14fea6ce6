package com.melnevo.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The code views of the running server refuse file paths the project does not hold. */
class TokenElementServiceTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * An unknown file is refused: the code outline and the source download answer "not found", the content view
	 * answers without content ("not available").
	 */
	@Test
	void unknownPathIsRefused() throws Exception {
		String project = "metrics-content-views";
		HttpResponse<String> created = SERVER.send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"" + project + "\", \"publicIds\": [\""
						+ project + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}]}")),
				"admin:" + SERVER.adminKey);
		assertEquals(201, created.statusCode(), created.body());
		HttpResponse<String> outline = SERVER.getAsAdmin("projects/" + project + "/code-outline/src%2FNoSuch.java");
		assertEquals(404, outline.statusCode(), outline.body());
		HttpResponse<String> download = SERVER.getAsAdmin("projects/" + project + "/source-code-download/src/NoSuch.java");
		assertEquals(404, download.statusCode(), download.body());
		HttpResponse<String> content = SERVER.getAsAdmin("projects/" + project + "/content?uniform-path=src/NoSuch.java");
		assertEquals(204, content.statusCode(), content.body());
	}
}
