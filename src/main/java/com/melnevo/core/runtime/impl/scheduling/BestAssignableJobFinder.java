package com.melnevo.core.runtime.impl.scheduling;

import org.solmerio.engine.index.run.scheduling.ScheduledJob;

import org.solmerio.engine.index.run.scheduling.JobQueue;

import org.solmerio.engine.index.run.scheduling.AssignedJobs;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ConcurrentSchedulingLimit;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * This class encapsulates the job scheduling logic. It finds a best assignable job for the given job queue and the
 * already assigned jobs that are currently being executed. An assignable job is a job that is being able to be
 * executed. A best one is chosen by priority, in this order:
 * <ol>
 * <li>job with commit that is not blocked by any other commit (i.e. no assigned predecessor commit),
 * <li>job with earliest commit,
 * <li>job with lowest execution order index,
 * <li>job with highest priority.
 * </ol>
 */
public class BestAssignableJobFinder {

	private static final Logger LOGGER = LogManager.getLogger();

	/*
	 * ---------------------------------------------------------------------------------------------------- Fields.
	 * ----------------------------------------------------------------------------------------------------
	 */

	/** Error message when a job is not schedulable due to pending writes on the same commit */
	@VisibleForTesting
	protected static final String PENDING_WRITE_CONFLICT_ERROR_MESSAGE = "Not schedulable due to pending writes";

	/**
	 * Error message when a job is not schedulable due to conflicting maintenance triggers running
	 */
	@VisibleForTesting
	protected static String MAINTENANCE_CONFLICT_ERROR_MESSAGE = "Not schedulable due to maintenance concurrency conflict";

	/**
	 * Upper bound on how many commits of one branch are examined per search, read from a system
	 * property; defaults to 10.
	 */
	private static final int PER_BRANCH_COMMIT_LIMIT = Integer
			.getInteger("com.melnevo.scheduler.per-branch-commit-limit", 10);
	/**
	 * Upper bound on how many commits across all branches are examined before the search gives up;
	 * defaults to 100.
	 */
	private static final int OVERALL_COMMIT_LIMIT = Integer.getInteger("com.melnevo.scheduler.overall-commit-limit",
			100);

	/** Currently assigned and running jobs. */
	private final AssignedJobs assignedJobs;

	/**
	 * Unfiltered list of currently assigned jobs, used to check the concurrent scheduling limits of triggers.
	 */
	private final SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs;

	/** The job queue pending to be scheduled. */
	private final JobQueue jobQueue;

	/** The cache of all triggers of the server. */
	private final TriggerCache triggerCache;

	/** All stores that are written by an assigned job, mapped by scheduling commit. */
	private final SetMap<CommitDescriptor, String> currentlyWrittenStores = new SetMap<>();

	/** All stores that are written by an assigned non-parallel job, mapped by scheduling commit. */
	private final SetMap<CommitDescriptor, String> currentlyWrittenIsolatedStores = new SetMap<>();

	/** A cache of all stores that are written to for a scheduling commit. */
	private final Map<@Nullable CommitDescriptor, Set<String>> transitiveWriteSetByCommitCache = new HashMap<>();

	/** A cache of all stores that are write-blocked-by-read for a scheduling commit. */
	private final Map<@Nullable CommitDescriptor, Set<String>> transitiveWriteBlockingReadSetByCommitCache = new HashMap<>();

	/** All cross-commit write blocking stores of the currently assigned jobs. */
	private final Set<String> usedCrossCommitWriteBlockingStores = new HashSet<>();

	/** An optional trace writer that will additionally be used to write messages. */
	private Consumer<String> traceWriter;

	/** Finds parents using heuristics for timestamps and branches */
	private final PredecessorCommitFinder predecessorCommitFinder;

	/** constructor */
	public BestAssignableJobFinder(AssignedJobs assignedJobs, JobQueue jobQueue, TriggerCache triggerCache,
			@Nullable CommitDescriptorIndex commitDescriptorIndex, boolean onlyPrivileged,
			SupplierWithException<Collection<JobDescriptor>, StorageException> overallAssignedJobs)
			throws TriggerCompilationException, StorageException {
		this.assignedJobs = assignedJobs;
		this.overallAssignedJobs = overallAssignedJobs;
		if (onlyPrivileged) {
			this.jobQueue = filterToPrivileged(jobQueue);
		} else {
			this.jobQueue = jobQueue;
		}
		// Iterates the unfiltered queue given by the caller, so jobs without a cached trigger are
		// removed from it even when this.jobQueue is a privileged-only view; the later getTrigger
		// calls rely on every queued job having a trigger.
		for (ScheduledJob job : jobQueue.getAllJobs()) {
			if (triggerCache != null && triggerCache.findTrigger(job.getJob()).isEmpty()) {
				LOGGER.error("Had to remove job because it was not found in the trigger cache: {}", job);
				jobQueue.removeJob(job);
			}
		}
		// Assigned before fillCurrentlyWrittenStores, which resolves triggers through this field;
		// moving it after that call would fail on the first assigned job.
		this.triggerCache = triggerCache;
		// Built from the queue given by the caller, so predecessor lookups also see non-privileged
		// queued commits when only privileged jobs are scheduled.
		predecessorCommitFinder = new PredecessorCommitFinder(jobQueue, assignedJobs, commitDescriptorIndex);
		fillCurrentlyWrittenStores();
	}

	public void setTraceWriter(Consumer<String> traceWriter) {
		this.traceWriter = traceWriter;
	}

	/** Returns a view of the job queue that only contains privileged jobs. */
	private static JobQueue filterToPrivileged(JobQueue jobQueue) throws StorageException {
		List<ScheduledJob> contained = CollectionUtils.filter(jobQueue.getAllJobs(),
				job -> job.getJob().getTriggerType() == ETriggerType.PRIVILEGED);
		return jobQueue.createFilteredView(contained);
	}

	/** Fill the {@link #currentlyWrittenStores}. */
	private void fillCurrentlyWrittenStores() throws TriggerCompilationException {
		// Store sets are built once per finder from the assigned jobs; jobs assigned later are not
		// reflected, so a new finder is needed per scheduling round.
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			ITrigger trigger = triggerCache.getTrigger(job);
			currentlyWrittenStores.addAll(job.getSchedulingCommit(), trigger.getWriteStores());
			// Only non-parallel writers go into the isolated map, so a parallel job never blocks
			// others through isolatedStores, only through output isolation.
			if (trigger.getConcurrency() != ETriggerConcurrency.PARALLEL) {
				currentlyWrittenIsolatedStores.addAll(job.getSchedulingCommit(), trigger.getWriteStores());
			}
			usedCrossCommitWriteBlockingStores.addAll(trigger.getCrossCommitBlockingWriteStores());
		}
	}

	/**
	 * Returns all stores that are queued or currently being written to for the given commit.
	 *
	 * @see ITrigger#getTransitiveWriteStores()
	 */
	private Set<String> getTransitiveWriteSetByCommit(@Nullable CommitDescriptor commit)
			throws TriggerCompilationException {
		return getStoreSetCached(commit, transitiveWriteSetByCommitCache, ITrigger::getTransitiveWriteStores);
	}

	/**
	 * Returns all stores that are queued or currently being written to, or read from if blocks writes for the given
	 * commit.
	 *
	 * @see ITrigger#getTransitiveWriteBlockingReadStores()
	 */
	private Set<String> getTransitiveWriteBlockingReadSetByCommit(@Nullable CommitDescriptor commit)
			throws TriggerCompilationException {
		return getStoreSetCached(commit, transitiveWriteBlockingReadSetByCommitCache,
				ITrigger::getTransitiveWriteBlockingReadStores);
	}

	/**
	 * Results are memoized per commit for the lifetime of this finder, which is sound only while
	 * queue and assigned jobs do not change; a null commit is a valid key here.
	 */
	private Set<String> getStoreSetCached(CommitDescriptor commit, Map<@Nullable CommitDescriptor, Set<String>> cache,
			Function<ITrigger, Set<String>> triggerToStoreResolver) throws TriggerCompilationException {
		Set<String> result = cache.get(commit);
		if (result != null) {
			return result;
		}
		result = new HashSet<>();

		// Unions queued and assigned jobs, so a store counts as written for a commit until every
		// job for that commit that writes it has finished.
		for (ScheduledJob job : jobQueue.getJobsForCommit(commit)) {
			result.addAll(triggerToStoreResolver.apply(triggerCache.getTrigger(job)));
		}
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commit)) {
			result.addAll(triggerToStoreResolver.apply(triggerCache.getTrigger(job)));
		}

		cache.put(commit, result);
		return result;
	}

	/**
	 * Find a best assignable job for the given job queue and assigned jobs. An assignable job is a job that is being
	 * able to be executed. A best one is chosen by priority, in this order:
	 * <ol>
	 * <li>job with commit that is not blocked by any other commit (i.e. no assigned predecessor commit),
	 * <li>job with earliest commit,
	 * <li>job with lowest execution order index,
	 * <li>job with highest priority.
	 * </ol>
	 * This is not necessarily the best possible schedule, as it does not take into account runtime estimates.
	 *
	 * @return null if no job can be scheduled.
	 */
	public ScheduledJob findBestAssignableJob() throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best assignable job", new Supplier[0]);

		writeTrace(() -> "Job queue:\n%s\n".formatted(jobQueue));
		writeTrace(() -> "Assigned jobs:\n%s\n".formatted(assignedJobs));

		// A running fully isolated job excludes everything, including pre-commit rollbacks, so
		// this check must stay first.
		if (isFullyIsolatedJobRunning()) {
			writeTrace("No job, as fully isolated job is running");
			return LOGGER.traceExit("Found no job", null);
		}

		// Pre-commit rollbacks win over all remaining rules; the earliest by commit timestamp is
		// returned without checking canBeScheduled.
		List<ScheduledJob> precommitRollbackJobs = listPrecommitRollbackJobs();
		if (!precommitRollbackJobs.isEmpty()) {
			writeTrace("Early exit, as pre-commit rollback was found");
			return LOGGER.traceExit("Found job: {}", pickEarliest(precommitRollbackJobs));
		}

		List<ScheduledJob> allFullyIsolatedJobs = listFullyIsolatedJobs();
		if (!allFullyIsolatedJobs.isEmpty()) {
			// With nothing assigned the earliest fully isolated job is started directly; otherwise
			// only a pre-commit one may start, and the result may be null, which still ends the
			// search so normal jobs wait behind pending isolated work.
			if (assignedJobs.isEmpty()) {
				writeTrace("Early exit, as fully isolated jobs are pending and no jobs are assigned");
				return LOGGER.traceExit("Found job: {}", pickEarliest(allFullyIsolatedJobs));
			} else {
				writeTrace("Early exit, as fully isolated pre-commit jobs are pending");
				return LOGGER.traceExit("Found job: {}", findFullyIsolatedPreCommitJob());
			}
		}

		// Only after handling precommit rollbacks an early exit is okay
		if (isRollbackRunningForNonPreCommitBranch()) {
			writeTrace("Early exit, as rollback is running for non-precommit branch is running");
			LOGGER.traceExit("Found no job");
			return null;
		}

		// jobs with scheduling commit null are preferred
		if (jobQueue.existsJobForCommit(null)) {
			writeTrace("Jobs without scheduling commit are pending and are preferred. No other jobs are considered.");
			ScheduledJob job = findBestAssignableJob(null);
			if (job != null) {
				return LOGGER.traceExit("Found job: {}", job);
			} else {
				LOGGER.traceExit("Found no job");
				return null;
			}
		}

		// jobs with ROLLBACK_REQUESTED_COMMIT are preferred.
		if (jobQueue.existsJobForCommit(RollbackRequestedCommitDescriptor.ROLLBACK_REQUESTED_COMMIT)) {
			writeTrace(
					"Jobs for ROLLBACK_REQUESTED_COMMIT are pending and are preferred. No other jobs are considered.");
			return LOGGER.traceExit("Found job: {}",
					findBestAssignableJob(RollbackRequestedCommitDescriptor.ROLLBACK_REQUESTED_COMMIT));
		}

		return LOGGER.traceExit("Found job: {}", findBestNormalAssignableJob());
	}

	private ScheduledJob findFullyIsolatedPreCommitJob() throws TriggerCompilationException {
		List<CommitDescriptor> preCommitCommits = CollectionUtils.filter(jobQueue.getAllNonNullSchedulingCommits(),
				PreCommitUtils::isPrecommitCommit);
		for (CommitDescriptor commit : preCommitCommits) {
			for (ScheduledJob job : jobQueue.getJobsForCommit(commit)) {
				if (triggerCache.getTrigger(job).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
					return job;
				}
			}
		}
		return null;
	}

	private static ScheduledJob pickEarliest(List<ScheduledJob> jobs) {
		// Throws if the list is empty; callers check for emptiness first. Order uses the commit
		// timestamp comparator.
		return Collections.min(jobs,
				Comparator.comparing(ScheduledJob::getSchedulingCommit, CommitDescriptor.BY_TIMESTAMP_COMPARATOR));
	}

	private List<ScheduledJob> listPrecommitRollbackJobs() {
		return queuedRollbackJobs().filter(job -> PreCommitUtils.isPrecommitJob(job.getJob()))
				.collect(Collectors.toList());
	}

	private List<ScheduledJob> listFullyIsolatedJobs() throws TriggerCompilationException {
		List<ScheduledJob> result = new ArrayList<>();
		// One representative per trigger is enough to test the concurrency, then all queued jobs
		// of that trigger are collected.
		for (ScheduledJob job : jobQueue.getOneJobForEachTrigger()) {
			if (triggerCache.getTrigger(job).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				result.addAll(jobQueue.getJobsForTrigger(job.getTriggerName()));
			}
		}
		return result;
	}

	/** Checks whether a rollback is running for a branch that is not a pre-commit branch. */
	private boolean isRollbackRunningForNonPreCommitBranch() {
		return runningRollbackJobs().anyMatch(scheduledJob -> !PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	/** Checks whether a rollback for any pre-commit branch is running or queued. */
	private boolean isRollbackRunningOrQueuedForAnyPreCommitBranch() {
		return queuedAndRunningRollbackJobs()
				.anyMatch(scheduledJob -> PreCommitUtils.isPrecommitJob(scheduledJob.getJob()));
	}

	private Stream<ScheduledJob> runningRollbackJobs() {
		return assignedJobs.getJobsForTrigger(RollbackTrigger.class.getName()).stream();
	}

	private Stream<ScheduledJob> queuedAndRunningRollbackJobs() {
		Stream<ScheduledJob> queued = queuedRollbackJobs();
		return Stream.concat(runningRollbackJobs(), queued);
	}

	private Stream<ScheduledJob> queuedRollbackJobs() {
		return jobQueue.getJobsForTrigger(RollbackTrigger.class.getName()).stream();
	}

	private ScheduledJob findBestNormalAssignableJob() throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best normal assignable job", new Supplier[0]);
		int count = 0;
		CounterSet<String> commitsPerBranch = new CounterSet<>();
		Set<String> blockedByRollbackBranches = new HashSet<>();
		// Commits are visited in queue order, so earlier commits are preferred; the first
		// schedulable job ends the search.
		for (CommitDescriptor commit : jobQueue.getOrderedCommits()) {
			writeTrace("Considering scheduling commit {}", commit);
			// The branch counter is incremented before the other checks, so for a branch with 12
			// queued commits and a limit of 10, commits 11 and 12 are skipped. A null commit is
			// skipped here because it is handled earlier.
			if (commit == null
					|| commitsPerBranch.inc(commit.getBranchName()) > PER_BRANCH_COMMIT_LIMIT
					|| blockedByRollbackBranches.contains(commit.getBranchName())) {
				// only consider a limited amount of commits per branch.
				// blocked by rollback branches can be skipped, as a rollback is pending
				writeTrace("Done with branch, as too many commits are pending or rollbacks are pending");
				continue;
			}

			ScheduledJob bestJob = findBestAssignableJob(commit);
			if (bestJob != null) {
				return LOGGER.traceExit("Found job: {}", bestJob);
			} else if (isRollbackInQueueForCommit(commit)) {
				writeTrace("Marking branch as blocked by rollback: {}", commit.getBranchName());
				blockedByRollbackBranches.add(commit.getBranchName());
				continue;
			}

			// commits blocked by a pending rollback are not counted towards the overall limit
			count++;
			if (count > OVERALL_COMMIT_LIMIT) {
				break;
			}
		}

		if (traceWriter != null || LOGGER.isTraceEnabled()) {
			if (!jobQueue.isEmpty()) {
				writeTrace(
						"Unable to find normal job to assign.\n"
								+ "Job Queue size: {}\n"
								+ "Ordered commits size: {}\n",
						jobQueue.size(), jobQueue.getOrderedCommits().size());
				// Consistency check: the per-commit job counts must sum to the queue size; a
				// mismatch is only reported in the trace.
				if (jobQueue.getOrderedCommits().stream().map(jobQueue::getJobsForCommit).mapToInt(Collection::size)
						.sum() != jobQueue.size()) {
					writeTrace(
							"Inconsistent job queue!\n"
									+ "JobQueue: {}\n"
									+ "Ordered commits: {}\n",
							jobQueue.getAllJobs(), jobQueue.getOrderedCommits());

				}
			}
		}
		LOGGER.traceExit("Found no normal job");
		return null;
	}

	/** Returns true if a rollback job exists in the queue for the given commit. */
	private boolean isRollbackInQueueForCommit(CommitDescriptor commit) {
		return CollectionUtils.anyMatch(jobQueue.getJobsForCommit(commit),
				job -> RollbackTrigger.class.getName().equals(job.getTriggerName()));
	}

	/**
	 * Checks if a job is currently running that is fully isolated.
	 */
	private boolean isFullyIsolatedJobRunning() throws TriggerCompilationException {
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(job).getConcurrency() == ETriggerConcurrency.PRIORITY_FULLY_ISOLATED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find the best assignable job that has no assigned predecessor commit that is blocked by write operations and
	 * mapped to the given commit. Returns null, if no job can be scheduled, or all jobs are blocked by currently
	 * assigned predecessor commits.
	 */
	private ScheduledJob findBestAssignableJob(CommitDescriptor commit) throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Try to find best assignable job for commit: {}", commit);
		Collection<ScheduledJob> assignableJobs = jobQueue.getJobsForCommit(commit);
		// Assigned jobs on the same commit cap the execution order: for example, with assigned
		// jobs of indices 3 and 5, only queued jobs with an index of 3 or lower are considered.
		// With none assigned, any index is allowed.
		int maxExecutionOrder = Integer.MAX_VALUE;
		for (ScheduledJob job : assignedJobs.getJobsForCommit(commit)) {
			maxExecutionOrder = Math.min(maxExecutionOrder, triggerCache.getTrigger(job).getExecutionOrderIndex());
		}
		writeTrace("Only considering jobs with execution order {}", maxExecutionOrder);

		for (ScheduledJob job : getBestExecutionOrderJobs(assignableJobs, maxExecutionOrder)) {
			writeTrace("Considering job {}", job);
			if (canBeScheduled(job)) {
				return LOGGER.traceExit("Found job {}", job);
			}
		}
		LOGGER.traceExit("Found no job");
		return null;
	}

	/**
	 * Returns the jobs with the lowest execution order index that does not exceed {@code maxExecutionOrder}, sorted
	 * by descending priority.
	 */
	private Collection<ScheduledJob> getBestExecutionOrderJobs(Collection<ScheduledJob> jobs, int maxExecutionOrder)
			throws TriggerCompilationException {
		// Keeps only the jobs with the single lowest index not exceeding the cap; a new lower
		// index discards earlier candidates. For example, indices 4, 2, 2 with cap 5 leave the two
		// jobs with index 2.
		int bestExecutionOrderIndex = maxExecutionOrder;
		PairList<ScheduledJob, Integer> jobCandidates = new PairList<>();
		for (ScheduledJob job : jobs) {
			ITrigger trigger = triggerCache.getTrigger(job);
			int executionOrderIndex = trigger.getExecutionOrderIndex();
			if (executionOrderIndex < bestExecutionOrderIndex) {
				bestExecutionOrderIndex = executionOrderIndex;
				jobCandidates.clear();
			}
			if (executionOrderIndex == bestExecutionOrderIndex) {
				jobCandidates.add(job, trigger.getPriority());
			}
		}
		// Sorted by descending trigger priority, so the highest priority is tried first.
		CollectionUtils.sortBySecond(jobCandidates, Comparator.reverseOrder());
		return jobCandidates.getFirstList();
	}

	/**
	 * Check whether the given job can be scheduled now:
	 * <p>
	 * <ol>
	 *     <li>The trigger execution is not delayed beyond the current time.</li>
	 *     <li>No rollback job is currently running that would block the scheduling commit. See
	 *     {@link #isInRollbackConflict(ScheduledJob, ITrigger)} .</li>
	 *     <li>No isolated job is currently assigned or would be blocked by the assigned job. See
	 *     {@link #isInIsolationConflict(ScheduledJob, ITrigger)}.</li>
	 *     <li>No maintenance trigger is currently running that would block the scheduling commit. See
	 *     {@link #isInMaintenanceConcurrencyConflict(ScheduledJob, ITrigger)} .</li>
	 *     <li>No normal job exists for which we know that it starts before a precommit rollback that has started
	 *     already</li>
	 *     <li>We don't have too many currently running jobs of the same trigger (see
	 *     {@link ITrigger#getConcurrentSchedulingLimit()}) if such a limit has been set for the trigger.</li>
	 *     <li>No pending writes on the same or a predecessor commit affect the stores of the job.</li>
	 * </ol>
	 */
	private boolean canBeScheduled(ScheduledJob job) throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Trying to schedule job {}", job);

		// Jobs delayed by their trigger stay queued until the earliest schedule timestamp has
		// passed.
		if (job.getEarliestScheduleTimestamp() > DateTimeUtils.millisNow()) {
			writeTrace("Execution blocked by trigger until {}", job.getEarliestScheduleTimestamp());
			return false;
		}

		ITrigger trigger = triggerCache.getTrigger(job);
		if (isInRollbackConflict(job, trigger)) {
			writeTrace("Not schedulable due to rollback conflict");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}
		if (isInIsolationConflict(job, trigger)) {
			writeTrace("Not schedulable due to isolation conflict");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isInMaintenanceConcurrencyConflict(job, trigger)) {
			writeTrace(MAINTENANCE_CONFLICT_ERROR_MESSAGE);
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isBlockedByPrecommitRollbackJob(job)) {
			writeTrace("Not schedulable due to pending precommit rollback");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isBlockedByCrossCommitWrites(trigger)) {
			writeTrace("Not schedulable due to cross-commit write blocks");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isSchedulingCommitBlocked(job)) {
			writeTrace("Not schedulable due to scheduling commit block");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		// The only check that returns without traceExit.
		if (isBlockedByMaxConcurrentExecutions(job, trigger)) {
			writeTrace("Not schedulable due to maximum concurrent executions");
			return false;
		}

		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		boolean isRegularJob = schedulingCommit != null;
		// Jobs without a scheduling commit skip the isolated and output isolated checks.
		if (isRegularJob && isBlockedByIsolatedStores(job, trigger)) {
			writeTrace("Not schedulable due to currently written isolated stores");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isRegularJob && isBlockedByOutputIsolatedPendingWrites(job, trigger)) {
			writeTrace("Not schedulable due to output isolation (and other pending writes)");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isBlockedByPendingWritesOnSameCommit(trigger, schedulingCommit)) {
			writeTrace("Not schedulable as inputs are still potentially written to");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isBlockedByPendingWrites(trigger, schedulingCommit)) {
			writeTrace("Not schedulable due to pending writes");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		if (isBlockedByPendingTransitiveReads(trigger, schedulingCommit)) {
			writeTrace("Not schedulable due to pending transitive reads");
			return LOGGER.traceExit("Can be scheduled: {}", false);
		}

		return LOGGER.traceExit("Can be scheduled: {}", true);
	}

	private boolean isBlockedByIsolatedStores(ScheduledJob job, ITrigger trigger) {
		if (hasWriteOverlap(currentlyWrittenIsolatedStores, job, trigger)) {
			writeTrace(() -> "Is blocked by isolated stores: %s"
					.formatted(getWriteOverlap(currentlyWrittenIsolatedStores, job, trigger)));
			return true;
		}
		return false;
	}

	private boolean isBlockedByOutputIsolatedPendingWrites(ScheduledJob job, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.OUTPUT_ISOLATED) {
			return false;
		}
		if (hasWriteOverlap(currentlyWrittenStores, job, trigger)) {
			writeTrace(() -> "Is blocked by output isolated stores: %s"
					.formatted(getWriteOverlap(currentlyWrittenStores, job, trigger)));
			return true;
		}
		return false;
	}

	private boolean isBlockedByPendingWritesOnSameCommit(ITrigger trigger, @Nullable CommitDescriptor commit)
			throws TriggerCompilationException {
		Set<String> writeSet = getTransitiveWriteSetByCommit(commit);

		// This does handle all stores that are read from - no matter if they are supposed to be written by a predecessor
		// commit.
		if (CollectionUtils.containsAnyBut(writeSet, trigger.getReadStores(), trigger.getWriteStores())) {
			writeTrace(() -> {
				Set<String> overlap = new HashSet<>(writeSet);
				overlap.removeAll(trigger.getWriteStores());
				overlap.retainAll(trigger.getReadStores());
				return "Is blocked by pending writes on same commit into input stores: %s".formatted(overlap);
			});
			return true;
		}
		return false;
	}

	private boolean isBlockedByCrossCommitWrites(ITrigger trigger) {
		if (CollectionUtils.containsAny(usedCrossCommitWriteBlockingStores,
				trigger.getCrossCommitBlockingWriteStores())) {
			writeTrace(() -> "Is blocked by cross-commit blocking stores: %s"
					.formatted(CollectionUtils.intersectionSet(usedCrossCommitWriteBlockingStores,
							trigger.getCrossCommitBlockingWriteStores())));
			return true;
		}
		return false;
	}

	private boolean isBlockedByMaxConcurrentExecutions(ScheduledJob job, ITrigger trigger) throws StorageException {
		if (job.getSchedulingCommit() == null) {
			// we assume that manual jobs can always be scheduled.
			return false;
		}
		// A missing limit maps to -1 and disables the check; a limit of 0 blocks every job with a
		// scheduling commit.
		int limit = trigger.getConcurrentSchedulingLimit().map(ConcurrentSchedulingLimit::getLimit).orElse(-1);
		if (limit < 0) {
			return false;
		}

		String prefixedTriggerName = TriggerBuilder.buildTriggerName("",
				TriggerBuilder.getSimpleTriggerName(trigger.getAnalysisStepClass()));

		// Counts the assigned jobs of the same trigger among all currently assigned jobs.
		Predicate<String> isSameTrigger = triggerName -> triggerName.equals(job.getTriggerName()) ||
				triggerName.endsWith(prefixedTriggerName);
		int alreadyAssignedJobCount = (int) overallAssignedJobs.get().stream().map(JobDescriptor::getTriggerName)
				.filter(isSameTrigger)
				.count();
		// Counted against the unfiltered assigned list, which is fetched anew on every call.
		return alreadyAssignedJobCount >= limit;
	}

	private static boolean hasWriteOverlap(SetMap<CommitDescriptor, String> writtenStoresByCommit, ScheduledJob job,
			ITrigger trigger) {
		Set<String> writtenStores = writtenStoresByCommit.getCollection(job.getSchedulingCommit());
		// A missing or empty store set for the commit means nothing is written there and there is
		// no overlap.
		if (writtenStores == null || writtenStores.isEmpty()) {
			return false;
		}
		return CollectionUtils.containsAny(writtenStores, trigger.getWriteStores());
	}

	private static Set<String> getWriteOverlap(SetMap<CommitDescriptor, String> writtenStoresByCommit, ScheduledJob job,
			ITrigger trigger) {
		Set<String> writtenStores = writtenStoresByCommit.getCollection(job.getSchedulingCommit());
		if (writtenStores == null || writtenStores.isEmpty()) {
			return Collections.emptySet();
		}
		return CollectionUtils.intersectionSet(writtenStores, trigger.getWriteStores());
	}

	/**
	 * Checks whether the scheduling commit is blocked by other jobs.
	 */
	private boolean isSchedulingCommitBlocked(ScheduledJob job) throws TriggerCompilationException {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		return isBlockedByAssignedParentCandidates(schedulingCommit) || isBlockedByPreAnnouncement(job);
	}

	/**
	 * Checks whether there is an assigned commit on the same branch that lies between a parent commit on another
	 * branch and this commit, within the merge window of that parent.
	 */
	private boolean isBlockedByAssignedParentCandidates(CommitDescriptor commit) {
		EntryMessage entryMessage = LOGGER.traceEntry("isBlockedByAssignedParentCandidates(commit={})", commit);
		if (commit instanceof ParentedCommitDescriptor parentedCommit) {
			for (CommitDescriptor parentCommit : parentedCommit.getParentCommitsOnOtherBranches()) {
				for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
					CommitDescriptor assignedCommit = assignedJob.getSchedulingCommit();
					if (assignedCommit == null) {
						continue;
					}
					if (!commit.isOnSameBranchAs(assignedCommit)) {
						continue;
					}
					// Only assigned commits with parent timestamp <= assigned < this commit are
					// considered, and they block only within the merge window of that parent
					// offset.
					if (assignedCommit.getTimestamp() < parentCommit.getTimestamp()) {
						continue;
					}
					if (assignedCommit.getTimestamp() >= commit.getTimestamp()) {
						continue;
					}
					// The assigned commit lies between the parent and this commit. It blocks this commit if it is
					// within the merge window of the parent.
					long offset = assignedCommit.getTimestamp() - parentCommit.getTimestamp();
					if (CommitDescriptorMerger.isInMergeWindow(offset)) {
						writeTrace(() -> "Blocked by commit %s in merge window for parent %s"
								.formatted(assignedCommit, parentCommit));
						return LOGGER.traceExit(entryMessage, true);
					}
				}
			}
		} else {
			writeTrace(() -> "Commit is no parented commit");
			return LOGGER.traceExit(entryMessage, false);
		}
		return LOGGER.traceExit(entryMessage, false);
	}

	/**
	 * If this is a pre-commit change retriever trigger, we wait for all pre-commit rollbacks that are currently running
	 * or queued.
	 * <p>
	 * If this is any other trigger on a pre-commit branch, we wait for any currently running rollback of that branch
	 * that started before the scheduling commit.
	 */
	private boolean isBlockedByPrecommitRollbackJob(ScheduledJob job) {
		if (PreCommitUtils.isPrecommitChangeRetriever(job.getTriggerName())) {
			return isRollbackRunningOrQueuedForAnyPreCommitBranch();
		}

		return isBlockingRollbackRunningForSamePreCommitBranch(job);
	}

	private boolean isBlockingRollbackRunningForSamePreCommitBranch(ScheduledJob job) {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		if (schedulingCommit == null || !PreCommitUtils.isPrecommitBranch(schedulingCommit.getBranchName())) {
			return false;
		}

		// Only running rollbacks on the same pre-commit branch block, and only for commits
		// strictly later than the rollback commit.
		return runningRollbackJobs().anyMatch(rollbackJob -> {
			CommitDescriptor rollbackCommit = rollbackJob.getSchedulingCommit();
			if (rollbackCommit == null) {
				LOGGER.error("Encountered unexpected rollback job with no rollback commit: {}", job);
				return false;
			}
			if (!PreCommitUtils.isPrecommitCommit(rollbackCommit)) {
				LOGGER.error("Encountered rollback job for non-precommit branch at unexpected scheduler phase: {}", job);
				return false;
			}
			if (!schedulingCommit.isOnSameBranchAs(rollbackCommit)) {
				// it's a rollback for a different branch
				return false;
			}

			// only commits strictly after the rollback are blocked
			return schedulingCommit.getTimestamp() > rollbackCommit.getTimestamp();
		});
	}

	/**
	 * Checks whether this job is blocked by pre-announcements.
	 */
	private boolean isBlockedByPreAnnouncement(ScheduledJob job) throws TriggerCompilationException {
		EntryMessage entryMessage = LOGGER.traceEntry("isBlockedByPreAnnouncement(job={})", job);
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			writeTrace(() -> "Periodic execution");
			return LOGGER.traceExit(entryMessage, false);
		}
		OptionalLong optionalFirstPreAnnouncedTimestamp = jobQueue.getFirstBlockingPreAnnouncement(commit);
		// First checks the pre-announcement on the commit itself, then on parents from other
		// branches.
		if (optionalFirstPreAnnouncedTimestamp.isPresent()
				&& isBlockedByPreAnnouncement(job, commit, optionalFirstPreAnnouncedTimestamp.getAsLong())) {
			long timestamp = optionalFirstPreAnnouncedTimestamp.getAsLong();
			writeTrace(() -> "Blocked by pre-announcement %d".formatted(timestamp));
			return LOGGER.traceExit(entryMessage, true);
		}

		if (!(commit instanceof ParentedCommitDescriptor)) {
			writeTrace(() -> "Commit is no parented commit");
			return LOGGER.traceExit(entryMessage, false);
		}

		for (CommitDescriptor parentCommit : ((ParentedCommitDescriptor) commit).getParentCommitsOnOtherBranches()) {
			optionalFirstPreAnnouncedTimestamp = jobQueue.getFirstBlockingPreAnnouncement(parentCommit);
			if (optionalFirstPreAnnouncedTimestamp.isEmpty()) {
				continue;
			}
			long firstPreAnnouncedTimestamp = optionalFirstPreAnnouncedTimestamp.getAsLong();
			// Here a true result means the parent itself is blocked and is skipped; only
			// announcements that do not block the parent are tested against the merge window and
			// this commit's timestamp.
			if (isBlockedByPreAnnouncement(job, parentCommit, firstPreAnnouncedTimestamp)) {
				continue;
			}

			long timestampOffset = firstPreAnnouncedTimestamp - parentCommit.getTimestamp();
			if (firstPreAnnouncedTimestamp < commit.getTimestamp()
					&& CommitDescriptorMerger.isInMergeWindow(timestampOffset)) {
				writeTrace(() -> "Blocked by pre-announcement %d in merge window for parent %s"
						.formatted(firstPreAnnouncedTimestamp, parentCommit));
				return LOGGER.traceExit(entryMessage, true);
			}
		}
		return LOGGER.traceExit(entryMessage, false);
	}

	private boolean isBlockedByPreAnnouncement(ScheduledJob job, CommitDescriptor commit,
			long firstPreAnnouncedTimestamp)
			throws TriggerCompilationException {
		long timestamp = commit.getTimestamp();
		// a rollback job at the same timestamp as the pre-announcement is not blocked
		if (RollbackTrigger.class.getName().equals(job.getTriggerName())) {
			// Rollbacks at exactly the announced timestamp pass; for example, announcement 100
			// blocks a rollback at 101 but not at 100.
			return timestamp > firstPreAnnouncedTimestamp;
		}
		if (JobQueue.isPreAnnouncingTrigger(triggerCache, job)) {
			// The announcing job may run at its own announced timestamp; other jobs are blocked at
			// and after it.
			if (jobQueue.isPreAnnouncementCausedByJob(job, commit.getBranchName(), firstPreAnnouncedTimestamp)) {
				// the job that caused the pre-announcement must not be blocked by its own pre-announcement
				return timestamp > firstPreAnnouncedTimestamp;
			}
			// this is a pre-announcing job, but it didn't pre-announce this timestamp, so just treat it like every other job
			return timestamp >= firstPreAnnouncedTimestamp;
		} else {
			// other jobs are blocked from the pre-announced timestamp on
			return timestamp >= firstPreAnnouncedTimestamp;
		}
	}

	/**
	 * Checks whether a rollback-isolated job conflicts with the currently assigned jobs.
	 */
	private boolean isInRollbackConflict(ScheduledJob job, ITrigger trigger) {
		if (trigger.getConcurrency() != ETriggerConcurrency.ROLLBACK_ISOLATED) {
			return false;
		}

		// Rollbacks touching pre-commit branches only conflict with change retrievers or jobs on
		// those branches; other rollbacks need no assigned jobs at all.
		Set<String> preCommitCommits = getPreCommitRollbackCommits(job.getSchedulingCommit());
		if (!preCommitCommits.isEmpty()) {
			return mayRollbackPreCommitBranch(preCommitCommits);
		} else {
			boolean blocked = !assignedJobs.isEmpty();
			if (blocked) {
				writeTrace("Is blocked by non-empty assigned jobs");
			}
			return blocked;
		}
	}

	/**
	 * A singular rollback job can actually contain multiple rollbacks. For pre-commit branches, we need to figure out
	 * whether the job is a regular rollback, or actually a pre-commit rollback. We do this by checking whether the
	 * commit is a pre-commit commit.
	 */
	private static Set<String> getPreCommitRollbackCommits(CommitDescriptor schedulingCommit) {
		Collection<CommitDescriptor> rollbackCommits;
		if (schedulingCommit instanceof RollbackRequestedCommitDescriptor) {
			// A rollback-requested commit bundles several rollbacks in its scheduling hints; each
			// is checked separately.
			rollbackCommits = ((RollbackRequestedCommitDescriptor) schedulingCommit).getSchedulingHints();
		} else {
			rollbackCommits = List.of(schedulingCommit);
		}
		return rollbackCommits.stream().filter(PreCommitUtils::isPrecommitCommit).map(CommitDescriptor::getBranchName)
				.collect(Collectors.toSet());
	}

	/**
	 * Checks whether a pre-commit rollback is blocked by an assigned pre-commit change retriever or an assigned job on
	 * one of the rolled back pre-commit branches.
	 */
	private boolean mayRollbackPreCommitBranch(Set<String> rollbackPreCommitCommits) {
		return CollectionUtils.anyMatch(assignedJobs.getAllJobs(), assigned -> {
			if (PreCommitUtils.isPrecommitChangeRetriever(assigned.getTriggerName())) {
				writeTrace(() -> "Is blocked by pre-commit change retriever");
				return true;
			}

			CommitDescriptor assignedSchedulingCommit = assigned.getSchedulingCommit();
			if (assignedSchedulingCommit == null) {
				return false;
			}
			boolean blocked = rollbackPreCommitCommits.contains(assignedSchedulingCommit.getBranchName());
			if (blocked) {
				writeTrace(() -> "Is blocked by assigned pre-commit job on same branch: " + assigned);
			}
			return blocked;
		});
	}

	/**
	 * Checks whether there is any queued or assigned job for a previous commit that writes data that we need or write
	 * for our own commit.
	 */
	private boolean isBlockedByPendingWrites(ITrigger trigger, @Nullable CommitDescriptor commit)
			throws StorageException, TriggerCompilationException {
		// Any predecessor commit with pending writes to the stores this trigger reads, reads from
		// previous commits, or writes itself, excluding virtual stores, blocks it.
		for (CommitDescriptor previousCommit : getPotentialPredecessorCommits(commit)) {
			Set<String> previousWrittenStores = getTransitiveWriteSetByCommit(previousCommit);
			if (CollectionUtils.containsAnyBut(previousWrittenStores, trigger.getWriteStores(),
					trigger.getWriteVirtualStores())
					|| CollectionUtils.containsAny(previousWrittenStores, trigger.getReadOnlyPreviousStores())
					|| CollectionUtils.containsAny(previousWrittenStores, trigger.getReadStores())) {
				// if any writes are currently pending, and the current job needs to wait on them, we block our current commit
				// and wait for all the writes to complete.
				writeTrace(() -> {
					Set<String> writeOverlap = new HashSet<>(previousWrittenStores);
					writeOverlap.retainAll(trigger.getWriteStores());
					writeOverlap.removeAll(trigger.getWriteVirtualStores());
					Set<String> readOverlap = new HashSet<>(previousWrittenStores);
					readOverlap.retainAll(trigger.getReadOnlyPreviousStores());

					return "Is blocked by pending writes in previous commit %s.\nWrite overlap: %s\nRead overlap: %s"
							.formatted(previousCommit, writeOverlap, readOverlap);
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether write-blocking reads are pending for a previous commit that would be affected by writes of the
	 * trigger for our own commit.
	 */
	private boolean isBlockedByPendingTransitiveReads(ITrigger trigger, @Nullable CommitDescriptor commit)
			throws StorageException, TriggerCompilationException {
		for (CommitDescriptor previousCommit : getPotentialPredecessorCommits(commit)) {
			Set<String> previousWriteBlockingReadStores = getTransitiveWriteBlockingReadSetByCommit(previousCommit);
			// Pending write-blocking reads on predecessors block this trigger when it would write
			// any of those stores, excluding virtual stores.
			if (CollectionUtils.containsAnyBut(previousWriteBlockingReadStores, trigger.getWriteStores(),
					trigger.getWriteVirtualStores())) {
				writeTrace(() -> {
					Set<String> writeOverlap = new HashSet<>(previousWriteBlockingReadStores);
					writeOverlap.retainAll(trigger.getWriteStores());
					writeOverlap.removeAll(trigger.getWriteVirtualStores());
					return "Is blocked by pending transitive reads in previous commit %s.\nOverlap: %s"
							.formatted(previousCommit, writeOverlap);
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether an isolated job is currently assigned.
	 */
	private boolean isInIsolationConflict(ScheduledJob isolatedJob, ITrigger trigger) throws TriggerCompilationException {
		if (trigger.getConcurrency() != ETriggerConcurrency.ISOLATED) {
			return false;
		}
		// A privileged isolated job without scheduling commit needs an empty assigned set; other
		// isolated jobs only exclude each other.
		if (isolatedJob.getSchedulingCommit() == null
				&& isolatedJob.getJob().getTriggerType() == ETriggerType.PRIVILEGED) {
			boolean blocked = !assignedJobs.isEmpty();
			if (blocked) {
				writeTrace("Is blocked by non-empty assigned jobs");
			}
			return blocked;
		}

		for (ScheduledJob assignedJob : assignedJobs.getAllJobs()) {
			if (triggerCache.getTrigger(assignedJob).getConcurrency() == ETriggerConcurrency.ISOLATED) {
				writeTrace(() -> "Is blocked by another currently running isolated trigger: %s".formatted(assignedJob));
				return true;
			}
		}
		return false;
	}

	private boolean isInMaintenanceConcurrencyConflict(ScheduledJob maintenanceJob, ITrigger trigger) {
		return switch (trigger.getConcurrency()) {
			case MAINTENANCE -> // Job cannot run if any other trigger with the same trigger name exists
					assignedJobs.existsJobForTrigger(maintenanceJob.getTriggerName());
			case MAINTENANCE_PARALLEL ->
					// Job cannot run if another job for the same privileged trigger exists (i.e.
					// pertaining to the same analysis unit)
					isParallelJobWithSchedulingConflict(maintenanceJob, assignedJobs,
							triggerCache.getParallelPrivilegedTriggers());
			default -> false;
		};
	}

	/**
	 * Checks whether any of the given jobs is parallel maintenance and already scheduled
	 */
	private static boolean isParallelJobWithSchedulingConflict(ScheduledJob maintenanceJob, AssignedJobs assignedJobs,
			List<ITrigger> parallelPrivilegedTriggers) {
		// Parallel maintenance jobs conflict only when they share the job parameter with an
		// assigned job of a parallel privileged trigger.
		var assignedParallelJobs = parallelPrivilegedTriggers.stream()
				.map(privilegedTrigger -> assignedJobs
						.getJobsForTrigger(privilegedTrigger.getAnalysisStepClass().getName()))
				.flatMap(Collection::stream).collect(Collectors.toUnmodifiableSet());

		String currentJobParameter = maintenanceJob.getJob().getParameter();
		for (ScheduledJob assignedJob : assignedParallelJobs) {
			String parameter = assignedJob.getJob().getParameter();
			// NOTE: We assume jobs have a non-null parameter. If any maintenance job
			// does not follow this, update here.
			if (parameter != null && parameter.equals(currentJobParameter)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get all commits that might be considered to be predecessors of a given scheduling commit.
	 */
	private List<CommitDescriptor> getPotentialPredecessorCommits(@Nullable CommitDescriptor commit) throws StorageException {
		return predecessorCommitFinder.getPotentialPredecessorCommits(commit);
	}

	/** Write an optional message to the trace. */
	private void writeTrace(String text, Object... params) {
		if (traceWriter != null) {
			String result = text;
			for (Object param : params) {
				String replacementString = Matcher.quoteReplacement(String.valueOf(param));
				// Each {} placeholder is replaced in order; quoteReplacement keeps $ and
				// backslashes in values literal.
				result = result.replaceFirst("\\{}", replacementString);
			}
			traceWriter.accept(result);
		}
		LOGGER.trace(text, params);
	}

	/** Write an optional message to the trace. */
	private void writeTrace(String text) {
		if (traceWriter != null) {
			traceWriter.accept(text);
		}
		LOGGER.trace(text);
	}

	/** Write an optional message to the trace. */
	private void writeTrace(java.util.function.Supplier<String> textSupplier) {
		// The supplier is evaluated at most once and only when a trace writer or trace logging
		// needs it.
		String text = null;
		if (traceWriter != null) {
			text = textSupplier.get();
			traceWriter.accept(text);
		}
		if (LOGGER.isTraceEnabled()) {
			if (text == null) {
				text = textSupplier.get();
			}
			LOGGER.trace(text);
		}
	}
}
