/*
 * Exposes an assessment trend chart slide for reports. A GET returns an empty slide definition
 * without permission checks. A POST with edit rights on the report stores the posted content in a
 * field and then delegates to the inherited loadRenderData. The overridden hooks read the title,
 * comments, branch path and metric names from that stored content, so they rely on the POST having
 * set it first.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide;
import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.ISlideComment;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

/**
 * API to generate trend chart slide
 */
@Path("api/reports/{reportId}/slides/")
public class AssessmentTrendChartSlideService
		extends TrendChartSlideServiceBase {

	/**
	 * Holds the content of the latest POST; it is null until createAssessmentTrendChartResult
	 * runs, and each hook except getMetricColor dereferences it.
	 */
	private SlideRenderRequestContent<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters> requestContent;

	/**
	 * Needs no permission, takes no report id and returns a newly constructed slide on each call.
	 */
	@GET
	@Path("assessment-trend-chart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric trend chart slide", tags = {"Slides", "Reporting"})
	public AssessmentTrendChartSlide getAssessmentTrendChartSlide() {
		return new AssessmentTrendChartSlide();
	}

	@POST
	@Path("assessment-trend-chart-slide")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId",
			permissions = EBasicPermission.EDIT)
	@Operation(summary = "Returns a TrendChartSlideResult based on the parameters of the request", tags = {"Slides",
			"Reporting"})
	public MetricTrendChartSlide.TrendChartSlideResult createAssessmentTrendChartResult(
			SlideRenderRequestContent<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters> requestContent)
			throws StorageException {
		// Assigned before loadRenderData so that any hook the base class calls while rendering
		// sees this request's parameters.
		this.requestContent = requestContent;
		return loadRenderData(requestContent);
	}

	@Override
	protected String getSlideTitle() {
		return this.requestContent.getParameters().getSlideTitle();
	}

	@Override
	protected List<ISlideComment> getSlideComments() {
		return requestContent.getParameters().getComments();
	}

	@Override
	protected ProjectBranchPath getProjectBranchPath() {
		return requestContent.getParameters().getProjectBranchPath();
	}

	/**
	 * The assessment's name is the one metric to chart, so the list always has exactly one
	 * element.
	 */
	@Override
	protected List<String> getMetricNames() {
		return Collections.singletonList(this.requestContent.getParameters().getAssessmentName());
	}

	/**
	 * No color is supplied for any metric; null is returned whatever the name.
	 */
	@Override
	protected String getMetricColor(String metricName) {
		return null;
	}
}
