package com.melnevo.core.runtime.impl.scheduling;

import org.solmerio.engine.index.run.scheduling.ScheduledJob;

import org.solmerio.engine.index.run.scheduling.JobQueue;

import org.solmerio.engine.index.run.scheduling.AssignedJobs;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Suppliers;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import org.solmerio.engine.index.core.trigger.ITrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.rollback.RollbackTrigger;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Helper class containing all data relevant to scheduling a project job.
 */
public class SchedulingHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The project ID. */
	private final InternalProjectId internalProjectId;

	/** The IndexLayer. */
	private final IndexLayer indexLayer;

	/** Global scheduling data. */
	private final SchedulingData globalSchedulingData;

	/** Job queue. */
	private final JobQueue jobQueue;

	/** Assigned jobs. */
	private final AssignedJobs assignedJobs;

	/** The triggers. */
	private final TriggerCache triggerCache;

	/** The analysis progress. */
	private final ProjectAnalysisProgress progress;

	/** ID generator. */
	private final DurableIdGenerator idGenerator;

	/** Loading cache to get the pre-emptive rate limiting time per remote resource. */
	private final LoadingCache<RateLimitableResource, Duration> preEmptiveRateLimitingMillisPerResource = Caffeine
			.newBuilder().build(remoteResource -> Objects
					.requireNonNull(MelnevoSystemProperties.PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_PER_RESOURCE
							.getValue())
					.getOrDefault(remoteResource,
							Objects.requireNonNull(MelnevoSystemProperties.PRE_EMPTIVE_RATE_LIMITING_DELAY_MILLIS_DEFAULT
									.getValue())));

	/** Constructor. */
	public SchedulingHelper(InternalProjectId internalProjectId, IndexLayer indexLayer, JobQueue jobQueue,
			AssignedJobs assignedJobs, TriggerCache triggerCache, ProjectAnalysisProgress progress,
			DurableIdGenerator idGenerator, SchedulingData globalSchedulingData) {
		this.internalProjectId = internalProjectId;
		this.indexLayer = indexLayer;
		this.globalSchedulingData = globalSchedulingData;
		this.jobQueue = jobQueue;
		this.assignedJobs = assignedJobs;
		this.triggerCache = triggerCache;
		this.progress = progress;
		this.idGenerator = idGenerator;
	}

	/**
	 * Returns the initial scheduling delay for new trigger jobs with the given
	 * period
	 */
	public Duration getSchedulingOffset(Duration triggerPeriod) {
		// Derive a per-project offset to prevent that all jobs are scheduled
		// at the same time
		long offsetSeconds = (long) (triggerPeriod.getSeconds()
				* globalSchedulingData.getProjectOffsetFactor(internalProjectId));
		// Worked example: a one-hour period (3600 s) with a project offset factor of 0.25 gives an
		// initial delay of 900 s. The fractional part of the product is truncated by the cast to
		// long.
		return Duration.ofSeconds(offsetSeconds);
	}

	/**
	 * Schedules a new job that has no predecessors.
	 */
	public void scheduleJob(JobDescriptor job) {
		// Passing zero as the earliest timestamp means the job may run at once, and zero retries
		// marks it as a fresh job.
		scheduleJobWithInputDeltas(job, PairList.emptyPairList(), PairList.emptyPairList(), 0, 0);
	}

	/**
	 * Inserts the job back into the queue with its original parameters.
	 */
	public void rescheduleJob(ScheduledJob scheduledJob) {
		// Every original parameter is carried over, including the earliest schedule timestamp and
		// the retry count, so a reinserted job keeps its delay and its retry history.
		scheduleJobWithInputDeltas(scheduledJob.getJob(), scheduledJob.getInputDeltas(),
				scheduledJob.getVirtualStores(), scheduledJob.getEarliestScheduleTimestamp(),
				scheduledJob.getRetryCount());
	}

	/**
	 * Schedules a job based on input generated by an analysis with the given
	 * storeName, deltaId and virtualStoreId.
	 */
	public void scheduleJobWithInputDelta(JobDescriptor job, Pair<String, Long> storeAndDeltaId,
			@Nullable Long virtualStoreId) {
		PairList<String, Long> virtualStores;
		// A virtual store is only recorded when an ID is given. It is keyed by the same store name
		// as the input delta it belongs to.
		if (virtualStoreId == null) {
			virtualStores = PairList.emptyPairList();
		} else {
			virtualStores = PairList.from(storeAndDeltaId.getFirst(), virtualStoreId);
		}
		scheduleJobWithInputDeltas(job, PairList.fromPairs(storeAndDeltaId), virtualStores, 0, 0);
	}

	/**
	 * Adds a new job to the job queue consuming the given inputDeltas and producing
	 * the given virtualStores.
	 */
	private void scheduleJobWithInputDeltas(JobDescriptor job, PairList<String, Long> inputDeltas,
			PairList<String, Long> virtualStores, long earliestTimestampToRun, int retryCount) {
		LOGGER.debug("Scheduled new job " + job);
		try {
			ITrigger trigger = triggerCache.getTrigger(job);
			// The rollback check runs before the job is enqueued. A job whose scheduling caused a
			// rollback is dropped unless its trigger asks to be preserved across rollbacks.
			boolean causedRollback = checkForRollback(job, trigger);
			if (!causedRollback || trigger.preserveInCaseOfRollback()) {
				// Required deltas are the trigger's write stores that some cached trigger consumes
				// as a delta store. If a written store is consumed by no trigger, it produces no
				// required delta.
				Collection<String> requiredDeltas = CollectionUtils.intersectionSet(trigger.getWriteStores(),
						triggerCache.getAllDeltaStores());
				// Must not use all trigger store dependencies here because required deltas must
				// only be newly created deltas
				// (and not deltas that still exist from older commits, e.g. in a file store)

				ScheduledJob scheduledJob = new ScheduledJob(idGenerator.getNextId(), job, requiredDeltas, inputDeltas,
						virtualStores, earliestTimestampToRun, retryCount);

				// Progress is only updated after the job is queued. A dropped job leaves progress
				// untouched.
				jobQueue.insertJob(scheduledJob);
				progress.updateProgress(job, trigger);
			}
		} catch (StorageException | TriggerCompilationException e) {
			// Storage and trigger-compilation failures are logged and swallowed. The caller gets
			// no signal, and the job is simply not queued.
			LOGGER.error("Exception during job scheduling for project " + internalProjectId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Checks whether this job requires relevant rollback handling. If the job has a
	 * scheduling commit, is rollback relevant and its trigger can cause scheduling
	 * conflicts, a detected conflict leads to a rollback.
	 *
	 * @throws StorageException if performing a rollback fails
	 * @return Whether a conflict has been detected and a rollback was performed.
	 */
	private boolean checkForRollback(JobDescriptor job, ITrigger trigger) throws StorageException {
		// Jobs without a scheduling commit never trigger a rollback.
		if (job.getSchedulingCommit() != null) {

			if (trigger.canCauseSchedulingConflicts() && job.isRollbackRelevant()) {

				boolean isRollbackJob = RollbackTrigger.TRIGGER_ID.equals(job.getTriggerId());
				// A rollback job must never cause another rollback, because that would make
				// rollbacks cascade.
				if (isRollbackJob) {
					return false;
				}

				CommitChildrenIndex commitChildrenIndex = CommitChildrenIndex.open(indexLayer,
						job.getInternalProjectId());
				Optional<ProjectAnalysisProgress.ConflictInfo> conflictInfo = progress.getPotentialConflictInfo(
						job.getSchedulingCommitDescriptor(), trigger.getTransitiveWriteStores(),
						trigger instanceof PrivilegedTrigger, job.getRollbackId(), commitChildrenIndex);
				if (conflictInfo.isPresent()) {
					// The rollback is scheduled, and the conflicting job is then discarded by the
					// caller unless its trigger preserves it.
					performRollback(conflictInfo.get(), job);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Schedules a rollback to the scheduling commit of the given rollback causing
	 * job.
	 */
	private void performRollback(ProjectAnalysisProgress.ConflictInfo conflictInfo, JobDescriptor rollbackCausingJob)
			throws StorageException {
		String rollbackMessage = "Performing rollback from " + conflictInfo.getConflictCommit() + " to "
				+ rollbackCausingJob.getSchedulingCommit() + " in project " + loadPublicProjectId();
		RollbackRequest.Builder rollbackRequestBuilder = RollbackRequest.builder();

		// This cannot be null here, because the caller only reaches this point for jobs that have
		// a scheduling commit.
		CommitDescriptor schedulingCommit = Objects.requireNonNull(rollbackCausingJob.getSchedulingCommitDescriptor());

		// A forced rollback excludes the scheduling commit itself and reuses the job's scheduling
		// reason as the message. A conflict-driven rollback includes the scheduling commit, so
		// that commit is reanalysed.
		if (ForceRollbackTrigger.TRIGGER_ID.equals(rollbackCausingJob.getTriggerId())) {
			rollbackMessage += ". " + rollbackCausingJob.getSchedulingReason();
			rollbackRequestBuilder.withRollbackCommit(schedulingCommit,
					RollbackRequest.ERollbackInclusiveness.EXCLUSIVE);
		} else {
			rollbackMessage += " caused by job " + rollbackCausingJob + " due to conflict: "
					+ conflictInfo.getConflictDetails();
			rollbackRequestBuilder.withRollbackCommit(schedulingCommit,
					RollbackRequest.ERollbackInclusiveness.INCLUSIVE);
		}
		rollbackRequestBuilder.withReason(rollbackMessage).withId(conflictInfo.getRollbackId());

		LOGGER.warn(rollbackMessage);
		scheduleRollback(rollbackRequestBuilder.build(), rollbackCausingJob);
	}

	/**
	 * Enqueues a rollback job or postpones the rollback for manual inspection.
	 *
	 * @param rollbackJob: the job which caused the rollback or {@code null}.
	 * @throws StorageException if accessing the index fails
	 */
	public void scheduleRollback(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
			throws StorageException {
		// A postponed rollback is only stored in the index for manual inspection. It is not
		// queued, and the analysis state is left unchanged.
		if (rollbackShouldBePostponed(rollbackRequest, rollbackJob)) {
			LOGGER.warn("Postponing rollback {} for manual inspection", rollbackRequest);
			PostponedRollbackIndex postponedRollbackIndex = indexLayer.openProjectIndex(internalProjectId,
					PostponedRollbackIndex.class, null);
			postponedRollbackIndex.insertPostponedRollback(rollbackRequest.reason(),
					new ArrayList<>(rollbackRequest.rollbackCommits()));
		} else {
			// Rollback requests for the special requested-commit marker are always queued. Any
			// other commit is skipped when a rollback job for that same commit is already queued,
			// which avoids duplicate rollbacks.
			if (!RollbackRequest.ROLLBACK_REQUESTED_COMMIT.equals(rollbackRequest.schedulingCommit())
					&& jobQueue.existsJobForCommit(RollbackTrigger.TRIGGER_ID, rollbackRequest.schedulingCommit())) {
				LOGGER.warn("Skipping rollback scheduling for project {} \u2014 a RollbackTrigger for commit {} "
						+ "already exists. Skipped rollback: {}", loadPublicProjectId(),
						rollbackRequest.schedulingCommit(), rollbackRequest);
				return;
			}
			jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(),
					JobDescriptor.forRollback(internalProjectId, rollbackRequest, RollbackTrigger.class)));
			// Set the project state to the state that should be reached after rollback
			progress.setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(progress.getAnalysisState()));
		}
	}

	/**
	 * Enqueues a rollback to the (exclusive) rollback commits of the given request descriptor, or postpones it (see
	 * {@link #scheduleRollback(RollbackRequest, JobDescriptor)}).
	 */
	public void scheduleRollback(RollbackRequestedCommitDescriptor rollbackCommit, String reason, UUID rollbackId)
			throws StorageException {
		scheduleRollback(RollbackRequest.builder()
				.withRollbackCommits(rollbackCommit.getSchedulingHints(), RollbackRequest.ERollbackInclusiveness.EXCLUSIVE)
				.withReason(reason).withId(rollbackId).build(), null);
	}

	private boolean rollbackShouldBePostponed(RollbackRequest rollbackRequest, @Nullable JobDescriptor rollbackJob)
			throws StorageException {
		// A new decider is created for every call, so the outcome reflects the current index
		// contents.
		return new PostponedRollbackDecider(indexLayer, internalProjectId, this::loadPublicProjectId, progress)
				.rollbackShouldBePostponed(rollbackRequest, rollbackJob);
	}

	/**
	 * Returns whether there is a job with the given triggerId and the given
	 * commitDescriptor, or, if the commitDescriptor is null, any job with the given
	 * triggerId. Assigned jobs are only considered if includeAssignedJobs is set.
	 */
	public boolean existsJob(TriggerId<?> triggerId, CommitDescriptor commitDescriptor, boolean includeAssignedJobs) {
		// A null commit descriptor widens the search to any job of the trigger, whatever its
		// commit.
		if (commitDescriptor == null) {
			return (includeAssignedJobs && assignedJobs.existsJobForTrigger(triggerId))
					|| jobQueue.existsJobForTrigger(triggerId);
		} else {
			return (includeAssignedJobs && assignedJobs.existsJobForCommit(triggerId, commitDescriptor))
					|| jobQueue.existsJobForCommit(triggerId, commitDescriptor);
		}
	}

	/** Returns whether there is a queued job with the given triggerId and no scheduling commit. */
	public boolean existsJobWithoutSchedulingCommit(TriggerId<?> triggerId) {
		return jobQueue.existsJobWithoutSchedulingCommit(triggerId);
	}

	/**
	 * The triggers.
	 */
	public TriggerCache getTriggerCache() {
		return triggerCache;
	}

	/**
	 * Job queue.
	 */
	public JobQueue getJobQueue() {
		return jobQueue;
	}

	/**
	 * The analysis progress.
	 */
	public ProjectAnalysisProgress getProgress() {
		return progress;
	}

	/**
	 * Assigned jobs.
	 */
	public AssignedJobs getAssignedJobs() {
		return assignedJobs;
	}

	/**
	 * The project ID.
	 */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Resolves the primary public project ID of this project. */
	public PublicProjectId loadPublicProjectId() {
		try {
			// Resolution failures become unchecked exceptions, so callers such as log suppliers
			// need no checked handling.
			return indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not resolve PublicProjectId for %s".formatted(internalProjectId),
					e);
		}
	}

	/**
	 * ID generator.
	 */
	public DurableIdGenerator getIdGenerator() {
		return idGenerator;
	}

	/**
	 * Returns whether the given delta is used neither by assigned nor by queued jobs.
	 */
	public boolean isUnusedDelta(long deltaId) {
		// A delta only counts as unused when no assigned job and no queued job refers to it.
		return assignedJobs.isUnusedDelta(deltaId) && jobQueue.isUnusedDelta(deltaId);
	}

	/**
	 * Returns whether the given virtual store is used neither by assigned nor by
	 * queued jobs.
	 */
	public boolean isUnusedVirtualStore(long virtualStoreId) {
		return assignedJobs.isUnusedVirtualStore(virtualStoreId) && jobQueue.isUnusedVirtualStore(virtualStoreId);
	}

	/**
	 * Extracts the next job for the given worker lane from the queue and assigns
	 * it.
	 */
	public Optional<ScheduledJob> extractAndAssignNextJob(EWorkerLane workerLane)
			throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Trying to find next job for project {}", this::loadPublicProjectId);
		Optional<ScheduledJob> assignedJob = jobQueue.extractAndAssignNextJob(getJobSelectionMode(),
				Suppliers.memoize(globalSchedulingData::getOverallAssignedJobs)::get, workerLane);
		if (assignedJob.isPresent()) {
			ScheduledJob job = assignedJob.get();
			// Rate limiting is signalled as soon as a job is handed out, so the next job on the
			// same resource is delayed by the configured pre-emptive duration.
			signalPreEmptiveRateLimiting(job.getJob().getRemoteResource());
			progress.updateWrittenStores(job.getSchedulingCommitDescriptor(),
					triggerCache.getTrigger(job).getWriteStores(), job);
		}
		LOGGER.trace("Found job {} for project {}", () -> assignedJob.orElse(null), this::loadPublicProjectId);
		return assignedJob;

	}

	private EJobSelectionMode getJobSelectionMode() {
		// While a project deletion is running, only privileged jobs may be selected.
		boolean isDeleting = CollectionUtils.anyMatch(assignedJobs.getAllJobs(),
				job -> TriggerId.ofPrivilegedTrigger(DeleteProjectTrigger.class).equals(job.getTriggerId()));
		if (isDeleting) {
			return EJobSelectionMode.PRIVILEGED_ONLY;
		}
		return EJobSelectionMode.ALL_JOBS;
	}

	/**
	 * Signals rate limiting for the given remote resource for the configured
	 * pre-emptive delay, so that jobs accessing the same remote resource do not
	 * collide.
	 */
	@VisibleForTesting
	public void signalPreEmptiveRateLimiting(RateLimitableResource remoteResource) {
		// Jobs without a remote resource are never rate limited.
		if (remoteResource == null) {
			return;
		}

		// Values are cached per resource the first time they are looked up. Later changes to the
		// system properties are not picked up by this helper. Resources without an entry fall back
		// to the default delay.
		Duration preEmptiveRateLimitingDuration = preEmptiveRateLimitingMillisPerResource.get(remoteResource);
		// A zero or negative configured delay turns pre-emptive limiting off for that resource.
		if (!preEmptiveRateLimitingDuration.isPositive()) {
			return;
		}

		signalRateLimiting(remoteResource, DateTimeUtils.now().plus(preEmptiveRateLimitingDuration));
	}

	/**
	 * Signal that Melnevo reached the rate limit when executing a request to
	 * {@code remoteResource}.
	 * <p>
	 * This global signal is to some extent a pessimistic approach where it is
	 * assumed that the resource will be used throughout the instance.
	 *
	 * @param remoteResource       the remote resource that needs to be checked
	 * @param earliestAllowedAccess the {@link Instant} of the next execution to the
	 *                             remote resource
	 */
	public void signalRateLimiting(RateLimitableResource remoteResource, Instant earliestAllowedAccess) {
		globalSchedulingData.getRateLimitingSupport().signalRateLimiting(remoteResource, earliestAllowedAccess);
	}

	/**
	 * Returns whether there is currently a job with a non-null schedulingCommit
	 * which is either assigned or enqueued.
	 */
	public boolean isNonNullSchedulingCommitJobRunningOrReady() {
		return !assignedJobs.getAllNonNullSchedulingCommits().isEmpty()
				|| !jobQueue.getAllNonNullSchedulingCommits().isEmpty();
	}

	/**
	 * Checks whether project scheduling is currently deadlocked, i.e. if no jobs
	 * are assigned and no queued job is delayed, but the queue contains jobs of
	 * which none can be polled.
	 */
	public boolean isSchedulingDeadlock() throws StorageException {
		// Running jobs can still free up queued ones, and delayed jobs may become pollable later.
		// In either case the situation is not a deadlock.
		if (!assignedJobs.isEmpty()) {
			return false;
		}
		if (jobQueue.isEmpty()) {
			return false;
		}
		if (SchedulingHelper.containsDelayedJobs(jobQueue)) {
			return false;
		}
		try {
			// The poll is done with an empty list of assigned jobs and the default lane. A null
			// result means no queued job can be selected at all.
			return jobQueue.pollBestJob(EJobSelectionMode.ALL_JOBS, Collections::emptyList,
					EWorkerLane.DEFAULT) == null;
		} catch (TriggerCompilationException e) {
			// Wrapped so that callers only have to handle StorageException.
			throw new StorageException(e);
		}
	}

	private static boolean containsDelayedJobs(JobQueue jobQueue) {
		// Wall-clock milliseconds are compared against the jobs' earliest schedule timestamps.
		long now = System.currentTimeMillis();
		return jobQueue.getAllJobs().stream()
				.anyMatch(scheduledJob -> scheduledJob.getEarliestScheduleTimestamp() > now);
	}

	/** Invalidate this project in {@link SchedulingData}. */
	public void invalidateProject() {
		globalSchedulingData.invalidateProject(internalProjectId);
	}

	@Override
	public String toString() {
		return "Project scheduling helper for project " + internalProjectId;
	}
}
