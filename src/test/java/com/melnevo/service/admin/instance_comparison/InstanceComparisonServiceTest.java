/*
 * Creates a project, asks the instance comparison service for a snapshot of it, runs the snapshot
 * creation job directly, then compares the snapshot with itself and reads the comparison metadata
 * and results. Each service call answers with an id as its plain body, and that id builds the next
 * path. The snapshot has to be completed by the job before the comparison is requested.
 */
package com.melnevo.service.admin.instance_comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;

/** Snapshots of the running server are created by their job and compared through the instance comparison service. */
class InstanceComparisonServiceTest {

	private final RunningServer server = RunningServer.get();

	private final String admin = "admin:" + server.adminKey;

	/** A snapshot of a project is completed by its job and compared with itself. */
	@Test
	void snapshotIsCreatedAndCompared() throws Exception {
		// The nanoTime suffix keeps the project name distinct from names used by other tests on
		// the shared server.
		String project = "admin-compare-" + System.nanoTime();
		assertEquals(201, post("projects", "application/json", "{\"name\":\"" + project + "\",\"publicIds\":[\""
				+ project + "\"],\"connectors\":[],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")
				.statusCode());

		// The body is the snapshot id; the snapshot is not done until the trigger below has run.
		String id = post("instance-comparison/snapshots", "application/x-www-form-urlencoded", "project=" + project)
				.body();
		ServerJobs.run(null, InstanceComparisonSnapshotCreationTrigger.class);
		HttpResponse<String> snapshot = server.getAsAdmin("instance-comparison/snapshots/" + id);
		assertEquals(200, snapshot.statusCode(), snapshot.body());
		assertTrue(snapshot.body().contains(project) && snapshot.body().contains("\"status\":\"SUCCESS\""),
				snapshot.body());

		// Passing the snapshot's own id as remote-snapshot-id compares it with itself, so no
		// second server is needed; the body is the comparison id.
		HttpResponse<String> comparison = post("instance-comparison/snapshots/" + id + "/comparisons",
				"application/x-www-form-urlencoded", "remote-snapshot-id=" + id);
		assertEquals(200, comparison.statusCode(), comparison.body());
		String path = "instance-comparison/snapshots/" + id + "/comparisons/" + comparison.body();
		HttpResponse<String> metadata = server.getAsAdmin(path);
		assertTrue(metadata.body().contains("\"status\":\"SUCCESS\""), metadata.body());
		HttpResponse<String> results = server.getAsAdmin(path + "/results");
		assertEquals(200, results.statusCode(), results.body());
	}

	/**
	 * Posts the body with the given content type as the administrator.
	 */
	private HttpResponse<String> post(String path, String contentType, String body) throws Exception {
		return server.send(server.request(path).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)), admin);
	}
}
