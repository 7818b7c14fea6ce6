package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;

import org.jspecify.annotations.NullMarked;

/**
 * Handles the acknowledgment side for a CCP bot interaction — the signal that Melnevo received the human trigger
 * and, later, the outcome of the review.
 * <p>
 * The caller (see {@link AiReviewOrchestrator}):
 * <ol>
 *   <li>Calls {@link #postReceived()} on webhook receipt.</li>
 *   <li>Calls {@link #replaceWithOutcome(long, EOutcome)} once the final outcome is known.</li>
 * </ol>
 */
@NullMarked
public interface IAiReviewAcknowledger {

	/**
	 * Posts the "received, processing" signal.
	 *
	 * @return the id of the posted ack, passed to {@link #replaceWithOutcome(long, EOutcome)} after processing;
	 * opaque to the caller
	 * @throws ServiceCallException if the ack couldn't be posted
	 */
	long postReceived() throws ServiceCallException;

	/**
	 * Replaces the received-ack with the given outcome signal.
	 *
	 * @param ackReactionId the id returned by {@link #postReceived()}
	 * @param outcome       the outcome to signal: 👍 on success, ❌ on failure
	 */
	void replaceWithOutcome(long ackReactionId, EOutcome outcome) throws ServiceCallException;

	/**
	 * Outcome signal to post: 👍 on success, ❌ on failure.
	 */
	void postOutcome(EOutcome outcome) throws ServiceCallException;

	/** Simple enum to determine the type of outcome of the operation.*/
	enum EOutcome {SUCCESS, FAILURE }
}
