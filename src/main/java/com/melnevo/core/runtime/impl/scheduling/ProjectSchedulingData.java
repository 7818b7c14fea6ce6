package com.melnevo.core.runtime.impl.scheduling;

import org.solmerio.engine.index.run.scheduling.ScheduledJob;

import org.solmerio.engine.index.run.scheduling.ProjectProgressPublisher;

import org.solmerio.engine.index.run.scheduling.PeriodicJobSupport;

import org.solmerio.engine.index.run.scheduling.JobQueue;

import org.solmerio.engine.index.run.scheduling.AssignedJobs;

import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.util.IndexUtils;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Contains the complete in-memory scheduling data for one project. */
public class ProjectSchedulingData {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SchedulingHelper schedulingHelper;
	private final PeriodicJobSupport periodicJobSupport;
	private final ProjectProgressPublisher progressPublisher;

	/** Tracking the number of locks for reporting partial locks to the user. */
	private final AtomicInteger lockCount = new AtomicInteger();

	/** Indicates whether triggers need to be reloaded. */
	private volatile boolean needsTriggerReload = false;

	private final IndexLayer indexLayer;

	/**
	 * Constructor that loads all data required for scheduling.
	 * 
	 * @throws TriggerCompilationException
	 *             if anything is wrong with the project's trigger configuration
	 */
	ProjectSchedulingData(InternalProjectId projectId, IndexLayer indexLayer, DurableIdGenerator idGenerator,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport,
			SchedulingData globalSchedulingData) throws StorageException, TriggerCompilationException {
		// The order below matters: the job queue needs the trigger cache and the progress index,
		// and the helper needs the queue.
		this.indexLayer = indexLayer;

		TriggerCache triggerCache = new TriggerCache(projectId, indexLayer);
		PerformanceIndexBase performanceIndex = PerformanceIndexBase.open(indexLayer, projectId);
		AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(indexLayer, projectId);
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(indexLayer, projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = indexLayer.openBranchAnalysisStateIndex(projectId);

		ProjectAnalysisProgress progress = new ProjectAnalysisProgress(performanceIndex, progressIndex, projectId,
				indexLayer);

		AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
		JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
				globalSchedulingData.getRateLimitingSupport());

		// Move all jobs from the assigned job list to the job queue
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			assignedJobs.removeJob(job);
			jobQueue.insertJob(job);
		}

		schedulingHelper = new SchedulingHelper(projectId, indexLayer, jobQueue, assignedJobs, triggerCache,
				progress, idGenerator, globalSchedulingData);
		periodicJobSupport = new PeriodicJobSupport(projectId, progressIndex, schedulingHelper, indexLayer);
		progressPublisher = new ProjectProgressPublisher(completedRevisionSupport, branchAnalysisStateIndex,
				assignedJobs, jobQueue, progress);
	}

	/** Synchronizes on {@link #schedulingHelper} for the given runner. */
	public void runWithSchedulingHelper(Consumer<SchedulingHelper> action) {
		// Every access to scheduling state serializes on the helper object. Other methods in this
		// class lock on the same monitor.
		synchronized (schedulingHelper) {
			lockCount.incrementAndGet();
			try {
				// Reloaded under the lock so that no action ever sees triggers that are only
				// half-reloaded.
				reloadTriggersIfNeeded();
				action.accept(schedulingHelper);
			} finally {
				// Decremented in finally, so a failing action does not leave the project reported
				// as locked.
				lockCount.decrementAndGet();
			}
		}
	}

	/** Returns the provider for progress information of this project. */
	public ProjectProgressPublisher getProgressPublisher() {
		return progressPublisher;
	}

	/** Synchronizes on {@link #schedulingHelper} and {@link #periodicJobSupport} for the given runner. */
	public void runWithPeriodicJobSupport(Consumer<PeriodicJobSupport> action) {
		// The lock order is always helper first, then periodic support, which prevents a
		// lock-order deadlock with reloadTriggersIfNeeded.
		runWithSchedulingHelper(ignored -> {
			synchronized (periodicJobSupport) {
				action.accept(periodicJobSupport);
			}
		});
	}

	/**
	 * Checks whether all commit tree nodes marked as scheduled have a corresponding job in the job queue. If this is
	 * not the case, or a scheduling deadlock is detected, a rollback for the affected commits is scheduled.
	 * 
	 * @throws StorageException
	 *             if accessing the stores fails.
	 */
	public void runDeadConnectorCheck() throws StorageException {
		if (EFeatureToggle.DISABLE_DEAD_CONNECTOR_CHECK.isEnabled()) {
			return;
		}
		if (SchedulingConstants.isMaintenance(getInternalProjectId())) {
			return;
		}

		// The state check holds the lock. The commit-tree scan below runs without it; only each
		// job lookup takes it.
		synchronized (schedulingHelper) {
			// A running or ready scheduling job, with no deadlock, means the queue is progressing,
			// so the check is skipped.
			if (schedulingHelper.isNonNullSchedulingCommitJobRunningOrReady() &&
					!schedulingHelper.isSchedulingDeadlock()) {
				return;
			}
		}

		Map<String, Long> rollbackMap = new HashMap<>();
		Set<String> storesWithDeadEntries = new HashSet<>();

		IndexUtils.listCommitTrees(indexLayer.openProjectStorageSystem(getInternalProjectId()))
				.forEach((storeName, commitTree) -> {
					for (CommitTreeNode node : commitTree.getAllNodes()) {
						// A scheduled node with an adjusted timestamp must have a queued or running job
						boolean jobShouldBeScheduled = node.getState() == ECommitTreeNodeState.SCHEDULED &&
								node.getAdjustedTimestamp().isPresent();
						if (jobShouldBeScheduled && !existsJobForCommitLocked(
								new CommitDescriptor(node.getBranchName(), node.getAdjustedTimestamp().getAsLong()))) {
							// Keeps the earliest dead timestamp per branch, minus one, so the
							// rollback restarts before the first affected node.
							rollbackMap.merge(node.getBranchName(),
									node.getAdjustedTimestamp().getAsLong() - 1, Math::min);
							storesWithDeadEntries.add(storeName);
						}
					}
				});

		// This can add entries even when no dead nodes were found, so a deadlock alone still leads
		// to a rollback.
		updateRollbackCommitsFromPreAnnouncements(rollbackMap);

		if (rollbackMap.isEmpty()) {
			return; // no possible dead connectors found
		}

		scheduleRollbackForDeadStores(rollbackMap, storesWithDeadEntries);
	}

	private boolean existsJobForCommitLocked(CommitDescriptor commit) {
		synchronized (schedulingHelper) {
			return schedulingHelper.getJobQueue().existsJobForCommit(commit)
					|| schedulingHelper.getAssignedJobs().existsJobForCommit(commit);
		}
	}

	private void scheduleRollbackForDeadStores(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries)
			throws StorageException {
		String reason = computeReasonForRollback(rollbackMap, storesWithDeadEntries);
		RollbackRequestedCommitDescriptor schedulingCommit =
				new RollbackRequestedCommitDescriptor(
						CollectionUtils.map(rollbackMap.entrySet(),
								entry -> new CommitDescriptor(entry.getKey(), entry.getValue())),
						reason);
		synchronized (schedulingHelper) {
			schedulingHelper.scheduleRollback(schedulingCommit, reason, schedulingCommit.getRollbackId());
		}
	}

	private static String computeReasonForRollback(Map<String, Long> rollbackMap,
			Set<String> storesWithDeadEntries) {
		// Dead stores take priority in the message. Otherwise the only source of entries was the
		// deadlock pre-announcements.
		if (!storesWithDeadEntries.isEmpty()) {
			return "Detected dead repository connectors in " + StringUtils.concat(storesWithDeadEntries, ", ");
		} else {
			return "Scheduling deadlock detected. Pre-announcements: " + StringUtils.toString(rollbackMap);
		}
	}

	private void updateRollbackCommitsFromPreAnnouncements(Map<String, Long> rollbackMap) throws StorageException {
		synchronized (schedulingHelper) {
			if (schedulingHelper.isSchedulingDeadlock()) {
				for (Map.Entry<String, Long> entry : schedulingHelper.getJobQueue().getFirstPreAnnouncementsByBranch()
						.entrySet()) {
					// Rolls back to one millisecond before the earliest pre-announcement on each
					// branch, keeping the smaller of this and any dead-node value.
					rollbackMap.merge(entry.getKey(), entry.getValue() - 1, Math::min);
				}
			}
		}
	}

	/** Triggers reload of trigger configuration files if necessary. */
	private void reloadTriggersIfNeeded() {
		// Runs only inside runWithSchedulingHelper while the helper lock is held. The flag is
		// cleared before reloading, so a reload failure is not retried.
		if (!needsTriggerReload) {
			return;
		}
		needsTriggerReload = false;
		schedulingHelper.getTriggerCache().reload();
		synchronized (periodicJobSupport) {
			try {
				periodicJobSupport.schedulePeriodicJobs(0L, false);
			} catch (StorageException e) {
				// A storage failure is logged but not rethrown, so the trigger reload still counts
				// as done.
				LOGGER.error("Had to skip periodic job scheduling due to storage issues!", e);
			}
		}
	}

	/**
	 * Returns whether this project data is partially locked, meaning that {@link #runWithSchedulingHelper} was called
	 * on this project data, and that it has not yet returned.
	 */
	public boolean isPartiallyLocked() {
		return lockCount.get() > 0;
	}

	/** Marks the triggers of this project data for reload on the next call of {@link #runWithSchedulingHelper}. */
	public void markForTriggerReload() {
		// Written without a lock. It is read on the next runWithSchedulingHelper call.
		needsTriggerReload = true;
	}

	/** Returns the internal project id for this object. */
	public InternalProjectId getInternalProjectId() {
		return schedulingHelper.getInternalProjectId();
	}

	/** Returns the public project id for this object. */
	public PublicProjectId loadPublicProjectId() {
		return schedulingHelper.loadPublicProjectId();
	}

	/** Returns the number of currently assigned jobs for this project. */
	public int getAssignedJobCount() {
		return schedulingHelper.getAssignedJobs().size();
	}

	/** Returns the currently assigned job description for this project. */
	public List<JobDescriptor> getAssignedJobs() {
		return schedulingHelper.getAssignedJobs().getAllJobs().stream().map(ScheduledJob::getJob).toList();
	}

	/** Returns the size of the job queue for this project. */
	public int getJobQueueSize() {
		return schedulingHelper.getJobQueue().size();
	}

	/** Returns the size of all jobs in the job queue that are delayed. */
	public int getDelayedJobQueueSize() {
		long now = System.currentTimeMillis();
		// Jobs are counted as delayed when their earliest schedule time is still in the future
		// relative to now.
		return (int) schedulingHelper.getJobQueue().getAllJobs().stream()
				.filter(it -> it.getEarliestScheduleTimestamp() > now)
				.count();
	}

	/** Returns whether jobs which are not scheduled periodically exist in the job queue. */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					return true;
				}
			}

			return false;
		}
	}

	/** Returns the list of all scheduled jobs which are not scheduled periodically. */
	public List<ScheduledJob> getScheduledNonperiodicJobs() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			List<ScheduledJob> scheduledNonperiodicJobs = new ArrayList<ScheduledJob>();
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);
				if (!trigger.isPeriodic()) {
					scheduledNonperiodicJobs.add(job);
				}
			}

			return scheduledNonperiodicJobs;
		}
	}

	/** Returns a string representation for logging. */
	@Override
	public String toString() {
		return "Project scheduling data for project " + schedulingHelper.getInternalProjectId();
	}

	/** Returns the trigger cache for this project. */
	public TriggerCache getTriggerCache() {
		return schedulingHelper.getTriggerCache();
	}

	/** Returns whether this project data is invalid. */
	public boolean isInvalid() {
		return periodicJobSupport.isInvalid();
	}

	/** Marks the project data as invalid. */
	public void markInvalid() {
		periodicJobSupport.markInvalid();
	}

	/** Re-schedule the given scheduled job for immediate execution. */
	public void rescheduleJobNow(String triggerName, CommitDescriptor schedulingCommit) {
		synchronized (schedulingHelper) {
			schedulingHelper.getJobQueue().getJobsForCommit(schedulingCommit).stream()
					.filter(job -> Objects.equals(triggerName, job.getTriggerName()))
					.findAny()
					.ifPresent(scheduledJob -> {
						// The rescheduled copy is added only if the removal succeeded, so a job
						// that was concurrently taken is not duplicated.
						if (schedulingHelper.getJobQueue().removeJob(scheduledJob)) {
							ScheduledJob jobToReschedule = ScheduledJob.copyWithRescheduleUpdate(
									scheduledJob, 0, 0);
							schedulingHelper.rescheduleJob(jobToReschedule);
						}
					});
		}
	}
}
