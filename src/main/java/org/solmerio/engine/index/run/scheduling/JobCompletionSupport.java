package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ArtifactPathsByRevision;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostRevisionAnalysisTrigger;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;
import com.melnevo.core.runtime.impl.scheduling.CommitDescriptorMerger;
import com.melnevo.core.runtime.impl.scheduling.DeferredArtifactsIndex;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.worker.JobExecutionResult;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Supports the completion of jobs.
 */
public class JobCompletionSupport {

	/**
	 * Class-wide logger; the debug calls build their messages in lambdas so the strings are only
	 * built when debug logging is on.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Seconds to wait before the first reschedule of a job that asked to be rescheduled.
	 */
	private static final int INITIAL_RESCHEDULE_DELAY = 10;

	/**
	 * Upper bound in seconds (one hour) for the doubled reschedule delay.
	 */
	private static final int MAX_RESCHEDULE_DELAY = 1 * 60 * 60;

	/** The id of the project. */
	private final InternalProjectId project;

	private final DeltaIndex deltaIndex;

	private final SchedulingHelper schedulingHelper;

	private final PeriodicJobSupport periodicJobSupport;

	private final IndexLayer indexLayer;

	public JobCompletionSupport(InternalProjectId project, DeltaIndex deltaIndex, PeriodicJobSupport periodicJobSupport,
			IndexLayer indexLayer) {
		this.project = project;
		this.deltaIndex = deltaIndex;
		this.schedulingHelper = periodicJobSupport.getSchedulingHelper();
		this.periodicJobSupport = periodicJobSupport;
		this.indexLayer = indexLayer;
	}

	/**
	 * Completes the given scheduled job.
	 *
	 * @return <code>true</code> iff the project was deleted or re-analyzed as a
	 *         result of the job.
	 */
	public boolean completeJob(ScheduledJob scheduledJob, JobExecutionResult executionResult)
			throws StorageException, TriggerCompilationException {

		// When the project has been invalidated, the assigned jobs are left as they are. Only a
		// valid project drops the finished job from its assignments.
		if (!periodicJobSupport.isInvalid()) {
			schedulingHelper.getAssignedJobs().removeJob(scheduledJob);
		}

		// This check must run before any input deltas are removed. A rescheduled job still needs
		// its inputs when it runs again.
		if (rescheduleIfNecessary(scheduledJob, executionResult)) {
			// the job was rescheduled, i.e., when it is started again we can
			// not complete all the rest of the work again, thus return early.
			return false;
		}

		LOGGER.debug(() -> "Completed job: " + scheduledJob.getJob() + " ("
				+ scheduledJob.getInputDeltaStoreNames() + " -> " + executionResult.getOutputDeltas());

		// cleanup unused delta stores
		List<Long> deltaIdsToRemove = new ArrayList<>();
		// An input delta is deleted only once no other scheduled or assigned job still uses it.
		// Deltas shared with other jobs stay in the index.
		for (long deltaId : scheduledJob.getInputDeltaIds()) {
			if (schedulingHelper.isUnusedDelta(deltaId)) {
				LOGGER.debug(() -> "Removing unused input delta: " + deltaId);
				deltaIdsToRemove.add(deltaId);
			}
		}
		if (!deltaIdsToRemove.isEmpty()) {
			deltaIndex.removeDeltas(deltaIdsToRemove);
		}

		if (executionResult
				.getResult() == JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
			// no further followup actions to perform in case of unrecoverable
			// errors. We can be sure, that attempts to continue the pipeline
			// will fail anyway.
			return false;
		}

		CommitDescriptor outputCommit = executionResult.getOutputCommit();

		// A rollback request skips delta insertion and all post-execution steps, including the
		// post trigger action.
		if (outputCommit instanceof RollbackRequestedCommitDescriptor) {
			performRequestedRollback(scheduledJob.getJob(),
					(RollbackRequestedCommitDescriptor) outputCommit);
			return false;
		}

		// A null commit, a commit that carries only hints, or an empty delta list all take the
		// path that schedules from hints or exhaustion and inserts no deltas.
		if (isJobWithEmptyOutputDelta(executionResult)) {
			completeEmptyDeltaJob(scheduledJob, outputCommit);
		} else {
			insertNewDeltasFromJob(scheduledJob, executionResult);
		}

		return executePostExecutionSteps(scheduledJob, executionResult);
	}

	/** Checks if the result has no output deltas. */
	private static boolean isJobWithEmptyOutputDelta(JobExecutionResult executionResult) {

		CommitDescriptor outputCommit = executionResult.getOutputCommit();

		// if the job has a commit and any output deltas then insert them.
		// Note that the commit may be present, but may signal that only
		// scheduling hints are present. This is a valid output, but not a
		// proper delta. If there is no delta, it simply does not make sense to
		// iterate over the input store names.
		return outputCommit == null || RichCommitDescriptor.isOnlyHints(outputCommit)
				|| executionResult.getOutputDeltas().isEmpty();
	}

	/**
	 * Adjusts the reschedule delay of the trigger and reschedules the job if necessary. Returns
	 * <code>true</code> if the job was rescheduled.
	 */
	private boolean rescheduleIfNecessary(ScheduledJob scheduledJob,
			JobExecutionResult executionResult) throws TriggerCompilationException {
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(scheduledJob);
		if (executionResult.getResult() == JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED) {
			// A trigger with no stored delay (zero after a success) starts again at the initial
			// delay rather than doubling zero.
			int delay = INITIAL_RESCHEDULE_DELAY;
			if (trigger.getRescheduleDelaySeconds() > 0) {
				// Exponential backoff: each reschedule doubles the previous delay, capped at one
				// hour. Starting at 10 seconds, the delays run 10, 20, 40, 80, ... and stop at
				// 3600 once doubling would pass it.
				delay = Math.min(MAX_RESCHEDULE_DELAY, 2 * trigger.getRescheduleDelaySeconds());
			}
			trigger.setRescheduleDelaySeconds(delay);
			// The job waits for the delay before it may run again.
			schedulingHelper.rescheduleJob(
					ScheduledJob.copyWithRescheduleUpdate(scheduledJob, delay, scheduledJob.getRetryCount() + 1));
			return true;
		}
		// reset reschedule count for success cases
		trigger.setRescheduleDelaySeconds(0);
		return false;
	}

	/** Inserts new deltas and schedules follow up jobs. */
	private void insertNewDeltasFromJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult) throws StorageException, TriggerCompilationException {
		// Jobs scheduled without a commit, such as external data triggers, may only give back
		// hints and never deltas. Empty output is sent elsewhere before this point.
		CCSMAssert.isNotNull(scheduledJob.getSchedulingCommit(),
				() -> "A job scheduled with null commit may never return deltas, but only scheduling hints: "
						+ scheduledJob);

		CommitDescriptor outputCommit = executionResult.getOutputCommit();
		CCSMAssert.isNotNull(outputCommit,
				() -> "May not spawn jobs from a job with no output commit. Job: "
						+ scheduledJob.getJob());
		CCSMAssert.isFalse(RichCommitDescriptor.isOnlyHints(outputCommit),
				() -> "Can't insert new deltas from job " + scheduledJob
						+ " that only outputs scheduling hints: " + executionResult);
		CCSMAssert.isFalse(outputCommit instanceof RollbackRequestedCommitDescriptor,
				() -> "Can't insert deltas from job " + scheduledJob
						+ " that requests a rollback to: " + outputCommit);
		PairList<String, Long> outputDeltas = executionResult.getOutputDeltas();

		List<Long> deltaIdsToRemove = new ArrayList<>();
		for (int i = 0; i < outputDeltas.size(); i++) {
			String store = outputDeltas.getFirst(i);
			long deltaId = outputDeltas.getSecond(i);

			insertNewDeltaFromJob(scheduledJob, outputCommit, store, deltaId);

			// An output delta that no trigger consumed would otherwise stay in the index with
			// nothing to remove it.
			if (schedulingHelper.isUnusedDelta(deltaId)) {
				// this may happen if jobs are just scheduled for preannouncements
				deltaIdsToRemove.add(deltaId);
			}
		}

		if (!deltaIdsToRemove.isEmpty()) {
			deltaIndex.removeDeltas(deltaIdsToRemove);
		}
	}

	/**
	 * Hands one output delta to every trigger that consumes its store. For periodic jobs it also
	 * records the parented output commit and schedules follow-up jobs from its hints.
	 */
	private void insertNewDeltaFromJob(ScheduledJob scheduledJob, CommitDescriptor outputCommit,
			String store, long deltaId) throws TriggerCompilationException, StorageException {
		// distribute delta to all triggers that request this delta and assign
		// it to applicable job
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache()
				.getTriggersConsumingDelta(store)) {
			LOGGER.debug(() -> "Assigning delta " + deltaId + " to trigger "
					+ trigger);
			assignDeltaToJob(scheduledJob, outputCommit, trigger, store, deltaId);

		}
		// The lookup is repeated for every output delta, so the commit is stored and its hints
		// scheduled once per delta.
		if (schedulingHelper.getTriggerCache().getTrigger(scheduledJob.getJob())
				.isPeriodic()) {
			// if this has been a periodic job, store it in our list of commit
			// descriptors. We must do this here (during completion), and not
			// when scheduling the inputs, because we do not know for any input
			// whether it will actually be used by any of our triggers. Once we
			// finished a job running on that commit, it will (at least
			// potentially) have used the commit, but not before. Note that we
			// can currently not persist non-parented jobs due to the fact that
			// their commits are not merged and are duplicated between branch
			// jobs. They are also not very relevant for later schedulings.
			if (outputCommit instanceof ParentedCommitDescriptor) {
				storeCommit((ParentedCommitDescriptor) outputCommit, false);

				if (outputCommit instanceof RichCommitDescriptor) {
					scheduleJobsFromHints(scheduledJob.getJob(),
							(RichCommitDescriptor) outputCommit);
				}
			}
		}
	}

	/** Assigns the given delta to a follow up job. */
	private void assignDeltaToJob(ScheduledJob scheduledJob, CommitDescriptor outputCommit,
			AnalysisTrigger trigger, String store, long deltaId) throws StorageException {
		// The delta joins an existing job for this trigger when one can take it. Only otherwise is
		// a new job created.
		if (schedulingHelper.getJobQueue().assignDeltaToExistingJob(trigger, store,
				deltaId, outputCommit, schedulingHelper.getIdGenerator())) {
			return;
		}

		// schedule new job if none exists
		JobDescriptor newJob = new JobDescriptor(project, ETriggerType.BLOCK,
				trigger.getName(),
				createCleanParentedCommitDescriptor(outputCommit),
				scheduledJob.getJob().isRollbackRelevant(),
				"Scheduling due to delta from store " + store, false);
		schedulingHelper.scheduleJobWithInputDelta(newJob, Pair.createPair(store, deltaId), null);
	}

	/** Creates a (cleaned) parented commit descriptor from the input. */
	private static CommitDescriptor createCleanParentedCommitDescriptor(
			CommitDescriptor commit) {
		// A plain commit is wrapped with no parents. A parented one is rebuilt from its own parent
		// list, so wrappers are never nested.
		List<CommitDescriptor> parents = Collections.emptyList();
		if (commit instanceof ParentedCommitDescriptor) {
			// we have to unwrap here to prevent problems with consecutive multiply parented commit descriptors.
			parents = ((ParentedCommitDescriptor) commit).getParentCommits();
		}
		return new ParentedCommitDescriptor(commit, parents);
	}

	/**
	 * Schedules the jobs for additional commits for scheduling hints (if scheduleable).
	 */
	private void scheduleJobsFromHints(JobDescriptor job,
			RichCommitDescriptor richOutputCommit) throws StorageException {
		for (CommitDescriptor schedulingHint : richOutputCommit.getSchedulingHints()) {
			// A hint is skipped when a job for this trigger and commit already exists, so repeated
			// hints create no duplicates.
			if (!schedulingHelper.existsJob(job.getTriggerId(), schedulingHint, true)) {
				schedulingHelper.scheduleJob(new JobDescriptor(project, job.getTriggerType(),
						job.getTriggerName(), schedulingHint,
						job.isRollbackRelevant(),
						"Scheduled due to scheduling hint " + schedulingHint, false));
			}
		}

		// allow the commit descriptor to insert preannouncements for upcoming jobs
		schedulingHelper.getJobQueue().insertPreAnnouncements(job.getTriggerName(),
				richOutputCommit.getSchedulingPreAnnouncements());
	}

	/**
	 * Responsible for completing a job with an empty delta output. Based on the produced
	 * commit, it may schedule more jobs.
	 *
	 * @throws TriggerCompilationException
	 */
	private void completeEmptyDeltaJob(ScheduledJob scheduledJob,
			CommitDescriptor outputCommit) throws TriggerCompilationException, StorageException {

		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(scheduledJob);

		if (!trigger.isPeriodic()) {
			// no need to schedule additional jobs for non-periodic cases
			// because the trigger is not part of the loop
			return;
		}

		// A rich commit with empty output never marks the trigger as exhausted, even when it runs
		// to exhaustion.
		if (outputCommit instanceof RichCommitDescriptor) {
			// in the empty delta case, we just want to schedule additional jobs for scheduling
			// hints, but do NOT process full deltas. Scheduling hints are
			// inputs like the other deltas, thus we can not post-process
			// these as well.
			scheduleJobsFromHints(scheduledJob.getJob(), (RichCommitDescriptor) outputCommit);
		} else if (trigger.isRunToExhaustion()) {
			// the job has an empty output delta. It might be considered as
			// exhausted.
			periodicJobSupport.markTriggerAsExhausted(scheduledJob.getTriggerName());
		}
	}

	/**
	 * Performs additional actions necessary after a trigger has run.
	 *
	 * @return whether the project was deleted or re-analyzed.
	 */
	private boolean executePostExecutionSteps(ScheduledJob scheduledJob,
			JobExecutionResult executionResult) throws TriggerCompilationException, StorageException {
		CommitDescriptor outputCommit = executionResult.getOutputCommit();
		// This check runs before the validity check, so external data triggers are scheduled even
		// for a project that has been invalidated.
		if (RichCommitDescriptor.isScheduleExternalDataTriggers(outputCommit)) {
			scheduleExternalDataTriggers();
		}

		// the project might have been invalidated. In this case we need to not
		// trigger any more jobs
		ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(scheduledJob);

		if (!periodicJobSupport.isInvalid()) {
			// update progress information
			schedulingHelper.getProgress().updateProgressForCompletedJob(scheduledJob.getJob(),
					trigger, schedulingHelper.getJobQueue(), schedulingHelper.getAssignedJobs());
			// schedule post revision triggers if needed
			// make a fresh parented commit descriptor to prevent modifying the one from the trigger
			if ((trigger.isPeriodic() || isChangePersister(trigger)) && !isJobWithEmptyOutputDelta(executionResult)) {
				schedulePostRevisionTriggers(outputCommit);
			}
			executePostTriggerActions(scheduledJob, executionResult.getPostTriggerActions());
		}

		// This runs even when the project is invalid, so delete and reanalysis actions still take
		// effect.
		return executePostTriggerAction(scheduledJob, trigger);
	}

	/**
	 * @return whether the project was deleted or re-analyzed.
	 *
	 * @throws AssertionError
	 *             if the trigger has an action associated that is not supported.
	 * @throws StorageException
	 *             if an error occurs when accessing the storage
	 * @throws TriggerCompilationException
	 *             if a trigger could not be instantiated during re-analysis.
	 */
	private boolean executePostTriggerAction(ScheduledJob scheduledJob, ITrigger trigger)
			throws StorageException, TriggerCompilationException, AssertionError {
		switch (trigger.getPostTriggerSchedulerAction()) {
		case NONE:
			return false;

		case DISCARD_PENDING_FUTURE_JOBS:
			// Jobs after the job's commit are discarded, and periodic scheduling is started
			// again from the remaining state.
			CommitDescriptor commit = scheduledJob.getSchedulingCommit();
			discardScheduledJobs(commit == null ? null : Map.of(commit.getBranchName(), commit.getTimestamp()));
			periodicJobSupport.schedulePeriodicJobs(0, true);
			return false;

		case DELETE_PROJECT:
			// The project is marked invalid before jobs are discarded. With a null preserve
			// commit, the queue is then cleared completely.
			periodicJobSupport.markInvalid();
			discardScheduledJobs(null);
			// discard all scheduled jobs, since the project should get deleted soon.
			return true;

		case REANALYZE_PROJECT:
			performReanalysis();
			return true;

		default:
			throw new AssertionError("Unknown action: " + trigger.getPostTriggerSchedulerAction());
		}
	}

	/** Performs a requested rollback. */
	private void performRequestedRollback(JobDescriptor job,
			RollbackRequestedCommitDescriptor outputCommit) throws StorageException {
		LOGGER.warn(() -> "Performing rollback on request of trigger "
				+ job.getTriggerName() + " to " + outputCommit + " in project " + project
				+ ". " + outputCommit.getRollbackReason());

		// The rollback runs as a new queued job and is not carried out inline; the analysis state
		// is changed at once so the progress shows the pending rollback.
		schedulingHelper.scheduleRollback(outputCommit, outputCommit.getRollbackReason(),
				outputCommit.getRollbackId());
	}

	/** Performs the actions that the trigger of the given job requested (see {@link IPostTriggerAction}). */
	private void executePostTriggerActions(ScheduledJob scheduledJob, List<IPostTriggerAction> actions)
			throws StorageException, TriggerCompilationException {
		JobQueue jobQueue = schedulingHelper.getJobQueue();
		for (IPostTriggerAction action : actions) {
			switch (action) {
			case IPostTriggerAction.RequestRollback(var rollbackRequest) ->
				schedulingHelper.scheduleRollback(rollbackRequest, scheduledJob.getJob());
			case IPostTriggerAction.ScheduleCommits(var changePersister, var commits, var preAnnouncedCommits) -> {
				scheduleCommits(scheduledJob, changePersister, commits);
				jobQueue.insertPreAnnouncements(changePersister.getFullName(), preAnnouncedCommits);
			}
			case IPostTriggerAction.ScheduleChangeRetriever(var changeRetriever) -> {
				if (!schedulingHelper.existsJob(changeRetriever, null, false)) {
					schedulingHelper.scheduleJob(createFollowUpJob(scheduledJob, changeRetriever, null));
				}
			}
			case IPostTriggerAction.ScheduleChangeSynchronizer(var changeSynchronizer, var earliestStart) ->
				// Scheduled as a job that may run from the given time on.
				schedulingHelper.rescheduleJob(new ScheduledJob(0, createFollowUpJob(scheduledJob,
						changeSynchronizer, null), null, null, null, earliestStart.toEpochMilli(), 0));
			case IPostTriggerAction.MarkTriggerExhausted() -> {
				// Only a trigger run to exhaustion stops there; the others are polled again in their next period.
				if (schedulingHelper.getTriggerCache().getTrigger(scheduledJob).isRunToExhaustion()) {
					periodicJobSupport.markTriggerAsExhausted(scheduledJob.getTriggerName());
				}
			}
			case IPostTriggerAction.ApplyRateLimitingToTriggerResource(var retryAfter) -> {
				RateLimitableResource resource = getRemoteResource(scheduledJob);
				if (resource != null) {
					schedulingHelper.signalRateLimiting(resource, retryAfter);
				}
			}
			case IPostTriggerAction.ScheduleExternalDataTriggers() -> scheduleExternalDataTriggers();
			case IPostTriggerAction.AnnounceContentSkipped(var commitsByRevision) -> {
				for (String revision : commitsByRevision.keySet()) {
					announceContentAvailable(scheduledJob, revision);
				}
			}
			case IPostTriggerAction.AnnounceContentAvailable(var revision) ->
				announceContentAvailable(scheduledJob, revision);
			case IPostTriggerAction.AnnounceDeferredScan(var changeRetriever, var deferredRevisions) -> {
				Map<String, Set<String>> pathsByRevision = new HashMap<>();
				deferredRevisions.forEach(revision -> pathsByRevision.put(revision, Set.of()));
				DeferredArtifactsIndex.open(indexLayer, project).registerDeferredScans(changeRetriever,
						new ArtifactPathsByRevision(pathsByRevision));
			}
			case IPostTriggerAction.RemoveStoreWritePreAnnouncement(var branch, var store) -> {
				List<String> writingTriggers = new ArrayList<>();
				for (String triggerName : jobQueue.getPreAnnouncingTriggerNames()) {
					Optional<ITrigger> trigger = schedulingHelper.getTriggerCache()
							.findTrigger(TriggerId.fromFullName(triggerName), project);
					if (trigger.isPresent() && trigger.get().getWriteStores().contains(store)) {
						writingTriggers.add(triggerName);
					}
				}
				jobQueue.discardPreAnnouncements(branch, writingTriggers);
			}
			case IPostTriggerAction.PruneUnreachablePreAnnouncements() -> {
				for (String triggerName : jobQueue.getPreAnnouncingTriggerNames()) {
					// Without a queued or running job of the trigger, nothing fulfills its announcements.
					if (!jobQueue.existsJobForTrigger(triggerName)
							&& !schedulingHelper.getAssignedJobs().existsJobForTrigger(triggerName)) {
						jobQueue.discardPreAnnouncements(null, List.of(triggerName));
					}
				}
			}
			case IPostTriggerAction.DiscardScheduledJobs(var timestampByBranch) ->
				discardScheduledJobs(timestampByBranch);
			case IPostTriggerAction.SchedulePeriodicJobs() -> {
				periodicJobSupport.schedulePeriodicJobs(0, true);
				// A rollback leaves the commit trees to be expanded again, which their change retrievers do; the
				// repository synchronizers schedule them only for a changed repository state (the upload synchronizers
				// schedule theirs in every period).
				for (TriggerId<?> triggerId : indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class, project)
						.getAllTriggerIds()) {
					if (RepositoryChangeRetrieverBase.class.isAssignableFrom(triggerId.getStepClass())
							&& !schedulingHelper.existsJob(triggerId, null, false)) {
						schedulingHelper.scheduleJob(createFollowUpJob(scheduledJob, triggerId, null));
					}
				}
			}
			default -> LOGGER.error("Unknown post-trigger action {} of job {}", action, scheduledJob);
			}
		}
	}

	/** Stores the given commits and schedules the given change persister for them. */
	private void scheduleCommits(ScheduledJob scheduledJob,
			TriggerId<? extends ChangePersisterAnalysisStep> changePersister, List<CommitDescriptor> commits)
			throws StorageException, TriggerCompilationException {
		ITrigger persisterTrigger = schedulingHelper.getTriggerCache().getTrigger(changePersister, project);
		boolean adjustParents = persisterTrigger instanceof AnalysisTrigger analysisTrigger
				&& analysisTrigger.getAnalysisStepInitializer().getSchedulingHints()
						.map(hints -> List.of(hints.hints()).contains(
								EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS))
						.orElse(false);
		for (CommitDescriptor commit : commits) {
			if (commit instanceof ParentedCommitDescriptor parentedCommit) {
				storeCommit(parentedCommit, adjustParents);
			}
			if (!schedulingHelper.existsJob(changePersister, commit, true)) {
				schedulingHelper.scheduleJob(createFollowUpJob(scheduledJob, changePersister, commit));
			}
		}
	}

	/** Creates the job of the given trigger that the given job requested. */
	private JobDescriptor createFollowUpJob(ScheduledJob scheduledJob, TriggerId<?> triggerId,
			CommitDescriptor commit) {
		return new JobDescriptor(project, triggerId.getTriggerType(), triggerId.getFullName(), commit,
				scheduledJob.getJob().isRollbackRelevant(), "Requested by " + scheduledJob.getJob(), false);
	}

	/** Returns the rate limited remote resource that the given job uses. */
	private RateLimitableResource getRemoteResource(ScheduledJob scheduledJob) throws TriggerCompilationException {
		if (scheduledJob.getJob().getRemoteResource() != null) {
			return scheduledJob.getJob().getRemoteResource();
		}
		if (schedulingHelper.getTriggerCache().getTrigger(scheduledJob) instanceof AnalysisTrigger trigger) {
			return trigger.getDescription().getSchedulingConfiguration().getRemoteResource();
		}
		return null;
	}

	/** Marks the given revision as available and schedules the change retrievers that waited for it. */
	private void announceContentAvailable(ScheduledJob scheduledJob, String revision) throws StorageException {
		for (TriggerId<? extends ChangeRetrieverAnalysisStep> changeRetriever : DeferredArtifactsIndex
				.open(indexLayer, project).completeRevision(revision)) {
			if (!schedulingHelper.existsJob(changeRetriever, null, false)) {
				schedulingHelper.scheduleJob(createFollowUpJob(scheduledJob, changeRetriever, null));
			}
		}
	}

	/** Stores the given commit in the project's commit descriptors (merging it with an existing one). */
	private void storeCommit(ParentedCommitDescriptor commit, boolean adjustParents) throws StorageException {
		new CommitDescriptorMerger(CommitDescriptorIndex.open(indexLayer, project),
				indexLayer.openNonHistorizedProjectIndex(CommitChildrenIndex.class, project), schedulingHelper)
				.storeCommit(commit, adjustParents);
	}

	/** Returns whether the given trigger is a change persister. */
	private static boolean isChangePersister(ITrigger trigger) {
		return ChangePersisterAnalysisStep.class.isAssignableFrom(trigger.getAnalysisStepClass());
	}

	/** Schedules external data triggers if at least one job has triggered this action. */
	private void scheduleExternalDataTriggers() {
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getExternalDataTriggers()) {
			if (!trigger.isExternalDataTrigger()) {
				// skip non-trigger based trigger instances
				continue;
			}
			// A null commit matches the commitless jobs this method creates, so a trigger with
			// such a job pending is not scheduled twice.
			if (schedulingHelper.getJobQueue().existsJobForCommit(trigger.getId(), null)) {
				// prevent scheduling jobs for triggers where we currently have
				// pending jobs.
				continue;
			}

			schedulingHelper.scheduleJob(new JobDescriptor(project,
					ETriggerType.BLOCK, trigger.getName(), null,
					trigger.isRollbackRelevant(),
					"Scheduled as external data trigger.", false));
		}
	}

	/** Schedules the post revision analysis trigger for a commit. */
	private void schedulePostRevisionTriggers(CommitDescriptor commit)
			throws StorageException {
		// note: we don't use the procided input descriptor (which represents
		// the output commit of a job), but re-create the commit descriptor. The
		// purpose of a post revision trigger is to run once for all parent
		// commits that it is scheduled for (thus the trigger may use all
		// parents, not only the one that caused the scheduling). If we did not
		// remove parent information, we would schedule the trigger with a
		// single parent (which is the first to cause scheduling), but the
		// trigger may use all parents when re-running, which leads to overrun
		// issues.
		commit = createCleanParentedCommitDescriptor(commit);

		// Which post revision triggers apply depends on the current analysis state of the commit's
		// branch.
		BranchAnalysisStateIndex index = indexLayer.openNonHistorizedProjectIndex(
				BranchAnalysisStateIndex.class, project);
		AnalysisState analysisState = index.getAnalysisState(commit.getBranchName());

		TriggerIndex triggerIndex = indexLayer.openNonHistorizedProjectIndex(TriggerIndex.class,
				project);
		for (TriggerId<? extends IPostRevisionAnalysisTrigger> triggerId : triggerIndex
				.getPostRevisionAnalysisTriggers(analysisState.getState())) {
			schedulingHelper.scheduleJob(new JobDescriptor(project, triggerId.getTriggerType(),
					triggerId.getFullName(), commit, true, "Post revision trigger for commit " + commit, false));
		}
	}

	/**
	 * Discards all scheduled but not yet triggered jobs whose commit matches the given
	 * descriptor. This includes pending scheduled triggers after the commit descriptor in all
	 * branches in which the given commit descriptor is contained.
	 * <p>
	 * Each discarded job will delete its output data.
	 *
	 * @param timestampForBranch
	 *            the timestamps per branch after which jobs are discarded (the commits at them remain valid), or
	 *            null to discard all jobs
	 * @throws StorageException
	 *             if data for the upcoming jobs could not be deleted.
	 */
	private void discardScheduledJobs(@Nullable Map<String, Long> timestampForBranch) throws StorageException {
		// Execution counts are reset on every discard, including a full discard during deletion or
		// reanalysis.
		periodicJobSupport.resetExecutionCounts();

		Set<Long> deltaIdsToRemove = getDeltaIdsToRemove(timestampForBranch);
		if (!deltaIdsToRemove.isEmpty()) {
			deltaIndex.removeDeltas(new ArrayList<>(deltaIdsToRemove));
		}
	}

	/**
	 * Returns all delta ids to remove for discarding the scheduled jobs based on the preserve commit. Note that
	 * discarding has to be done in two steps. 1) Iterate through all jobs in the queue and determine if they should
	 * remain scheduled based on the given preserve commit.
	 * 2) Remove jobs from the queue that should not be preserved and store their associated deltas aside in a set.
	 *
	 * If the project is invalid, all deltas are removed.
	 *
	 * @throws StorageException in case of storage errors
	 */
	private Set<Long> getDeltaIdsToRemove(@Nullable Map<String, Long> timestampForBranch) throws StorageException {
		// The invalid check must come first.
		if (periodicJobSupport.isInvalid()) {
			// if the project is invalid, simply remove all scheduled jobs and their deltas.
			return schedulingHelper.getJobQueue()
					.getAllJobs().stream().flatMap(job -> job.getInputDeltaIds().stream()).collect(Collectors.toSet());
		}

		if (timestampForBranch == null) {
			return schedulingHelper.getJobQueue().discardScheduledJobs(null);
		}
		for (Map.Entry<String, Long> entry : timestampForBranch.entrySet()) {
			// Progress for each branch is cut back to the rollback timestamp before the queued
			// jobs after it are dropped.
			schedulingHelper.getProgress().discardFutureProgress(entry.getKey(), entry.getValue());
		}
		return schedulingHelper.getJobQueue().discardScheduledJobs(timestampForBranch);
	}

	/**
	 * Performs a reanalysis of the project.
	 *
	 * @throws StorageException
	 * @throws TriggerCompilationException
	 */
	private void performReanalysis() throws StorageException, TriggerCompilationException {
		// The order matters: invalidate, then discard everything, then recreate. Marking the
		// project invalid first keeps running completions from scheduling new jobs.
		periodicJobSupport.markInvalid();
		discardScheduledJobs(null);
		recreateProject();
	}

	/**
	 * Builds the project again inside a transaction that holds changes in memory. Either the full
	 * recreation is committed, or nothing changes.
	 */
	private void recreateProject() throws StorageException, TriggerCompilationException {
		// read out project configuration before removing the project
		// from the project index.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(indexLayer.openProjectStorageSystem(project), true);

		// we remove the project from the project index, but do not commit
		// this change. We can thus holistically either fully re-create
		// the project, or maintain the old state (without project
		// being removed). However when jobs from the old index are still running after the
		// transaction is committed, they might hijack the index, if
		// the project has already been recreated by then. Therefore
		// we use a decorated storage system, within which we re-create
		// the project. Thus we can discard everything that has happened
		// asynchronously during the re-creation.
		TransactionHandler transactionHandler = new TransactionHandler(
				indexLayer.getStorageCacheProvider(), InMemoryStore::new);

		// A separate broker and cache provider keep cache invalidations made during recreation
		// away from the live caches until the commit.
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		StorageCacheProvider cacheProvider = StorageCacheRegistry.createCacheProvider(messageBroker);
		// use a new message broker and cache provider to not influence the existing cache registry
		IndexLayer transactionalIndexLayer = new IndexLayer(transactionHandler.decorate(indexLayer.getRawStorageSystemProvider()),
				 cacheProvider, messageBroker);

		try {
			ProjectIndex projectIndex = transactionalIndexLayer.openProjectIndex();
			// The old project entry is removed only inside the transaction, so the live index
			// still sees it until the commit.
			projectIndex.removeValue(project.toString());

			new ProjectCreator(transactionalIndexLayer, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS)
					.createProject(projectConfiguration, false, false);

			// Only a ProjectConfigurationException leads to a rollback. Any other exception leaves
			// the transaction neither committed nor rolled back.
			transactionHandler.commit();
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project " + projectConfiguration.getName(), e);
			// After a failed recreation the project stays marked invalid with an empty queue,
			// because the earlier steps are not undone.
			transactionHandler.rollback();
		}
	}
}
