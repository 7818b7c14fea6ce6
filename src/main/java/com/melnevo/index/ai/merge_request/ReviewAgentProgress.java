package com.melnevo.index.ai.merge_request;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The progress of one review agent run.
 *
 * @param agentName       the name of the run
 * @param status          the state of the run
 * @param activity        what the agent does right now, if known
 * @param llmRequestsUsed the model requests used so far
 * @param maxLlmRequests  the model requests the run may use
 * @param startTimestamp  when the run started (millis), 0 before it started
 * @param endTimestamp    when the run ended (millis), {@code null} while it runs
 * @param events          the history of the run, oldest first
 */
@IndexValueClass
public record ReviewAgentProgress(@JsonProperty String agentName, @JsonProperty EAgentStatus status,
		@JsonProperty @Nullable String activity, @JsonProperty int llmRequestsUsed, @JsonProperty int maxLlmRequests,
		@JsonProperty long startTimestamp, @JsonProperty @Nullable Long endTimestamp,
		@JsonProperty List<ReviewAgentEvent> events) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Copies the events, so that the snapshot does not change with the run's live event list. */
	public ReviewAgentProgress {
		events = List.copyOf(events);
	}
}
