/*
 * Collects the OPEN and RESOLVED tasks assigned to the requesting user from every project that
 * user can see. For each visible project it reads that project's TaskIndex, filters by status and
 * assignee, resolves the tasks at the head of the project's default branch, and tags each one with
 * the project id and name. The result is one flat list: projects come in the order of the
 * visible-id list, and each project's tasks follow in the order resolution returns them.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/** Provides the tasks of the requesting user across all visible projects. */
@Path("api/tasks")
public class GlobalTaskService extends ApiBase {

	/**
	 * No permission is declared because visibility is enforced inside, by querying only the
	 * projects returned from PermissionUtils.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	@Operation(summary = "Get user's open tasks", description = "Returns all open tasks from all visible projects for the requesting user.", tags = "Tasks")
	public List<ResolvedTaskWithProject> getUserUnresolvedTasks()
			throws StorageException {
		// Computes the projects visible to the current permissions from global storage, and only
		// these projects are read below.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(
				getGlobalStorageSystem(), getPermissions(), List.of());
		List<ResolvedTaskWithProject> result = new ArrayList<>();
		// The global ProjectIndex is opened once and reused to look up each project's name inside
		// the loop.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (PublicProjectId projectId : projects) {
			String projectName = projectIndex.findProjectName(projectId);
			List<Task> tasks = getUserUnresolvedTasksForProject(projectId);
			// The default branch is used both as the head to read from and as the branch argument,
			// so tasks are resolved against that branch's latest state.
			String defaultBranch = getDefaultBranchName(getProjectStorageSystem(projectId));
			// A UserAliasLookup is created again for each project, from global storage.
			List<ResolvedTask> resolvedTasks = TaskService.resolveTasks(tasks,
					HistoryAccessOption.readHead(defaultBranch),
					UserAliasLookup.createInstance(getGlobalStorageSystem()),
					null, defaultBranch, getProjectStorageSystem(projectId));
			// Each resolved task is wrapped with its project id and name, so the client can tell
			// tasks from different projects apart in the flat list.
			result.addAll(resolvedTasks.stream().map(
					task -> ResolvedTaskWithProject.of(task, projectId,
							projectName)).toList());
		}
		return result;
	}

	/**
	 * Despite the method name, tasks in status RESOLVED are kept as well as OPEN ones. The
	 * username must equal the assignee exactly: for user "anna", an OPEN task assigned to "anna"
	 * is kept, while a task with another assignee or with no assignee is dropped.
	 */
	private List<Task> getUserUnresolvedTasksForProject(PublicProjectId projectId)
			throws StorageException {
		TaskIndex taskIndex = getProjectStorageSystem(projectId).openProjectIndex(
				TaskIndex.class, null);
		return taskIndex.getAllTasks().stream()
						.filter(task -> task.getStatus() == ETaskStatus.OPEN
								|| task.getStatus() == ETaskStatus.RESOLVED)
						.filter(task -> getUser().getUsername()
												 .equals(task.getAssignee()))
						.toList();
	}

	/**
	 * Adds two JSON-visible fields to a ResolvedTask and inherits ResolvedTask's refusal of Java
	 * serialization.
	 */
	@NoIndexValueClass(rationale = "Only used for enhancing the ResolvedTask in the REST layer")
	public static class ResolvedTaskWithProject extends ResolvedTask {

		private static final long serialVersionUID = 1;

		@JsonProperty
		private final PublicProjectId projectId;

		@JsonProperty
		private final String projectName;

		/**
		 * Copies every value through ResolvedTask's JSON constructor, so the finding counts are
		 * passed on unchanged rather than computed again. Any field later added to ResolvedTask
		 * has to be added to this call as well, or it is lost in the copy.
		 */
		public ResolvedTaskWithProject(ResolvedTask task,
				PublicProjectId projectId, String projectName) {
			super(task.getId(), task.getSubject(), task.getAuthor(),
					task.getDescription(), task.getAssignee(), task.getCreated(),
					task.getUpdated(), task.getStatus(), task.getResolution(),
					task.getFindings(), task.getTags(),
					task.getResolvedAuthor(), task.getResolvedAssignee(),
					task.getResolvedUpdatedBy(), task.getResolvedComments(),
					task.getOpenFindingsCount(), task.getResolvedFindingsCount(),
					task.getBlacklistedFindingsCount(),
					task.getLastStatusUpdate(), task.getCodeSnippets(),
					task.getIssueTrackerId());
			this.projectId = projectId;
			this.projectName = projectName;
		}

		public static ResolvedTaskWithProject of(ResolvedTask task,
				PublicProjectId projectId, String projectName) {
			return new ResolvedTaskWithProject(task, projectId, projectName);
		}

	}

}
