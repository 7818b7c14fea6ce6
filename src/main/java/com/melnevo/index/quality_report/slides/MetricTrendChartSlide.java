package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import com.melnevo.index.baseline.BaselineInfo;
import com.melnevo.index.baseline.FrequencyData;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Shows the trend of one or more metrics for a project branch path
 */
@IndexValueClass(containedInBackup = true)
public class MetricTrendChartSlide extends ReportSlideBase<MetricTrendChartSlide.MetricTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Slide-specific configuration parameters
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH) //
		@JsonProperty
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING) //
		@JsonProperty
		private String slideTitle;

		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more", type = ESlideOptionType.TREND_CHART_METRIC) //
		@JsonProperty
		private List<TrendChartMetric> slideMetrics;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<ISlideComment> comments;

		/** Jackson deserialization */
		@JsonCreator
		/* package */ MetricTrendChartSlideParameters() {
		}

		/**
		 * Returns the selected project, branch and path
		 */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/**
		 * An unset project yields an empty list; otherwise a single project id is returned.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null || projectBranchPath.getProjectId() == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		/**
		 * Returns the selected slide metrics
		 */
		public List<TrendChartMetric> getSlideMetrics() {
			return slideMetrics;
		}

		/**
		 * Returns the selected slide metric names
		 */
		public List<String> getMetricNames() {
			// Maps each selected metric to its name while keeping order; this fails when
			// slideMetrics is null, as it is before deserialization sets it.
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getName);
		}

		/**
		 * Returns the selected slide title
		 */
		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Returns the comments associated with the slide
		 */
		public List<ISlideComment> getComments() {
			return comments;
		}

	}

	/**
	 * Contains the calculated data for the slide
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TrendChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The resulting trend history data for all metrics
		 */
		@JsonProperty
		private List<SingleTrendResult> trendHistory;

		/**
		 * The comments contained on this slide
		 */
		@JsonProperty
		private List<SlideCommentRenderData> comments;

		/**
		 * Jackson creator; the lists are stored as passed.
		 */
		@JsonCreator
		public TrendChartSlideResult(@JsonProperty List<SingleTrendResult> trendHistory,
				@JsonProperty List<SlideCommentRenderData> comments) {
			this.trendHistory = trendHistory;
			this.comments = comments;
		}

		public List<SingleTrendResult> getTrendHistory() {
			return trendHistory;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

	}

	/**
	 * The single trend result consisting of multiple (timestamp, value) entries.
	 * The color, percentage and baselines are optional and only needed for
	 * non-numeric metrics.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SingleTrendResult implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The metric name
		 */
		@JsonProperty
		private String metricName;

		/**
		 * The timestamps all values relate to in UNIX time as milliseconds
		 */
		@JsonProperty
		private List<Long> metricTimestamps;

		/**
		 * The metric values (one per timestamp)
		 */
		@JsonProperty
		@Schema(implementation = MetricDirectoryEntry.MetricValues.class)
		private List<Object> metricValues;

		/**
		 * The color of the metric for non-numerical metrics
		 */
		@JsonProperty
		private @Nullable String metricColor;

		/**
		 * The metric percentages for non-numerical metrics
		 */
		@JsonProperty
		private @Nullable List<FrequencyData> metricPercentages;

		/**
		 * The project baselines relevant for this trend
		 */
		@JsonProperty
		private @Nullable List<BaselineInfo> projectBaselines;

		/**
		 * Color, percentages and baselines may be null, for example for numeric metrics where they
		 * are not used.
		 */
		@JsonCreator
		public SingleTrendResult(@JsonProperty String metricName, @JsonProperty List<Long> metricTimestamps,
				@JsonProperty List<Object> metricValues, @JsonProperty @Nullable String metricColor,
				@JsonProperty @Nullable List<FrequencyData> metricPercentages,
				@JsonProperty @Nullable List<BaselineInfo> projectBaselines) {
			this.metricName = metricName;
			this.metricTimestamps = metricTimestamps;
			this.metricValues = metricValues;
			this.metricColor = metricColor;
			this.metricPercentages = metricPercentages;
			this.projectBaselines = projectBaselines;
		}

		public @Nullable String getMetricColor() {
			return metricColor;
		}

		public @Nullable List<BaselineInfo> getProjectBaselines() {
			return projectBaselines;
		}

		public @Nullable List<FrequencyData> getMetricPercentages() {
			return metricPercentages;
		}

	}

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREND;
	}

	/**
	 * Replaces the project, branch and path held by this slide's parameters.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

}
