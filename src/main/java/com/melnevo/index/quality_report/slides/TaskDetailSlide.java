/*
 * Slide that presents one task: its parameters name a project branch, task id, title, code font
 * size and comments. The result type carries the title, rendered comments and code snippets. Each
 * snippet holds its own FindingContent and collects SelfContainedFinding objects through
 * addFinding after construction. equals and hashCode look only at the five parameter fields, so
 * the draft and hidden flags of the base class never affect equality.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.task.CodeSnippet;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

@IndexValueClass(containedInBackup = true)
public class TaskDetailSlide extends
		ReportSlideBase<TaskDetailSlide.TaskDetailSlideParameters, TaskDetailSlide.TaskDetailSlideResult> {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TASK_DETAIL;
	}


	/**
	 * Writes straight into the parameters object, so getSlideParameters must return non-null here.
	 */
	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		getSlideParameters().projectBranchPath = projectBranchPath;
	}

	/**
	 * Two task detail slides that differ only in draft or hidden state compare equal; codeFontSize
	 * is boxed so Objects.equals can compare it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaskDetailSlide)) {
			return false;
		}
		TaskDetailSlideParameters thisSlideParameters = this.getSlideParameters();
		TaskDetailSlide otherTaskDetailSlide = (TaskDetailSlide) obj;
		TaskDetailSlideParameters otherSlideParameters = otherTaskDetailSlide.getSlideParameters();

		return Objects.equals(thisSlideParameters.projectBranchPath, otherSlideParameters.projectBranchPath)
				&& Objects.equals(thisSlideParameters.taskId, otherSlideParameters.taskId)
				&& Objects.equals(thisSlideParameters.codeFontSize, otherSlideParameters.codeFontSize)
				&& Objects.equals(thisSlideParameters.slideTitle, otherSlideParameters.slideTitle)
				&& Objects.equals(thisSlideParameters.comments, otherSlideParameters.comments);
	}

	@Override
	public int hashCode() {
		TaskDetailSlideParameters parameters = getSlideParameters();
		// Without parameters, the hash depends only on the slide type, so all such slides share
		// one hash value.
		if (parameters == null) {
			return Objects.hash(getSlideType());
		}
		// Uses the same fields as equals, as the parameters don't define their own equality
		return Objects.hash(parameters.projectBranchPath, parameters.taskId, parameters.codeFontSize,
				parameters.slideTitle, parameters.comments);
	}

	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideParameters extends SlideParametersBase {

		@Serial
		private static final long serialVersionUID = 1L;

		@JsonProperty
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		private ProjectBranchPath projectBranchPath;
		@JsonProperty
		@SlideParameter(formattedName = "Task ID", type = ESlideOptionType.STRING)
		private String taskId;
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty
		private String slideTitle;
		@JsonProperty
		@SlideParameter(formattedName = "Code font size", type = ESlideOptionType.SIZE)
		private int codeFontSize;
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<ISlideComment> comments;

		/**
		 * No-arg creator for Jackson; fields are then filled by their JsonProperty annotations,
		 * and codeFontSize stays 0 if absent.
		 */
		@JsonCreator
		/* package */ TaskDetailSlideParameters() {
		}

		/**
		 * Note that slideTitle comes before codeFontSize here, while equals and hashCode list them
		 * in a different order.
		 */
		@VisibleForTesting
		public TaskDetailSlideParameters(
				ProjectBranchPath projectBranchPath,
				String taskId,
				String slideTitle,
				int codeFontSize,
				List<ISlideComment> comments
		) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskId = taskId;
			this.codeFontSize = codeFontSize;
			this.comments = comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getTaskId() {
			return taskId;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public int getCodeFontSize() {
			return codeFontSize;
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		/**
		 * Example: a null path or a path with a null project id gives an empty list; a path with
		 * project id p gives [p].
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
	 * Code snippet that carries its own content, so its text can be shown without reading the
	 * source again.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideCodeSnippet extends CodeSnippet {
		@Serial
		private static final long serialVersionUID = 1L;

		@JsonProperty
		private final SelfContainedFinding.FindingContent content;

		/**
		 * Starts empty in the constructor and grows only through addFinding.
		 */
		@JsonProperty
		private final List<SelfContainedFinding> findings;

		/**
		 * The renderFromFinding parameter is read from the JSON key "shouldRenderFromFinding"; all
		 * five location and commit arguments go on to CodeSnippet.
		 */
		@JsonCreator
		public TaskDetailSlideCodeSnippet(
				@JsonProperty TextRegionLocation location,
				@JsonProperty CommitDescriptor commit,
				@JsonProperty List<String> findingIds,
				@JsonProperty long timeCreated,
				@JsonProperty("shouldRenderFromFinding") boolean renderFromFinding,
				@JsonProperty SelfContainedFinding.FindingContent content
		) {
			super(location, commit, findingIds, timeCreated, renderFromFinding);
			this.findings = new ArrayList<>();
			this.content = content;
		}

		public void addFinding(SelfContainedFinding finding) {
			findings.add(finding);
		}

		/**
		 * Returns the live list, so changes made by callers alter this snippet.
		 */
		public List<SelfContainedFinding> getFindings() {
			return findings;
		}

		/**
		 * content must be non-null, or this call throws.
		 */
		public String getTextContent() {
			return content.getText();
		}
	}

	@IndexValueClass(containedInBackup = true)
	public static class TaskDetailSlideResult extends SlideRenderDataBase {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * Lets the field title appear in JSON as "slideTitle"; the creator parameter uses the same
		 * constant, so reading and writing stay aligned.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private final String title;

		@JsonProperty
		private final List<SlideCommentRenderData> comments;

		@JsonProperty
		private final List<TaskDetailSlideCodeSnippet> codeSnippets;

		/**
		 * Argument order is title, snippets, comments, which differs from the field declaration
		 * order.
		 */
		@JsonCreator
		public TaskDetailSlideResult(
				@JsonProperty(PROPERTY_SLIDE_TITLE) String title,
				@JsonProperty List<TaskDetailSlideCodeSnippet> codeSnippets,
				@JsonProperty List<SlideCommentRenderData> comments
		) {
			this.title = title;
			this.codeSnippets = codeSnippets;
			this.comments = comments;
		}

		public List<TaskDetailSlideCodeSnippet> getCodeSnippets() {
			return codeSnippets;
		}
	}
}
