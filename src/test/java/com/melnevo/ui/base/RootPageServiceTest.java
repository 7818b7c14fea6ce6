package com.melnevo.ui.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The root and the index page lead a browser to the page of the default perspective. */
class RootPageServiceTest {

	private final RunningServer server = RunningServer.get();

	/** "/" and "index.html" redirect to the same perspective URL, which answers with the HTML page of the UI. */
	@Test
	void rootAndIndexAnswerWithPage() throws Exception {
		URI root = URI.create(server.api.replace("api/", ""));
		HttpResponse<String> fromRoot = server.send(HttpRequest.newBuilder(root), null);
		HttpResponse<String> fromIndex = server.send(HttpRequest.newBuilder(root.resolve("index.html")), null);
		assertEquals(303, fromRoot.statusCode());
		String location = fromRoot.headers().firstValue("Location").orElseThrow();
		assertEquals(location, fromIndex.headers().firstValue("Location").orElseThrow());

		HttpResponse<String> page = server.send(HttpRequest.newBuilder(root.resolve(location)), null);
		assertEquals(200, page.statusCode());
		assertTrue(page.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
		assertTrue(page.body().contains("<base href=\"/\">"), page.body());
	}
}
