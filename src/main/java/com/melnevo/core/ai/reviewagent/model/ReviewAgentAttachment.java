package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Additional content given to the review agent besides the changes, under a heading of the given name (e.g. the
 * ticket of the merge request), configured by options.
 */
public record ReviewAgentAttachment(@JsonProperty("name") String name, @JsonProperty("type") EType type,
		@JsonProperty("options") @Nullable Map<String, String> options) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Returns the options (empty if none). */
	@Override
	public Map<String, String> options() {
		return options == null ? Map.of() : options;
	}

	/** The kinds of attachments. */
	public enum EType {

		/** Title and description (and optionally metadata) of the ticket linked to the merge request. */
		TICKET_ISSUE_INFO,

		/** Title and description of the merge request. */
		MERGE_REQUEST_INFO,

		/** The instruction files for AI agents in the repository (e.g. AGENTS.md). */
		AGENT_INSTRUCTION_FILES
	}
}
