package com.melnevo.service.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;
import org.solmerio.engine.service.api.ExecutorServiceParallelTaskExecutor;

import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.ui.RunningServer;

import jakarta.enterprise.inject.spi.Unmanaged;

/**
 * External analysis uploads through the running server: reports are uploaded in sessions of projects created through
 * the API, and the session's commit hands the upload on to its processing or to the project's storage backend.
 */
class ExternalReportUploadServiceTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String FINDINGS = """
			[{"path": "src/Cart.java", "findings": [{"findingTypeId": "lint-null", "message": "May be null",
			  "startLine": 3, "endLine": 3}]}]""";

	/** A findings report uploaded in an auto-created session is stored and the session committed. */
	@Test
	void findingsReportInSessionIsCommitted() throws Exception {
		createProject("uploads-findings", null);
		assertEquals(204, upload("uploads-findings", "auto-create", "FINDINGS&partition=lint", FINDINGS).statusCode());
		List<ExternalAnalysisSessionInfo> sessions = sessionIndex("uploads-findings").getCommittedSessions();
		assertEquals(List.of("lint"), sessions.stream().map(ExternalAnalysisSessionInfo::getPartition).toList());
	}

	/**
	 * With a file-system storage backend configured for the project, the committed session schedules the storage job,
	 * which (run as a worker runs it, behind the licence check) writes the upload into the backend's directory.
	 */
	@Test
	void uploadIsKeptInConfiguredStorageBackend() throws Exception {
		Path directory = Files.createTempDirectory("uploads-backend");
		// the backend's directory is added to the server's file system access whitelist, keeping other entries
		HttpResponse<String> option = SERVER.getAsAdmin("options/server/" + FileSystemAccessOption.OPTION_NAME);
		List<String> paths = new ArrayList<>();
		if (option.statusCode() == 200) {
			paths.addAll(JsonUtils.deserializeFromJson(option.body(), FileSystemAccessOption.class)
					.getAccessibleFilepaths().stream().map(Path::toString).toList());
		}
		paths.add(directory.toString());
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + FileSystemAccessOption.OPTION_NAME)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JsonUtils
						.serializeToJSON(Map.of("accessibleFilepaths", String.join("\n", paths))))),
				"admin:" + SERVER.adminKey).statusCode());
		HttpResponse<String> backend = post("external-storage-backends", "application/json",
				"{\"externalStorageBackendName\": \"uploads-fs\", \"type\": \"FILE_SYSTEM\", \"path\": \""
						+ directory.toUri() + "\"}");
		assertEquals(204, backend.statusCode(), backend.body());
		createProject("uploads-stored", "uploads-fs");
		assertEquals(204, upload("uploads-stored", "auto-create", "FINDINGS&partition=lint", FINDINGS).statusCode());

		SERVER.container.runOp(() -> {
			IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
			InternalProjectId project = indexLayer.resolveProject(PublicProjectId.of("uploads-stored"))
					.getInternalId();
			// the service files the job in the maintenance project's externally scheduled jobs, which the scheduler
			// takes (PeriodicJobSupport); it is taken here the same way, the other jobs are put back
			DurableDistributedList<JobDescriptor> external = AnalysisProgressIndexBase.open(indexLayer,
					SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID).createExternallyScheduledJobsSet(
							SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, indexLayer.getMessageBroker());
			JobDescriptor job = null;
			for (JobDescriptor scheduled : external.getAllAndClear()) {
				if (job == null && scheduled.getParameter() != null
						&& scheduled.getParameter().contains(project.toString())) {
					job = scheduled;
				} else {
					external.add(scheduled);
				}
			}
			assertNotNull(job, "no storage job scheduled");
			Unmanaged.UnmanagedInstance<StoreAnalysisResultsInExternalStorageTrigger> trigger = new Unmanaged<>(
					SERVER.container.getBeanManager(), StoreAnalysisResultsInExternalStorageTrigger.class).newInstance()
					.produce().inject().postConstruct();
			trigger.get().init(job, new LocalLockProvider(), null, new AnalysisStepContext("store",
					job.getSchedulingCommit(), SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
					new SectionProfilingMonitor(), commit -> {
					}, Files.createTempDirectory("store"), new ExecutorServiceParallelTaskExecutor(ScopedSeContainer
							.wrap(java.util.concurrent.ForkJoinPool.commonPool())), new LocalLockProvider()));
			trigger.get().execute();
		});
		try (var files = Files.walk(directory)) {
			assertTrue(files.anyMatch(Files::isRegularFile), "nothing stored in " + directory);
		}
	}

	/**
	 * An upload to a session that does not exist, or for a project that does not exist, is refused, and so is one in
	 * a format that connectors read rather than uploads (issue and requirements CSV).
	 */
	@Test
	void uploadToUnknownSessionOrProjectIsRefused() throws Exception {
		createProject("uploads-refused", null);
		assertEquals(404, upload("uploads-refused", "no-such-session", "FINDINGS", FINDINGS).statusCode());
		assertEquals(404, upload("uploads-no-such-project", "auto-create", "FINDINGS&partition=lint", FINDINGS)
				.statusCode());
		for (String format : List.of("ISSUE_CSV", "REQUIREMENTS_CSV")) {
			HttpResponse<String> response = upload("uploads-refused", "auto-create", format + "&partition=csv", "id\n1");
			assertEquals(400, response.statusCode(), response.body());
		}
	}

	/** An upload refused while processing its auto-created session is recorded in the status of its partition. */
	@Test
	void refusedUploadIsRecordedInStatus() throws Exception {
		createProject("uploads-refused-status", null);
		assertEquals(400, upload("uploads-refused-status", "auto-create", "ISSUE_CSV&partition=csv", "id\n1")
				.statusCode());
		HttpResponse<String> partitions = SERVER.getAsAdmin("projects/uploads-refused-status/external-analysis/status/"
				+ "partitions");
		assertTrue(partitions.body().contains("\"csv\""), partitions.body());
	}

	/** A line-coverage report (JaCoCo) is accepted. */
	@Test
	void lineCoverageReportIsAccepted() throws Exception {
		createProject("uploads-coverage", null);
		HttpResponse<String> response = upload("uploads-coverage", "auto-create", "JACOCO&partition=tests", """
				<?xml version="1.0" encoding="UTF-8"?>
				<report name="r"><package name="shop"><sourcefile name="Cart.java">
				<line nr="3" mi="0" ci="2" mb="0" cb="0"/></sourcefile></package></report>""");
		assertEquals(204, response.statusCode(), response.body());
	}

	/** Creates a Java project, with the given storage backend if not null. */
	private static void createProject(String name, String backend) throws Exception {
		HttpResponse<String> response = post("projects", "application/json", "{\"name\": \"" + name
				+ "\", \"publicIds\": [\"" + name + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
				+ "\"Java (default)\"}]" + (backend == null ? "" : ", \"externalStorageBackend\": \"" + backend + "\"")
				+ "}");
		assertEquals(201, response.statusCode(), response.body());
	}

	/** Uploads the report as multi-part form data to the session's report service. */
	private static HttpResponse<String> upload(String project, String session, String format, String report)
			throws Exception {
		String boundary = "uploads-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"report\"; filename=\"report\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n" + report + "\r\n--" + boundary + "--\r\n";
		return post("projects/" + project + "/external-analysis/session/" + session + "/report?format=" + format,
				"multipart/form-data; boundary=" + boundary, body);
	}

	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}

	/** Opens the session index of the project in the server's storage. */
	private static ExternalAnalysisImportSessionIndex sessionIndex(String project) throws Exception {
		IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
		return indexLayer.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of(project))
				.getInternalId()).openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}
}
