/*
 * Defines the slide that presents a single finding. Its parameters select the project, branch and
 * path, the finding id, the title, the code font size and overflow mode, whether to show the
 * introduction or removal commit and diff, an optional sibling to compare with, an optional code
 * range and comments. The result bundles the self-contained finding, its diff and log entry, the
 * report end commit, the sibling finding, the code range and the rendered comments. The parameters
 * class has only the implicit no-argument constructor and no setters, so its fields are filled by
 * JSON binding or, for the path, by setProjectBranchPath.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

@IndexValueClass(containedInBackup = true)
public class FindingDetailSlide
		extends ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.FINDING_DETAIL;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Changes the held parameters object in place through its private field, the same way
		// AssessmentTrendChartSlide does.
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	@IndexValueClass(containedInBackup = true)
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty
		@SlideParameter(
				formattedName = "Finding ID",
				type = ESlideOptionType.SINGLE_FINDING,
				inputHint = "Can be copied on finding details view"
		)
		private @Nullable String findingId;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty
		private String slideTitle;
		/**
		 * Plain int, so a missing JSON property leaves it at 0.
		 */
		@SlideParameter(formattedName = "Code font size", type = ESlideOptionType.SIZE)
		@JsonProperty
		private int codeFontSize;

		/**
		 * Bound to the private ECodeRenderOption enum declared below, whose two constants are the
		 * overflow choices.
		 */
		@SlideParameter(formattedName = "Overflow mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		@JsonProperty
		private ECodeRenderOption codeRenderMode;

		@SlideParameter(formattedName = "Show introduction/removal commit", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean showIntroOrRemovalCommit;

		@SlideParameter(formattedName = "Show introduction/removal diff", type = ESlideOptionType.BOOLEAN)
		@JsonProperty
		private boolean showIntroOrRemovalDiff;

		@JsonProperty
		@SlideParameter(formattedName = "Compare with", type = ESlideOptionType.CLONE_SIBLING)
		private @Nullable SiblingInfo siblingInfo;

		@SlideParameter(formattedName = "Code range", type = ESlideOptionType.CODE_RANGE)
		@JsonProperty
		private @Nullable CodeRange codeRange;

		@JsonProperty
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<ISlideComment> comments;

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// Same rule as the other parameter classes: no project for a null path or a null
			// project id, otherwise a one-element list.
			if (projectBranchPath == null || projectBranchPath.getProjectId() == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public @Nullable String getFindingId() {
			return findingId;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public int getCodeFontSize() {
			return codeFontSize;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public boolean showIntroOrRemovalDiff() {
			return showIntroOrRemovalDiff;
		}

		/**
		 * Never returns null: an unset range yields a new CodeRange with empty start and end
		 * lines, created on each call and not stored back into the field.
		 */
		public CodeRange getCodeRange() {
			if (codeRange == null) {
				return new CodeRange("", "");
			}
			return codeRange;
		}

		public @Nullable SiblingInfo getSiblingInfo() {
			return siblingInfo;
		}

		/**
		 * Returns null when no sibling was chosen, and otherwise delegates to
		 * SiblingInfo.getSiblingId().
		 */
		public String getSiblingId() {
			if (siblingInfo == null) {
				return null;
			}

			return siblingInfo.getSiblingId();
		}

		public List<ISlideComment> getComments() {
			return comments;
		}
	}

	/** Data for a finding detail slide. */
	@IndexValueClass(containedInBackup = true)
	public static class FindingDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private @Nullable SelfContainedFinding finding;

		@JsonProperty
		private @Nullable DiffInfo diffInfo;

		@JsonProperty
		private @Nullable WrappedLogEntry logEntry;

		@JsonProperty
		private CommitDescriptor reportEndCommit;

		@JsonProperty
		private final @Nullable String siblingFinding;

		@JsonProperty
		private @Nullable CodeRange codeRange;

		@JsonProperty
		private List<SlideCommentRenderData> comments;

		/**
		 * Argument order differs from field order: the sibling finding comes fourth and the diff
		 * sixth, so positional callers must follow this signature.
		 */
		@JsonCreator
		public FindingDetailSlideResult(
				@Nullable
				@JsonProperty SelfContainedFinding finding,
				@Nullable
				@JsonProperty WrappedLogEntry logEntry,
				@JsonProperty CommitDescriptor reportEndCommit,
				@Nullable
				@JsonProperty String siblingFinding,
				@Nullable
				@JsonProperty CodeRange codeRange,
				@Nullable
				@JsonProperty DiffInfo diffInfo,
				@Nullable
				@JsonProperty List<SlideCommentRenderData> comments
		) {
			this.finding = finding;
			this.logEntry = logEntry;
			this.reportEndCommit = reportEndCommit;
			this.codeRange = codeRange;
			this.diffInfo = diffInfo;
			this.siblingFinding = siblingFinding;
			this.comments = comments;
		}

		@TestOnly
		public @Nullable WrappedLogEntry getLogEntry() {
			return logEntry;
		}
	}

	/** The range of a piece of source code. */
	@IndexValueClass(containedInBackup = true)
	public static class CodeRange implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The constructor always overwrites these initial empty strings, so a null argument leaves
		 * a null line rather than "".
		 */
		@JsonProperty
		private String startLine = "";

		@JsonProperty
		private String endLine = "";

		@JsonCreator
		public CodeRange(@JsonProperty String startLine, @JsonProperty String endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		public String getStartLine() {
			return startLine;
		}

		public String getEndLine() {
			return endLine;
		}

	}

	/**
	 * Each constant carries a UI label for its overflow mode, e.g. BREAK_INTO_MULTIPLE_PARTS is
	 * labelled "Stack code snippets".
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	private enum ECodeRenderOption {

		WITH_SCROLLBARS("Scrollbars"),
		BREAK_INTO_MULTIPLE_PARTS("Stack code snippets");

		@JsonProperty
		private String uiLabel;

		ECodeRenderOption(String uiLabel) {
			this.uiLabel = uiLabel;
		}
	}

	/** The sibling finding to compare the finding with. */
	@IndexValueClass(containedInBackup = true)
	public static class SiblingInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Only siblingId has a getter; originalId has none and travels only as a JSON property.
		 */
		@JsonProperty
		private final String siblingId;

		@JsonProperty
		private final String originalId;

		@JsonCreator
		public SiblingInfo(@JsonProperty String siblingId, @JsonProperty String originalId) {
			this.siblingId = siblingId;
			this.originalId = originalId;
		}

		public String getSiblingId() {
			return siblingId;
		}
	}

}
