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

	private JsonNode read(URI uri) throws Exception {
		var response = server.send(HttpRequest.newBuilder(uri), "admin:" + server.adminKey);
		assertEquals(200, response.statusCode());
		return new ObjectMapper().readTree(response.body());
	}
}
