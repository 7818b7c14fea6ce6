/*
 * Wraps the list of per-day review summaries returned as statistics.
 */
package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiReviewStatisticsDto(
		@JsonProperty List<AiReviewDayEntryDto> days
) {
}
