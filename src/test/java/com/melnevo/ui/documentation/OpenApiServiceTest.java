package com.melnevo.ui.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.ui.RunningServer;

/** The OpenAPI description lists the services the running server serves. */
class OpenApiServiceTest {

	private final RunningServer server = RunningServer.get();

	/**
	 * The public description holds the public services; with include-internal it also holds the others, but never
	 * the hidden pages of the UI.
	 */
	@Test
	void openApiListsServedServices() throws Exception {
		URI openApi = URI.create(server.api.replace("api/", "openapi.json"));
		JsonNode publicPaths = read(openApi).get("paths");
		assertTrue(publicPaths.has("/api/projects/{project}"));
		assertFalse(publicPaths.has("/api/users/{user}/avatar"));

		JsonNode allPaths = read(URI.create(openApi + "?include-internal=true")).get("paths");
		assertTrue(allPaths.has("/api/users/{user}/avatar"));
		assertTrue(allPaths.has("/api/auth/login"));
		assertFalse(allPaths.has("/index.html"));
	}

	/** The service documentation page answers with its stylesheet. */
	@Test
	void serviceDocumentationHoldsItsStylesheet() throws Exception {
		var page = server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "servicedoc.html"))),
				"admin:" + server.adminKey);
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("<style>body { font-family: sans-serif;"), page.body());
	}

	private JsonNode read(URI uri) throws Exception {
		var response = server.send(HttpRequest.newBuilder(uri), "admin:" + server.adminKey);
		assertEquals(200, response.statusCode());
		return new ObjectMapper().readTree(response.body());
	}
}
