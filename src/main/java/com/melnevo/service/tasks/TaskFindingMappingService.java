/*
 * A GET endpoint that, for one finding id, returns the tasks containing that finding, grouped by
 * task status. It searches the project's TaskIndex through TaskUtils with an optional status
 * filter. It then sorts the matches newest first by creation time and reduces each one to its id
 * and subject.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.jspecify.annotations.NullMarked;

/** Provides an API to get mappings from findings to tasks. */
@Path("api/projects/{project}/findings/{findingId}/tasks")
@NullMarked
public class TaskFindingMappingService extends ApiBase {

	/**
	 * Returns the {@link com.melnevo.index.tracking.ExtendedTrackedFinding.SimpleTask Task}s that the given finding
	 * is assigned to, grouped by task status and ordered by creation time, newest first.
	 */
	@GET
	@Operation(summary = "Get finding to task mapping", description = "Returns the tasks containing the given finding, grouped by task status.", tags = {
			"Findings", "Tasks"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> getTasksForFinding(
			@Parameter(description = "Finding ID to determine tasks for") @PathParam("findingId") String findingId,
			@Parameter(description = "Task statuses to filter by. If omitted, tasks of all statuses are returned.") @QueryParam("task-status") Set<ETaskStatus> taskStatuses)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);

		// Tasks are added in descending creation order, so each status group receives its tasks
		// newest first.
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> resultingTasks = new ListMap<>();
		// The lookup accepts many findings, so the single id is wrapped in a one-element list and
		// the result is keyed by finding id. When the task-status query parameter is omitted,
		// TaskUtils receives no status restriction.
		Map<String, List<Task>> tasksContainingFindings = TaskUtils.findTasksContainingFindings(
				Collections.singletonList(findingId), taskStatuses, taskIndex);
		// Sorting on the reversed creation time puts tasks created at 200, 500 and 300 in the
		// order 500, 300, 200.
		Stream<Task> foundTasks = CollectionUtils.getExisting(
						tasksContainingFindings, findingId).stream()
				.sorted(Comparator.comparingLong(Task::getCreated).reversed());
		// Only the id and subject of each task are kept, grouped under the task's current status.
		foundTasks.forEach(task -> resultingTasks.add(task.getStatus(),
				new ExtendedTrackedFinding.SimpleTask(task.getId(), task.getSubject())));
		return resultingTasks;
	}
}
