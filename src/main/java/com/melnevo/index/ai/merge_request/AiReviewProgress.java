package com.melnevo.index.ai.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The live progress of a running merge request review.
 *
 * @param agents
 *            One entry per agent run.
 * @param verifiedComments
 *            How many of the {@code commentsToVerify} generated findings have already been verified. Only meaningful
 *            in the {@link EReviewPhase#VERIFYING} phase.
 * @param phaseStartTimestamps
 *            The start timestamps (millis) of the phases that have already been entered.
 */
@IndexValueClass
public record AiReviewProgress(
		@JsonProperty EReviewPhase phase,
		@JsonProperty List<ReviewAgentProgress> agents,
		@JsonProperty int verifiedComments,
		@JsonProperty int commentsToVerify,
		@JsonProperty Map<EReviewPhase, Long> phaseStartTimestamps,
		@JsonProperty long lastUpdateTimestamp) implements Serializable {

	private static final long serialVersionUID = 1L;

	public AiReviewProgress {
		// Defensive copies make the snapshot immutable; List.copyOf and Map.copyOf throw on null
		// elements, keys or values.
		agents = List.copyOf(agents);
		// The tracker passes its live ConcurrentHashMap here, so the copy freezes the phase
		// timestamps at the time of the snapshot.
		phaseStartTimestamps = Map.copyOf(phaseStartTimestamps);
	}
}
