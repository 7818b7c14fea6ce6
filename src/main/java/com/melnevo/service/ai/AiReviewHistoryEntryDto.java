package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;

import org.jspecify.annotations.NullMarked;

/**
 * One past run of the agentic review for a merge request.
 *
 * @param timestamp        When the run started.
 * @param findingCount     Number of findings reported by the run.
 * @param triggeredBy      Where the run was triggered from.
 * @param triggeredFromCcp Whether the run was triggered from the CCP.
 */
@NullMarked
@SuppressWarnings("unused")
public record AiReviewHistoryEntryDto(
		@JsonProperty long timestamp,
		@JsonProperty int findingCount,
		@JsonProperty String triggeredBy,
		@JsonProperty boolean triggeredFromCcp
) {

	/**
	 * Creates the DTO representing the given review history entry.
	 */
	public static AiReviewHistoryEntryDto fromEntry(AiMergeRequestReviewEntry entry) {
		// The finding count is taken from the stored response at conversion time, so the DTO
		// carries only the number and never the findings themselves.
		return new AiReviewHistoryEntryDto(
				entry.startTimestamp(),
				entry.response().findings().size(),
				entry.triggeredBy(),
				entry.triggeredFromCcp()
		);
	}
}
