package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * Schedules an agentic review triggered by a {@code /melnevo review} comment.
 * <p>
 * Each platform's connector supplies the {@link IAiReviewCommentAwarePoster} used to report progress and outcome.
 */
@NullMarked
public final class AiReviewCcpCommentSchedulingHelper {

	private static final String UNEXPECTED_ERROR_MESSAGE = "An unexpected error occurred. Check the Melnevo server log for details.";

	private static final Logger LOGGER = LogManager.getLogger();

	private AiReviewCcpCommentSchedulingHelper() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Acknowledges the triggering comment, schedules the review, and posts a failure outcome if any step goes wrong.
	 */
	public static void scheduleReview(IndexLayer indexLayer, MergeRequestAiReviewService reviewService,
			IAiReviewConnector connector, AiReviewJobRun.CcpTriggerContext triggerContext, long mergeRequestId) {
		// The identifier is built before anything can fail, so every log line and posted failure
		// below names the same MR.
		MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(connector.repositoryPath(),
				mergeRequestId);
		IAiReviewCommentAwarePoster poster = connector.createCommentAwarePoster(triggerContext, mergeRequestId);

		// The bot check runs before any acknowledgement, so a note the bot wrote itself never gets
		// a reply and can't re-trigger a review in a loop.
		if (shouldDropTriggerComment(connector, triggerContext.noteAuthorUsername(), poster, mergeRequestIdentifier)) {
			return;
		}

		// Acknowledgement comes before scheduling; if it fails, no review is scheduled, so the MR
		// never carries a running review that was never acknowledged.
		try {
			poster.handleTriggeringCommentReceived();
		} catch (ServiceCallException | RuntimeException e) {
			LOGGER.error("Couldn't acknowledge the /melnevo review command on MR {}", mergeRequestIdentifier, e);
			tryPostOutcome(poster, mergeRequestIdentifier,
					new IAiReviewCommentAwarePoster.AiReviewOutcome.Failed(UNEXPECTED_ERROR_MESSAGE));
			return;
		}

		try {
			MergeRequestAiReviewService.AiReviewSchedulingOutcome outcome = reviewService.scheduleCcpTriggeredReview(
					indexLayer, connector.projectId(), mergeRequestIdentifier, connector.platformId(),
					poster.getState().toJobContext(triggerContext));
			poster.handleSchedulingOutcome(outcome);
		} catch (MergeRequestAiReviewService.AiReviewNotConfiguredException e) {
			LOGGER.warn("Can't schedule the agentic review for MR {}: {}", mergeRequestIdentifier, e.getMessage(), e);
			tryPostOutcome(poster, mergeRequestIdentifier, new IAiReviewCommentAwarePoster.AiReviewOutcome.Failed(
					"Agentic reviews aren't fully set up for this project. Ask your Melnevo administrator to configure an AI engine."));
		} catch (StorageException | ServiceCallException | RuntimeException e) {
			LOGGER.error("Couldn't schedule the agentic review for MR {}", mergeRequestIdentifier, e);
			tryPostOutcome(poster, mergeRequestIdentifier,
					new IAiReviewCommentAwarePoster.AiReviewOutcome.Failed(UNEXPECTED_ERROR_MESSAGE));
		}
	}

	/**
	 * Returns {@code true} if the trigger note was authored by the bot itself, or the bot identity can't be resolved.
	 * In the latter case a failure outcome is posted to the MR. The caller should bail out of the trigger when this
	 * returns true.
	 */
	private static boolean shouldDropTriggerComment(IAiReviewConnector connector, String noteAuthorUsername,
			IAiReviewCommentAwarePoster poster, MergeRequestIdentifier mergeRequestIdentifier) {
		String botUsername;
		try {
			botUsername = connector.botUsername();
		} catch (ServiceCallException e) {
			LOGGER.error("Couldn't resolve bot identity for project {} on MR {}", connector.projectId(),
					mergeRequestIdentifier, e);
			tryPostOutcome(poster, mergeRequestIdentifier,
					new IAiReviewCommentAwarePoster.AiReviewOutcome.Failed(UNEXPECTED_ERROR_MESSAGE));
			return true;
		}
		// The comparison ignores case, so a note by the bot under a different capitalization of
		// its name is still dropped.
		if (botUsername.equalsIgnoreCase(noteAuthorUsername)) {
			LOGGER.warn("Ignoring slash command on MR {}: authored by Melnevo itself {}.", mergeRequestIdentifier,
					botUsername);
			return true;
		}
		return false;
	}

	/**
	 * Best-effort variant of {@link IAiReviewCommentAwarePoster#handleOutcome} that swallows
	 * {@link ServiceCallException} so the scheduler keeps progressing even if the poster can't reach the platform.
	 */
	private static void tryPostOutcome(IAiReviewCommentAwarePoster poster, MergeRequestIdentifier mergeRequestIdentifier,
			IAiReviewCommentAwarePoster.AiReviewOutcome outcome) {
		try {
			poster.handleOutcome(outcome);
		} catch (ServiceCallException e) {
			LOGGER.warn("Failed to report the agentic review outcome on MR {}: {}", mergeRequestIdentifier,
					e.getMessage(), e);
		}
	}

}
