package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.AiReviewJobsIndex;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.ai.AiMergeRequestReviewTrigger;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The glue layer that
 * <ul>
 *   <li>registers a new
 *       {@link com.melnevo.index.ai.merge_request.AiReviewJobRun} in
 *       {@link com.melnevo.index.ai.merge_request.AiReviewJobsIndex} for a review triggered from the code
 *       collaboration platform, and</li>
 *   <li>schedules the background {@link AiMergeRequestReviewTrigger} job that runs the review.</li>
 * </ul>
 * <p>
 * It also persists the platform artifacts of a review (trigger comment, ack reaction, posted notes) in the
 * {@link AiMergeRequestReviewIndex}.
 */
@ApplicationScoped
@NullMarked
public class MergeRequestAiReviewService {

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Schedules an agentic review for a change and registers a {@link AiReviewJobRun} for it, unless a review for the
	 * change is already in flight.
	 *
	 * @param indexLayer the index layer of the project the MR is attached to
	 * @param projectId internal ID of the melnevo project to post the review to.
	 * @param mergeRequestId from Melnevo, stable to refer to merge request.
	 * @param platformId  the code collaboration platform the trigger came from, used to tag the job entry.
	 * @param ccpContext  who asked, on which note, in the timeline
	 * @throws ServiceCallException if a call to the CCP did not succeed
	 * @throws AiReviewNotConfiguredException if AI review configuration was invalid
	 */
	public AiReviewSchedulingOutcome scheduleCcpTriggeredReview(
			IndexLayer indexLayer, InternalProjectId projectId, MergeRequestIdentifier mergeRequestId,
			String platformId, AiReviewJobRun.CcpTriggerContext ccpContext
	) throws StorageException, ServiceCallException, AiReviewNotConfiguredException {
		// The in-flight check, agent resolution and model preflight all run before anything is
		// written. A misconfigured project therefore fails without leaving a scheduled job behind.
		AiReviewJobsIndex jobsIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiReviewJobsIndex.class, null);

		// A review that is already in flight for the change covers the request, so no second review is scheduled.
		Optional<AiReviewSchedulingOutcome> deduplicatedOutcome = deduplicateAgainstInFlightReview(jobsIndex, mergeRequestId);
		// A deduplicated request returns without registering a job or scheduling anything, so
		// repeated trigger comments during a run start no extra reviews.
		if (deduplicatedOutcome.isPresent()) {
			return deduplicatedOutcome.get();
		}

		List<ReviewAgent> agents = resolveReviewAgents(indexLayer, projectId);

		// Chat model resolution is keyed by the public project ID, so the internal ID is mapped to
		// its primary public ID first.
		PublicProjectId publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(projectId);
		// Every agent is checked here, so if any one of them lacks a model the whole request
		// fails. This avoids a partial review starting in the background.
		verifyEveryAgentIsRoutable(publicProjectId, agents);

		// The first argument tags the job with the platform and note author, for example
		// "platform:alice". Agent IDs keep the name-sorted order from resolveReviewAgents.
		AiReviewJobRun job = new AiReviewJobRun(
				platformId + ":" + ccpContext.noteAuthorUsername(),
				null,
				DateTimeUtils.getClock().millis(),
				"Agentic review of merge request " + mergeRequestId + " (triggered via " + platformId + " comment)",
				mergeRequestId.toString(),
				agents.stream().map(ReviewAgent::getId).toList(),
				ccpContext
		);
		// The job must be stored as SCHEDULED before the background job is queued, because the
		// trigger looks the job up by ID. Storing it also makes later requests for the change
		// deduplicate against it.
		jobsIndex.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED),
				indexLayer.openProjectStorageSystem(projectId).openProjectIndex(AiMergeRequestReviewIndex.class, null));

		// Schedule the job to post the results
		scheduleBackgroundJob(indexLayer, projectId, job, platformId, ccpContext);

		return new AiReviewSchedulingOutcome.Scheduled(job.getId());
	}

	private static Optional<AiReviewSchedulingOutcome> deduplicateAgainstInFlightReview(AiReviewJobsIndex jobsIndex,
																						MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		Optional<AiReviewJobRun> inFlightJob = jobsIndex.findUnfinishedCcpReviewJob(mergeRequestId.toString());
		if (inFlightJob.isEmpty()) {
			return Optional.empty();
		}
		// An unfinished CCP review job without a trigger context breaks the index's invariant, so
		// this fails loudly instead of returning a deduplication without a note ID.
		AiReviewJobRun.CcpTriggerContext inFlightContext =
				inFlightJob.get().getCcpContext().orElseThrow(() -> new IllegalStateException(
						"Unfinished CCP-triggered review job '" + inFlightJob.get().getId()
								+ "' unexpectedly has no CCP trigger context."));
		return Optional.of(new AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight(
				inFlightJob.get().getId(), inFlightContext.triggerNoteId()));
	}

	private void verifyEveryAgentIsRoutable(PublicProjectId publicProjectId, List<ReviewAgent> agents)
			throws AiReviewNotConfiguredException {
		for (ReviewAgent agent : agents) {
			verifyChatModelConfigured(publicProjectId, EAiTask.MERGE_REQUEST_REVIEW, agent.getName());
		}
	}

	private static void scheduleBackgroundJob(IndexLayer indexLayer, InternalProjectId projectId,
											  AiReviewJobRun job, String platformId,
											  AiReviewJobRun.CcpTriggerContext ccpContext)
			throws StorageException {
		JobDescriptor jobDescriptor = JobDescriptor.forMaintenanceProject()
				.withPrivilegedTrigger(AiMergeRequestReviewTrigger.class)
				.withSchedulingReason(
						"Agentic merge request review requested via " + platformId + " comment by '"
								+ ccpContext.noteAuthorUsername() + "'.")
				.withParameter(new AiMergeRequestReviewTrigger.JobParameter(projectId, job.getId()))
				.build();
		// This schedules a privileged trigger on the maintenance project. The job parameter
		// carries the project and job ID so the trigger can find the registered AiReviewJobRun.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, jobDescriptor);
	}

	/**
	 * Preflight check: resolves a chat model for the given task now, so that a missing or misconfigured AI model is
	 * reported to the caller as an {@link AiReviewNotConfiguredException} before the background job is scheduled.
	 */
	private void verifyChatModelConfigured(PublicProjectId publicProjectId, EAiTask task, @Nullable String agentName)
			throws AiReviewNotConfiguredException {
		ChatModelParameters parameters = ChatModelParameters.builder(task)
				.setProject(publicProjectId)
				.setTaskDetails(agentName)
				.enableJsonOutput()
				.build();
		try {
			// An empty result from the provider means no model is configured for the task. It is
			// reported the same way as a resolution failure.
			if (aiModelProvider.getStreamingChatModel(parameters).isEmpty()) {
				throw new AiReviewNotConfiguredException(
						"No AI chat model is configured on this Melnevo server for the task " + task + ".");
			}
		} catch (OidcStepUpAuthenticationRequiredException e) {
			// Comment-triggered reviews run with no user session, so a provider that needs step-up
			// login cannot be used and is reported as not configured.
			throw new AiReviewNotConfiguredException(
					"The configured AI provider requires interactive authentication, which is not possible for reviews triggered from the code collaboration platform.",
					e);
		} catch (AiModelResolutionException e) {
			throw new AiReviewNotConfiguredException(
					"No AI chat model is configured on this Melnevo server for the task " + task + ".", e);
		}
	}

	/**
	 * Persists the given review entry enriched with the id of the trigger comment on the code collaboration platform
	 * and the id of the ack reaction added to it. Posted artifacts are reset.
	 */
	public static AiMergeRequestReviewEntry attachTriggerArtifacts(
			IndexLayer indexLayer, InternalProjectId projectId, MergeRequestIdentifier mergeRequestId,
			AiMergeRequestReviewEntry baseEntry, long triggerCommentId, long ackReactionId
	) throws StorageException {
		// The summary note ID is reset to 0, the discussion list to empty and the commit to null.
		// That way, artifacts from the base entry are never carried into the new trigger's entry.
		AiMergeRequestReviewEntry entryWithTrigger = new AiMergeRequestReviewEntry(
				baseEntry.response(), baseEntry.startTimestamp(), baseEntry.endTimestamp(), baseEntry.sourceHead(),
				triggerCommentId, ackReactionId, 0L, List.of(), null,
				baseEntry.triggeredBy(), baseEntry.agentsRun(), baseEntry.failedAgentNames(),
				baseEntry.stepCosts());
		indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.addReview(mergeRequestId, entryWithTrigger);
		return entryWithTrigger;
	}

	/**
	 * Updates a previously persisted tracker entry with the ids of the posted summary note, paired line comments and the
	 * commit that they were posted against.
	 */
	public static void updatePostedArtifacts(IndexLayer indexLayer, InternalProjectId projectId,
											 MergeRequestIdentifier mergeRequestId, AiMergeRequestReviewEntry existing,
											 long summaryNoteId,
											 List<String> postedDiscussionIds, @Nullable String commit)
			throws StorageException {
		// Every other field is copied from the existing entry, so only the posted artifacts
		// change. The entry is then written back through addReview.
		AiMergeRequestReviewEntry updated = new AiMergeRequestReviewEntry(
				existing.response(), existing.startTimestamp(), existing.endTimestamp(), existing.sourceHead(),
				existing.triggerCommentId(), existing.ackReactionId(),
				summaryNoteId, List.copyOf(postedDiscussionIds), commit,
				existing.triggeredBy(), existing.agentsRun(), existing.failedAgentNames(),
				existing.stepCosts());
		indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.addReview(mergeRequestId, updated);
	}

	/**
	 * Resolves the {@link ReviewAgent}s linked to the project, sorted alphabetically by name so their order is stable
	 * across calls. Throws {@link AiReviewNotConfiguredException} when none is linked.
	 */
	private static List<ReviewAgent> resolveReviewAgents(IndexLayer indexLayer, InternalProjectId projectId)
			throws StorageException, AiReviewNotConfiguredException {
		ProjectConfiguration config = ProjectUtils.retrieveProjectConfig(projectId, indexLayer);
		// A missing configuration is treated as an unexpected state rather than a user-facing
		// setup problem, so it is not reported as AiReviewNotConfiguredException.
		if (config == null) {
			throw new IllegalStateException("Project " + projectId + " has no configuration available.");
		}
		ReviewAgentVersionedIndex agentIndex = indexLayer.openGlobalIndex(ReviewAgentVersionedIndex.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		List<ReviewAgent> linkedAgents = new ArrayList<>();
		for (String agentId : config.getReviewAgentIds()) {
			ReviewAgent agent = agentIndex.getCurrentReviewAgent(agentId, globalStorageSystem);
			// IDs with no current agent are silently dropped. The exception below is thrown only
			// if none of the linked IDs resolve.
			if (agent != null) {
				linkedAgents.add(agent);
			}
		}
		if (linkedAgents.isEmpty()) {
			throw new AiReviewNotConfiguredException(
					"No Review Agent is linked to this Melnevo project, so there is nothing to review with.");
		}
		// Sorting by name keeps the agent order, and so the stored agent ID list, stable across
		// calls no matter how the configuration lists the IDs.
		return linkedAgents.stream()
				.sorted(Comparator.comparing(ReviewAgent::getName))
				.toList();
	}

	/**
	 * Outcome of scheduling a
	 * comment-triggered agentic review.
	 */
	public sealed interface AiReviewSchedulingOutcome
			permits AiReviewSchedulingOutcome.Scheduled, AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight {

		/** A new review was scheduled under this job id. */
		record Scheduled(String jobId) implements AiReviewSchedulingOutcome {
		}

		/**
		 * A review for the change was already in flight, so no new review was scheduled. Holds the in-flight job and
		 * the trigger note that scheduled it.
		 */
		record DeduplicatedAgainstInFlight(String inFlightJobId, long inFlightTriggerNoteId)
				implements AiReviewSchedulingOutcome {
		}
	}

	/**
	 * Signals that the project cannot run a comment-triggered review: no review agent is linked, or no chat model is
	 * available for a linked review agent. The message states what is missing.
	 */
	public static final class AiReviewNotConfiguredException extends Exception {

		private static final long serialVersionUID = 1L;

		public AiReviewNotConfiguredException(String message) {
			super(message);
		}

		public AiReviewNotConfiguredException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
