/*
 * Runs one scheduled agentic merge-request review job. execute reads the job parameter, loads the
 * job record and claims it. It then resolves the review agents and, for jobs with a CCP context, a
 * completion orchestrator that reports the outcome to the platform, and runs the engine on a
 * storage snapshot. The job record in the jobs index is the shared state: each step writes a new
 * status or failure through setJob, and a chat-model wrapper rereads that record to notice
 * cancellation. Whatever happens, execute finally records the job's end state in the review index
 * and removes its progress entry.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.ERateLimitHandling;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEngine;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.AiReviewJobRun.CcpTriggerContext;
import com.melnevo.index.ai.merge_request.AiReviewJobRun.EFailureReason;
import com.melnevo.index.ai.merge_request.AiReviewJobsIndex;
import com.melnevo.index.ai.merge_request.AiReviewProgressIndex;
import com.melnevo.index.ai.merge_request.ReviewCanceledException;
import com.melnevo.index.ai.merge_request.content.NoAnalyzedChangesException;
import com.melnevo.index.ai.merge_request.content.ReviewContentException;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.ai.tool.CancellationCheckingChatModel;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.utils.AsyncServiceJobRun.EJobStatus;
import com.melnevo.service.ai.ccp.AiReviewCompletionOrchestrator;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;

import dev.langchain4j.model.chat.ChatModel;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Generates an agentic review for a merge request. */
public class AiMergeRequestReviewTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How often an interrupted review is restarted before it is failed permanently. */
	@VisibleForTesting
	static final int MAX_RESTART_ATTEMPTS = 2;

	/** Hint appended to errors caused by content unavailability that re-triggering could resolve. */
	@VisibleForTesting
	static final String RETRY_HINT = "The merge request may have been updated while the review was starting; "
			+ "triggering the review again is safe.";

	/**
	 * Injected model provider, passed into every engine built by createReviewEngine.
	 */
	@Inject
	private IAiModelProvider aiModelProvider;

	@Override
	public void execute() throws Exception {
		// The descriptor carries only the project and the job ID; the job's full state is read
		// from the jobs index below.
		JobParameter parameter = jobDescriptor.getParameterObject(JobParameter.class);
		InternalProjectId projectId = parameter.projectId();
		String jobId = parameter.jobId();

		AiReviewJobsIndex jobsIndex = openJobsIndex(projectId);
		AiReviewJobRun job = jobsIndex.getJob(jobId);
		// A missing job throws before the try block, so neither the state recording nor the
		// progress removal in finally runs for it.
		if (job == null) {
			throw new IllegalArgumentException("Agentic review job with ID '%s' not found!".formatted(jobId));
		}
		try {
			runJob(projectId, jobsIndex, job, jobId);
		} catch (Throwable e) {
			failIfStillRunning(jobsIndex, jobId, e);
			throw e;
		} finally {
			// Runs after success and failure alike and reads the job back, so the latest status
			// written by any step is the one recorded.
			recordReviewState(projectId, jobsIndex, jobId);
			removeProgress(projectId, jobId);
		}
	}

	/**
	 * Fails the job if it escaped without a terminal state. Cancellations and reschedule requests are left alone.
	 */
	private static void failIfStillRunning(AiReviewJobsIndex jobsIndex, String jobId, Throwable cause) {
		// The generation step has already stored CANCELED before it throws
		// ExecutionCanceledException, so writing a status here would overwrite it.
		if (cause instanceof ExecutionCanceledException || cause instanceof RescheduleRequestedException) {
			return;
		}
		try {
			AiReviewJobRun job = jobsIndex.getJob(jobId);
			// The job is reread because inner steps may already have stored FAILED or CANCELED;
			// only a job still RUNNING is overwritten, so a more specific failure message is kept.
			if (job == null || job.getStatus() != EJobStatus.RUNNING) {
				return;
			}
			jobsIndex.setJob(job.withFailure(EFailureReason.ERROR, "The review stopped unexpectedly: " + cause));
			LOGGER.warn("Agentic review job {} escaped without a terminal state and was set to FAILED.", jobId, cause);
		} catch (StorageException e) {
			LOGGER.error("Could not record the failure of agentic review job {}.", jobId, e);
		}
	}

	private void runJob(InternalProjectId projectId, AiReviewJobsIndex jobsIndex, AiReviewJobRun unclaimedJob,
			String jobId) throws Exception {
		// The claim is persisted before any work, so a restart during the review later finds the
		// job RUNNING and takes the reclaim path.
		AiReviewJobRun job = claimJobForRun(projectId, jobsIndex, unclaimedJob, jobId);
		if (job == null) {
			return;
		}

		AiReviewCompletionOrchestrator ccpCompletion = null;
		// Only platform-triggered jobs need an orchestrator; if none can be resolved,
		// resolveCcpCompletion has already stored the failure, so the run just ends.
		if (job.getCcpContext().isPresent()) {
			ccpCompletion = resolveCcpCompletion(projectId, jobsIndex, job);
			if (ccpCompletion == null) {
				return;
			}
		}

		List<ReviewAgent> agents = resolveAgents(job);
		// Reached only when every configured agent is gone; resolveAgents tolerates the loss of
		// some of them.
		if (agents.isEmpty()) {
			surfaceIncomplete(ccpCompletion, "None of the Review Agents configured for this review exist anymore.");
			jobsIndex.setJob(job.withFailure(EFailureReason.ERROR,
					"None of the Review Agents " + job.getAgentIds() + " were found."));
			return;
		}

		runReviewOnPinnedData(projectId, jobsIndex, job, ccpCompletion, agents);
	}

	/** Claims (or reclaims) the job for this run and removes the progress of an interrupted run. */
	private @Nullable AiReviewJobRun claimJobForRun(InternalProjectId projectId, AiReviewJobsIndex jobsIndex,
			AiReviewJobRun unclaimedJob, String jobId) throws StorageException {
		// Captured before claiming because the claim rewrites the status; it decides both what to
		// surface on a failed claim and whether stale progress exists.
		EJobStatus statusBeforeClaim = unclaimedJob.getStatus();
		AiReviewJobRun job = claimScheduledJob(jobsIndex, unclaimedJob, jobId);
		if (job == null) {
			// A null claim means the job was neither SCHEDULED nor reclaimable, but a
			// platform-triggered review may still need to be told why.
			surfaceUnclaimedJobFailure(projectId, jobsIndex, unclaimedJob, statusBeforeClaim);
			return null;
		}
		if (statusBeforeClaim == EJobStatus.RUNNING) {
			// Drop the progress left behind by the interrupted run.
			removeProgress(projectId, jobId);
		}
		return job;
	}

	/** Runs the review on a snapshot of the data, so every engine read sees one consistent state. */
	private void runReviewOnPinnedData(InternalProjectId projectId, AiReviewJobsIndex jobsIndex, AiReviewJobRun job,
			@Nullable AiReviewCompletionOrchestrator ccpCompletion, List<ReviewAgent> agents) throws Exception {
		// try-with-resources releases the snapshot handle once the review ends, including when it
		// throws.
		try (IndexLayer.SnapshotReadHandle snapshotHandle = indexLayer.openSnapshotReadHandle(projectId)) {
			// Without a real snapshot the job fails outright instead of reviewing data that could
			// change mid-review.
			if (!snapshotHandle.isSnapshot()) {
				failForUnsupportedStorageBackend(jobsIndex, job, ccpCompletion);
				return;
			}
			// Each chat model the engine obtains is wrapped in CancellationCheckingChatModel, with
			// verifyJobNotCanceled as its check, so a cancel in the jobs index can stop a running
			// review.
			AiMergeRequestReviewEngine engine = createReviewEngine(snapshotHandle.getIndexLayer(), projectId,
					buildChatModelParameters(projectId, job),
					model -> new CancellationCheckingChatModel(model, () -> verifyJobNotCanceled(jobsIndex, job.getId())));
			generateReviewAndComplete(projectId, jobsIndex, job, ccpCompletion, engine, agents);
		}
	}

	/**
	 * Fails the job, and tells the platform when an orchestrator is attached, because the storage
	 * backend cannot serve snapshot reads.
	 */
	private static void failForUnsupportedStorageBackend(AiReviewJobsIndex jobsIndex, AiReviewJobRun job,
			@Nullable AiReviewCompletionOrchestrator ccpCompletion) throws StorageException {
		String message = "Agentic reviews need a storage backend that supports snapshot reads, which the configured "
				+ "backend does not. Ask your Melnevo administrator to switch this instance to RocksDB.";
		LOGGER.error("Failing agentic review job {}: {}", job.getId(), message);
		surfaceIncomplete(ccpCompletion, message);
		jobsIndex.setJob(job.withFailure(EFailureReason.ERROR, message));
	}

	/**
	 * Looks up the current version of each configured agent in the global index, in the order
	 * getAgentIds yields them. IDs without a current agent are dropped, so IDs [a, b] with b
	 * deleted give a one-element list; an empty list means none remain.
	 */
	private List<ReviewAgent> resolveAgents(AiReviewJobRun job) throws StorageException {
		ReviewAgentVersionedIndex agentIndex = indexLayer.openGlobalIndex(ReviewAgentVersionedIndex.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		List<ReviewAgent> agents = new ArrayList<>();
		for (String agentId : job.getAgentIds()) {
			ReviewAgent agent = agentIndex.getCurrentReviewAgent(agentId, globalStorageSystem);
			if (agent == null) {
				// The agent was deleted in the meantime. Skipping reviews the remaining agents without
				// failing the whole job.
				LOGGER.warn("Review Agent '{}' of agentic review job {} no longer exists and is skipped.",
						agentId, job.getId());
				continue;
			}
			agents.add(agent);
		}
		return agents;
	}

	/**
	 * Surfaces to the CCP why a job could not be claimed: a cancellation in Melnevo or an interrupted run that was
	 * failed. Jobs in any other state are left alone.
	 */
	private void surfaceUnclaimedJobFailure(InternalProjectId projectId, AiReviewJobsIndex jobsIndex,
			AiReviewJobRun job, EJobStatus statusBeforeClaim) throws StorageException {
		// A RUNNING job that could not be claimed was failed by reclaimInterruptedJob, whose
		// stored message is read back below. Any status other than CANCELED or RUNNING gets no
		// report.
		if (statusBeforeClaim == EJobStatus.CANCELED) {
			surfaceErroneousReviewBestEffort(projectId, job, "The agentic review was canceled in Melnevo.");
			return;
		}
		if (statusBeforeClaim != EJobStatus.RUNNING) {
			return;
		}
		// Falls back to the passed-in record if the reread finds nothing, so a message is still
		// surfaced.
		AiReviewJobRun currentJob = Objects.requireNonNullElse(jobsIndex.getJob(job.getId()), job);
		// Normally this is the message stored by reclaimInterruptedJob; the default covers a
		// record that has none.
		String message = currentJob.getFailureMessage().orElse("The review was interrupted before completion.");
		surfaceErroneousReviewBestEffort(projectId, job, message);
	}

	private ChatModelParameters buildChatModelParameters(InternalProjectId projectId, AiReviewJobRun job)
			throws StorageException {
		// Every review is requested as MERGE_REQUEST_REVIEW for the project's primary public ID
		// and waits and retries on rate limits instead of failing.
		ChatModelParameters.Builder parametersBuilder = ChatModelParameters.builder(EAiTask.MERGE_REQUEST_REVIEW)
				.setProject(indexLayer.resolveToPrimaryPublicProjectId(projectId))
				.setRateLimitHandling(ERateLimitHandling.WAIT_AND_RETRY);
		if (job.getCcpContext().isEmpty()) {
			// Only Melnevo-initiated reviews act on behalf of the requesting user.
			User user = indexLayer.openGlobalIndex(UserIndex.class).getUser(job.getUsername());
			// A username that is not in the user index is still set by name, with an empty list
			// passed alongside it.
			if (user == null) {
				parametersBuilder.setUser(job.getUsername(), List.of());
			} else {
				parametersBuilder.setUser(user);
			}
			parametersBuilder.setUserIpAddress(job.getUserContext().userIp());
		}
		return parametersBuilder.build();
	}

	private void generateReviewAndComplete(InternalProjectId projectId, AiReviewJobsIndex jobsIndex, AiReviewJobRun job,
			@Nullable AiReviewCompletionOrchestrator ccpCompletion, AiMergeRequestReviewEngine engine,
			List<ReviewAgent> agents) throws Exception {
		MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(job.getMergeRequestId());
		Optional<CcpTriggerContext> ccpContext = job.getCcpContext();
		try {
			// Loaded before the engine runs, so the entries later passed to completeAfterReview
			// all predate this review's entry.
			List<AiMergeRequestReviewEntry> previousEntries = snapshotPreviousEntries(ccpCompletion);
			// Progress is published to the progress index under the job ID; execute removes that
			// entry in its finally block.
			AiMergeRequestReviewEntry entry = engine.reviewMergeRequest(mergeRequestId, agents, job.getTriggeredBy(),
					new AiReviewProgressPublisher(openProgressIndex(projectId), job.getId()));
			// ccpCompletion is non-null only when the CCP context is present, so the get() below
			// cannot fail.
			if (ccpCompletion != null) {
				CcpTriggerContext context = ccpContext.get();
				entry = MergeRequestAiReviewService.attachTriggerArtifacts(indexLayer, projectId, mergeRequestId,
						entry, context.triggerNoteId(), context.ackReactionId());
				ccpCompletion.completeAfterReview(entry, previousEntries);
			}
			// The result is stored only after platform completion, so a failure while posting to
			// the platform marks the job FAILED rather than done.
			jobsIndex.setJob(job.withResult(entry.startTimestamp()));
		} catch (OidcStepUpAuthenticationRequiredException e) {
			surfaceIncomplete(ccpCompletion, "Agentic reviews aren't fully set up for this project. "
					+ "Ask your Melnevo administrator to configure an AI engine.");
			jobsIndex.setJob(job.withFailure(EFailureReason.STEP_UP_REQUIRED,
					"The AI provider requires interactive re-authentication."));
		} catch (Exception e) {
			// The whole causal chain is searched because the ReviewCanceledException raised by the
			// wrapped chat model can reach here wrapped in other exceptions.
			if (isCausedByCancellation(e)) {
				surfaceIncomplete(ccpCompletion, "The agentic review was canceled in Melnevo.");
				// Stored before the throw; failIfStillRunning ignores ExecutionCanceledException,
				// so the CANCELED status stays as written.
				jobsIndex.setJob(job.withJobStatus(EJobStatus.CANCELED));
				// Let the async job scheduler handle the CANCELED job status
				throw new ExecutionCanceledException(e);
			}
			String message = e.getMessage();
			// For example, a ReviewContentException with message X is stored as X followed by
			// RETRY_HINT; NoAnalyzedChangesException is excluded by the check and gets no hint.
			if (isCausedByMissingReviewContent(e)) {
				message += " " + RETRY_HINT;
			}
			surfaceIncomplete(ccpCompletion, "Couldn't generate the agentic review: " + message);
			// Every non-cancel failure is persisted, including the no-changes case that is not
			// rethrown below.
			jobsIndex.setJob(job.withFailure(EFailureReason.ERROR, message));
			if (isCausedByNoAnalyzedChanges(e)) {
				// An MR without analyzable file changes is an expected outcome, so the failure is
				// not rethrown.
				LOGGER.info("Agentic review job {} has nothing to review: {}", job.getId(), message);
				return;
			}
			// Rethrown so the scheduler sees the error; failIfStillRunning then finds the job
			// already FAILED and leaves it alone.
			throw e;
		}
	}

	/**
	 * Whether {@code exception} was caused by the review content of the merge request not being available yet / any
	 * more. Used to add a re-trigger hint to the persisted failure message.
	 */
	private static boolean isCausedByMissingReviewContent(Exception exception) {
		// Guava's causal chain starts with the exception itself and ends at the root cause.
		return Throwables.getCausalChain(exception).stream()
				.anyMatch(cause -> cause instanceof ReviewContentException
						&& !(cause instanceof NoAnalyzedChangesException));
	}

	/** Whether {@code exception} was caused by the MR having no analyzable file changes. */
	private static boolean isCausedByNoAnalyzedChanges(Exception exception) {
		return Throwables.getCausalChain(exception).stream()
				.anyMatch(NoAnalyzedChangesException.class::isInstance);
	}

	/** Removes the review's progress; a failure is only logged. */
	private void removeProgress(InternalProjectId projectId, String jobId) {
		try {
			openProgressIndex(projectId).removeProgress(jobId);
		} catch (StorageException e) {
			LOGGER.warn("Couldn't remove the progress of agentic review job {}.", jobId, e);
		}
	}

	/** Records the job's end state in the project's review index; a failure is only logged. */
	private void recordReviewState(InternalProjectId projectId, AiReviewJobsIndex jobsIndex, String jobId) {
		try {
			// The job is read back rather than passed in, so recordJobState receives whatever
			// status the last setJob stored.
			AiReviewJobRun job = jobsIndex.getJob(jobId);
			if (job != null) {
				indexLayer.openProjectStorageSystem(projectId).openProjectIndex(AiMergeRequestReviewIndex.class, null)
						.recordJobState(job);
			}
		} catch (StorageException e) {
			LOGGER.warn("Couldn't record what became of agentic review job {}.", jobId, e);
		}
	}

	private static List<AiMergeRequestReviewEntry> snapshotPreviousEntries(
			@Nullable AiReviewCompletionOrchestrator ccpCompletion) throws StorageException {
		// Melnevo-initiated reviews never reach completeAfterReview, so an empty list is returned
		// without touching storage.
		if (ccpCompletion == null) {
			return List.of();
		}
		return ccpCompletion.loadPreviousEntries();
	}

	private static @Nullable AiReviewJobRun claimScheduledJob(AiReviewJobsIndex jobsIndex, AiReviewJobRun job,
			String jobId) throws StorageException {
		// Only SCHEDULED and RUNNING jobs are runnable; a job in any other status returns null and
		// nothing is written.
		if (job.getStatus() == EJobStatus.SCHEDULED) {
			// RUNNING is persisted at once, so an interrupted run is later recognised by the
			// RUNNING branch below.
			AiReviewJobRun claimedJob = job.withJobStatus(EJobStatus.RUNNING);
			jobsIndex.setJob(claimedJob);
			return claimedJob;
		}
		if (job.getStatus() == EJobStatus.RUNNING) {
			// A server restart interrupted this run before it finished. Runs that exhaust their
			// restart budget without reaching a terminal state are failed.
			return reclaimInterruptedJob(jobsIndex, job, jobId);
		}
		return null;
	}

	private static @Nullable AiReviewJobRun reclaimInterruptedJob(AiReviewJobsIndex jobsIndex, AiReviewJobRun job,
			String jobId) throws StorageException {
		// With MAX_RESTART_ATTEMPTS at 2, a job found RUNNING with a restart count of 0 or 1 is
		// reclaimed, while a count of 2 or more fails it.
		if (job.getRestartCount() >= MAX_RESTART_ATTEMPTS) {
			jobsIndex.setJob(job.withFailure(EFailureReason.ERROR,
					"The review was interrupted before completion and did not finish within " + MAX_RESTART_ATTEMPTS
							+ " restarts of the Melnevo server."));
			LOGGER.warn("Interrupted agentic review job {} set to FAILED after {} restarts.", jobId,
					MAX_RESTART_ATTEMPTS);
			return null;
		}
		// The restart claim is stored before the run starts, so a later interruption finds the
		// updated record.
		AiReviewJobRun reclaimedJob = job.withRestartClaim();
		jobsIndex.setJob(reclaimedJob);
		LOGGER.info("Agentic review job {} is being run again after a server restart interrupted it.", jobId);
		return reclaimedJob;
	}

	private @Nullable AiReviewCompletionOrchestrator resolveCcpCompletion(InternalProjectId projectId,
			AiReviewJobsIndex jobsIndex, AiReviewJobRun job) throws StorageException {
		// Both outcomes that end without an orchestrator, no matching connector or a
		// ServiceCallException, store a failure and return null, which makes runJob stop.
		try {
			Optional<AiReviewCompletionOrchestrator> completion = resolveCompletionOrchestrator(projectId, job);
			if (completion.isPresent()) {
				return completion.get();
			}
			LOGGER.warn("No connector with agentic reviews enabled matches MR {} anymore; failing CCP review job {}.",
					job.getMergeRequestId(), job.getId());
			jobsIndex.setJob(job.withFailure(EFailureReason.ERROR,
					"No connector with agentic reviews enabled matches the repository anymore."));
		} catch (ServiceCallException e) {
			// The platform client could not be constructed; fail the job with the concrete reason.
			LOGGER.warn("Couldn't construct platform clients for CCP review job {}: {}", job.getId(), e.getMessage());
			jobsIndex.setJob(job.withFailure(EFailureReason.ERROR,
					"Couldn't reach the code collaboration platform: " + e.getMessage()));
		}
		return null;
	}

	/**
	 * A no-op for Melnevo-initiated reviews, which carry no orchestrator.
	 */
	private static void surfaceIncomplete(@Nullable AiReviewCompletionOrchestrator ccpCompletion, String message) {
		if (ccpCompletion != null) {
			ccpCompletion.surfaceIncompleteReview(message);
		}
	}

	/**
	 * Best-effort surfacing of an erroneous outcome of a CCP review to the platform. Resolution failures are only
	 * logged.
	 */
	private void surfaceErroneousReviewBestEffort(InternalProjectId projectId, AiReviewJobRun job, String message) {
		// Melnevo-initiated reviews have nothing to post to.
		if (job.getCcpContext().isEmpty()) {
			return;
		}
		// Storage and service errors are swallowed here because this only reports an outcome that
		// the job record already holds or does not need.
		try {
			resolveCompletionOrchestrator(projectId, job)
					.ifPresent(completion -> completion.surfaceIncompleteReview(message));
		} catch (StorageException | ServiceCallException e) {
			LOGGER.warn("Couldn't surface the erroneous outcome of CCP review job {} to the platform: {}",
					job.getId(), e.getMessage());
		}
	}

	/** Resolves the completion orchestrator; extracted so tests can replace the platform resolution. */
	@VisibleForTesting
	protected Optional<AiReviewCompletionOrchestrator> resolveCompletionOrchestrator(InternalProjectId projectId,
			AiReviewJobRun job) throws StorageException, ServiceCallException {
		return AiReviewCompletionOrchestrator.forJob(indexLayer, projectId, job);
	}

	/** Creates the engine; extracted so tests can replace the LLM-backed implementation. */
	@VisibleForTesting
	protected AiMergeRequestReviewEngine createReviewEngine(IndexLayer readIndexLayer, InternalProjectId projectId,
			ChatModelParameters parameters, UnaryOperator<ChatModel> chatModelDecorator) {
		// The engine receives both the snapshot layer passed in and the live indexLayer field.
		return new AiMergeRequestReviewEngine(
				aiModelProvider, readIndexLayer, indexLayer, projectId, parameters, chatModelDecorator);
	}

	/**
	 * Throws a {@link ReviewCanceledException} if this trigger was canceled, or if the job was canceled or no longer
	 * exists. If the job's status cannot be read, the review continues.
	 */
	private void verifyJobNotCanceled(AiReviewJobsIndex jobsIndex, String jobId) {
		// The trigger's own cancel flag is checked first, which needs no storage read.
		if (isCanceled()) {
			throw new ReviewCanceledException();
		}
		try {
			AiReviewJobRun currentRun = jobsIndex.getJob(jobId);
			// A deleted job record counts as canceled, so removing the job stops a running review
			// at its next check.
			if (currentRun == null || currentRun.getStatus() == EJobStatus.CANCELED) {
				throw new ReviewCanceledException();
			}
		} catch (StorageException e) {
			// A storage error is only logged, so the review goes on rather than failing on the
			// check itself.
			LOGGER.warn("Could not check the cancellation status of agentic review job {}. Continuing the review.",
					jobId, e);
		}
	}

	/** Whether {@code exception} was caused by a canceled job execution. */
	private static boolean isCausedByCancellation(Exception exception) {
		return Throwables.getCausalChain(exception).stream()
				.anyMatch(ReviewCanceledException.class::isInstance);
	}

	private AiReviewJobsIndex openJobsIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId).openProjectIndex(AiReviewJobsIndex.class, null);
	}

	private AiReviewProgressIndex openProgressIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId).openProjectIndex(AiReviewProgressIndex.class, null);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return ETriggerResourceCost.LIGHT;
	}

	@Override
	public Set<String> getWriteStores() {
		// Three stores, matching the job, progress and review-state writes made by this trigger.
		return ImmutableSet.of("ai-review-jobs", "ai-review-progress", "ai-merge-request-review");
	}

	/** Parameters of this trigger's job. */
	public record JobParameter(@JsonProperty InternalProjectId projectId, @JsonProperty String jobId) {

		@Override
		@JsonProperty
		public InternalProjectId projectId() {
			return projectId;
		}

		@Override
		@JsonProperty
		public String jobId() {
			return jobId;
		}
	}
}
