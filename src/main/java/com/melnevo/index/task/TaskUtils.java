package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for {@link Task}s. */
public final class TaskUtils {

	private TaskUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the tasks with one of the given statuses. */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statuses) {
		return CollectionUtils.filter(tasks, task -> statuses.contains(task.getStatus()));
	}

	/** Returns the tags used in the tasks, sorted. */
	public static Set<String> getAllTags(Collection<Task> tasks) {
		Set<String> tags = new TreeSet<>();
		for (Task task : tasks) {
			tags.addAll(task.getTags());
		}
		return tags;
	}

	/**
	 * Returns the tasks containing each of the given findings (an entry for every finding, possibly empty). If
	 * statuses are given, only tasks with one of them are returned.
	 */
	public static Map<String, List<Task>> findTasksContainingFindings(List<String> findingIds,
			@Nullable Set<ETaskStatus> statuses, TaskIndex taskIndex) throws StorageException {
		Map<String, List<Task>> tasksByFinding = new LinkedHashMap<>();
		for (String findingId : findingIds) {
			tasksByFinding.put(findingId, new ArrayList<>());
		}
		for (Task task : taskIndex.getAllTasks()) {
			if (!CollectionUtils.isNullOrEmpty(statuses) && !statuses.contains(task.getStatus())) {
				continue;
			}
			for (String findingId : new HashSet<>(task.getFindingIds())) {
				List<Task> tasks = tasksByFinding.get(findingId);
				if (tasks != null) {
					tasks.add(task);
				}
			}
		}
		return tasksByFinding;
	}
}
