/*
 * Defines the System Quality Overview report slide: its editable parameters, its stored render
 * result and the options a user can tick for what the slide shows. The SlideParameter annotations
 * give each parameter a display name, input hint and option type. The slide itself only reports
 * its type, writes a new project, branch and path into its parameters, and clears metric overrides
 * on reset. Parameters, result and option enum are all Serializable and carry Jackson annotations,
 * so the same shapes are read back from stored reports and backups.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricOverride;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serial;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

@IndexValueClass(containedInBackup = true)
public class SystemQualityOverviewSlide
		extends
		ReportSlideBase<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters, SystemQualityOverviewSlide.SystemQualityOverviewSlideResult> {


	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Title used when the user has not given one for this slide.
	 */
	public static final String DEFAULT_SLIDE_TITLE = "System Quality Overview";

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.SYSTEM_QUALITY_OVERVIEW;
	}

	/**
	 * Only the metric overrides count as user overwrites here. Title, metrics and include options
	 * are kept. This throws if metricOverrides was never set, e.g. after the no-argument
	 * constructor.
	 */
	@Override
	protected void resetUserOverwrites() {
		getSlideParameters().metricOverrides.clear();
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Replaces the whole value in the current parameters; if getSlideParameters returns null
		// this throws NullPointerException.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	@IndexValueClass(containedInBackup = true)
	public static class SystemQualityOverviewSlideParameters extends SlideParametersBase {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * Starts as an empty project and branch at the code root, so a slide built by the
		 * no-argument constructor has a non-null location until JSON or the test constructor
		 * replaces it, possibly with null.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty
		private ProjectBranchPath projectBranchPath = new ProjectBranchPath("", UniformPath.codeRoot(), "");
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty
		private String slideTitle;
		/**
		 * The input hint limits the displayed metrics to ten lines per column. This is not
		 * enforced here.
		 */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Maximum 10 lines in one column", type = ESlideOptionType.THRESHOLD_PROFILE_METRIC)
		@JsonProperty
		private List<String> metricNames;

		/**
		 * The only list that resetUserOverwrites empties, so it must be mutable: an unmodifiable
		 * list passed to the test constructor makes that reset throw.
		 */
		@SlideParameter(formattedName = "Metric Overrides", type = ESlideOptionType.METRIC_OVERRIDE)
		@JsonProperty
		private List<MetricOverride> metricOverrides;
		/**
		 * Jackson writes these enum constants by name, so renaming a constant would stop stored
		 * include options from being read back.
		 */
		@SlideParameter(formattedName = "Include", inputHint = "Select options", type = ESlideOptionType.MULTISELECT_SYSTEM_QUALITY_OVERVIEW)
		@JsonProperty
		private List<ESystemQualityOverviewSlideOption> includeOptions;
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<ISlideComment> comments;

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<MetricOverride> getMetricOverrides() {
			return metricOverrides;
		}

		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}

		/**
		 * Jackson fills the fields directly after this constructor, so every field except
		 * projectBranchPath may stay null if absent in JSON.
		 */
		@JsonCreator
		/* package */ SystemQualityOverviewSlideParameters() {
		}

		@VisibleForTesting
		public SystemQualityOverviewSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
													List<String> metricNames, List<MetricOverride> metricOverrides,
													List<ESystemQualityOverviewSlideOption> includeOptions, List<ISlideComment> comments) {
			// Keeps the given lists as references without copying, so a caller that still holds
			// metricOverrides sees it emptied by resetUserOverwrites.
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.metricNames = metricNames;
			this.metricOverrides = metricOverrides;
			this.includeOptions = includeOptions;
			this.comments = comments;
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Guards against null, which JSON can set explicitly despite the default value.
			if (projectBranchPath == null || projectBranchPath.getProjectId() == null) {
				return Collections.emptyList();
			}
			// The result is an unmodifiable list with exactly one project id; the branch and path
			// play no part here.
			return Collections.singletonList(projectBranchPath.getProjectId());
		}
	}

	@IndexValueClass(containedInBackup = true)
	public static class SystemQualityOverviewSlideResult extends SlideRenderDataBase {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * Stored as given by the constructor; nothing in this class sorts or filters the
		 * assessments.
		 */
		@JsonProperty
		private List<GroupAssessment> assessments;

		@JsonProperty
		private List<SlideCommentRenderData> comments;

		/**
		 * Unlike the parameters, the result is built once from both lists, and neither list is
		 * checked for null.
		 */
		@JsonCreator
		public SystemQualityOverviewSlideResult(@JsonProperty List<GroupAssessment> assessments,
												@JsonProperty List<SlideCommentRenderData> comments) {
			this.assessments = assessments;
			this.comments = comments;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

		public List<GroupAssessment> getAssessments() {
			return assessments;
		}
	}

	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum ESystemQualityOverviewSlideOption {
		/**
		 * Each constant pairs with the readable name shown to users, while the constant name
		 * itself is what gets stored.
		 */
		INCLUDE_ASSESSMENTS("KPI Assessments"), INCLUDE_METRIC_VALUES("Metric values"),
		INCLUDE_TREND_DELTA("Trend delta");

		private final String readableName;

		ESystemQualityOverviewSlideOption(String readableName) {
			this.readableName = readableName;
		}

		public String getReadableName() {
			return readableName;
		}
	}
}
