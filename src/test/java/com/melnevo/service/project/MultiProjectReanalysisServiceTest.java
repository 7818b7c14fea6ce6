package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.ServerWorker;

/** Re-analysis of projects asked for through the running server; the jobs it queues run as the worker runs them. */
class MultiProjectReanalysisServiceTest {

	/** The project is re-analysed: its data is rebuilt by the queued jobs, and it lists its commits again. */
	@Test
	void reanalysisRebuildsProject() throws Exception {
		var repository = ProjectFixture.gitProject("reanalysis");
		ServerWorker.runJobs("reanalysis", 500);
		HttpResponse<String> triggered = ProjectFixture.send("POST", "reanalyze", "[\"reanalysis\"]");
		assertEquals(200, triggered.statusCode(), triggered.body());
		assertEquals("{\"successfulProjects\":[\"reanalysis\"],\"failedProjectsWithError\":{}}", triggered.body());
		// the re-analysis job drops the project's scheduling state; the worker's next round starts it anew
		assertEquals(1, ServerWorker.runJobs("reanalysis", 500));
		int jobs = ServerWorker.runJobs("reanalysis", 500);
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);
		String project = ProjectFixture.send("GET", "projects/reanalysis", null).body();
		assertTrue(project.contains("\"reanalyzing\":false"), project);
		String log = ProjectFixture.send("GET", "projects/reanalysis/repository-logs", null).body();
		assertTrue(log.contains(repository.four().getName()), log);
	}
}
