package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.service.ai.MelnevoMergeRequestUrlBuilder;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Drives the CCP-triggered agentic review of a merge request: acknowledges the trigger, schedules the review job,
 * posts the review or a failure signal, and delegates on-forge artifact writes and cleanup to its
 * {@link IAiReviewPoster}, {@link IAiReviewCleaner} and {@link IAiReviewAcknowledger}.
 */
@NullMarked
public class AiReviewOrchestrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final InternalProjectId projectId;
	private final IndexLayer indexLayer;
	private final IAiReviewPoster poster;
	private final IAiReviewCleaner cleaner;
	private final IAiReviewAcknowledger acknowledger;
	private final MergeRequestIdentifier mrIdentifier;
	private final long ackReactionId;
	private final long progressNoteId;
	private final @Nullable String melnevoMergeRequestUrl;

	public AiReviewOrchestrator(InternalProjectId projectId, IndexLayer indexLayer, IAiReviewPoster poster,
								IAiReviewCleaner cleaner, IAiReviewAcknowledger acknowledger, MergeRequestIdentifier mrIdentifier, long ackReactionId,
								long progressNoteId, @Nullable String melnevoMergeRequestUrl) {
		this.projectId = projectId;
		this.indexLayer = indexLayer;
		this.poster = poster;
		this.cleaner = cleaner;
		this.acknowledger = acknowledger;
		this.mrIdentifier = mrIdentifier;
		this.ackReactionId = ackReactionId;
		this.progressNoteId = progressNoteId;
		this.melnevoMergeRequestUrl = melnevoMergeRequestUrl;
	}

	/**
	 * Receives a CCP note callback and schedules the agentic review for the merge request.
	 *
	 * @param noteAuthorUsername the username of the author of the triggering note. The orchestrator resolves the
	 *                           bot's own username via {@link IAiReviewConnector#botUsername()} and skips the event
	 *                           when the two are equal, to guard against Melnevo's own comments re-entering the
	 *                           webhook loop.
	 */
	public static void scheduleReview(IndexLayer indexLayer,
									  MergeRequestAiReviewService reviewService,
									  IAiReviewConnector connector,
									  List<String> cloneUrls,
									  long mergeRequestIid,
									  long triggerNoteId,
									  @Nullable String triggerDiscussionId,
									  String noteAuthorUsername) {
		MergeRequestIdentifier mrIdentifier = new MergeRequestIdentifier(connector.repositoryPath(), mergeRequestIid);
		IAiReviewAcknowledger acknowledger = connector.createAcknowledger(mergeRequestIid, triggerNoteId);
		IAiReviewPoster poster = connector.createPoster(mergeRequestIid, triggerNoteId, triggerDiscussionId);

		// Runs before any ack is posted, so a note written by the bot itself gets no reaction and
		// no reply; posting one here could trigger the webhook again.
		if (!resolveBotIdentityAndGuardLoop(connector, noteAuthorUsername, poster, acknowledger, mrIdentifier)) {
			return;
		}

		// Without a received-ack there is nothing to swap later, so this failure path uses
		// postFailure, which posts a fresh outcome signal instead of replacing one.
		long ackReactionId;
		try {
			ackReactionId = acknowledger.postReceived();
		} catch (ServiceCallException e) {
			LOGGER.error("Couldn't post received-ack on MR {}", mrIdentifier, e);
			postFailure(poster, acknowledger, mrIdentifier,
					"An unexpected error occurred. Check the Melnevo server log for details.");
			return;
		}

		// Returns 0 when no progress notice was posted; 0 is the "no notice" sentinel that
		// tryDeleteProgressNotice skips, and it is stored in the trigger context for the later job
		// run.
		long progressNoteId = tryPostProgressNotice(indexLayer, connector, poster, mrIdentifier);

		try {
			// The ack and progress note ids travel in the trigger context so that forJob can
			// rebuild an orchestrator later that swaps the same ack and deletes the same notice.
			var outcome = reviewService.scheduleCcpTriggeredReview(indexLayer, connector.projectId(), mrIdentifier,
					connector.platformId(),
					new AiReviewJobRun.CcpTriggerContext(cloneUrls, triggerNoteId, triggerDiscussionId, ackReactionId,
							progressNoteId, noteAuthorUsername));
			handleSchedulingOutcome(outcome, poster, acknowledger, ackReactionId, progressNoteId, mrIdentifier,
					triggerNoteId);
		} catch (MergeRequestAiReviewService.AiReviewNotConfiguredException e) {
			LOGGER.warn("Can't schedule the agentic review for MR {}: {}", mrIdentifier, e.getMessage(), e);
			postFailureAndCleanUp(poster, acknowledger, ackReactionId, progressNoteId, mrIdentifier,
					"Agentic reviews aren't fully set up for this project. Ask your Melnevo administrator to configure an AI engine.");
		} catch (StorageException | ServiceCallException | RuntimeException e) {
			LOGGER.error("Couldn't schedule the agentic review for MR {}", mrIdentifier, e);
			postFailureAndCleanUp(poster, acknowledger, ackReactionId, progressNoteId, mrIdentifier,
					"An unexpected error occurred. Check the Melnevo server log for details.");
		}
	}

	/**
	 * Posts the "review is running" placeholder and returns its id so the orchestrator can delete it when the
	 * job finishes. Best-effort: a failure to build the live URL or post the notice degrades to {@code 0} rather than
	 * abandoning the review.
	 */
	private static long tryPostProgressNotice(IndexLayer indexLayer, IAiReviewConnector connector, IAiReviewPoster poster,
											  MergeRequestIdentifier mrIdentifier) {
		try {
			String aiReviewUrl = MelnevoMergeRequestUrlBuilder.tryBuildAiReviewUrl(indexLayer,
					indexLayer.openGlobalStorageSystem(), connector.projectId(), mrIdentifier);
			// A null URL means there is no page to link to, so no notice is posted and the 0
			// sentinel is returned.
			if (aiReviewUrl == null) {
				return 0;
			}
			return poster.postProgressNotice(aiReviewUrl);
		} catch (StorageException | ServiceCallException | RuntimeException e) {
			LOGGER.warn("Couldn't announce the started agentic review on MR {}: {}", mrIdentifier, e.getMessage());
			return 0;
		}
	}

	/**
	 * When the review was deduplicated against an in-flight review, removes the progress notice; if that review
	 * belongs to another trigger note, also replies with a cancellation notice and swaps the ack to failure.
	 */
	private static void handleSchedulingOutcome(MergeRequestAiReviewService.AiReviewSchedulingOutcome outcome,
												IAiReviewPoster poster, IAiReviewAcknowledger acknowledger,
												long ackReactionId, long progressNoteId,
												MergeRequestIdentifier mrIdentifier,
												long triggerNoteId) {
		// A dedup hit against the same trigger note is the same request arriving again, so its ack
		// on that note is left to the in-flight review; only a different note gets the cancellation
		// reply and the ack swap. The progress notice posted by this call is removed in both cases.
		if (outcome instanceof MergeRequestAiReviewService.AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight deduplicated) {
			if (deduplicated.inFlightTriggerNoteId() != triggerNoteId) {
				tryPostReply(poster, mrIdentifier,
						"Canceled agentic review in favor of the in-flight agentic review (note "
								+ deduplicated.inFlightTriggerNoteId() + ").");
				// The in-flight review owns its own ack; this run's ack is closed here, otherwise it
				// would stay in the "processing" state.
				trySwapAck(acknowledger, ackReactionId, mrIdentifier, IAiReviewAcknowledger.EOutcome.FAILURE);
			}
			tryDeleteProgressNotice(poster, progressNoteId, mrIdentifier);
		}
	}

	/**
	 * Bot self-loop guard. The forge's MR note webhook can fire for Melnevo's own comments, creating a potential
	 * infinite loop. When the noteAuthorUsername equals the bot's own identity, the event is dropped before any ack
	 * is posted.
	 *
	 * @return {@code true} if the event should continue to be processed normally; otherwise {@code false} if the
	 * MR note should be ignored.
	 */
	private static boolean resolveBotIdentityAndGuardLoop(IAiReviewConnector connector, String noteAuthorUsername, IAiReviewPoster poster, IAiReviewAcknowledger acknowledger, MergeRequestIdentifier mrIdentifier) {
		String botUsername;
		try {
			botUsername = connector.botUsername();
		} catch (ServiceCallException e) {
			LOGGER.error("Couldn't resolve bot identity for project {} on MR {}", connector.projectId(), mrIdentifier, e);
			postFailure(poster, acknowledger, mrIdentifier,
					"An unexpected error occurred. Check the Melnevo server log for details.");
			return false;
		}
		// Exact, case-sensitive comparison; any other author proceeds, including when the bot
		// username resolves to an unexpected value.
		if (botUsername.equals(noteAuthorUsername)) {
			LOGGER.warn("Ignoring slash command on MR {}: authored by Melnevo itself {}.", mrIdentifier, botUsername);
			return false;
		}
		return true;
	}

	/**
	 * Re-creates the correct CCP connector from stored data and associates it with an in-progress AI Review worker job.
	 * Returns {@link Optional#empty()} if no CCP project still matches.
	 */
	public static Optional<AiReviewOrchestrator> forJob(IndexLayer indexLayer,
														InternalProjectId projectId,
														AiReviewJobRun job) throws StorageException, ServiceCallException {
		AiReviewJobRun.CcpTriggerContext context = job.getCcpContext()
				.orElseThrow(() -> new IllegalArgumentException("Job '" + job.getId() + "' is not CCP-triggered."));
		// The stored merge request id has to round-trip through fromString; its repository path is
		// used to match the CCP project again.
		MergeRequestIdentifier mrIdentifier = MergeRequestIdentifier.fromString(job.getMergeRequestId());
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		Optional<IAiReviewConnector> connector = AiReviewProjectLookup.findFirstAiReviewProject(indexLayer,
				globalStorageSystem, mrIdentifier.repositoryPath(), context.cloneUrls());
		// The project may have been removed or reconfigured since scheduling; the caller then
		// cannot post anything for this job.
		if (connector.isEmpty()) {
			return Optional.empty();
		}
		IAiReviewPoster poster = connector.get()
				.createPoster(mrIdentifier.id(), context.triggerNoteId(), context.triggerDiscussionId());
		IAiReviewCleaner cleaner = connector.get().createCleaner(mrIdentifier.id());
		IAiReviewAcknowledger acknowledger = connector.get()
				.createAcknowledger(mrIdentifier.id(), context.triggerNoteId());
		// May be null; it is passed to postReview as it is.
		String melnevoMergeRequestUrl = MelnevoMergeRequestUrlBuilder.tryBuildAiReviewUrl(indexLayer,
				globalStorageSystem, projectId, mrIdentifier);
		return Optional.of(new AiReviewOrchestrator(projectId, indexLayer, poster, cleaner,
				acknowledger, mrIdentifier, context.ackReactionId(), context.progressNoteId(), melnevoMergeRequestUrl));
	}

	/**
	 * Reads prior review entries for this MR from {@link AiMergeRequestReviewIndex}.
	 */
	public List<AiMergeRequestReviewEntry> loadPreviousEntries() throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReviewEntries(mrIdentifier);
	}

	/**
	 * Cleans up the artifacts of the given previous entries, posts the structured review on the forge, persists the
	 * resulting artifacts onto the stored index entry and signals success.
	 */
	public void completeAfterReview(AiMergeRequestReviewEntry entry,
									List<AiMergeRequestReviewEntry> previousEntries) throws ServiceCallException {
		// Old artifacts are removed before the new review is posted so the merge request never
		// shows two reviews; cleanup failures are only logged and don't stop the new post.
		cleanupPreviousCcpReviews(previousEntries);
		// Unlike the failure paths, errors from here on propagate to the caller as
		// ServiceCallException; the ack swap below is not best-effort.
		IAiReviewPoster.PostedArtifacts posted = poster.postReview(entry.response(), melnevoMergeRequestUrl);
		// Persisted before the ack swap so that, if the swap throws, the posted ids are already
		// stored for cleanup by later runs.
		persistPostedArtifacts(entry, posted);
		acknowledger.replaceWithOutcome(ackReactionId, IAiReviewAcknowledger.EOutcome.SUCCESS);
		tryDeleteProgressNotice(poster, progressNoteId, mrIdentifier);
	}

	/**
	 * Swaps the in-progress acknowledgment to a failure signal, surfaces {@code message} to the user and removes the
	 * progress notice. Best-effort: partial failures are logged but don't throw.
	 */
	public void surfaceFailure(String message) {
		postFailureAndCleanUp(poster, acknowledger, ackReactionId, progressNoteId, mrIdentifier, message);
	}

	private void cleanupPreviousCcpReviews(List<AiMergeRequestReviewEntry> previousEntries) {
		for (AiMergeRequestReviewEntry prev : previousEntries) {
			// Entries with nothing posted, such as failed or deduplicated runs, need no forge
			// cleanup.
			if (!prev.hasPostedArtifacts()) {
				continue;
			}
			try {
				cleaner.cleanupPrevious(prev);
				// Reset to 0 and an empty list after a successful cleanup, so a later run does not
				// try to delete the same artifacts again.
				MergeRequestAiReviewService.updatePostedArtifacts(indexLayer, projectId, mrIdentifier, prev,
						0, List.of());
			} catch (ServiceCallException | StorageException e) {
				LOGGER.warn("Couldn't clean up previous agentic review artifacts on MR {}: {}", mrIdentifier,
						e.getMessage());
			}
		}
	}

	private void persistPostedArtifacts(AiMergeRequestReviewEntry entry, IAiReviewPoster.PostedArtifacts posted) {
		try {
			MergeRequestAiReviewService.updatePostedArtifacts(indexLayer, projectId, mrIdentifier, entry,
					posted.summaryNoteId(), posted.postedDiscussionIds());
		} catch (StorageException e) {
			// Only logged: the review is already visible on the forge, so failing here would
			// report an error for a review that did appear.
			LOGGER.warn(
					"Posted review comments on MR {} but couldn't persist their ids; they won't be cleaned up by future runs. Summary note id: {}, discussion ids: {}.",
					mrIdentifier, posted.summaryNoteId(), posted.postedDiscussionIds(), e);
		}
	}

	/**
	 * Posts a failure comment and swaps the received-ack to the failure signal.
	 */
	private static void postFailureAndSwapAck(IAiReviewPoster poster, IAiReviewAcknowledger acknowledger,
											  long ackReactionId,
											  MergeRequestIdentifier mrIdentifier, String message) {
		tryPostFailureComment(poster, mrIdentifier, message);
		trySwapAck(acknowledger, ackReactionId, mrIdentifier, IAiReviewAcknowledger.EOutcome.FAILURE);
	}

	private static void postFailureAndCleanUp(IAiReviewPoster poster, IAiReviewAcknowledger acknowledger,
											  long ackReactionId,
											  long progressNoteId, MergeRequestIdentifier mrIdentifier,
											  String message) {
		// The reply comes before the ack swap so the user sees the reason before or along with the
		// failure signal; each step is best-effort on its own.
		postFailureAndSwapAck(poster, acknowledger, ackReactionId, mrIdentifier, message);
		tryDeleteProgressNotice(poster, progressNoteId, mrIdentifier);
	}

	/**
	 * Best-effort removal of the "review in progress" placeholder this run posted. No-op when no
	 * placeholder was ever created ({@code progressNoteId == 0}, e.g. the URL couldn't be built).
	 */
	private static void tryDeleteProgressNotice(IAiReviewPoster poster, long progressNoteId,
												MergeRequestIdentifier mrIdentifier) {
		// 0 is the sentinel for "no progress notice was posted"; the forge is never asked to
		// delete id 0.
		if (progressNoteId == 0) {
			return;
		}
		try {
			poster.deleteComment(progressNoteId);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to remove the agentic review progress comment on MR {}: {}", mrIdentifier,
					e.getMessage());
		}
	}

	/**
	 * Failure handler for paths that have no received-ack to swap (identity resolution, posting the ack). Posts a
	 * user-facing failure comment naming the cause and a fresh failure signal.
	 */
	private static void postFailure(IAiReviewPoster poster, IAiReviewAcknowledger acknowledger,
									MergeRequestIdentifier mrIdentifier, String message) {
		tryPostFailureComment(poster, mrIdentifier, message);
		try {
			// postOutcome adds a new signal rather than replacing one, because these paths never
			// got an ack id.
			acknowledger.postOutcome(IAiReviewAcknowledger.EOutcome.FAILURE);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to post ❌ reaction on MR {}: {}", mrIdentifier, e.getMessage());
		}
	}

	private static void tryPostFailureComment(IAiReviewPoster poster, MergeRequestIdentifier mrIdentifier,
											  String message) {
		// Every failure message gets this common prefix, so callers pass only the reason.
		tryPostReply(poster, mrIdentifier, "Melnevo agentic review didn't run: " + message);
	}

	private static void tryPostReply(IAiReviewPoster poster, MergeRequestIdentifier mrIdentifier, String message) {
		try {
			poster.postReply(message);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to post reply on MR {}: {}", mrIdentifier, e.getMessage());
		}
	}

	private static void trySwapAck(IAiReviewAcknowledger acknowledger, long ackReactionId,
								   MergeRequestIdentifier mrIdentifier, IAiReviewAcknowledger.EOutcome outcome) {
		try {
			acknowledger.replaceWithOutcome(ackReactionId, outcome);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to swap ack reaction on MR {}: {}", mrIdentifier, e.getMessage());
		}
	}

}
