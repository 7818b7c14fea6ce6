/*
 * Serves REST endpoints for a metric trend chart slide: a GET returns an empty template and a POST
 * renders the chart through the base class's loading logic. The POST stores its request in a field
 * before loading, and the overridden getters read title, metric names, colors, branch path and
 * comments from that stored request while the base class builds the result. This makes the getters
 * depend on the POST having run on the same instance first.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.TrendChartMetric;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * APIs to create metric trend chart server slides
 */
@Path("api/reports/{reportId}/slides/")
public class MetricTrendChartSlideService extends TrendChartSlideServiceBase {

	/**
	 * Set only by the POST handler; every getter dereferences it, so calling one before it is set
	 * throws a NullPointerException.
	 */
	private SlideRenderRequestContent<MetricTrendChartSlide.MetricTrendChartSlideParameters> requestContent;

	/**
	 * Returns an empty metric trend chart slide
	 */
	@GET
	@Path("metric-trend-chart-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric trend chart slide", tags = {"Slides", "Reporting"})
	public MetricTrendChartSlide getMetricTrendChartSlide() {
		// Needs no permission and carries no request data.
		return new MetricTrendChartSlide();
	}

	/**
	 * Returns a {@link MetricTrendChartSlide.TrendChartSlideResult} created from the
	 * parameters in the request.
	 */
	@POST
	@Path("metric-trend-chart-slide")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId",
			permissions = EBasicPermission.EDIT)
	@Operation(summary = "Returns a TrendChartSlideResult based on the parameters of the request", tags = {"Slides",
			"Reporting"})
	public MetricTrendChartSlide.TrendChartSlideResult createMetricTrendChartResult(
			SlideRenderRequestContent<MetricTrendChartSlide.MetricTrendChartSlideParameters> requestContent)
			throws StorageException {
		// Must come before loadRenderData, because the base class calls the getters that read this
		// field.
		this.requestContent = requestContent;
		return loadRenderData(requestContent);
	}

	@Override
	protected String getSlideTitle() {
		return this.requestContent.getParameters().getSlideTitle();
	}

	@Override
	protected List<String> getMetricNames() {
		return this.requestContent.getParameters().getMetricNames();
	}

	@Override
	protected String getMetricColor(String metricName) {
		List<TrendChartMetric> slideMetrics = this.requestContent.getParameters().getSlideMetrics();
		// Takes the first slide metric with a matching name; for example, with metrics a (red) and
		// b (blue), asking for b yields blue and asking for c yields null, leaving the color
		// unset.
		int index = CollectionUtils
				.indexOfFirstMatch(slideMetrics, slideMetric -> slideMetric.getName().equals(metricName));
		if (index == -1) {
			return null;
		}
		return slideMetrics.get(index).getColor();
	}

	@Override
	protected ProjectBranchPath getProjectBranchPath() {
		return this.requestContent.getParameters().getProjectBranchPath();
	}

	@Override
	protected List<ISlideComment> getSlideComments() {
		return this.requestContent.getParameters().getComments();
	}
}
