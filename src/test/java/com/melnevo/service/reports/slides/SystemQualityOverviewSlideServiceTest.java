package com.melnevo.service.reports.slides;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.melnevo.index.quality_report.slides.ImageSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.ui.RunningServer;

/** Slides of a quality report through the running server's slide services. */
class SystemQualityOverviewSlideServiceTest {

	/**
	 * The system quality overview slide of a quality report on a project created through the API renders on the
	 * project's default branch with the report's threshold profile; the project holds no metrics (no analysis runs
	 * without a licence), so it has no group assessments. An unknown project is refused.
	 */
	@Test
	void slideOfProjectRenders() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		HttpResponse<String> project = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString("{\"name\":\"reports3-slides\",\"publicIds\":"
						+ "[\"reports3-slides\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				admin);
		assertEquals(201, project.statusCode(), project.body());

		HttpResponse<String> slide = render(server, "reports3-slides");
		assertEquals(200, slide.statusCode(), slide.body());
		assertEquals("{\"assessments\":[],\"comments\":[]}", slide.body());

		HttpResponse<String> unknown = render(server, "reports3-no-such-project");
		assertEquals(400, unknown.statusCode(), unknown.body());
	}

	/** The custom slide is a new, empty Markdown slide. */
	@Test
	void customSlideIsMarkdownSlide() throws Exception {
		HttpResponse<String> slide = RunningServer.get().getAsAdmin("reports/reports3-report/slides/custom-slide");
		assertEquals(200, slide.statusCode(), slide.body());
		assertEquals("{\"callouts\":[],\"id\":null,\"slideParameters\":null,\"typeId\":\"MARKDOWN\"}", slide.body());
	}

	/**
	 * An image uploaded for a report's slide is served at the path with the unfilled report id template; an unknown
	 * image is refused.
	 */
	@Test
	void imageIsServedWithoutSlideId() throws Exception {
		RunningServer server = RunningServer.get();
		String key = server.send(server.request("reports/reports3-report/images").header("Content-Type", "image/gif")
				.POST(BodyPublishers.ofString("GIF89a slide")), "admin:" + server.adminKey).body();
		HttpResponse<String> image = server.getAsAdmin("reports/%7BreportId%7D/slides/image-slide/images/" + key);
		assertEquals(200, image.statusCode(), image.body());
		assertEquals("GIF89a slide", image.body());
		HttpResponse<String> unknown = server.getAsAdmin("reports/%7BreportId%7D/slides/image-slide/images/none");
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("Requested image not found on server"), unknown.body());
	}

	/**
	 * An image that the image slide of a stored report shows is served without slide id to the administrator, but
	 * refused to a user who may not view that report.
	 */
	@Test
	void imageOfReportNeedsReportViewPermission() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		String key = server.send(server.request("reports/reports3-shown/images").header("Content-Type", "image/gif")
				.POST(BodyPublishers.ofString("GIF89a shown")), admin).body();
		QualityArtifactPointInTime start = new QualityArtifactPointInTime(EQualityArtifactBaselineType.TIMESTAMP, 0,
				null);
		QualityReport report = new QualityReport(new QualityArtifactMetaInfo("reports3-shown", "Shown", 0, "admin",
				null, "REPORT"), new QualityArtifactProfile("Project Default", start, start,
						new ProjectBranchPath("reports3-slides", UniformPath.codeRoot(), null)));
		ImageSlide slide = new ImageSlide();
		slide.setId("image");
		slide.setSlideParameters(new ImageSlide.ImageSlideParameters("Image", key, List.of(), false));
		report.addSlide(slide);
		server.container.select(IndexLayer.class).get().openGlobalStorageSystem()
				.openGlobalIndex(QualityReportsIndex.class).storeReport(report);
		assertEquals(204, server.send(server.request("users/reports3-reader").header("Content-Type",
				"application/json").PUT(BodyPublishers.ofString("{\"password\":\"reader-Pass1\"}")), admin)
				.statusCode());
		String reader = "reports3-reader:" + server.send(server.request("users/reports3-reader/access-key")
				.POST(BodyPublishers.noBody()), admin).body();

		String path = "reports/%7BreportId%7D/slides/image-slide/images/" + key;
		assertEquals("GIF89a shown", server.getAsAdmin(path).body());
		HttpResponse<String> refused = server.send(server.request(path), reader);
		assertEquals(403, refused.statusCode(), refused.body());
	}

	/** Renders the slide of the given project for report "reports3-report" with the report's profile. */
	private static HttpResponse<String> render(RunningServer server, String projectId) throws Exception {
		String path = "{\"projectOrAlias\":\"" + projectId + "\",\"path\":\"\",\"branch\":null}";
		return server.send(server.request("reports/reports3-report/slides/system-quality-overview-slide")
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"parameters\":{\"typeId\":"
						+ "\"SYSTEM_QUALITY_OVERVIEW\",\"projectBranchPath\":" + path + ",\"slideTitle\":\"Quality\","
						+ "\"metricNames\":[\"Clone Coverage\"],\"metricOverrides\":[],\"includeOptions\":[],"
						+ "\"comments\":[]},\"qualityArtifactProfile\":{\"thresholdProfileName\":\"Project Default\","
						+ "\"baselineWithType\":{\"type\":\"TIMESTAMP\",\"timestamp\":0},\"endWithType\":{\"type\":"
						+ "\"TIMESTAMP\",\"timestamp\":" + System.currentTimeMillis() + "},\"defaultProjectSetting\":"
						+ path + "}}")), "admin:" + server.adminKey);
	}
}
