package com.melnevo.service.tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.service.shared.ESortOrder;

import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Query options of the task services: filters, sorting and paging of the tasks. */
public class TaskServiceQueryOptions {

	/** The IDs of the tasks to return (all if empty). */
	@QueryParam("id")
	@Parameter(description = "The IDs of the tasks to return. If omitted, all tasks are returned.")
	private List<Integer> ids = new ArrayList<>();

	/** The tags all returned tasks have (case-insensitive). */
	@QueryParam("tags")
	@Parameter(description = "Tags that all returned tasks must have.")
	private List<String> tags = new ArrayList<>();

	/** The statuses of the returned tasks (all if empty). */
	@QueryParam("status")
	@Parameter(description = "The statuses of the returned tasks. If omitted, tasks of all statuses are returned.")
	private List<ETaskStatus> statuses = new ArrayList<>();

	/** The assignees of the returned tasks (all if empty). */
	@QueryParam("assignee")
	@Parameter(description = "The assignees of the returned tasks.")
	private List<String> assignees = new ArrayList<>();

	/** The authors of the returned tasks (all if empty). */
	@QueryParam("author")
	@Parameter(description = "The authors of the returned tasks.")
	private List<String> authors = new ArrayList<>();

	/** The property to sort by. */
	@QueryParam("sort-by")
	@DefaultValue("ID")
	@Parameter(description = "The property to sort the tasks by.")
	private ETaskSortBy sortBy = ETaskSortBy.ID;

	/** The sort order. */
	@QueryParam("sort-order")
	@DefaultValue("ASCENDING")
	@Parameter(description = "The sort order.")
	private ESortOrder sortOrder = ESortOrder.ASCENDING;

	/** The index of the first returned task (after filtering and sorting). */
	@QueryParam("start")
	@DefaultValue("0")
	@Parameter(description = "The index of the first returned task.")
	private int start = 0;

	/** The maximal number of returned tasks (all if not positive). */
	@QueryParam("max")
	@DefaultValue("0")
	@Parameter(description = "The maximal number of returned tasks. If not positive, all tasks are returned.")
	private int max = 0;

	/** @see #ids */
	public List<Integer> getIds() {
		return ids;
	}

	/** @see #tags */
	public List<String> getTags() {
		return tags;
	}

	/** @see #statuses */
	public List<ETaskStatus> getStatuses() {
		return statuses;
	}

	/** @see #assignees */
	public List<String> getAssignees() {
		return assignees;
	}

	/** @see #authors */
	public List<String> getAuthors() {
		return authors;
	}

	/** @see #sortBy */
	public ETaskSortBy getSortBy() {
		return sortBy;
	}

	/** @see #sortOrder */
	public ESortOrder getSortOrder() {
		return sortOrder;
	}

	/** @see #start */
	public int getStart() {
		return start;
	}

	/** @see #max */
	public int getMax() {
		return max;
	}

	/** The properties tasks can be sorted by. */
	public enum ETaskSortBy {

		/** By ID. */
		ID(Comparator.comparingInt(Task::getId)),

		/** By subject (case-insensitive). */
		SUBJECT(Comparator.comparing(Task::getSubject, String.CASE_INSENSITIVE_ORDER)),

		/** By author. */
		AUTHOR(Comparator.comparing(Task::getAuthor, String.CASE_INSENSITIVE_ORDER)),

		/** By assignee. */
		ASSIGNEE(Comparator.comparing(Task::getAssignee, String.CASE_INSENSITIVE_ORDER)),

		/** By status. */
		STATUS(Comparator.comparing(Task::getStatus)),

		/** By creation time. */
		CREATED(Comparator.comparingLong(Task::getCreated)),

		/** By time of the last change. */
		UPDATED(Comparator.comparingLong(Task::getUpdated));

		private final Comparator<Task> comparator;

		ETaskSortBy(Comparator<Task> comparator) {
			this.comparator = comparator;
		}

		/** Returns a comparator sorting tasks ascending by the property (ties by ID). */
		public Comparator<Task> createComparator() {
			return comparator.thenComparingInt(Task::getId);
		}
	}
}
