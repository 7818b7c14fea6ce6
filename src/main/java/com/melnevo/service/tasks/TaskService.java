package com.melnevo.service.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateTimeUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.task.ETaskResolution;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.FindingIdWithBranch;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

/**
 * Lists, reads, creates and updates the tasks of a project. Tasks are returned with their users and comment authors
 * resolved and with the numbers of their open, resolved and blacklisted findings.
 */
@Path("api/projects/{project}/tasks")
public class TaskService extends TaskServiceFilterApiBase {

	/** Returns the task with the given ID and its findings. */
	@GET
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get task", description = "Returns the task with the given ID and its findings.",
			tags = "Tasks")
	public TaskWithDetailedFindings getTask(@Parameter(description = "ID of the task") @PathParam("id") int id,
			@Parameter(description = "The commit at which the findings are read (default: head of the default branch)")
			@QueryParam("t") @Nullable UnresolvedCommitDescriptor commit) throws StorageException {
		Task task = getExistingTask(id);
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		FindingsOfTask findings = readFindings(task, historyAccessOption, null, getDefaultBranchName(),
				getProjectStorageSystem());
		return new TaskWithDetailedFindings(task, UserAliasLookup.createInstance(getGlobalStorageSystem()),
				findings.nonBlacklisted(), findings.blacklisted());
	}

	/** Returns the tasks matching the query options, filtered, sorted and paged. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tasks", description = "Returns the tasks matching the filters.", tags = "Tasks")
	public List<ResolvedTask> getResolvedTasks(@BeanParam TaskServiceQueryOptions params) throws StorageException {
		return getTasksWithCount(params).getTasks();
	}

	/** Returns the tasks matching the query options (paged) and the total number of matching tasks. */
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tasks with count",
			description = "Returns the tasks matching the filters (one page) and the number of all matching tasks.",
			tags = "Tasks")
	public TasksWithCount getTasksWithCount(@BeanParam TaskServiceQueryOptions params) throws StorageException {
		List<Task> tasks = openProjectIndex(TaskIndex.class, null).getAllTasks();
		tasks = applyFiltersAndSort(params, new ArrayList<>(filterByIds(params, tasks)));
		int totalCount = tasks.size();
		int start = Math.min(Math.max(params.getStart(), 0), totalCount);
		int end = totalCount;
		if (params.getMax() > 0) {
			end = Math.min(start + params.getMax(), totalCount);
		}
		String defaultBranch = getDefaultBranchName();
		List<ResolvedTask> resolvedTasks = resolveTasks(tasks.subList(start, end),
				HistoryAccessOption.readHead(defaultBranch), UserAliasLookup.createInstance(getGlobalStorageSystem()),
				null, defaultBranch, getProjectStorageSystem());
		return new TasksWithCount(resolvedTasks, totalCount);
	}

	/** Creates a task (the current user becomes the author) and returns its ID. */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Create task", description = "Creates a new task and returns its ID.", tags = "Tasks")
	public int createTask(@RequestBody(description = "The task to create") Task task) throws StorageException {
		checkTaskPermission(EProjectPermission.EDIT_TASKS);
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		long now = DateTimeUtils.now().toEpochMilli();
		Task newTask = new Task(task);
		newTask.setId(taskIndex.getNextTaskId());
		newTask.setAuthor(getUser().getUsername());
		newTask.setCreated(now);
		newTask.setUpdated(now, getUser().getUsername());
		newTask.setLastStatusUpdate(now);
		newTask.setComments(List.of());
		taskIndex.setTask(newTask);
		return newTask.getId();
	}

	/**
	 * Updates the task with the given ID to the given data (author, creation time and comments are kept). Changes of
	 * status and resolution are recorded as change comments. If findings are kept, the findings of the data are
	 * ignored.
	 */
	@PUT
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Update task", description = "Updates the task with the given ID.", tags = "Tasks")
	public void updateTask(@Parameter(description = "ID of the task") @PathParam("id") int id,
			@Parameter(description = "Whether the findings of the task are kept") @QueryParam("keep-findings")
			boolean keepFindings, @RequestBody(description = "The new task data") Task data)
			throws StorageException {
		Task existing = getExistingTask(id);
		boolean statusChanged = existing.getStatus() != data.getStatus();
		boolean resolutionChanged = existing.getResolution() != data.getResolution();
		if (statusChanged) {
			checkTaskPermission(EProjectPermission.UPDATE_TASK_STATUS);
		}
		if (resolutionChanged) {
			checkTaskPermission(EProjectPermission.UPDATE_TASK_RESOLUTION);
		}
		if (isContentChanged(existing, data) || (!keepFindings && !existing.getFindings().equals(data.getFindings()))) {
			checkTaskPermission(EProjectPermission.EDIT_TASKS);
		}

		String username = getUser().getUsername();
		long now = DateTimeUtils.now().toEpochMilli();
		Task updated = new Task(data);
		updated.setId(id);
		updated.setAuthor(existing.getAuthor());
		updated.setCreated(existing.getCreated());
		updated.setUpdated(now, username);
		updated.setComments(existing.getComments());
		updated.setLastStatusUpdate(statusChanged ? now : existing.getLastStatusUpdate());
		if (keepFindings) {
			updated.setFindings(existing.getFindings());
		}
		if (statusChanged) {
			updated.addComment(new Task.Comment(username, now,
					"Changed status from " + existing.getStatus() + " to " + data.getStatus(), true));
		}
		if (resolutionChanged) {
			updated.addComment(new Task.Comment(username, now,
					"Changed resolution from " + existing.getResolution() + " to " + data.getResolution(), true));
		}
		openProjectIndex(TaskIndex.class, null).setTask(updated);
	}

	/**
	 * Resolves the users of the tasks and counts their findings. Findings without a branch are read with the given
	 * history access option (which should read the given default branch).
	 *
	 * @param blacklistInfos the blacklist infos of the findings by finding ID; if {@code null}, they are read from
	 *                       the blacklist of the project with the history access option.
	 */
	public static List<ResolvedTask> resolveTasks(List<? extends Task> tasks, HistoryAccessOption historyAccessOption,
			UserAliasLookup userAliasLookup, @Nullable Map<String, FindingBlacklistInfo> blacklistInfos,
			String defaultBranch, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		Map<Integer, List<TrackedFinding>> blacklistedByTask = new HashMap<>();
		Map<Integer, List<TrackedFinding>> nonBlacklistedByTask = new HashMap<>();
		for (Task task : tasks) {
			FindingsOfTask findings = readFindings(task, historyAccessOption, blacklistInfos, defaultBranch,
					projectStorageSystem);
			blacklistedByTask.put(task.getId(), findings.blacklisted());
			nonBlacklistedByTask.put(task.getId(), findings.nonBlacklisted());
		}
		return ResolvedTask.resolve(tasks, userAliasLookup, blacklistedByTask, nonBlacklistedByTask);
	}

	/** Reads the (existing) findings of the task and splits them by whether they are blacklisted. */
	private static FindingsOfTask readFindings(Task task, HistoryAccessOption historyAccessOption,
			@Nullable Map<String, FindingBlacklistInfo> blacklistInfos, String defaultBranch,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		List<TrackedFinding> blacklisted = new ArrayList<>();
		List<TrackedFinding> nonBlacklisted = new ArrayList<>();
		for (FindingIdWithBranch findingId : task.getFindings()) {
			HistoryAccessOption findingAccess = historyAccessOption;
			String branch = findingId.getBranchName().orElse(defaultBranch);
			if (!branch.equals(defaultBranch)) {
				findingAccess = HistoryAccessOption.readHead(branch);
			}
			TrackedFinding finding = projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, findingAccess)
					.getFinding(findingId.getFindingId());
			if (finding == null) {
				continue;
			}
			FindingBlacklistInfo blacklistInfo;
			if (blacklistInfos != null) {
				blacklistInfo = blacklistInfos.get(findingId.getFindingId());
			} else {
				blacklistInfo = projectStorageSystem.openProjectIndex(FindingBlacklistIndex.class, findingAccess)
						.getBlacklistInfos(List.of(findingId.getFindingId())).get(0);
			}
			if (blacklistInfo != null) {
				blacklisted.add(finding);
			} else {
				nonBlacklisted.add(finding);
			}
		}
		return new FindingsOfTask(blacklisted, nonBlacklisted);
	}

	/** Returns the task with the given ID or throws a 404. */
	private Task getExistingTask(int id) throws StorageException {
		Task task = openProjectIndex(TaskIndex.class, null).getTask(id);
		if (task == null) {
			throw new NotFoundException("Task " + id + " does not exist.");
		}
		return task;
	}

	/** Throws a 403 if the user lacks the permission in the project. */
	private void checkTaskPermission(EProjectPermission permission) throws StorageException {
		if (!getPermissions().userHasProjectPermission(permission)) {
			throw new ForbiddenException("The permission '" + permission.name() + "' is required.");
		}
	}

	/** Whether subject, description, assignee or tags differ. */
	private static boolean isContentChanged(Task existing, Task data) {
		return !Objects.equals(existing.getSubject(), data.getSubject())
				|| !Objects.equals(existing.getDescription(), data.getDescription())
				|| !Objects.equals(existing.getAssignee(), data.getAssignee())
				|| !Objects.equals(existing.getTags(), data.getTags());
	}

	/** The findings of a task, split by whether they are blacklisted. */
	private record FindingsOfTask(List<TrackedFinding> blacklisted, List<TrackedFinding> nonBlacklisted) {
	}

	/** A resolved task together with its (existing) findings. */
	public static class TaskWithDetailedFindings extends ResolvedTask {

		private static final long serialVersionUID = 1L;

		/** The findings of the task that exist at the requested commit. */
		@JsonProperty
		private final List<TrackedFinding> detailedFindings;

		/** Constructor. */
		public TaskWithDetailedFindings(Task task, UserAliasLookup userAliasLookup,
				List<TrackedFinding> nonBlacklistedFindings, List<TrackedFinding> blacklistedFindings) {
			super(task, userAliasLookup, nonBlacklistedFindings, blacklistedFindings);
			detailedFindings = new ArrayList<>(nonBlacklistedFindings);
			detailedFindings.addAll(blacklistedFindings);
		}

		/** @see #detailedFindings */
		public List<TrackedFinding> getDetailedFindings() {
			return detailedFindings;
		}
	}

	/** One page of tasks and the number of all tasks matching the filters. */
	public static class TasksWithCount {

		@JsonProperty
		private final List<ResolvedTask> tasks;

		@JsonProperty
		private final int totalTaskCount;

		/** Constructor. */
		public TasksWithCount(List<ResolvedTask> tasks, int totalTaskCount) {
			this.tasks = tasks;
			this.totalTaskCount = totalTaskCount;
		}

		/** @see #tasks */
		public List<ResolvedTask> getTasks() {
			return tasks;
		}

		/** @see #totalTaskCount */
		public int getTotalTaskCount() {
			return totalTaskCount;
		}
	}
}
