package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import com.melnevo.core.runtime.impl.scheduling.BestAssignableJobFinder;
import com.melnevo.core.runtime.impl.scheduling.EJobSelectionMode;
import com.melnevo.core.runtime.impl.scheduling.RateLimitingSupport;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CollectionUtils.SupplierWithException;
import org.jspecify.annotations.Nullable;

/**
 * Holds jobs which are scheduled and ready to execute, including pre-announcements for not-yet-scheduled commits. The
 * {@link JobQueue} keeps a set of {@link DurableSet durable sets} as a backup, which is restored during the construction.
 */
public class JobQueue extends JobStoreBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The progress index holding the queue and the pre-announcements. */
	private final AnalysisProgressIndexBase progressIndex;

	/**
	 * The pre-announced commits by the name of the trigger whose jobs will be scheduled for them (see
	 * {@link IPreAnnouncingAnalysisStep}).
	 */
	private final Map<String, DurableSet<CommitDescriptor>> preAnnouncementsByTrigger;

	/** Tells which remote resources are rate limited now, or null if the queue does not limit rates. */
	private final @Nullable RateLimitingSupport rateLimitingSupport;

	private final CommitDescriptorIndex commitDescriptorIndex;
	private final TriggerCache triggerCache;

	/** The jobs, which are currently in the assigned state */
	private final AssignedJobs assignedJobs;

	/** Constructor loading job queue from index. */
	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
			TriggerCache triggerCache, AssignedJobs assignedJobs) throws StorageException {
		this(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs, null);
	}

	/** Constructor loading job queue from index, holding back jobs of rate limited remote resources. */
	public JobQueue(AnalysisProgressIndexBase progressIndex, CommitDescriptorIndex commitDescriptorIndex,
			TriggerCache triggerCache, AssignedJobs assignedJobs, @Nullable RateLimitingSupport rateLimitingSupport)
			throws StorageException {
		// The queue's jobs and the pre-announcements are restored from the progress index when
		// this constructor runs.
		super(progressIndex.createJobQueueSet());
		this.progressIndex = progressIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.triggerCache = triggerCache;
		this.assignedJobs = assignedJobs;
		this.rateLimitingSupport = rateLimitingSupport;
		preAnnouncementsByTrigger = new HashMap<>(progressIndex.loadPreAnnouncements());
	}

	/** Constructor generating in-memory view on job queue. */
	private JobQueue(JobQueue baseQueue, List<ScheduledJob> containedJobs) throws StorageException {
		// A throwaway in-memory store backs the view's job set, so inserts here never touch the
		// persisted queue.
		super(new DurableSet<>(new InMemoryStore()));

		this.progressIndex = baseQueue.progressIndex;
		this.commitDescriptorIndex = baseQueue.commitDescriptorIndex;
		this.triggerCache = baseQueue.triggerCache;
		this.assignedJobs = baseQueue.assignedJobs;
		this.rateLimitingSupport = baseQueue.rateLimitingSupport;
		// The view shares, rather than copies, the pre-announcement structures of the base queue,
		// so discarding through the view also changes the base queue.
		this.preAnnouncementsByTrigger = baseQueue.preAnnouncementsByTrigger;

		for (ScheduledJob job : containedJobs) {
			// Calls the base method directly, which bypasses the public override.
			super.insertJob(job);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void insertJob(ScheduledJob job) {
		super.insertJob(job);
	}

	/** Inserts the given scheduling pre-announcements of the trigger with the given name. */
	public void insertPreAnnouncements(String triggerName, Collection<CommitDescriptor> preAnnouncements)
			throws StorageException {
		if (preAnnouncements.isEmpty()) {
			return;
		}
		DurableSet<CommitDescriptor> announcements = preAnnouncementsByTrigger.get(triggerName);
		if (announcements == null) {
			announcements = progressIndex.createDurablePreAnnouncementSet(triggerName);
			preAnnouncementsByTrigger.put(triggerName, announcements);
		}
		for (CommitDescriptor commit : preAnnouncements) {
			announcements.add(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()));
		}
	}

	/** @return the first pre-announced timestamp of each branch. */
	public Map<String, Long> getFirstPreAnnouncementsByBranch() {
		Map<String, Long> result = new HashMap<>();
		for (DurableSet<CommitDescriptor> announcements : preAnnouncementsByTrigger.values()) {
			for (CommitDescriptor commit : announcements) {
				result.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
			}
		}
		return result;
	}

	/** @return the first pre-announced commits for each branch. */
	public List<CommitDescriptor> getFirstPreAnnouncedCommits() {
		return CollectionUtils.map(getFirstPreAnnouncementsByBranch().entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue()));
	}

	/** Returns the first pre-announced timestamp on the branch of the given commit, which blocks later commits. */
	public OptionalLong getFirstBlockingPreAnnouncement(CommitDescriptor commit) {
		Long timestamp = getFirstPreAnnouncementsByBranch().get(commit.getBranchName());
		if (timestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(timestamp);
	}

	/** Returns whether the trigger of the given job pre-announced the given timestamp on the given branch. */
	public boolean isPreAnnouncementCausedByJob(ScheduledJob job, String branchName, long timestamp) {
		DurableSet<CommitDescriptor> announcements = preAnnouncementsByTrigger.get(job.getTriggerName());
		return announcements != null && announcements.contains(new CommitDescriptor(branchName, timestamp));
	}

	/** Returns whether the trigger of the given job pre-announces the commits it is scheduled for. */
	public static boolean isPreAnnouncingTrigger(TriggerCache triggerCache, ScheduledJob job)
			throws TriggerCompilationException {
		return IPreAnnouncingAnalysisStep.class
				.isAssignableFrom(triggerCache.getTrigger(job).getAnalysisStepClass());
	}

	/**
	 * Removes the pre-announcements of the triggers with the given names on the given branch (on all branches if it
	 * is null).
	 */
	public void discardPreAnnouncements(@Nullable String branchName, Collection<String> triggerNames) {
		preAnnouncementsByTrigger.forEach((triggerName, announcements) -> {
			if (triggerNames.contains(triggerName)) {
				announcements.removeIf(commit -> branchName == null || commit.getBranchName().equals(branchName));
			}
		});
	}

	/** Returns the names of the triggers that have pre-announced commits. */
	public Set<String> getPreAnnouncingTriggerNames() {
		return new HashSet<>(preAnnouncementsByTrigger.keySet());
	}

	/**
	 * Extracts the best assignable job of the given worker lane (see {@link #pollBestJob}), removes it from the queue
	 * and assigns it.
	 * 
	 * This method also discards the pre-announcements of the job's trigger on the branch of the job's scheduling
	 * commit up to and including that commit.
	 */
	public Optional<ScheduledJob> extractAndAssignNextJob(EJobSelectionMode selectionMode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs,
			EWorkerLane workerLane) throws StorageException, TriggerCompilationException {
		ScheduledJob bestJob = pollBestJob(selectionMode, overallAssignedJobs, workerLane);
		if (bestJob != null) {
			// Removal comes before discarding pre-announcements; a null result leaves both the
			// queue and the pre-announcements unchanged.
			removeJob(bestJob);
			discardPreAnnouncements(bestJob);
			assignedJobs.assignJob(bestJob);
		}
		return Optional.ofNullable(bestJob);
	}

	/**
	 * Returns the best assignable job for a worker of the given lane without removing it, or null if no job can be
	 * assigned now. Lightweight workers only take jobs of triggers that need few resources, and jobs of rate limited
	 * remote resources are held back.
	 */
	public @Nullable ScheduledJob pollBestJob(EJobSelectionMode selectionMode,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs,
			EWorkerLane workerLane) throws StorageException, TriggerCompilationException {
		JobQueue queue = this;
		List<ScheduledJob> selectableJobs = new ArrayList<>();
		for (ScheduledJob job : getAllJobs()) {
			if (isSelectable(job, workerLane)) {
				selectableJobs.add(job);
			}
		}
		if (selectableJobs.size() < size()) {
			queue = createFilteredView(selectableJobs);
		}
		return new BestAssignableJobFinder(assignedJobs, queue, triggerCache, commitDescriptorIndex,
				selectionMode == EJobSelectionMode.PRIVILEGED_ONLY, overallAssignedJobs).findBestAssignableJob();
	}

	/** Returns whether the given job may be taken by a worker of the given lane now. */
	private boolean isSelectable(ScheduledJob job, EWorkerLane workerLane) throws TriggerCompilationException {
		if (rateLimitingSupport != null && job.getJob().getRemoteResource() != null
				&& rateLimitingSupport.getEarliestAllowedAccess(job.getJob().getRemoteResource()).isPresent()) {
			return false;
		}
		if (workerLane != EWorkerLane.LIGHTWEIGHT) {
			return true;
		}
		Optional<ITrigger> trigger = triggerCache.findTrigger(job.getJob());
		return trigger.isPresent() && getResourceCost(trigger.get()) == ETriggerResourceCost.LIGHT;
	}

	/** Returns the resources the jobs of the given trigger need. */
	private static ETriggerResourceCost getResourceCost(ITrigger trigger) {
		if (trigger instanceof PrivilegedTrigger privilegedTrigger) {
			return privilegedTrigger.getResourceCost();
		}
		if (trigger instanceof AnalysisTrigger analysisTrigger
				&& analysisTrigger.getDescription().getSchedulingConfiguration().getResourceCost() != null) {
			return analysisTrigger.getDescription().getSchedulingConfiguration().getResourceCost();
		}
		return ETriggerResourceCost.HEAVY;
	}

	/**
	 * This method removes the pre-announcements of the job's trigger which are less than or equal to the job's
	 * scheduling commit.
	 */
	public void discardPreAnnouncements(ScheduledJob job) {
		CommitDescriptor commit = job.getSchedulingCommit();
		DurableSet<CommitDescriptor> announcements = preAnnouncementsByTrigger.get(job.getTriggerName());
		if (commit == null || announcements == null) {
			return;
		}
		// A commit at 500 discards announcements at 500 and below, but not 501.
		announcements.removeIf(announced -> announced.getBranchName().equals(commit.getBranchName())
				&& announced.getTimestamp() <= commit.getTimestamp());
	}

	/**
	 * Attempts to extend an existing, scheduled (but not yet assigned) job with a new input.
	 *
	 * @return {@code true}, if an appropriate job was found and could be extended, or
	 *         {@code false} otherwise.
	 */
	public boolean assignDeltaToExistingJob(AnalysisTrigger trigger, String store, long deltaId,
			CommitDescriptor outputCommit, DurableIdGenerator idGenerator) throws StorageException {
		CCSMAssert.isNotNull(outputCommit, "Executed job should always have valid commit!");
		Collection<ScheduledJob> jobs = getJobsForCommit(outputCommit);
		for (ScheduledJob existingJob : jobs) {
			boolean triggerMatches = existingJob.getTriggerName().equals(trigger.getName());
			// A matching job takes the delta if its trigger merges input deltas, or if it has no
			// delta yet for this store, so a non-merging trigger gets at most one delta per store.
			if (triggerMatches && (trigger.isMergeInputDeltas() || existingJob.getInputDeltaIdsForStore(store).isEmpty())) {
				// remove & insert, as extending yields a new job instance
				removeJob(existingJob);
				// Jobs are keyed by value in the sets, so the old instance is removed before the
				// extended copy, which has a new id, is inserted.
				insertJob(existingJob.extendInptDelta(idGenerator.getNextId(), store, deltaId));
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes scheduled jobs according to rollback semantics. Jobs that have been scheduled within
	 * the period to be rolled back will be discarded unless they are exempt from rolling back.
	 * 
	 * @param timestampForBranch
	 *            the timestamps per branch after which jobs are discarded; if {@code null}, all jobs and
	 *            pre-announcements are discarded.
	 * 
	 * @return the ids of the deltas which are only referenced by discarded jobs. 
	 */
	public Set<Long> discardScheduledJobs(@Nullable Map<String, Long> timestampForBranch) {
		List<ScheduledJob> jobsToPreserve = new ArrayList<>();
		Set<Long> discardDeltaIds = new HashSet<>();
		Set<Long> preserveDeltaIds = new HashSet<>();
		for (ScheduledJob job : getAllJobs()) {
			boolean preserveJob = false;
			if (timestampForBranch != null) {
				try {
					ITrigger trigger = triggerCache.getTrigger(job);
					// A job is kept if its trigger is exempt, it has no scheduling commit, or its
					// timestamp is at or before the branch's cut-off; branches missing from the
					// map use Long.MAX_VALUE, so they keep all their jobs.
					preserveJob = trigger.preserveInCaseOfRollback() ||
							job.getSchedulingCommit() == null ||
							job.getSchedulingCommit().getTimestamp() <= timestampForBranch.getOrDefault(
									job.getSchedulingCommit().getBranchName(), Long.MAX_VALUE);
				} catch (TriggerCompilationException e) {
					// If the trigger cannot be obtained, preserveJob stays false and the job is
					// discarded.
					LOGGER.error("Failed to obtain trigger " + job.getTriggerName() + " for job " + job
							+ " during discarding of jobs. Discarding corresponding job.", e);
				}
			}

			if (preserveJob) {
				jobsToPreserve.add(job);
				preserveDeltaIds.addAll(job.getInputDeltaIds());
			} else {
				discardDeltaIds.addAll(job.getInputDeltaIds());
			}
		}
		
		rollbackPreAnnouncements(timestampForBranch);

		// Clearing and reinserting the kept jobs rebuilds the secondary indexes and reference
		// counts from scratch.
		clear();

		jobsToPreserve.forEach(this::insertJob);
		
		// A delta used by any kept job is not reported, even if discarded jobs also used it.
		discardDeltaIds.removeAll(preserveDeltaIds);
		return discardDeltaIds;
	}

	/** 
	 * Discards those pre-announcements that are rolled back
	 * 
	 * @param timestampForBranch
	 *            if {@code null}, all pre-announcements are discarded.
	 */
	private void rollbackPreAnnouncements(@Nullable Map<String, Long> timestampForBranch) {
		// Only announcements strictly after the cut-off are rolled back; branches without a
		// cut-off keep all of theirs, matching the job rule above.
		Predicate<CommitDescriptor> rolledBack = commit -> timestampForBranch == null
				|| timestampForBranch.getOrDefault(commit.getBranchName(), Long.MAX_VALUE) < commit.getTimestamp();
		preAnnouncementsByTrigger.values().forEach(announcements -> announcements.removeIf(rolledBack));
	}

	/**
	 * Creates an in-memory view of the job queue containing only the given jobs.
	 */
	public JobQueue createFilteredView(List<ScheduledJob> containedJobs) throws StorageException {
		return new JobQueue(this, containedJobs);
	}
}
