/*
 * Exercises the AI log and custom log HTTP services of one shared running server, always as
 * administrator. Two tests create projects over HTTP, then write AI log entries straight into each
 * project's AI log index inside a container operation. They then read those entries back, or
 * delete them, through the HTTP endpoints. The third test drives the custom logger configuration
 * endpoints. Requests with a body go through the private send helper, and reads go through the
 * server's admin GET.
 */
package com.melnevo.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ai.DetailedAiLog;
import com.melnevo.core.log.ai.ShortAiLog;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.ui.RunningServer;

/** The AI and custom logs of the running server answer an administrator. */
class LogsServicesTest {

	private final RunningServer server = RunningServer.get();

	/**
	 * Credential passed with every send and DELETE, built once from the shared server's admin key.
	 */
	private final String admin = "admin:" + server.adminKey;

	/** An entry of a project's AI log is listed for the project and globally, and its details are served. */
	@Test
	void aiLogListsEntries() throws Exception {
		// The nanoTime suffix gives each run a new project name on the long-lived server, as the
		// 201 assertion requires.
		String project = "admin-ai-log-" + System.nanoTime();
		assertEquals(201, send("projects", "application/json", "{\"name\":\"" + project + "\",\"publicIds\":[\""
				+ project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}",
				"POST").statusCode());
		LogEntryIdentifier id = LogEntryIdentifier.freshWithTimestamp(System.currentTimeMillis());
		ScopedSeContainer container = RunningServer.get().container;
		// The short and detailed entries share one id, so the details endpoint can reach the
		// stored message through it.
		container.runOp(() -> {
			IndexLayer indexLayer = container.select(IndexLayer.class).get();
			PublicProjectId projectId = PublicProjectId.of(project);
			LogServiceUtils.getProjectAiLogIndex(indexLayer, indexLayer.resolveToInternalProjectId(project)).insertLog(
					new ShortAiLog(id, new LogCount(0, 1, 0, 0, 0), projectId),
					new DetailedAiLog(id, List.of(LoggingEventTransport.of("model answered", ELogLevel.INFO))));
		});
		// The same entry must show both in the project's own listing and in the global listing.
		for (String log : new String[] { "projects/" + project + "/logs/ai", "logs/ai" }) {
			HttpResponse<String> entries = server.getAsAdmin(log);
			assertEquals(200, entries.statusCode(), entries.body());
			assertTrue(entries.body().contains(id.encode()), entries.body());
		}
		// The details path takes the encoded id, and the body must carry the message text stored
		// in the DetailedAiLog.
		HttpResponse<String> details = server.getAsAdmin("projects/" + project + "/logs/ai/details/" + id.encode());
		assertEquals(200, details.statusCode(), details.body());
		assertTrue(details.body().contains("model answered"), details.body());
	}

	/**
	 * Deleting the global AI log entries of one project keeps the entry of another project with the same level and
	 * timestamp.
	 */
	@Test
	void deletingEntriesOfOneProjectKeepsOtherProjectsEntries() throws Exception {
		String deleted = "deleted-ai-log-" + System.nanoTime();
		String kept = "kept-ai-log-" + System.nanoTime();
		// Both ids get the same timestamp, so only the project can tell the two entries apart when
		// deleting.
		long timestamp = System.currentTimeMillis();
		LogEntryIdentifier deletedId = LogEntryIdentifier.freshWithTimestamp(timestamp);
		LogEntryIdentifier keptId = LogEntryIdentifier.freshWithTimestamp(timestamp);
		ScopedSeContainer container = RunningServer.get().container;
		for (String project : new String[] { deleted, kept }) {
			assertEquals(201, send("projects", "application/json", "{\"name\":\"" + project + "\",\"publicIds\":[\""
					+ project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
					+ "\"Java (default)\"}]}", "POST").statusCode());
			LogEntryIdentifier id = project.equals(deleted) ? deletedId : keptId;
			container.runOp(() -> {
				IndexLayer indexLayer = container.select(IndexLayer.class).get();
				LogServiceUtils.getProjectAiLogIndex(indexLayer, indexLayer.resolveToInternalProjectId(project))
						.insertLog(new ShortAiLog(id, new LogCount(0, 1, 0, 0, 0), PublicProjectId.of(project)),
								new DetailedAiLog(id, List.of(LoggingEventTransport.of("answered", ELogLevel.INFO))));
			});
		}
		// The regex is the deleted project's name; its "deleted-ai-log-" prefix does not occur in
		// the kept name.
		assertEquals(204, server.send(server.request("logs/ai?filterRegex=" + deleted).DELETE(), admin).statusCode());
		assertTrue(!server.getAsAdmin("projects/" + deleted + "/logs/ai").body().contains(deletedId.encode()));
		HttpResponse<String> entries = server.getAsAdmin("projects/" + kept + "/logs/ai");
		assertTrue(entries.body().contains(keptId.encode()), entries.body());
	}

	/** A custom logger is configured, listed and removed; its debug messages show in the custom log. */
	@Test
	void customLoggerIsConfigured() throws Exception {
		HttpResponse<String> added = send("logs/custom/configuration/logger", "application/json",
				"{\"name\":\"com.melnevo.service.logs\",\"level\":\"DEBUG\"}", "PUT");
		assertEquals(200, added.statusCode(), added.body());
		// The greedy leading .* makes the capture take the last "id" string value in the response
		// body.
		String id = added.body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		assertTrue(server.getAsAdmin("logs/custom/configuration").body().contains(id));
		// The count travels as a query parameter with an empty text/plain body; reading it back
		// must give "5".
		assertEquals(204, send("logs/custom/configuration/maximumLogEntries?count=5", "text/plain", "", "PUT")
				.statusCode());
		assertEquals("5", server.getAsAdmin("logs/custom/configuration/maximumLogEntries").body());
		assertEquals("true", server.getAsAdmin("logs/custom/configuration/compatibility").body());
		HttpResponse<String> log = server.getAsAdmin("logs/custom");
		// The logger was added at DEBUG level, and its own add message must show up in the custom
		// log.
		assertTrue(log.body().contains("Added/Updated custom logger: com.melnevo.service.logs"), log.body());
		// DELETE is built on server.request directly because the send helper always attaches a
		// body.
		assertEquals(204, server.send(server.request("logs/custom/configuration/logger/" + id).DELETE(), admin)
				.statusCode());
		assertTrue(!server.getAsAdmin("logs/custom/configuration").body().contains(id));
	}

	/**
	 * Sends the given method with a string body and content type under the admin credential; the
	 * tests use it for POST and PUT.
	 */
	private HttpResponse<String> send(String path, String contentType, String body, String method) throws Exception {
		return server.send(server.request(path).header("Content-Type", contentType).method(method,
				HttpRequest.BodyPublishers.ofString(body)), admin);
	}
}
