/*
 * Serves a REST endpoint that counts a project's tasks per status. getTaskSummary turns an absent
 * upper bound into Long.MAX_VALUE and rejects a baseline above that bound. createTaskSummary then
 * loads every task from the project's task index and applies the non-status query filters. It
 * keeps open tasks plus any other task created inside the inclusive [baseline, bound] window.
 * toFilteredStatusCountMap tallies the surviving tasks per status, with every status present at
 * zero first.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/tasks/summary")
public class TaskSummaryService extends ApiBase {

	/** Retrieve the number of tasks per {@link ETaskStatus}. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get task summary",
			description = "Retrieves the counts of tasks in each possible task state.",
			tags = "Tasks",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "Provided timestamp must be greater than the baseline timestamp."
					)
			}
	)
	public Map<ETaskStatus, Integer> getTaskSummary(
			@QueryParam("t")
			@Parameter(description = "Upper bound (inclusive, in milliseconds since 1970) for the created timestamp " +
					"of non-open tasks. " +
					"Tasks are project-global, so only the timestamp is relevant, not the branch. " +
					"If omitted, tasks are counted up to the latest state.")
			@Nullable Long timestamp,
			@QueryParam("baseline")
			@DefaultValue("1")
			@Parameter(description = "The baseline timestamp (in milliseconds since 1970) from which tasks that don't " +
					"have a task status of open are counted.")
			long baseline,
			@BeanParam TaskServiceQueryOptions taskQueryParameters) throws StorageException {
		// With t omitted, the upper bound becomes Long.MAX_VALUE, so any creation time at or after
		// the baseline qualifies.
		long maxCreatedTimestamp = Objects.requireNonNullElse(timestamp, Long.MAX_VALUE);

		// Equal values pass. With baseline 5 and t 5, only tasks created at exactly 5 are counted,
		// plus every open task.
		if (baseline > maxCreatedTimestamp) {
			throw new BadRequestException("Timestamp must be greater than baseline timestamp.");
		}

		return createTaskSummary(baseline, maxCreatedTimestamp, taskQueryParameters);
	}

	private Map<ETaskStatus, Integer> createTaskSummary(long baselineTimestamp, long maxCreatedTimestamp,
 TaskServiceQueryOptions taskQueryParameters) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		List<Task> tasks = taskIndex.getAllTasks();

		// Open tasks are counted whatever their creation time; other statuses only when created
		// inside the inclusive window. Example: with baseline 100 and bound 200, a closed task
		// created at 250 is dropped, while an open task created at 250 is kept.
		var filter = new Function<Task, Boolean>() {
			@Override
			public Boolean apply(Task task) {
				return task.getStatus() == ETaskStatus.OPEN
						|| wasCreatedBetween(task, baselineTimestamp, maxCreatedTimestamp);
			}
		};
		// Non-status filters shrink the full task list first; the time-window filter is only
		// applied while counting.
		return toFilteredStatusCountMap(TaskServiceFilterApiBase.applyNonStatusFilters(taskQueryParameters, tasks),
				filter);
	}

	/** Counts the occurrences of each {@link ETaskStatus} in the provided tasks that pass the filter. */
	public static Map<ETaskStatus, Integer> toFilteredStatusCountMap(List<Task> tasks,
			Function<Task, Boolean> filter) {
		CounterSet<ETaskStatus> counterSet = CounterSet.forEnum(ETaskStatus.class);
		// Ensure all possible statuses are in the map by incrementing each counter by 0
		counterSet.incAll(List.of(ETaskStatus.values()), 0);
		// Each task that passes adds one to its status counter. An empty list still yields a map
		// with every status at 0.
		tasks.stream().filter(filter::apply).map(Task::getStatus).forEach(counterSet::inc);

		return counterSet.toMap();
	}

	/** Whether the task was created between {@code startTimestamp} and {@code endTimestamp}, inclusive.  */
	public static boolean wasCreatedBetween(Task task, long startTimestamp, long endTimestamp) {
		long createdTimestamp = task.getCreated();
		// Both ends are inclusive. A task created exactly at startTimestamp or exactly at
		// endTimestamp passes.
		return startTimestamp <= createdTimestamp && createdTimestamp <= endTimestamp;
	}

	/** Whether the task was last updated between {@code startTimestamp} and {@code endTimestamp}, inclusive.  */
	public static boolean wasUpdatedBetween(Task task, long startTimestamp, long endTimestamp) {
		// Same inclusive check as wasCreatedBetween, but applied to the last status change time
		// instead of the creation time.
		long lastStatusUpdate = task.getLastStatusUpdate();
		return startTimestamp <= lastStatusUpdate && lastStatusUpdate <= endTimestamp;
	}
}
