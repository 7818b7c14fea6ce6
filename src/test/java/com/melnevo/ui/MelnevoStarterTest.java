package com.melnevo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Starts the server in-process through its {@code main} and calls its services as a client does. */
class MelnevoStarterTest {

	/**
	 * The started server answers its probe, refuses an anonymous request, serves the default admin and the server options
	 * its core bundle registers, and 404s.
	 */
	@Test
	void startedServerAnswers() throws Exception {
		RunningServer server = RunningServer.get();
		assertEquals(200, server.send(server.request("probes/readiness"), null).statusCode());
		assertEquals(401, server.send(server.request("users"), null).statusCode());
		HttpResponse<String> users = server.getAsAdmin("users");
		assertEquals(200, users.statusCode());
		assertTrue(users.body().contains("\"groupIds\":[\"Administrators\"]"), users.body());
		assertEquals(401, server.send(server.request("users"), "admin:wrong").statusCode());
		assertEquals(200, server.getAsAdmin("options/server/baseurl").statusCode());
		assertEquals(404, server.send(server.request("no-such-service"), null).statusCode());
	}
}
