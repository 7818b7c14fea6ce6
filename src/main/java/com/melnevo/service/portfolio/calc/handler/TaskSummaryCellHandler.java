package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.ICellResult;
import com.melnevo.index.portfolio.task_summary.TaskSummaryCellValue;
import com.melnevo.index.portfolio.task_summary.TaskSummarySource;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioSummaryAggregator;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;
import com.melnevo.service.tasks.TaskSummaryService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Cell handler for the {@link TaskSummarySource} semantic column type.
 *
 * <p>The two counts use different criteria: "Created" counts the tasks created
 * inside the window between baseline and end commit, whereas the per-status
 * counts describe the status mix of all tasks that have been updated inside
 * that window.
 *
 * <p>Per row we set {@code projectId} on the returned {@link TaskSummaryCellValue}
 * so {@link #computeSummaryCell} can dedupe by project.
 */
public class TaskSummaryCellHandler implements IPortfolioSummaryAggregator<TaskSummarySource, TaskSummaryCellValue> {

	@Override
	public Class<TaskSummarySource> sourceClass() {
		return TaskSummarySource.class;
	}

	@Override
	public ECalculationMode mode() {
		// PRECOMPUTED because every task of the project is loaded and scanned for each entry.
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ICellResult<TaskSummaryCellValue> computeCell(TaskSummarySource source, ResolvedPortfolioEntry entry)
			throws StorageException {
		TaskIndex taskIndex = entry.storageInfo().getProjectStorageSystem()
				.openProjectIndex(TaskIndex.class, null);
		List<Task> tasks = taskIndex.getAllTasks();

		// The window runs from the baseline commit time to the end commit time; the same bounds
		// serve both the created and the updated filters.
		long createdAfter = entry.baselineCommit().getTimestamp();
		long createdBefore = entry.endCommit().getTimestamp();

		// "Created" counts tasks created inside the window, the status counts
		// cover all tasks updated inside the window.
		long numCreated = tasks.stream()
				.filter(t -> TaskSummaryService.wasCreatedBetween(t, createdAfter, createdBefore))
				.count();

		return new DataCell(
				new TaskSummaryCellValue(
						numCreated,
						TaskSummaryService.toFilteredStatusCountMap(
								tasks,
								task -> TaskSummaryService.wasUpdatedBetween(task, createdAfter, createdBefore)
						),
						entry.projectInfo().getInternalId()));
	}

	@Override
	public ICellResult<TaskSummaryCellValue> computeSummaryCell(TaskSummarySource source,
																List<TaskSummaryCellValue> innerCells) {
		// Dedup per project: portfolios may have multiple entries for the same
		// project, which share the same tasks. Without this, each status counter
		// (and the Created count) would be multiplied by the number of entries
		// pointing to the same project.
		long numberOfCreated = 0;
		CounterSet<ETaskStatus> summaryByStatus = CounterSet.forEnum(ETaskStatus.class);
		Set<InternalProjectId> contributed = new HashSet<>();
		for (TaskSummaryCellValue cell : innerCells) {
			// Rows from computeCell carry a project id; a null id, as on a summary cell, is never
			// deduplicated and is always added.
			InternalProjectId projectId = cell.projectId();
			// Set.add returns false for a project that has already been counted, e.g. three
			// entries of one project add its counts once.
			if (projectId != null && !contributed.add(projectId)) {
				continue;
			}
			numberOfCreated += cell.numberOfCreated();
			cell.summaryByStatus().forEach(summaryByStatus::inc);
		}
		// The summary carries a null project id because it spans several projects.
		return new DataCell(new TaskSummaryCellValue(numberOfCreated, summaryByStatus.toMap(), null));
	}
}
