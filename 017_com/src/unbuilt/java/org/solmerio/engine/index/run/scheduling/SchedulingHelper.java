package org.solmerio.engine.index.run.scheduling;

import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helper class that wraps a {@link JobQueue} and handles scheduling of new jobs. All rescheduling or job queue related
 * operation must go through here.
 */
public class SchedulingHelper {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Project name this scheduling helper manages jobs for. */
	private final String project;

	/** Active job queue managed by this instance. */
	private final JobQueue jobQueue;

	/** Assigned jobs. */
	private final AssignedJobs assignedJobs;

	/** Trigger cache instance. */
	private final TriggerCache triggerCache;

	/** Progress reporting instance. */
	private final ProjectAnalysisProgress progress;

	/** ID generator. */
	private final DurableIdGenerator idGenerator;

	/**
	 * Create a new scheduling helper for project analysis progress.
	 *
	 * @param project
	 *            associated project.
	 * @param jobQueue
	 *            hosted job queue.
	 * @param assignedJobs
	 *            hosted assigned jobs.
	 * @param triggerCache
	 *            hosted trigger cache.
	 * @param progress
	 *            hosted progress reporting instance.
	 * @param idGenerator
	 *            hosted ID generator.
	 */
	public SchedulingHelper(String project, JobQueue jobQueue, AssignedJobs assignedJobs, TriggerCache triggerCache,
			ProjectAnalysisProgress progress, DurableIdGenerator idGenerator) {
		this.project = project;
		this.jobQueue = jobQueue;
		this.assignedJobs = assignedJobs;
		this.triggerCache = triggerCache;
		this.progress = progress;
		this.idGenerator = idGenerator;
	}

	/** Create and schedule a new job. */
	public void scheduleJob(JobDescriptor job) {
		// A fresh job has no input deltas; rescheduling keeps the deltas of the original job.
		scheduleJobWithInputDeltas(job, PairList.emptyPairList());
	}

	/** Reschedule the given job. */
	public void rescheduleJob(ScheduledJob scheduledJob) {
		scheduleJobWithInputDeltas(scheduledJob.getJob(), scheduledJob.getInputDeltas());
	}

	/** Create and schedule a job with an associated input delta. */
	public void scheduleJobWithInputDelta(JobDescriptor job, Pair<String, Long> storeAndDeltaId) {
		scheduleJobWithInputDeltas(job, PairList.fromPairs(storeAndDeltaId));
	}

	/** Schedule build job. */
	private void scheduleJobWithInputDeltas(JobDescriptor job, PairList<String, Long> inputDeltas) {
		LOGGER.debug("Scheduled new job " + job);

		try {
			ITrigger trigger = triggerCache.getTrigger(job);
			CommitDescriptor schedulingCommit = job.getSchedulingCommit();

			// Only stores the trigger writes that are also delta stores need deltas recorded for
			// this job.
			Collection<String> requiredDeltas = CollectionUtils.intersectionSet(trigger.getWriteStores(),
					triggerCache.getAllDeltaStores());
			// The job is queued before the rollback check, so a conflicting job stays in the queue
			// alongside any rollback job inserted after it.
			jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(), job, requiredDeltas, inputDeltas));

			checkForRollback(job, trigger, schedulingCommit);
			progress.updateProgress(job, trigger, schedulingCommit);
		} catch (StorageException | TriggerCompilationException e) {
			// Failures are logged and swallowed; the job may have been queued already while
			// progress was not updated.
			LOGGER.error("Exception during job scheduling for project " + project + ": " + e.getMessage(), e);
		}
	}

	/** Check if rollback triggers have to be scheduled. */
	private void checkForRollback(JobDescriptor job, ITrigger trigger, CommitDescriptor schedulingCommit)
			throws StorageException {
		// Triggers that cannot conflict skip the progress lookup entirely.
		if (!trigger.canCauseSchedulingConflicts()) {
			return;
		}

		Optional<ProjectAnalysisProgress.ConflictInfo> conflictInfo = progress.getPotentialConflictInfo(
				schedulingCommit, trigger.getTransitiveWriteStores(), trigger instanceof PrivilegedTriggerBase);
		if (conflictInfo.isPresent()) {
			performRollback(conflictInfo.get(), job);
		}
	}

	/** Schedule rollback jobs. */
	private void performRollback(ProjectAnalysisProgress.ConflictInfo conflictInfo, JobDescriptor rollbackJob)
			throws StorageException {
		// Prevents a rollback job from scheduling yet another rollback, which would loop.
		if (RollbackTrigger.class.getName().equals(rollbackJob.getTriggerName())) {
			// If this is a RollbackTrigger, ignore - if it was scheduled before, this
			// is another conflict from the same rollback, otherwise this is a
			// rollback from an invalidation
			return;
		}

		String rollbackMessage = "Performing rollback from " + conflictInfo.getConflictCommit() + " to "
				+ rollbackJob.getSchedulingCommit() + " in project " + project;

		// A forced rollback logs the user-supplied reason instead of the conflict details.
		if (ForceRollbackTrigger.class.getName().equals(rollbackJob.getTriggerName())) {
			rollbackMessage = rollbackMessage + ". " + rollbackJob.getSchedulingReason();
		} else {
			rollbackMessage = rollbackMessage + " caused by job " + rollbackJob + " due to conflict: "
					+ conflictInfo.getConflictDetails();
		}

		LOGGER.warn(rollbackMessage);

		// The rollback targets the commit of the conflicting job, not the conflict commit.
		jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(),
				new JobDescriptor(project, RollbackTrigger.class, rollbackJob.getSchedulingCommit(), true, rollbackMessage)));

		// The state is derived from the current one, so progress reflects that a rollback is
		// pending.
		progress.setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(progress.getAnalysisState()));
	}

	/**
	 * Returns true if the job queue (and optionally the assigned jobs) of this scheduling helper contains a job with
	 * the given trigger class name and the given commit descriptor. If the given CommitDescriptor is null, only the
	 * triggerName is used.
	 *
	 * @param triggerName
	 *            the trigger class name
	 * @param commitDescriptor
	 *            the commit descriptor; may be null
	 * @param includeAssignedJobs
	 *            tells whether to also check the set of assigned jobs in addition to the job queue
	 */
	public boolean existsJob(String triggerName, CommitDescriptor commitDescriptor, boolean includeAssignedJobs) {
		// Without a commit, any queued or assigned job of that trigger counts.
		if (commitDescriptor == null) {
			return (includeAssignedJobs && assignedJobs.existsJobForTrigger(triggerName))
					|| jobQueue.existsJobForTrigger(triggerName);
		}

		return (includeAssignedJobs && assignedJobs.existsJobForCommit(triggerName, commitDescriptor))
				|| jobQueue.existsJobForCommit(triggerName, commitDescriptor);
	}

	/** Return trigger cache. */
	public TriggerCache getTriggerCache() {
		return triggerCache;
	}

	/** Return the job queue. */
	public JobQueue getJobQueue() {
		return jobQueue;
	}

	/** Return progress instance. */
	public ProjectAnalysisProgress getProgress() {
		return progress;
	}

	/** Return assigned jobs. */
	public AssignedJobs getAssignedJobs() {
		return assignedJobs;
	}

	/** Return the project name. */
	public String getProject() {
		return project;
	}

	/** Return the ID generator. */
	public DurableIdGenerator getIdGenerator() {
		return idGenerator;
	}

	/**
	 * Returns true if the given delta ID is not referenced by a scheduled or assigned job.
	 */
	public boolean isUnusedDelta(long deltaId) {
		// A delta can be discarded only when neither queued nor running jobs still reference it.
		return assignedJobs.isUnusedDelta(deltaId) && jobQueue.isUnusedDelta(deltaId);
	}

	/** Try to extract and assign the next assignable job. */
	public Optional<ScheduledJob> extractAndAssignNextAssignableJob()
			throws TriggerCompilationException, StorageException {
		// A running deletion is passed to the queue, which then limits which job it hands out.
		boolean isDeleting = CollectionUtils.anyMatch(assignedJobs.getAllJobs(),
				job -> DeleteProjectTrigger.class.getName().equals(job.getTriggerName()));
		ScheduledJob nextJob = jobQueue.extractNextAssignableJob(isDeleting);

		if (nextJob != null) {
			// Assign before updating written stores so progress sees the job as running for that
			// commit.
			assignedJobs.assignJob(nextJob);
			progress.updateWrittenStores(nextJob.getSchedulingCommit(),
					triggerCache.getTrigger(nextJob).getWriteStores());
		}

		return Optional.ofNullable(nextJob);
	}

	/** Return true if a non-null scheduling commit job is running or ready to be run. */
	public boolean isNonNullSchedulingCommitJobRunningOrReady() {
		return !assignedJobs.getAllNonNullSchedulingCommits().isEmpty()
				|| !jobQueue.getAllNonNullSchedulingCommits().isEmpty();
	}

	@Override
	public String toString() {
		return "Project scheduling helper for project " + project;
	}

}
