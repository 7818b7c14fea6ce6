/*
 * Defines the assessment trend chart slide, a report slide whose parameters pick a project, branch
 * and path, an assessment metric, a title, four display toggles and comments, and whose render
 * result reuses the metric trend chart's result type. Each parameter field carries
 * @SlideParameter, which EReportSlide turns into UI descriptors, and @JsonProperty for
 * serialization. setProjectBranchPath changes the target by writing into the parameter object the
 * slide already holds.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Shows the historic assessment status in a line chart.
 */
@IndexValueClass(containedInBackup = true)
public class AssessmentTrendChartSlide
		extends ReportSlideBase<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.ASSESSMENT_TREND;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Writes the private field of the nested parameters class directly, which Java allows
		// within the same top-level class; the parameters object returned by getSlideParameters()
		// is changed in place, not replaced.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	@IndexValueClass(containedInBackup = true)
	public static class AssessmentTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The field name becomes both the JSON key and the descriptor name that EReportSlide
		 * collects, so renaming this or any annotated field below changes the stored format and
		 * the UI binding.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty
		private String slideTitle;

		@SlideParameter(formattedName = "Metric", type = ESlideOptionType.ASSESSMENT_METRIC)
		@JsonProperty
		private String assessmentName;

		@SlideParameter(formattedName = "Show ratios", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean showRatios;

		@SlideParameter(formattedName = "Show percentages", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean showPercentages;

		@SlideParameter(formattedName = "Show dates on X-Axis", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean showDatesOnXAxis;

		@SlideParameter(formattedName = "Show baselines", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean showBaselines;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<ISlideComment> comments;

		/**
		 * No-argument constructor for JSON binding; until properties are filled in, the references
		 * stay null and the four toggles stay false.
		 */
		@JsonCreator
		AssessmentTrendChartSlideParameters() {
		}

		/** Creates the object. */
		public AssessmentTrendChartSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				String assessmentName, boolean showRatios, boolean showPercentages, boolean showDatesOnXAxis,
				boolean showBaselines,
				List<ISlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.assessmentName = assessmentName;
			this.showRatios = showRatios;
			this.comments = comments;
			this.showPercentages = showPercentages;
			this.showDatesOnXAxis = showDatesOnXAxis;
			this.showBaselines = showBaselines;
		}


		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}


		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Yields no projects when the path or its project id is null, and otherwise exactly
			// one, so a path in project P gives [P].
			if (projectBranchPath == null || projectBranchPath.getProjectId() == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public String getAssessmentName() {
			return assessmentName;
		}

		public boolean getShowRatios() {
			return showRatios;
		}

		public boolean getShowPercentages() {
			return showPercentages;
		}

		public boolean getShowDatesOnXAxis() {
			return showDatesOnXAxis;
		}

		public boolean getShowBaselines() {
			return showBaselines;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

	}

}
