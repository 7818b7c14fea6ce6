package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;
import org.solmerio.engine.service.api.ExecutorServiceParallelTaskExecutor;

import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.ui.RunningServer;

import jakarta.enterprise.inject.spi.Unmanaged;

/**
 * Test gap and test impact services on uploaded coverage: the upload's integration job is run behind the licence
 * check as a worker runs it, then the services are called as a client does.
 */
class TestGapServicesTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * A line-coverage upload is integrated by its job; the test gap summary and percentage of the project, which has
	 * no analysed commit (no analysis runs without a licence), answer 404 instead of failing.
	 */
	@Test
	void lineCoverageUploadIsIntegratedAndTestGapsNeedAnAnalysedCommit() throws Exception {
		createProject("tga-line");
		assertEquals(204, upload("tga-line", "JACOCO&partition=unit", """
				<?xml version="1.0" encoding="UTF-8"?>
				<report name="r"><package name="shop"><sourcefile name="Cart.java">
				<line nr="3" mi="0" ci="2" mb="0" cb="0"/></sourcefile></package></report>""").statusCode());
		assertEquals(List.of("unit"), integrate("tga-line"));
		for (String service : List.of("summary", "percentage")) {
			HttpResponse<String> response = SERVER.getAsAdmin("projects/tga-line/test-gaps/" + service);
			assertEquals(404, response.statusCode(), response.body());
		}
	}

	/**
	 * A testwise-coverage upload is integrated by its job; impacted-tests without a covering path answers with the
	 * tests impacted so far (none, as no commit is processed), or 412 when the processed commit is required.
	 */
	@Test
	void testwiseUploadIsIntegratedAndImpactedTestsAnswer() throws Exception {
		createProject("tga-testwise");
		assertEquals(204, upload("tga-testwise", "TESTWISE_COVERAGE&partition=tia", """
				{"version": 2, "files": [{"path": "shop/Cart.java", "coverableLines": "3-9"}],
				 "tests": [{"uniformPath": "CartTest/add", "result": "PASSED", "coverage": {"0": "3-4"}}]}
				""").statusCode());
		assertEquals(List.of("tia"), integrate("tga-testwise"));
		HttpResponse<String> response = SERVER.getAsAdmin("projects/tga-testwise/impacted-tests?partitions=tia");
		assertEquals(200, response.statusCode(), response.body());
		assertEquals("[]", response.body());
		assertEquals(412, SERVER.getAsAdmin("projects/tga-testwise/impacted-tests?partitions=tia&ensure-processed=true")
				.statusCode());
	}

	/**
	 * A user viewing one project only gets past the permission check of its unlinked changes and test gap summary
	 * (to the 404 of a project without analysed commit) unless they cross-annotate a project he may not view.
	 */
	@Test
	void crossAnnotationProjectsNeedViewPermission() throws Exception {
		createProject("tga-cross-viewed");
		createProject("tga-cross-hidden");
		String admin = "admin:" + SERVER.adminKey;
		assertEquals(204, SERVER.send(SERVER.request("users/tga-cross-user").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"password\":\"cross-Pass1\"}")), admin).statusCode());
		String user = "tga-cross-user:" + SERVER.send(SERVER.request("users/tga-cross-user/access-key")
				.POST(HttpRequest.BodyPublishers.noBody()), admin).body();
		assertEquals(204, post("roles/project-role-assignments/tga-cross-viewed", "application/json", "{\"additions\":"
				+ "[{\"subjectType\":\"USER\",\"subjectId\":\"tga-cross-user\",\"roleName\":\"Observer\"}],"
				+ "\"removals\":[]}").statusCode());
		for (String service : List.of("unlinked-changes/treemap", "test-gaps/summary")) {
			String path = "projects/tga-cross-viewed/" + service;
			assertEquals(404, SERVER.send(SERVER.request(path), user).statusCode(), path);
			HttpResponse<String> crossAnnotated = SERVER.send(
					SERVER.request(path + "?cross-annotation-projects=tga-cross-hidden"), user);
			assertEquals(403, crossAnnotated.statusCode(), path + ": " + crossAnnotated.body());
		}
	}

	/**
	 * Takes the integration job the upload filed for the project, runs it as the worker does (behind the licence
	 * check) and returns the partitions of the uploads the job stored.
	 */
	private static List<String> integrate(String name) throws Exception {
		return SERVER.container.callOp(() -> {
			IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
			InternalProjectId project = indexLayer.resolveProject(PublicProjectId.of(name)).getInternalId();
			DurableDistributedList<JobDescriptor> external = indexLayer.openProgressIndex(project)
					.createExternallyScheduledJobsSet(project, indexLayer.getMessageBroker());
			JobDescriptor job = null;
			for (JobDescriptor scheduled : external.getAllAndClear()) {
				if (job == null && project.equals(scheduled.getInternalProjectId())) {
					job = scheduled;
				} else {
					external.add(scheduled);
				}
			}
			assertNotNull(job, "no integration job scheduled");
			Unmanaged.UnmanagedInstance<IntegrateImportedAnalysisResultsTrigger> trigger = new Unmanaged<>(
					SERVER.container.getBeanManager(), IntegrateImportedAnalysisResultsTrigger.class).newInstance()
					.produce().inject().postConstruct();
			trigger.get().init(job, new LocalLockProvider(), null, new AnalysisStepContext("integrate",
					job.getSchedulingCommit(), PublicProjectId.of(name), new SectionProfilingMonitor(), commit -> {
					}, Files.createTempDirectory("integrate"), new ExecutorServiceParallelTaskExecutor(
							ScopedSeContainer.wrap(ForkJoinPool.commonPool())), new LocalLockProvider()));
			trigger.get().execute();
			ExternalAnalysisUploadIndex uploads = indexLayer.openProjectStorageSystem(project)
					.openProjectIndex(ExternalAnalysisUploadIndex.class, null);
			List<String> partitions = new ArrayList<>();
			for (CommitDescriptor commit : uploads.getCommits()) {
				partitions.add(uploads.getCommitInfo(commit).orElseThrow().getPartition());
			}
			return partitions;
		});
	}

	private static void createProject(String name) throws Exception {
		HttpResponse<String> response = post("projects", "application/json", "{\"name\": \"" + name
				+ "\", \"publicIds\": [\"" + name + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
				+ "\"Java (default)\"}]}");
		assertEquals(201, response.statusCode(), response.body());
	}

	private static HttpResponse<String> upload(String project, String format, String report) throws Exception {
		String boundary = "tga-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + report + "\r\n--" + boundary + "--\r\n";
		return post("projects/" + project + "/external-analysis/session/auto-create/report?format=" + format,
				"multipart/form-data; boundary=" + boundary, body);
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
