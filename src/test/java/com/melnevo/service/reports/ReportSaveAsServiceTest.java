package com.melnevo.service.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.QualityArtifactProfile.EQualityArtifactBaselineType;
import com.melnevo.index.quality_report.QualityArtifactProfile.QualityArtifactPointInTime;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * Quality reports created from a stored report through the running server's {@link ReportSaveAsService} and
 * {@link ReportAsTemplateService}.
 */
class ReportSaveAsServiceTest {

	/**
	 * A stored report (put into the index here, as no service of the program creates a report from scratch) is saved
	 * as a new report on an analyzed project: the copy is stored under a new id, its slide
	 * is a draft moved to the new default project, and the slide's data renders for the new report. A body naming
	 * another report than the path is refused.
	 */
	@Test
	void reportIsCopiedToAnalyzedProject() throws Exception {
		RunningServer server = RunningServer.get();
		long commit = AnalyzedProject.create("reports4-copy", "dev@example.com").time();
		ServerWorker.runJobs("reports4-copy", 500);
		QualityReportsIndex index = storeReport("reports4-source");

		HttpResponse<String> copied = saveAs(server, "reports4-source", commit);
		assertEquals(200, copied.statusCode(), copied.body());
		assertIsDraftCopy(index.getQualityReport(copied.body()), "reports4-copy");

		String path = "{\"projectOrAlias\":\"reports4-copy\",\"path\":\"\",\"branch\":null}";
		HttpResponse<String> data = server.send(server.request("reports/" + copied.body()
				+ "/slides/system-quality-overview-slide").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"parameters\":{\"typeId\":\"SYSTEM_QUALITY_OVERVIEW\","
						+ "\"projectBranchPath\":" + path + ",\"slideTitle\":\"Quality\",\"metricNames\":"
						+ "[\"Lines of Code\"],\"metricOverrides\":[],\"includeOptions\":[\"INCLUDE_METRIC_VALUES\"],"
						+ "\"comments\":[]},\"qualityArtifactProfile\":" + profile(commit, "reports4-copy") + "}")),
				"admin:" + server.adminKey);
		assertEquals(200, data.statusCode(), data.body());
		assertTrue(data.body().contains("\"displayName\":\"Lines of Code\""), data.body());

		assertEquals(400, saveAs(server, "reports4-other", commit).statusCode());
	}

	/**
	 * A stored report used as template gives a new report with its slide as a draft on the request's default
	 * project; an unknown template report is refused.
	 */
	@Test
	void reportIsCreatedFromTemplate() throws Exception {
		RunningServer server = RunningServer.get();
		QualityReportsIndex index = storeReport("reports4-template");
		assertEquals(201, server.send(server.request("projects").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"name\":\"reports4-new\",\"publicIds\":[\"reports4-new\"],"
						+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				"admin:" + server.adminKey).statusCode());

		HttpResponse<String> created = asTemplate(server, "reports4-template");
		assertEquals(200, created.statusCode(), created.body());
		assertIsDraftCopy(index.getQualityReport(created.body()), "reports4-new");

		HttpResponse<String> unknown = asTemplate(server, "reports4-no-such-report");
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("Existing report with id reports4-no-such-report was not found"),
				unknown.body());
	}

	/** Stores a report with the given id and a system quality overview slide on project "reports4-old". */
	private static QualityReportsIndex storeReport(String id) throws Exception {
		QualityReportsIndex index = RunningServer.get().container.select(IndexLayer.class).get()
				.openGlobalStorageSystem().openGlobalIndex(QualityReportsIndex.class);
		ProjectBranchPath old = new ProjectBranchPath("reports4-old", UniformPath.codeRoot(), null);
		QualityReport source = new QualityReport(new QualityArtifactMetaInfo(id, "Source", 0, "admin", null,
				"REPORT"), new QualityArtifactProfile("Project Default", point(0), point(1), old));
		SystemQualityOverviewSlide slide = new SystemQualityOverviewSlide();
		slide.setId("slide1");
		slide.setSlideParameters(new SystemQualityOverviewSlideParameters(old, "Quality", List.of("Lines of Code"),
				List.of(), List.of(), List.of()));
		source.addSlide(slide);
		index.storeReport(source);
		return index;
	}

	/** Asserts that the report is named "Copy" and its slide is a draft moved to the given project. */
	private static void assertIsDraftCopy(QualityReport copy, String project) {
		assertEquals("Copy", copy.getMetaInfo().getName());
		SystemQualityOverviewSlideParameters parameters = (SystemQualityOverviewSlideParameters) copy.getSlides()
				.get(0).getSlideParameters();
		assertTrue(parameters.slideIsDraft());
		assertEquals(project, parameters.getProjectBranchPath().getProjectOrAlias());
	}

	/** Creates the report "Copy" on project "reports4-new" from the given template report (body and path). */
	private static HttpResponse<String> asTemplate(RunningServer server, String templateId) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("/api/", "/quality-report-as-template/")
				+ templateId)).header("Content-Type", "application/json").POST(BodyPublishers.ofString(
						"{\"sourceReportId\":\"" + templateId + "\",\"reportProfile\":" + profile(0, "reports4-new")
								+ ",\"metaInfo\":{\"name\":\"Copy\",\"creationTimestamp\":1,\"author\":\"admin\","
								+ "\"type\":\"REPORT\"}}")),
				"admin:" + server.adminKey);
	}

	private static QualityArtifactPointInTime point(long timestamp) {
		return new QualityArtifactPointInTime(EQualityArtifactBaselineType.TIMESTAMP, timestamp, null);
	}

	private static String profile(long start, String project) {
		return "{\"thresholdProfileName\":\"Project Default\",\"baselineWithType\":{\"type\":\"TIMESTAMP\","
				+ "\"timestamp\":" + start + "},\"endWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":"
				+ System.currentTimeMillis() + "},\"defaultProjectSetting\":{\"projectOrAlias\":\"" + project + "\","
				+ "\"path\":\"\",\"branch\":null}}";
	}

	/** Saves the report "reports4-source" (named in the body) under the path's report id as "Copy". */
	private static HttpResponse<String> saveAs(RunningServer server, String pathId, long start) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("/api/", "/quality-report-save-as/")
				+ pathId)).header("Content-Type", "application/json").POST(BodyPublishers.ofString(
						"{\"sourceReportId\":\"reports4-source\",\"reportProfile\":" + profile(start, "reports4-copy")
								+ ",\"metaInfo\":{\"name\":\"Copy\",\"creationTimestamp\":1,\"author\":\"admin\",\"type\":\"REPORT\"},"
								+ "\"overwriteExistingReport\":false}")), "admin:" + server.adminKey);
	}
}
