package com.melnevo.index.ai.merge_request;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An event in the history of a review agent run.
 *
 * @param timestamp when the event happened (millis)
 * @param type      the kind of event
 * @param text      what happened, e.g. the tool call or the thought; {@code null} if there is nothing to say
 * @param turn      the number of the model request the event belongs to
 */
@IndexValueClass
public record ReviewAgentEvent(@JsonProperty long timestamp, @JsonProperty EReviewAgentEventType type,
		@JsonProperty @Nullable String text, @JsonProperty int turn) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
