/*
 * Configures a treemap report slide. Its parameters pick a project, branch and path, a color
 * metric with its color, an area metric, the bounds of the color scale, include and exclude file
 * patterns, outline options and comments. Its result carries a TreeMapNode tree and the rendered
 * comments. The color metric name and color are kept together in a small record, which two getters
 * unpack. setProjectBranchPath writes straight into the parameters object, so
 * getReferencedProjects reports the project in that field.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Allows to configure a metrics tree map, that colors the leaf nodes according to a assessment metric and groups
 * those nodes by coloring the enclosing containers in the color of the selected metric.
 */
@IndexValueClass(containedInBackup = true)
public class MetricTreemapSlide
		extends ReportSlideBase<MetricTreemapSlide.MetricTreemapSlideParameters, MetricTreemapSlide.MetricTreemapSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Slide-specific configuration parameters
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTreemapSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH) //
		@JsonProperty
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING) //
		@JsonProperty
		private String slideTitle;

		/**
		 * Starts as "Clone Coverage" with a null color, so getColor returns null until a color is
		 * configured.
		 */
		@SlideParameter(formattedName = "Color Metric", inputHint = "The metric to use for the color.", type = ESlideOptionType.COLOR_METRIC) //
		@JsonProperty
		private MetricTreemapColorMetric colorMetric = new MetricTreemapColorMetric(
				"Clone Coverage",
				null
		);

		/**
		 * The explicit false matches the Java default, so data without this flag also reads as
		 * false.
		 */
		@SlideParameter(formattedName = "Hide Metric Badge", type = ESlideOptionType.BOOLEAN) //
		@JsonProperty
		private boolean hideMetricBadge = false;

		@SlideParameter(formattedName = "Area Metric", inputHint = "The metric to use for the area.", type = ESlideOptionType.AREA_METRIC) //
		@JsonProperty
		private String areaMetricName = "Lines of Code";

		/**
		 * The value is stored exactly as given. Turning -1 into the lowest metric value is left to
		 * whatever reads getMinValue; nothing here does it.
		 */
		@SlideParameter(formattedName = "Minimum value", inputHint = "All values equal or below this value are colored white. Use -1 to automatically use the lowest metric value as minimum value.", type = ESlideOptionType.SIZE) //
		@JsonProperty
		private int minValue = -1;

		@SlideParameter(formattedName = "Maximum value", inputHint = "All values equal or greater this value are colored with the specified color. Use -1 to automatically use the largest metric value as maximum value.", type = ESlideOptionType.SIZE) //
		@JsonProperty
		private int maxValue = -1;

		/**
		 * Kept as one raw multiline string. The getter returns it unsplit and uncompiled, and it
		 * is null when never set.
		 */
		@SlideParameter(formattedName = "Included files", inputHint = "Only files whose path matches any of the provided regular expressions (e. g. .*\\.java$) are displayed.", type = ESlideOptionType.MULTILINE_STRING) //
		@JsonProperty
		private String includePattern;

		@SlideParameter(formattedName = "Excluded files", inputHint = "Files whose path matches the given regular expression (e. g. .*\\.java$) are being excluded.", type = ESlideOptionType.MULTILINE_STRING) //
		@JsonProperty
		private String excludePattern;

		/**
		 * Stays null when no outline options were configured; getOutlineOptions then returns null.
		 */
		@SlideParameter(formattedName = "Outline options", type = ESlideOptionType.TREEMAP_OUTLINE_OPTIONS) //
		@JsonProperty
		private @Nullable TreeMapOutlineOptions outlineOptions;

		/**
		 * May be null when no comments were configured; the getter returns it unchanged.
		 */
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<ISlideComment> comments;

		/**
		 * Returns an empty list when no path is set, or when its project string is null or empty,
		 * because getProjectId returns null in those cases. Otherwise it returns exactly one
		 * project.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null || projectBranchPath.getProjectId() == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		/**
		 * Reads colorMetric without a null check, so it needs that field to be non-null. The
		 * initializer gives it a value unless deserialization replaces it.
		 */
		public String getColorMetricName() {
			return colorMetric.colorMetricName;
		}

		public String getAreaMetricName() {
			return areaMetricName;
		}

		public String getColor() {
			return colorMetric.color;
		}

		public int getMinValue() {
			return minValue;
		}

		public int getMaxValue() {
			return maxValue;
		}

		public String getIncludePattern() {
			return includePattern;
		}

		public String getExcludePattern() {
			return excludePattern;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public @Nullable TreeMapOutlineOptions getOutlineOptions() {
			return this.outlineOptions;
		}

	}

	/**
	 * Pairs a metric name with a color. As a record, it bases equality and hashing on both
	 * components.
	 */
	@IndexValueClass(containedInBackup = true)
	public static record MetricTreemapColorMetric(@JsonProperty String colorMetricName,
												  @JsonProperty String color) implements Serializable {
	}

	/**
	 * Contains the calculated data for the slide
	 */
	@IndexValueClass(containedInBackup = true)
	public static class MetricTreemapSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * The treemap render data
		 */
		@JsonProperty
		private TreeMapNode treemap;

		/**
		 * The comments included on this slide
		 */
		@JsonProperty
		private List<SlideCommentRenderData> comments;

		/**
		 * No-argument creator: treemap and comments stay null until deserialization fills in the
		 * annotated fields.
		 */
		@JsonCreator
		public MetricTreemapSlideResult() {
		}

		/**
		 * Stores the given tree and comment list by reference, without copying them.
		 */
		public MetricTreemapSlideResult(TreeMapNode treemap, List<SlideCommentRenderData> comments) {
			this.treemap = treemap;
			this.comments = comments;

		}

		public TreeMapNode getTreemap() {
			return treemap;
		}

	}

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREEMAP;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Sets the private field directly, which Java allows inside the enclosing class. A later
		// getReferencedProjects call reflects the new path.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

}
