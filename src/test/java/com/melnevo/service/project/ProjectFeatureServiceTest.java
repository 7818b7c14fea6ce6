package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.ServerWorker;

/** The features of a project, asked through the running server. */
class ProjectFeatureServiceTest {

	/** A project with a plain Git connector has no merge requests, review findings or spec-item analysis. */
	@Test
	void featuresOfGitProjectAreOff() throws Exception {
		ProjectFixture.gitProject("features");
		ServerWorker.runJobs("features", 500);
		for (String feature : new String[] { "merge-request", "spec-item", "review-finding?uniform-path=one.txt" }) {
			HttpResponse<String> response = ProjectFixture.send("GET", "projects/features/feature/" + feature, null);
			assertEquals(200, response.statusCode(), feature + ": " + response.body());
			assertEquals("false", response.body(), feature);
		}
	}
}
