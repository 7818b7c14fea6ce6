package com.melnevo.index.ai.merge_request;

import java.io.Serial;
import java.io.Serializable;
import java.time.Duration;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The outcome of the last AI review of a merge request.
 *
 * @param lastReviewStartTimestamp when the last review started (millis)
 * @param state                    the state the last review was in when it was recorded
 */
@IndexValueClass(containedInBackup = true)
public record MergeRequestAiReviewState(@JsonProperty long lastReviewStartTimestamp,
		@JsonProperty EAiReviewState state) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** A review reported as running for longer than this is taken to have died, e.g. with a server restart. */
	private static final Duration MAX_REVIEW_DURATION = Duration.ofHours(24);

	/** Returns the state of the review at the given time: a review running for too long counts as failed. */
	public EAiReviewState stateAt(long timestamp) {
		if (state == EAiReviewState.RUNNING && timestamp - lastReviewStartTimestamp > MAX_REVIEW_DURATION.toMillis()) {
			return EAiReviewState.FAILED;
		}
		return state;
	}
}
