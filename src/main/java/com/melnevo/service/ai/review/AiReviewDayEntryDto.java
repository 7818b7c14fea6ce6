/*
 * Summarizes one day for JSON: its date string, review count and finding rating counts.
 */
package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiReviewDayEntryDto(
		@JsonProperty String date,
		@JsonProperty long reviewCount,
		@JsonProperty AiReviewFindingCounts findingCounts
) {
}
