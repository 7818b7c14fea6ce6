package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Show the change of one or two metric(s) for a project branch path.
 */
@IndexValueClass(containedInBackup = true)
public class MetricBarChartSlide
		extends ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters, MetricBarChartSlide.MetricBarChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Slide-specific configuration parameters
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH) //
		@JsonProperty
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING) //
		@JsonProperty
		private String slideTitle;

		/**
		 * The default selects the "Files" metric so a freshly created slide renders something; the
		 * hint allows one or two names, but nothing here enforces that limit.
		 */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or two", type = ESlideOptionType.NUMERIC_OR_ASSESSMENT_METRIC)
		@JsonProperty
		private List<String> metricNames = Collections.singletonList("Files");

		@SlideParameter(formattedName = "Hide target threshold", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean hideTargetThreshold;

		@SlideParameter(formattedName = "Hide assessment colors", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean hideAssessmentColors;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<ISlideComment> comments;

		/**
		 * Returns the selected project, branch and path
		 */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/**
		 * Returns the selected slide title
		 */
		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Returns the chosen metric name(s)
		 */
		public List<String> getMetricNames() {
			return metricNames;
		}

		/**
		 * Returns the optional comments that are rendered with markdown
		 */
		public List<ISlideComment> getComments() {
			return comments;
		}

		/**
		 * A slide without a configured project references none; otherwise exactly one project is
		 * reported. An empty project string (getProjectId returning null) also counts as no
		 * project.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null || projectBranchPath.getProjectId() == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}

	/**
	 * Contains the calculated data for the slide
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricBarChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * All metric results are contained in here
		 */
		@JsonProperty
		private List<SingleMetricResult> metricResults;

		@JsonProperty
		private List<SlideCommentRenderData> comments;

		/**
		 * Jackson builds results through this constructor; both lists are stored as given, with no
		 * copy and no null check.
		 */
		@JsonCreator
		public MetricBarChartSlideResult(@JsonProperty List<SingleMetricResult> metricResults,
				@JsonProperty List<SlideCommentRenderData> comments) {
			this.metricResults = metricResults;
			this.comments = comments;
		}

	}

	/**
	 * The resulting single metric data. Both baseline and report end values can
	 * be absent - the UI has to handle this case.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SingleMetricResult implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The metric name
		 */
		@JsonProperty
		public String metricName;

		/**
		 * The metric value at the start of the report span. This can be absent,
		 * if no baseline was available for the project, branch and path.
		 */
		@JsonProperty
		public @Nullable MetricValueBase<?> baselineValue;

		/**
		 * The metric value at the end of the report span. This can be absent,
		 * if no snapshot was available for the project, branch and path
		 */
		@JsonProperty
		public @Nullable MetricValueBase<?> reportEndValue;

		/**
		 * The resulting assessment of the metric for the path at the end of the
		 * report
		 */
		@JsonProperty
		public MetricAssessment metricAssessment;

		/**
		 * Baseline and end values are nullable, while the name and assessment are passed through
		 * without validation.
		 */
		@JsonCreator
		public SingleMetricResult(@JsonProperty String metricName,
				@JsonProperty @Nullable MetricValueBase<?> baselineValue,
				@JsonProperty @Nullable MetricValueBase<?> reportEndValue,
				@JsonProperty MetricAssessment metricAssessment) {
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.reportEndValue = reportEndValue;
			this.metricAssessment = metricAssessment;
		}
	}

	/**
	 * The slide type is METRIC_ASSESSMENT rather than a bar-chart-specific constant; this value
	 * identifies the slide kind, so changing it alters how stored slides are classified.
	 */
	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.METRIC_ASSESSMENT;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Writes straight into the parameter object, replacing any previously selected project,
		// branch and path.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

}
