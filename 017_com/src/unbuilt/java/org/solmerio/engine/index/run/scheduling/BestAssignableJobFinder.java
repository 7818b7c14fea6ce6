package org.solmerio.engine.index.run.scheduling;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SetMapCollector;

/**
 * This class allows to extract the assignable job with the earliest scheduling
 * commit given some assigned jobs and a queue of scheduled jobs.
 */
/* package */class BestAssignableJobFinder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Max commits for target branch that are considered by our findBestJob algo.
	 * We limit this to minimize the quadratic cost of the algorithm and save time
	 * needed for scheduling analysis. We do not limit scheduling for other branches
	 * for the case that the branch of the best commit is blocked otherwise.
	 */
	private static final int PER_BRANCH_COMMIT_LIMIT = 10;

	/**
	 * Maximum number of commits that are considered overall when searching for
	 * the best job.
	 */
	private static final int OVERALL_COMMIT_LIMIT = 100;

	private final AssignedJobs assignedJobs;

	/** Scheduling queue to find the next job in. */
	private final JobQueue jobQueue;

	/** Cache for {@link ETriggerConcurrency} of {@link ITrigger}. */
	private final TriggerCache triggerCache;

	// write tracking stores
	/** All currently being written stores by commit. */
	private final SetMap<CommitDescriptor, String> currentlyWrittenStores = new SetMap<>();
	/**
	 * All currently being written stores by {@link CommitDescriptor} from isolating
	 * {@link ITrigger}s.
	 */
	private final SetMap<CommitDescriptor, String> currentlyWrittenIsolatedStores = new SetMap<>();

	// complex scheduling caches
	/**
	 * Cache for transitively written stores of a commit.
	 * 
	 * We include the stores of the commit's own assigned and queued jobs as well,
	 * so dependent jobs in the same trigger and commit can only be scheduled after
	 * their dependencies.
	 * 
	 * The cache is filled lazily on request.
	 */
	private final Map<CommitDescriptor, Set<String>> transitiveWriteSetByCommitCache = new HashMap<>();

	/**
	 * Cache for stores that are read transitively read from dependent jobs, but the
	 * result will be written later by another job.
	 * 
	 * The cache is filled lazily on request.
	 */
	private final Map<CommitDescriptor, Set<String>> transitiveWriteBlockingReadSetByCommitCache = new HashMap<>();

	/**
	 * Which cross commit write blocking stores of assigned triggers are active.
	 */
	private final Set<String> usedCrossCommitWriteBlockingStores = new HashSet<>();

	// caches for other lookups
	private final CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Cache for determining parent commits of a given commit.
	 */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommitCache = new HashMap<>();

	/**
	 * Cache for potential predecessor commits for a given commit.
	 */
	private final Map<CommitDescriptor, List<CommitDescriptor>> potentialPredecessorCommitCache = new HashMap<>();

	/** Cache for blocked scheduling commits. */
	private final Map<CommitDescriptor, Boolean> blockedSchedulingCommits = new HashMap<>();

	/**
	 * Constructor.
	 * 
	 * @param onlyPrivileged This flags ensures only privileged(i.e.
	 *                       non-content-based) jobs are considered
	 */
	public BestAssignableJobFinder(AssignedJobs assignedJobs, JobQueue jobQueue, TriggerCache triggerCache,
			CommitDescriptorIndex commitDescriptorIndex, boolean onlyPrivileged)
			throws TriggerCompilationException, StorageException {
		this.assignedJobs = assignedJobs;
		if (onlyPrivileged) {
			this.jobQueue = filterToPrivileged(jobQueue);
		} else {
			this.jobQueue = jobQueue;
		}
		// The job list is copied first, so jobs can be removed from the queue while iterating.
		// Jobs whose trigger is unknown are dropped, so later getTrigger calls find a trigger.
		// This check is skipped when no trigger cache is given.
		for (ScheduledJob scheduledJob : new ArrayList<>(jobQueue.getAllJobs())) {
			if (triggerCache != null && triggerCache.findTrigger(scheduledJob.getJob()).isEmpty()) {
				LOGGER.error("Had to remove job because it was not found in the trigger cache: " + scheduledJob);
				jobQueue.removeJob(scheduledJob);
			}
		}
		this.triggerCache = triggerCache;
		this.commitDescriptorIndex = commitDescriptorIndex;

		// This must run after triggerCache is set, because it resolves the trigger of every
		// assigned job.
		fillCurrentlyWrittenStores();
	}

	/** Extracts only the privileged jobs from the job queue. */
	private static JobQueue filterToPrivileged(JobQueue jobQueue) throws StorageException {
		List<ScheduledJob> contained = CollectionUtils.filter(jobQueue.getAllJobs(),
				job -> job.getJob().getTriggerType() == ETriggerType.PRIVILEGED);

		return jobQueue.createFilteredView(contained);
	}

	/**
	 * Fills the currently written stores map.
	 */
	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
			ITrigger trigger = triggerCache.getTrigger(assignedJob);
			currentlyWrittenStores.addAll(assignedJob.getSchedulingCommit(), trigger.getWriteStores());
			// Every concurrency except PARALLEL also records its write stores as isolated. Such a
			// store then blocks any job on the same commit writing it.
			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(assignedJob.getSchedulingCommit(), trigger.getWriteStores());
			}
			// Cross-commit blocking stores are collected regardless of commit. Any queued trigger
			// naming one of them is blocked on every commit.
			usedCrossCommitWriteBlockingStores.addAll(trigger.getCrossCommitBlockingWriteStores());
		}
	}

	/**
	 * Get the set of transitively written stores by all jobs of the given
	 * {@link CommitDescriptor}. That is the matching assigned and queued jobs.
	 */
	private Set<String> getTransitiveWriteSetByCommit(CommitDescriptor commitDescriptor)
			throws TriggerCompilationException {
		return getStoreSetCached(commitDescriptor, transitiveWriteSetByCommitCache, ITrigger::getTransitiveWriteStores);
	}

	/**
	 * Get the set of transitively read stores, which will be written later, for the
	 * given {@link CommitDescriptor}.
	 */
	private Set<String> getTransitiveWriteBlockingReadSetByCommit(CommitDescriptor commitDescriptor)
			throws TriggerCompilationException {
		return getStoreSetCached(commitDescriptor, transitiveWriteBlockingReadSetByCommitCache,
				ITrigger::getTransitiveWriteBlockingReadStores);
	}

	/** Fill the cache for the given resolver lazily. */
	private Set<String> getStoreSetCached(CommitDescriptor commitDescriptor, Map<CommitDescriptor, Set<String>> cache,
			Function<ITrigger, Set<String>> triggerToStoreResolver) throws TriggerCompilationException {
		// The cached set is returned itself and stays valid only for this finder's snapshot of
		// queued and assigned jobs.
		Set<String> result = cache.get(commitDescriptor);
		if (result != null) {
			return result;
		}

		result = new HashSet<>();

		// incorporate assigned and queued, but not finished jobs.
		for (ScheduledJob job : jobQueue.getJobsForCommit(commitDescriptor)) {
			result.addAll(triggerToStoreResolver.apply(triggerCache.getTrigger(job)));
		}
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commitDescriptor)) {
			result.addAll(triggerToStoreResolver.apply(triggerCache.getTrigger(job)));
		}

		cache.put(commitDescriptor, result);
		return result;
	}

	/**
	 * Finds the best job that can be assigned.
	 */
	public ScheduledJob findBestAssignableJob() throws TriggerCompilationException, StorageException {
		// The order of these checks matters. A running fully isolated job blocks everything. A
		// queued one blocks all other jobs and itself starts only once nothing is assigned.
		if (isFullyIsolatedJobRunning()) {
			// we have a running fully isolated job - block everything
			return null;
		}

		List<ScheduledJob> allFullyIsolatedJobs = listFullyIsolatedJobs();
		if (!allFullyIsolatedJobs.isEmpty()) {
			// we have a queued fully isolated job - prioritize it
			if (assignedJobs.isEmpty()) {
				// only schedule the job if it is okay to do so now
				return pickEarliest(allFullyIsolatedJobs);
			}
			return null;
		}

		// Pre-commit rollbacks do not stop all scheduling here; they are handled per job in
		// canBeScheduled.
		if (isRollbackRunningForNonPreCommitBranch()) {
			// we have a running rollback for a non-precommit regular branch -
			// block everything
			return null;
		}

		// Jobs without a scheduling commit get precedence. If none of them can start, scheduling
		// falls through to the commit-ordered search.
		if (jobQueue.existsJobForCommit(null)) {
			// we have jobs without scheduling commit - try these first
			ScheduledJob scheduledJob = findBestAssignableJob(null);
			if (scheduledJob != null) {
				return scheduledJob;
			}
		}

		// now consider the jobs by their scheduling commits
		return findBestNormalAssignableJob();
	}

	/**
	 * Picks the job with the earliest scheduling commit. This is the default pick
	 * strategy for fully isolated jobs.
	 */
	private static ScheduledJob pickEarliest(List<ScheduledJob> allFullyIsolatedJobs) {
		// The timestamp comparator chooses the oldest scheduling commit among the fully isolated
		// jobs.
		return Collections.min(allFullyIsolatedJobs, Comparator.comparing(ScheduledJob::getSchedulingCommit,
				CommitDescriptor.BY_TIMESTAMP_COMPARATOR));
	}

	/** Lists all queued jobs scheduled on fully isolated triggers. */
	private List<ScheduledJob> listFullyIsolatedJobs() throws TriggerCompilationException {
		List<ScheduledJob> result = new ArrayList<>();
		// One job per trigger is enough to read its concurrency. All queued jobs of a matching
		// trigger are then collected.
		for (ScheduledJob job : jobQueue.getOneJobForEachTrigger()) {
			if (triggerCache.getTrigger(job).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				result.addAll(jobQueue.getJobsForTrigger(job.getTriggerName()));
			}
		}
		return result;
	}

	/** Returns true if a rollback for a non-precommit branch is running. */
	private boolean isRollbackRunningForNonPreCommitBranch() {
		return rollbackJobs()
				.anyMatch(scheduledJob -> !PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	/**
	 * Returns true if a rollback for a pre-commit branch is running or queued.
	 */
	private boolean isRollbackRunningOrQueuedForAnyPreCommitBranch() {
		return queuedAndRunningRollbackJobs()
				.anyMatch(scheduledJob -> PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	/** Stream of all assigned rollback jobs. */
	private Stream<ScheduledJob> rollbackJobs() {
		return assignedJobs.getJobsForTrigger(RollbackTrigger.class.getName()).stream();
	}

	/** Stream of all assigned and queued rollback jobs. */
	private Stream<ScheduledJob> queuedAndRunningRollbackJobs() {
		Stream<ScheduledJob> queued = jobQueue.getJobsForTrigger(RollbackTrigger.class.getName()).stream();
		return Stream.concat(rollbackJobs(), queued);
	}

	/**
	 * Finds the best job that can be assigned by going through the ordered commits
	 * of the queue, limited per branch and overall.
	 */
	private ScheduledJob findBestNormalAssignableJob() throws TriggerCompilationException, StorageException {
		int numberOfCommits = 0;
		CounterSet<String> commitsPerBranch = new CounterSet<>();
		for (CommitDescriptor commit : jobQueue.getOrderedCommits()) {
			if (commit == null) {
				// handled in {@link #findBestAssignableJob}
				continue;
			}
			// inc returns the new count, so the 11th and later commits of a branch are skipped.
			// Skipped commits do not count toward OVERALL_COMMIT_LIMIT.
			if (commitsPerBranch.inc(commit.getBranchName()) > PER_BRANCH_COMMIT_LIMIT) {
				// skip some commit for a branch, that has too many commits.
				continue;
			}

			ScheduledJob bestAssignableJob = findBestAssignableJob(commit);
			if (bestAssignableJob != null) {
				return bestAssignableJob;
			}

			// Only commits actually examined are counted. The search gives up with null once more
			// than 100 examined commits yielded no job.
			numberOfCommits += 1;
			if (numberOfCommits > OVERALL_COMMIT_LIMIT) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Is there an {@link ETriggerConcurrency#PRIORITY_FULLY_ISOLATED} job running?
	 */
	private boolean isFullyIsolatedJobRunning() throws TriggerCompilationException {
		for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(assignedJob).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the best assignable job which scheduling commit matches the given one.
	 */
	private ScheduledJob findBestAssignableJob(CommitDescriptor commitDescriptor)
			throws TriggerCompilationException, StorageException {
		Collection<ScheduledJob> assignableJobs = jobQueue.getJobsForCommit(commitDescriptor);

		// for all commit descriptors that match the assigned jobs, we consider the
		// available best execution order
		int bestExecutionOrder = Integer.MAX_VALUE;
		// calculate the best possible execution order across all jobs
		for (ScheduledJob assignedJob : assignedJobs.getJobsForCommit(commitDescriptor)) {
			bestExecutionOrder = Math.min(bestExecutionOrder,
					triggerCache.getTrigger(assignedJob).getExecutionOrderIndex());
		}

		for (ScheduledJob bestScheduledJob : getBestExecutionOrderJobs(assignableJobs, bestExecutionOrder)) {
			if (canBeScheduled(bestScheduledJob)) {
				// Return the first schedulable job
				return bestScheduledJob;
			}
		}

		// No schedulable job found
		return null;
	}

	/** Get the best execution order among the assignable jobs. */
	private List<ScheduledJob> getBestExecutionOrderJobs(Collection<ScheduledJob> assignableJobs,
			int bestExecutionOrder) throws TriggerCompilationException {
		// Keeps only the jobs sharing the lowest order that is not above bestExecutionOrder.
		// Example: assigned order 3 and queued orders 2, 2, 5 return both 2s. Queued orders of
		// only 5 return an empty list, so the commit waits.
		int bestAvailableExecutionOrder = bestExecutionOrder;
		List<ScheduledJob> bestScheduledJobs = new ArrayList<>();
		for (ScheduledJob scheduledJob : assignableJobs) {
			int executionOrderIndex = triggerCache.getTrigger(scheduledJob).getExecutionOrderIndex();
			if (executionOrderIndex < bestAvailableExecutionOrder) {
				bestAvailableExecutionOrder = executionOrderIndex;
				bestScheduledJobs.clear();
			}
			if (executionOrderIndex == bestAvailableExecutionOrder) {
				bestScheduledJobs.add(scheduledJob);
			}
		}
		return bestScheduledJobs;
	}

	/**
	 * Returns whether the given {@link ScheduledJob} can be scheduled, considering
	 * the {@link ETriggerConcurrency} of the jobs, any "currently"/transitively
	 * written stores, as well as possible effects on preannouncements.
	 */
	private boolean canBeScheduled(ScheduledJob scheduledJob)
			throws TriggerCompilationException, StorageException {
		ITrigger trigger = triggerCache.getTrigger(scheduledJob);

		if (isInRollbackConflict(scheduledJob, trigger)) {
			return false;
		}

		if (isInIsolationConflict(scheduledJob, trigger)) {
			return false;
		}

		if (isInMaintenanceConcurrencyConflict(scheduledJob, trigger)) {
			return false;
		}

		if (isBlockedByPrecommitRollbackJob(scheduledJob)) {
			return false;
		}

		if (containsAny(usedCrossCommitWriteBlockingStores, trigger.getCrossCommitBlockingWriteStores())) {
			return false;
		}

		if (isSchedulingCommitBlocked(scheduledJob)) {
			return false;
		}

		if (containsAny(currentlyWrittenIsolatedStores.getCollectionOrEmpty(scheduledJob.getSchedulingCommit()),
				trigger.getWriteStores())) {
			return false;
		}

		if (trigger.getConcurrency() == ETriggerConcurrency.OUTPUT_ISOLATED && containsAny(
				currentlyWrittenStores.getCollectionOrEmpty(scheduledJob.getSchedulingCommit()),
				trigger.getWriteStores())) {
			return false;
		}

		// the job can only be scheduled for now, if there are no queued or assigned
		// stores that will be transitively written, but which are not included in the
		// scheduled jobs read and written stores.
		CommitDescriptor commit = scheduledJob.getSchedulingCommit();
		// The commit's transitive write set also holds this job's own stores. Those are excluded
		// here, so only stores written by other pending jobs of the commit and read or written by
		// this job block it.
		if (containsAnyBut(getTransitiveWriteSetByCommit(commit), trigger.getReadStores(), trigger.getWriteStores())) {
			// a later job writes a store that this job also reads/writes -> we need to wait
			return false;
		}

		if (isBlockedByPendingWrites(trigger, commit)) {
			return false;
		}

		if (isBlockedByPendingTransitiveReads(trigger, commit)) {
			return false;
		}

		return true;
	}

	/** Is there any scheduling commit blocking for the given job? */
	private boolean isSchedulingCommitBlocked(ScheduledJob scheduledJob) {
		CommitDescriptor schedulingCommit = scheduledJob.getSchedulingCommit();
		Boolean blocked = blockedSchedulingCommits.get(schedulingCommit);
		if (blocked == null) {
			// The result is cached per scheduling commit for the lifetime of this finder, which
			// works on the state captured at construction.
			blocked = isBlockedByAssignedParentCandidates(schedulingCommit)
					|| isBlockedByPreAnnouncement(schedulingCommit);
			blockedSchedulingCommits.put(schedulingCommit, blocked);
		}
		return blocked;
	}

	/**
	 * If there is an assigned job on a parent's branch whose commit lies within the
	 * merge window of that parent and before the given commit, the given commit is
	 * blocked.
	 */
	private boolean isBlockedByAssignedParentCandidates(CommitDescriptor commit) {
		if (!(commit instanceof ParentedCommitDescriptor)) {
			return false;
		}

		for (CommitDescriptor parentCommit : getParentsOnOtherBranches((ParentedCommitDescriptor) commit)) {
			// search for any assigned job, that is a possible merge match for this parent
			for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
				CommitDescriptor assignedCommit = assignedJob.getSchedulingCommit();
				// An assigned job qualifies when it is on the parent's branch, at or after the
				// parent's timestamp, and strictly before the commit. It also has to lie within
				// the merge window measured from the parent.
				if (assignedCommit != null //
						&& parentCommit.getBranchName().equals(assignedCommit.getBranchName()) //
						// assigned commit is not older than the parent,
						&& assignedCommit.getTimestamp() >= parentCommit.getTimestamp() //
						// but older than the commit
						&& assignedCommit.getTimestamp() < commit.getTimestamp()) {
					long offset = assignedCommit.getTimestamp() - parentCommit.getTimestamp();
					if (CommitDescriptorMerger.isInMergeWindow(offset)) {
						// our candidate is on another branch, but it is a valid merge match
						return true;
					}
				}
			}
		}

		return false;
	}

	/** Checks whether the given job is blocked by pre-commit rollback jobs. */
	private boolean isBlockedByPrecommitRollbackJob(ScheduledJob scheduledJob) {
		if (PreCommitUtils.isPrecommitChangeRetriever(scheduledJob.getTriggerName())) {
			// Pre-commit change retrievers cannot start while a pre-commit rollback is
			// running or queued
			return isRollbackRunningOrQueuedForAnyPreCommitBranch();
		} else {
			return isBlockingRollbackRunningForSamePreCommitBranch(scheduledJob);
		}
	}

	/**
	 * Returns true if there is a running pre-commit rollback on the same pre-commit
	 * branch that is older than the job's scheduling commit.
	 */
	private boolean isBlockingRollbackRunningForSamePreCommitBranch(ScheduledJob job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		if (schedulingCommit == null || !PreCommitUtils.isPrecommitBranch(schedulingCommit.getBranchName())) {
			// non-pre-commit branch jobs cannot be blocked by precommit rollback
			// jobs
			return false;
		}
		Stream<ScheduledJob> rollbacks = rollbackJobs();
		return rollbacks.anyMatch(rollbackJob -> {
			CommitDescriptor rollbackCommit = rollbackJob.getSchedulingCommit();
			if (rollbackCommit == null) {
				LOGGER.error("Encountered unexpected rollback job with no rollback commit: " + rollbackJob);
				return false;
			}
			if (!PreCommitUtils.isPrecommitCommit(rollbackCommit)) {
				LOGGER.error("Encountered rollback job for non-precommit branch at unexpected "
						+ "scheduler phase: " + rollbackJob);
				return false;
			}
			if (!schedulingCommit.getBranchName().equals(rollbackCommit.getBranchName())) {
				return false;
			}
			// Only jobs strictly later than the rollback's commit on the same pre-commit branch
			// are blocked. Earlier jobs and jobs at the same timestamp may still run.
			return schedulingCommit.getTimestamp() > rollbackCommit.getTimestamp();
		});
	}

	/** Gets only the parents of a commit that are not on the commits branch. */
	private static List<CommitDescriptor> getParentsOnOtherBranches(ParentedCommitDescriptor commit) {
		return CollectionUtils.filter(commit.getParentCommits(),
				parent -> !parent.getBranchName().equals(commit.getBranchName()));
	}

	/** Returns true if the given commit is affected by preannouncement blocking scheme. */
	private boolean isBlockedByPreAnnouncement(CommitDescriptor commit) {
		if (commit == null) {
			return false;
		}
		SortedSet<Long> preAnnouncements = jobQueue.getSchedulingPreAnnouncements(commit.getBranchName());
		// The set is sorted, so first() is the earliest pre-announcement. Any pre-announcement
		// earlier than the commit on its own branch blocks it.
		if (!CollectionUtils.isNullOrEmpty(preAnnouncements) && preAnnouncements.first() < commit.getTimestamp()) {
			// pre-announced job exists on commit's branch before the commit
			// -> block
			return true;
		}
		if (!(commit instanceof ParentedCommitDescriptor)) {
			return false;
		}
		for (CommitDescriptor parentCommit : getParentsOnOtherBranches((ParentedCommitDescriptor) commit)) {
			SortedSet<Long> parentPreAnnouncements = jobQueue
					.getSchedulingPreAnnouncements(parentCommit.getBranchName());
			if (CollectionUtils.isNullOrEmpty(parentPreAnnouncements)) {
				continue;
			}
			// tailSet(ts + 1) skips pre-announcements at exactly the parent's timestamp, so only
			// strictly later ones count. Example: parent at 1000, pre-announcements {1000, 1050};
			// 1050 is taken, giving an offset of 50 for the merge-window check.
			parentPreAnnouncements = parentPreAnnouncements.tailSet(parentCommit.getTimestamp() + 1);
			if (parentPreAnnouncements.isEmpty()) {
				continue;
			}
			Long preAnnouncement = parentPreAnnouncements.first();
			long offset = preAnnouncement - parentCommit.getTimestamp();
			if (preAnnouncement < commit.getTimestamp() && CommitDescriptorMerger.isInMergeWindow(offset)) {
				// there is a pre-announced job for some parent branch inside the
				// relevant merge window -> block
				return true;
			}
		}

		return false;
	}

	/**
	 * Rollback jobs on non-pre-commit branches can only start when no other job is
	 * assigned. Pre-commit rollback jobs conflict with assigned pre-commit change
	 * retrievers and with assigned jobs on the same branch.
	 */
	private boolean isInRollbackConflict(ScheduledJob scheduledJob, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.ROLLBACK_ISOLATED) {
			return false;
		}
		// A pre-commit rollback waits for every assigned pre-commit change retriever and every
		// assigned job on its branch. Any other rollback needs an empty assignment.
		if (PreCommitUtils.isPrecommitCommit(scheduledJob.getSchedulingCommit())) {
			return CollectionUtils.anyMatch(assignedJobs.getAllJobs(), job -> {
				if (PreCommitUtils.isPrecommitChangeRetriever(job.getTriggerName())) {
					// a rollback cannot start while a pre-commit change retriever is running
					return true;
				}
				CommitDescriptor schedulingCommit = job.getSchedulingCommit();
				if (schedulingCommit == null) {
					return false;
				}
				return schedulingCommit.getBranchName().equals(scheduledJob.getSchedulingCommit().getBranchName());
			});
		} else {
			return !assignedJobs.isEmpty();
		}
	}

	/**
	 * Checks whether the given trigger/commit is blocked by some previous commits
	 * that are about to write the same resources. If this is the case we have to
	 * wait.
	 */
	private boolean isBlockedByPendingWrites(ITrigger trigger, CommitDescriptor commit)
			throws StorageException, TriggerCompilationException {
		for (CommitDescriptor previousCommit : getPotentialPredecessorCommits(commit)) {
			Set<String> previousWrittenStores = getTransitiveWriteSetByCommit(previousCommit);
			// A pending predecessor writing a store that this trigger writes, or reads in its
			// previous state, forces a wait.
			if (containsAny(previousWrittenStores, trigger.getWriteStores())
					|| containsAny(previousWrittenStores, trigger.getReadOnlyPreviousStores())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given trigger/commit is blocked by some previous commits
	 * that are about to write a resource that is being read. If this is the case we
	 * have to wait.
	 */
	private boolean isBlockedByPendingTransitiveReads(ITrigger trigger, CommitDescriptor commit)
			throws StorageException, TriggerCompilationException {
		for (CommitDescriptor previousCommit : getPotentialPredecessorCommits(commit)) {
			Set<String> previousWriteBlockingReadStores = getTransitiveWriteBlockingReadSetByCommit(previousCommit);
			if (containsAny(previousWriteBlockingReadStores, trigger.getWriteStores())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of commit descriptors that are potential predecessors
	 * according to a simple commit graph analysis.
	 */
	@VisibleForTesting
	List<CommitDescriptor> getPotentialPredecessorCommits(CommitDescriptor descriptor)
			throws StorageException {
		List<CommitDescriptor> cachedPotentialPredecessorCommits = potentialPredecessorCommitCache.get(descriptor);

		if (cachedPotentialPredecessorCommits != null) {
			return cachedPotentialPredecessorCommits;
		} else {
			// The union may contain null for jobs without a commit. Null is dropped for the branch
			// grouping but stays a candidate, and it counts as a predecessor of any non-pre-commit
			// commit.
			Set<CommitDescriptor> allCommitDescriptors = CollectionUtils.unionSet(jobQueue.getOrderedCommits(),
					assignedJobs.getOrderedCommits());

			// collect all commits by branch
			SetMap<String, CommitDescriptor> allCommitDescriptorsByBranchName = allCommitDescriptors.stream()
					.filter(Objects::nonNull).collect(SetMapCollector.groupingBy(CommitDescriptor::getBranchName));

			List<CommitDescriptor> potentialPredecessorCommits = CollectionUtils.filterWithException(
					allCommitDescriptors,
					candidate -> isPotentialPredecessor(candidate, descriptor, allCommitDescriptorsByBranchName));

			potentialPredecessorCommitCache.put(descriptor, potentialPredecessorCommits);
			return potentialPredecessorCommits;
		}
	}

	/** Prevent scheduling more than one isolated instance of a trigger. */
	private boolean isInIsolationConflict(ScheduledJob scheduledJob, ITrigger trigger)
			throws TriggerCompilationException {
		if (trigger.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}

		// A privileged isolated job without a scheduling commit starts only when nothing at all is
		// assigned. Other isolated jobs only wait for another isolated job.
		if (scheduledJob.getSchedulingCommit() == null) {
			if (scheduledJob.getJob().getTriggerType() == ETriggerType.PRIVILEGED) {
				// privileged in queue and something is assigned => potential
				// conflict
				return !assignedJobs.isEmpty();
			}
		}

		// check if something isolated is already running
		for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(assignedJob).getConcurrency() == ETriggerConcurrency.ISOLATED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@link ETriggerConcurrency#MAINTENANCE} can only be started when no other job
	 * of the same trigger is running.
	 */
	private boolean isInMaintenanceConcurrencyConflict(ScheduledJob scheduledJob, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.MAINTENANCE) {
			return false;
		}

		// check if another job of this trigger is running
		return assignedJobs.existsJobForTrigger(scheduledJob.getTriggerName());
	}

	/** Returns true, if the container contains any member of candidates. */
	private static <T> boolean containsAny(Set<T> container, Collection<T> candidates) {
		// A null candidate collection never matches.
		if (candidates != null) {
			for (T t : candidates) {
				if (container.contains(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true, if the container contains any member of candidates, except if
	 * that candidate is part of the exclusionSet.
	 */
	private static <T> boolean containsAnyBut(Set<T> container, Collection<T> candidates, Set<T> exclusionSet) {
		if (candidates != null) {
			for (T t : candidates) {
				if (!exclusionSet.contains(t) && container.contains(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the predecessorCandidate is able to be a predecessor of the
	 * timewise later successorCandidate in any sense.
	 */
	private boolean isPotentialPredecessor(CommitDescriptor predecessorCandidate, CommitDescriptor successorCandidate,
			SetMap<String, CommitDescriptor> allCommitDescriptorsByBranchName) throws StorageException {

		// A null predecessor precedes any non-null successor except pre-commit ones. A null
		// successor has no predecessors.
		if (predecessorCandidate == null) {
			// null predecessor means "no commit metadata" and is a potential
			// predecessor of any non-null, non-pre-commit successor
			return successorCandidate != null && !PreCommitUtils.isPrecommitCommit(successorCandidate);
		}

		if (successorCandidate == null) {
			// non-null predecessor, null successor
			return false;
		}

		Deque<CommitDescriptor> successorCandidates = new LinkedList<>();
		// Every commit enqueued is recorded here, so each commit is expanded at most once. This
		// bounds the breadth-first search even when parent and merge-candidate links reach the
		// same commit repeatedly.
		Set<CommitDescriptor> seenSuccessorCommits = new HashSet<>();
		successorCandidates.add(successorCandidate);
		seenSuccessorCommits.add(successorCandidate);
		while (!successorCandidates.isEmpty()) {
			successorCandidate = successorCandidates.poll();

			// if the predecessor is younger, we search the other one.
			if (successorCandidate.getTimestamp() <= predecessorCandidate.getTimestamp()) {
				continue;
			}

			// Reached only when the candidate is strictly later, so the same branch alone decides
			// the order.
			if (predecessorCandidate.getBranchName().equals(successorCandidate.getBranchName())) {
				// prev is older in the same branch, since the timestamps were
				// sufficiently ordered.
				return true;
			}

			for (CommitDescriptor successorParent : determineParents(successorCandidate)) {
				if (successorParent.equals(predecessorCandidate)) {
					return true;
				}

				// append new successorCandidates:
				if (seenSuccessorCommits.add(successorParent)) {
					successorCandidates.add(successorParent);
				}

				for (CommitDescriptor mergeCandidate : getMergeCandidates(successorCandidate, successorParent,
						allCommitDescriptorsByBranchName)) {
					if (mergeCandidate.equals(predecessorCandidate)) {
						return true;
					}

					if (seenSuccessorCommits.add(mergeCandidate)) {
						successorCandidates.add(mergeCandidate);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the commits on the parent's branch within the merge window after the
	 * parent and before the commit.
	 */
	private Set<CommitDescriptor> getMergeCandidates(CommitDescriptor commit, CommitDescriptor parentCommit,
			SetMap<String, CommitDescriptor> allCommitDescriptorsByBranchName) throws StorageException {
		// The window runs from parent + 10 to the lesser of commit - 1 and parent + 100, both ends
		// inclusive. Example: parent 1000, commit 1050 gives [1010, 1049]; commit 1005 gives min
		// 1010 > max 1004, so the result is empty.
		long minTimestamp = parentCommit.getTimestamp() + 10L;
		long maxTimestamp = Math.min(commit.getTimestamp() - 1, parentCommit.getTimestamp() + 100L);
		if (minTimestamp > maxTimestamp) {
			// no merge window at all
			return Collections.emptySet();
		}

		Set<CommitDescriptor> mergeCandidates = new HashSet<>();

		String parentBranchName = parentCommit.getBranchName();

		CommitDescriptor earliestMergeCandidate = new CommitDescriptor(parentBranchName, minTimestamp);
		CommitDescriptor latestMergeCandidate = new CommitDescriptor(parentBranchName, maxTimestamp);

		if (commitDescriptorIndex != null) {
			Set<CommitDescriptor> mergeWindowFromIndex = commitDescriptorIndex
					.getAllCommitsOnBranchBetweenInclusive(earliestMergeCandidate, latestMergeCandidate);
			mergeCandidates.addAll(mergeWindowFromIndex);
		}

		// now also search the commits of queued and assigned jobs
		Set<CommitDescriptor> currentCommits = allCommitDescriptorsByBranchName
				.getCollectionOrEmpty(parentBranchName);

		// filter the current commits for timestamp...
		mergeCandidates.addAll(CollectionUtils.filter(currentCommits,
				c -> minTimestamp <= c.getTimestamp() && c.getTimestamp() <= maxTimestamp));

		return mergeCandidates;
	}

	/**
	 * Returns the parent commits of a successorCandidate. The successorCandidate is
	 * most probably younger than the given one.
	 */
	private List<CommitDescriptor> determineParents(CommitDescriptor successorCandidate) throws StorageException {
		ParentedCommitDescriptor parentedCommitDescriptor = null;

		// use cache for parent lookups - this may be null
		if (parentedCommitCache.containsKey(successorCandidate)) {
			parentedCommitDescriptor = parentedCommitCache.get(successorCandidate);
		} else if (commitDescriptorIndex != null) {
			parentedCommitDescriptor = commitDescriptorIndex.getCommit(successorCandidate);
			parentedCommitCache.put(successorCandidate, parentedCommitDescriptor);
		}

		// Without index data, the parents carried by the descriptor itself are used. A plain
		// descriptor yields no parents and ends the search along that path.
		if (parentedCommitDescriptor == null) {
			if (!(successorCandidate instanceof ParentedCommitDescriptor)) {
				// we don't have parent information, so we assume no parents.
				return Collections.emptyList();
			}
			parentedCommitDescriptor = (ParentedCommitDescriptor) successorCandidate;
		}

		return parentedCommitDescriptor.getParentCommits();
	}

}
