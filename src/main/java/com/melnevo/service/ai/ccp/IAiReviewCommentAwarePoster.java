package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import org.jspecify.annotations.NullMarked;

/**
 * A comment-aware variant of {@link IAiReviewPoster} for reviews triggered by a user comment on the code
 * collaboration platform, e.g. a {@code /melnevo review} comment.
 */
@NullMarked
public non-sealed interface IAiReviewCommentAwarePoster extends IAiReviewPoster {

	/**
	 * Returns the platform-specific poster-state which is shared among the different handle-methods.
	 */
	IAiReviewPosterState getState();

	/**
	 * Handles triggering comment received, e.g. acknowledging it with a reaction.
	 */
	void handleTriggeringCommentReceived() throws ServiceCallException;

	/**
	 * Handles scheduling outcome, e.g. posting a one shot comment.
	 */
	void handleSchedulingOutcome(MergeRequestAiReviewService.AiReviewSchedulingOutcome outcome) throws ServiceCallException;

	/**
	 * Posting the result can be based on successful, or failed review.
	 */
	IAiReviewPoster.PostedArtifacts handleOutcome(AiReviewOutcome result) throws ServiceCallException;

	/**
	 * One-shot messages which can be posted in specific cases.
	 */
	void postOneShotComment(EOneShotComment event) throws ServiceCallException;

	/**
	 * Possible outcomes of an agentic review run.
	 */
	sealed interface AiReviewOutcome permits AiReviewOutcome.Success, AiReviewOutcome.Failed {

		/**
		 * reviewedRevision is the revision the response was produced for, so artifacts are posted
		 * against the reviewed code rather than the current head.
		 */
		record Success(AiReviewResponse response, String reviewedRevision) implements AiReviewOutcome {
		}

		/**
		 * A failed run carries only a message, which the poster can show in place of a review.
		 */
		record Failed(String message) implements AiReviewOutcome {
		}
	}

	/**
	 * One-shot comments without progress recorded.
	 */
	enum EOneShotComment {
		/**
		 * Each constant pairs a dedup marker with its body. The marker lets a poster detect an
		 * earlier copy and avoid posting the same notice again on a repeated trigger.
		 */
		FEATURE_DISABLED(
				"melnevo-ai-review-disabled",
				"""
				## Melnevo Agentic Review

				I received a `/melnevo review` request, but agentic reviews aren't enabled for this repository. \
				Ask your Melnevo administrator to enable the option on the project's connector to use this command."""
		);

		/**
		 * Marker used to recognise already posted copies of this comment.
		 */
		private final String dedupMarkerToken;

		private final String body;

		/**
		 * Markers should stay unique across constants so that one comment is never mistaken for
		 * another's copy.
		 */
		EOneShotComment(String dedupMarkerToken, String body) {
			this.dedupMarkerToken = dedupMarkerToken;
			this.body = body;
		}

		public String dedupMarkerToken() {
			return dedupMarkerToken;
		}

		public String body() {
			return body;
		}
	}
}
