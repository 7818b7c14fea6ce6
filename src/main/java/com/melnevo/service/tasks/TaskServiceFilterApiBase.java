package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.shared.ESortOrder;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/** Base class for task service filter APIs */
public class TaskServiceFilterApiBase extends ApiBase {

	/**
	 * Applies all filters specified by the given query options to the given list of
	 * tasks and sorts them.
	 */
	protected static List<Task> applyFiltersAndSort(TaskServiceQueryOptions params, List<Task> tasks) {
		tasks = filterByStatus(params, tasks);
		tasks = applyNonStatusFilters(params, tasks);
		sortTasks(params, tasks);

		return tasks;
	}

	protected static List<Task> applyNonStatusFilters(TaskServiceQueryOptions params, List<Task> tasks) {
		tasks = filterByTag(params, tasks);
		tasks = filterByAssignee(params, tasks);
		tasks = filterByAuthor(params, tasks);

		return tasks;
	}

	private static void sortTasks(TaskServiceQueryOptions params, List<Task> tasks) {
		Comparator<Task> comparator = params.getSortBy().createComparator();
		if (params.getSortOrder() == ESortOrder.DESCENDING) {
			comparator = comparator.reversed();
		}
		tasks.sort(comparator);
	}

	/**
	 * Filter the given task list based on the given list of ids. Only tasks with ids
	 * that are in the list will be returned.
	 */
	protected static List<Task> filterByIds(TaskServiceQueryOptions params, List<Task> tasks) {
		List<Integer> ids = params.getIds();
		if (CollectionUtils.isNullOrEmpty(ids)) {
			return tasks;
		}

		return CollectionUtils.filter(tasks, task -> ids.contains(task.getId()));
	}

	/**
	 * Filter the given task list based on the given list of tags. Only tasks that
	 * have all the given tags will be returned. Tag comparison is case insensitive.
	 */
	private static List<Task> filterByTag(TaskServiceQueryOptions params, List<Task> tasks) {
		List<String> tags = params.getTags();
		if (CollectionUtils.isNullOrEmpty(tags)) {
			return tasks;
		}

		CaseInsensitiveStringSet caseInsensitiveTags = new CaseInsensitiveStringSet(tags);
		Predicate<Task> isContained = task -> {
			CaseInsensitiveStringSet taskSet = new CaseInsensitiveStringSet(task.getTags());
			return taskSet.containsAll(caseInsensitiveTags);
		};

		return PredicateUtils.obtainContained(tasks, isContained);
	}

	/**
	 * Filter the given task list based on the given list of statuses. Only tasks
	 * that have a status from the status list will be returned.
	 */
	protected static List<Task> filterByStatus(TaskServiceQueryOptions params, List<Task> tasks) {
		List<ETaskStatus> statuses = params.getStatuses();
		if (CollectionUtils.isNullOrEmpty(statuses)) {
			return tasks;
		}

		Set<ETaskStatus> statusSet = new HashSet<>(statuses);
		return TaskUtils.filterTasksByStatus(tasks, statusSet);
	}

	/**
	 * Filter the given list of tasks based on the assignee list of the query.
	 */
	private static List<Task> filterByAssignee(TaskServiceQueryOptions params, List<Task> tasks) {
		return PredicateUtils.obtainContained(tasks,
				new UserTaskFilterPredicate("assignee", params, (assignees, task) -> assignees.contains(task.getAssignee())));
	}

	/** Filter tasks by author. */
	private static List<Task> filterByAuthor(TaskServiceQueryOptions params, List<Task> tasks) {
		return PredicateUtils.obtainContained(tasks,
				new UserTaskFilterPredicate("author", params, (authors, task) -> authors.contains(task.getAuthor())));
	}

	/** Predicate for user based task filters (e.g. assignee, author). */
	private static class UserTaskFilterPredicate implements Predicate<Task> {

		private final Set<String> userSet;
		private BiPredicate<Set<String>, Task> isContained;

		/**
		 * Creates a new predicate for the users of the query options denoted by
		 * userFilterParameter. To determine whether a task is matched by these users,
		 * isContained is used.
		 * 
		 * @param userFilterParameter one of "assignee", "author".
		 */
		public UserTaskFilterPredicate(String userFilterParameter, TaskServiceQueryOptions params,
				BiPredicate<Set<String>, Task> isContained) {
			this.isContained = isContained;

			List<String> users = null;
			if (userFilterParameter.equals("assignee")) {
				users = params.getAssignees();
			} else if (userFilterParameter.equals("author")) {
				users = params.getAuthors();
			}

			if (CollectionUtils.isNullOrEmpty(users)) {
				userSet = null;
			} else {
				this.userSet = new HashSet<>(users);
			}
		}

		/**
		 * @param task task
		 * @return whether no users are filtered or the given task matches the users.
		 */
		@Override
		public boolean test(Task task) {
			return this.userSet == null || this.isContained.test(this.userSet, task);
		}
	}
}
