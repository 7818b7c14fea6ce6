package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Container for data of a single project needed to properly schedule jobs for
 * that project.
 *
 * All data related to scheduling a given project is represented by this
 * instance in order to disambiguate what locks protect which data.
 *
 * All modifications to the contained members should be done in the callback of
 * one of the {@link #runWithSchedulingHelper}, {@link #runWithPeriodicJobSupport}
 * or {@link #runWithProjectProgressPublisher} methods. Read-only access is not
 * locked.
 */
public class ProjectSchedulingData {

	private final SchedulingHelper schedulingHelper;

	private final PeriodicJobSupport periodicJobSupport;

	private final ProjectProgressPublisher progressPublisher;

	/** Level of partial locks, purely for debugging purposes. */
	private int lockCount;

	private boolean needsTriggerReload = false;

	private final IndexLayer indexLayer;

	ProjectSchedulingData(String projectId, IndexLayer indexLayer, DurableIdGenerator idGenerator,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport)
			throws StorageException, TriggerCompilationException {
		this.indexLayer = indexLayer;

		TriggerCache triggerCache = new TriggerCache(projectId, indexLayer);

		PerformanceIndexBase performanceIndex = indexLayer.openPerformanceIndex(projectId);
		AnalysisProgressIndexBase progressIndex = indexLayer.openProgressIndex(projectId);
		CommitDescriptorIndex commitDescriptorIndex = indexLayer.openCommitDescriptorIndex(projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = indexLayer.openBranchAnalysisStateIndex(projectId);

		ProjectAnalysisProgress progress = new ProjectAnalysisProgress(performanceIndex, progressIndex);

		AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
		JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs);

		// on deserialization of an old engine run, we might have persistent assigned jobs
		// that need to be moved to the job queue to be rescheduled
		for (ScheduledJob job : new ArrayList<>(assignedJobs.getAllJobs())) {
			assignedJobs.removeJob(job);
			// Moving jobs back to the queue means each one is rescheduled rather than treated as
			// still running on a worker.
			jobQueue.insertJob(job);
		}

		schedulingHelper = new SchedulingHelper(projectId, jobQueue, assignedJobs, triggerCache, progress, idGenerator);
		periodicJobSupport = new PeriodicJobSupport(projectId, progressIndex, schedulingHelper, indexLayer);
		progressPublisher = new ProjectProgressPublisher(completedRevisionSupport, branchAnalysisStateIndex, assignedJobs,
				jobQueue, progress);
	}

	/** Enter a non-exclusive critical section on the scheduling helper. */
	public void runWithSchedulingHelper(Consumer<SchedulingHelper> action) {
		// All three run methods lock the scheduling helper first, so they exclude each other and
		// always take the helper before the inner object; keeping that order avoids deadlock.
		synchronized (schedulingHelper) {
			// The trigger reload happens inside the lock so no action sees a half reloaded trigger
			// cache.
			reloadTriggersIfNeeded();

			// Counts nesting depth; the finally block keeps it balanced when the action throws.
			lockCount += 1;
			try {
				action.accept(schedulingHelper);
			} finally {
				lockCount -= 1;
			}
		}
	}

	/** Enter a non-exclusive critical section on the periodic job timings object. */
	public void runWithPeriodicJobSupport(Consumer<PeriodicJobSupport> action) {
		synchronized (schedulingHelper) {
			reloadTriggersIfNeeded();

			synchronized (periodicJobSupport) {
				lockCount += 1;
				try {
					action.accept(periodicJobSupport);
				} finally {
					lockCount -= 1;
				}
			}
		}
	}

	/** Enter a non-exclusive critical section on the progress publishing object. */
	public void runWithProjectProgressPublisher(Consumer<ProjectProgressPublisher> action) {
		synchronized (schedulingHelper) {
			reloadTriggersIfNeeded();

			synchronized (progressPublisher) {
				lockCount += 1;
				try {
					action.accept(progressPublisher);
				} finally {
					lockCount -= 1;
				}
			}
		}
	}

	/**
	 * Check if any repository connector has died, and schedule a rollback job for
	 * the affected branches in that case.
	 */
	public void runDeadConnectorCheck() throws StorageException {
		// we do not need to check for this in the maintenance project
		if (SchedulingConstants.isMaintenance(getProjectId())) {
			return;
		}

		// Returns early when a job with a scheduling commit is running or ready, since scheduled
		// commit tree nodes are then expected. The helper lock is held until the rollback job is
		// scheduled, so no such job can be scheduled after the check and its nodes taken as dead.
		synchronized (schedulingHelper) {
			if (schedulingHelper.isNonNullSchedulingCommitJobRunningOrReady()) {
				return;
			}

			Map<String, Long> rollbackMap = new HashMap<>();
			Set<String> storesWithDeadEntries = new HashSet<>();

			IndexUtils.listCommitTrees(indexLayer.openRawProjectStorageSystem(getProjectId())).forEach((storeName, commitTree) -> {
				for (CommitTreeNode node : commitTree.getAllNodes()) {
					boolean jobShouldBeScheduled = node.getState() == ECommitTreeNodeState.SCHEDULED
							&& node.getAdjustedTimestamp().isPresent();
					if (jobShouldBeScheduled) {
						// Keeps the earliest timestamp per branch minus one, so the rollback goes to
						// just before the oldest scheduled node; for example nodes at 100 and 80 on
						// one branch give 79.
						rollbackMap.merge(node.getBranchName(), node.getAdjustedTimestamp().getAsLong() - 1, Math::min);
						storesWithDeadEntries.add(storeName);
					}
				}
			});

			// No scheduled nodes with a timestamp means no rollback job.
			if (rollbackMap.isEmpty()) {
				return;
			}

			String reason = "Detected dead repository connectors in " + StringUtils.concat(storesWithDeadEntries, ", ");
			RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
					CollectionUtils.map(rollbackMap.entrySet(), entry -> new CommitDescriptor(entry.getKey(), entry.getValue())), reason);

			schedulingHelper.scheduleJob(new JobDescriptor(getProjectId(), RollbackTrigger.class, schedulingCommit, true, reason));
		}
	}

	private void reloadTriggersIfNeeded() {
		if (needsTriggerReload) {
			// The flag is cleared before reloading, so a reload that throws is not retried on the
			// next access.
			needsTriggerReload = false;
			schedulingHelper.getTriggerCache().reload();
		}
	}

	/**
	 * Return whether at least one of the 'run' methods to run with the various
	 * objects is currently running. This does not cover reading or passing
	 * around the objects, only the scoped access methods with their lambdas.
	 */
	public boolean isPartiallyLocked() {
		// Reads the counter without a lock, so the result is only a snapshot.
		return lockCount > 0;
	}

	public void markForTriggerReload() {
		needsTriggerReload = true;
	}

	public String getProjectId() {
		return schedulingHelper.getProject();
	}

	public int getAssignedJobCount() {
		return schedulingHelper.getAssignedJobs().size();
	}

	public int getJobQueueSize() {
		return schedulingHelper.getJobQueue().size();
	}

	/** Return whether non-periodic jobs are currently scheduled for this project. */
	boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			// Checked under the helper lock so the queue does not change during iteration.
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				// Trigger lookup can fail with a compilation error, which then propagates to the
				// caller.
				if (!schedulingHelper.getTriggerCache().getTrigger(job).isPeriodic()) {
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public String toString() {
		return "Project scheduling data for project " + schedulingHelper.getProject();
	}

	// ========== Access to Data of Scheduling Helper ==========

	public TriggerCache getTriggerCache() {
		return schedulingHelper.getTriggerCache();
	}

	/* See corresponding methods of {@link PeriodicJobSupport}. */
	public boolean isInvalid() {
		return periodicJobSupport.isInvalid();
	}

	/* See corresponding methods of {@link PeriodicJobSupport}. */
	public void markInvalid() {
		periodicJobSupport.markInvalid();
	}
}
