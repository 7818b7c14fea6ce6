/*
 * Describes the test gap treemap report slide. TestGapTreemapSlideParameters holds the user's
 * choices: project, branch and path, title, partition selection, display mode, optional outline
 * options, a badge flag and comments. TestGapTreemapSlideResult carries a TreemapWrapper and the
 * rendered comments for display. TreemapWrapper bundles the treemap root with its state counts, a
 * ratio, the used partitions, the cross-annotation projects as strings and a baseline value.
 * setProjectBranchPath writes the parameter field directly, so a parameter object must already be
 * attached.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Provides a test gap treemap as a result. Also holds the parameter object for the test gap treemap slide.
 */
@IndexValueClass(containedInBackup = true)
public class TestGapTreemapSlide extends
		ReportSlideBase<TestGapTreemapSlide.TestGapTreemapSlideParameters, TestGapTreemapSlide.TestGapTreemapSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TEST_GAP_TREEMAP;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Assigns the private field of the nested parameter class directly, which Java allows
		// inside the enclosing class; the parameter class has no setter for this field.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	@IndexValueClass(containedInBackup = true)
	public static class TestGapTreemapSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.PROJECT_BRANCH_PATH, formattedName = "Project, Branch & Path")
		private ProjectBranchPath projectBranchPath;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.STRING, formattedName = "Title", inputHint = "Markdown supported")
		private String slideTitle;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.PARTITION_SELECTOR, formattedName = "Coverage sources")
		private TestGapSlidePartitionSelector partitionSelector;

		/**
		 * Initialized to DEFAULT, so parameters read from JSON that lack this property still have
		 * a display mode.
		 */
		@JsonProperty
		@SlideParameter(type = ESlideOptionType.ONE_OF_ENUM_SELECTION, formattedName = "Display mode")
		private ETreemapDisplayMode treemapDisplayMode = ETreemapDisplayMode.DEFAULT;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.TREEMAP_OUTLINE_OPTIONS, formattedName = "Outline options")
		private @Nullable TreeMapOutlineOptions outlineOptions;

		/**
		 * Initialized to false, which stays in place when the JSON omits the property.
		 */
		@JsonProperty
		@SlideParameter(type = ESlideOptionType.BOOLEAN, formattedName = "Hide Percentage Badge")
		private boolean hidePercentageBadge = false;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.COMMENTS, formattedName = "Comments", inputHint = "Markdown supported")
		private List<ISlideComment> comments;

		/**
		 * Returns an empty list when no path or no project id is set; otherwise returns an
		 * immutable one-element list with the path's project id.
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

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public TestGapSlidePartitionSelector getPartitionSelector() {
			return partitionSelector;
		}

		public ETreemapDisplayMode getTreemapDisplayMode() {
			return treemapDisplayMode;
		}

		public @Nullable TreeMapOutlineOptions getOutlineOptions() {
			return outlineOptions;
		}

	}

	@IndexValueClass(containedInBackup = true)
	public static class TestGapTreemapSlideResult extends SlideRenderDataBase {
		private static final long serialVersionUID = 1L;

		@JsonProperty
		private TreemapWrapper treemapWrapper;

		@JsonProperty
		private List<SlideCommentRenderData> comments;

		/**
		 * Empty constructor for Jackson, which then fills treemapWrapper and comments through
		 * their annotated fields.
		 */
		@JsonCreator
		public TestGapTreemapSlideResult() {
		}

		/**
		 * Keeps both references as given, without copying.
		 */
		public TestGapTreemapSlideResult(TreemapWrapper treemapWrapper, List<SlideCommentRenderData> comments) {
			this.treemapWrapper = treemapWrapper;
			this.comments = comments;
		}

		public TreemapWrapper getTreemapWrapper() {
			return treemapWrapper;
		}
	}

	/**
	 * Each constant carries the label shown for that option, for example HIDE_UNCHANGED_METHODS
	 * reads "Changed methods & test gaps"; the constants are exported to TypeScript.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum ETreemapDisplayMode {

		// @formatter:off
		DEFAULT("All methods & test gaps"),
		SHOW_EXECUTION("All methods & coverage"),
		HIDE_UNCHANGED_METHODS("Changed methods & test gaps");
		// @formatter:on

		@JsonProperty
		private final String uiLabel;

		ETreemapDisplayMode(String uiLabel) {
			this.uiLabel = uiLabel;
		}

		public String getUiLabel() {
			return uiLabel;
		}
	}

	/**
	 * Serializable container for the treemap and its statistics.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TreemapWrapper implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private TgaMethodTreeMapNode treemap;

		/**
		 * Tally per test gap state, stored as passed to the constructor.
		 */
		@JsonProperty
		private CounterSet<ETestGapState> stateCounter;

		@JsonProperty
		private double ratio;

		@JsonProperty
		private List<String> usedPartitions;

		/**
		 * Holds strings, not PublicProjectId objects, because the constructor converts each id
		 * with ProjectIdBase::toString.
		 */
		@JsonProperty
		private Collection<String> usedCrossAnnotationProjects;

		@JsonProperty
		private long baseline;

		/**
		 * No-argument constructor for Jackson, which leaves every field unset until
		 * deserialization fills it.
		 */
		public TreemapWrapper() {
		}

		/**
		 * Keeps every reference as given except the cross-annotation project ids, which
		 * CollectionUtils.map turns into strings; for example, two project ids become a collection
		 * of their two toString values.
		 */
		public TreemapWrapper(TgaMethodTreeMapNode treemap, CounterSet<ETestGapState> stateCounter,
							   double ratio,
							   List<String> usedPartitions, Collection<PublicProjectId> usedCrossAnnotationProjects,
							   long baseline) {
			this.treemap = treemap;
			this.stateCounter = stateCounter;
			this.ratio = ratio;
			this.usedPartitions = usedPartitions;
			this.usedCrossAnnotationProjects = CollectionUtils.map(usedCrossAnnotationProjects,
					ProjectIdBase::toString);
			this.baseline = baseline;
		}

		public TgaMethodTreeMapNode getTreemap() {
			return treemap;
		}
	}

}
