/*
 * Describes a report slide that lists tasks. TasksSlideParameters holds the user's choices:
 * project, title, status, tag and baseline-relation filters, and comments. TasksSlideResult
 * carries the tasks, the project string and the rendered comments for display. Both nested classes
 * are read and written as JSON through their annotated fields. The slide's setProjectBranchPath
 * writes into its parameter object, so that object must be attached to the slide before the call.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Slide that lists tasks, filtered by status, tags and relation to the baseline.
 */
@IndexValueClass(containedInBackup = true)
public class TasksSlide extends
		ReportSlideBase<TasksSlide.TasksSlideParameters, TasksSlide.TasksSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	public EReportSlide getSlideType() {
		return EReportSlide.TASKS;
	}

	@Override
	public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
		// Stores the path on the parameter object, not on the slide itself; if
		// getSlideParameters() returns null this throws a NullPointerException.
		getSlideParameters().setProjectBranchPath(projectBranchPath);
	}

	/**
	 * Tells which side of the baseline a task must fall on to be listed; the constants are
	 * exported to TypeScript, so renaming one also changes what client code sees.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EBaselineRelation {

		// @formatter:off

		BEFORE("Before baseline"),
		AFTER("After baseline");

		// @formatter:on

		private final String readableName;

		EBaselineRelation(String readableName) {
			this.readableName = readableName;
		}

		/**
		 * Text shown to users, for example AFTER yields "After baseline"; the field has no JSON
		 * annotation, so it is not what gets stored.
		 */
		public String getReadableName() {
			return readableName;
		}

	}

	@IndexValueClass(containedInBackup = true)
	public static class TasksSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * May be null; getReferencedProjects treats a null path, or a path without a project id,
		 * as referencing no project.
		 */
		@JsonProperty
		@SlideParameter(type = ESlideOptionType.PROJECT, formattedName = "Project")
		private @Nullable ProjectBranchPath projectBranchPath;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.STRING, formattedName = "Title", inputHint = "Markdown supported")
		private String slideTitle;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.TASK_STATUSES, formattedName = "Status")
		private List<ETaskStatus> taskStatuses;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.TASK_TAGS, formattedName = "Tags Filter")
		private List<String> taskTags;

		/**
		 * A list, so BEFORE and AFTER can both be selected at once; this class only stores the
		 * choice and applies no filtering.
		 */
		@JsonProperty
		@SlideParameter(type = ESlideOptionType.MULTISELECT_TASKS, formattedName = "Include Tasks")
		private List<EBaselineRelation> baselineRelation;

		@JsonProperty
		@SlideParameter(type = ESlideOptionType.COMMENTS, formattedName = "Comments", inputHint = "Markdown supported")
		private List<ISlideComment> comments;

		/**
		 * No-argument constructor for Jackson, which then fills the annotated private fields
		 * directly.
		 */
		@JsonCreator
		TasksSlideParameters() {
			super();
		}

		/**
		 * Stores each argument as given without copying, so later changes the caller makes to
		 * these lists show through the getters.
		 */
		@VisibleForTesting
		public TasksSlideParameters(ProjectBranchPath projectBranchPath,
									 String slideTitle, List<ETaskStatus> taskStatuses,
									 List<EBaselineRelation> baselineRelation, List<ISlideComment> comments,
									 List<String> taskTags
		) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskStatuses = taskStatuses;
			this.baselineRelation = baselineRelation;
			this.comments = comments;
			this.taskTags = taskTags;
		}

		/**
		 * Returns at most one project: an empty list when the path or its project id is missing,
		 * otherwise an immutable one-element list holding that id.
		 */
		@Override
		public List<PublicProjectId> getReferencedProjects() {
			if (projectBranchPath == null || projectBranchPath.getProjectId() == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		public List<ISlideComment> getComments() {
			return comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<ETaskStatus> getTaskStatuses() {
			return taskStatuses;
		}

		public List<EBaselineRelation> getBaselineRelation() {
			return baselineRelation;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Target of TasksSlide.setProjectBranchPath, which forwards the slide-level path here.
		 */
		public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
			this.projectBranchPath = projectBranchPath;
		}

		public void setSlideTitle(String slideTitle) {
			this.slideTitle = slideTitle;
		}

		public void setTaskStatuses(List<ETaskStatus> taskStatuses) {
			this.taskStatuses = taskStatuses;
		}

		public void setBaselineRelation(List<EBaselineRelation> baselineRelation) {
			this.baselineRelation = baselineRelation;
		}

		public List<String> getTaskTags() {
			return taskTags;
		}

		public void setTaskTags(List<String> taskTags) {
			this.taskTags = taskTags;
		}
	}

	@IndexValueClass(containedInBackup = true)
	public static class TasksSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		/**
		 * JSON name for the second constructor argument; it matches the projectOrAlias field, so a
		 * serialized result reads back into the same field.
		 */
		private static final String PROPERTY_PROJECT_OR_ALIAS = "projectOrAlias";

		@JsonProperty
		private List<Task> tasks;

		@JsonProperty
		private String projectOrAlias;

		@JsonProperty
		private List<SlideCommentRenderData> comments;

		/**
		 * The second parameter is named projectId but is stored as projectOrAlias; Jackson binds
		 * it by the explicit property name, not by the parameter name.
		 */
		@JsonCreator
		public TasksSlideResult(@JsonProperty List<Task> tasks,
								 @JsonProperty(PROPERTY_PROJECT_OR_ALIAS) String projectId,
								 @JsonProperty List<SlideCommentRenderData> comments) {
			this.tasks = tasks;
			this.projectOrAlias = projectId;
			this.comments = comments;
		}

		public List<SlideCommentRenderData> getComments() {
			return comments;
		}

		public List<Task> getTasks() {
			return tasks;
		}

		/**
		 * Builds a new PublicProjectId from the stored string on every call; returns null instead
		 * when StringUtils.isEmpty reports the string empty.
		 */
		public PublicProjectId getProjectId() {
			if (StringUtils.isEmpty(projectOrAlias)) {
				return null;
			}
			return new PublicProjectId(projectOrAlias);
		}

	}
}
