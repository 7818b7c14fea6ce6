/*
 * Describes one AI review in a day's detail listing for JSON, with project, merge request,
 * optional title, triggering user, start, duration in milliseconds, optional cost and finding
 * rating counts.
 */
package com.melnevo.service.ai.review;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record AiReviewDayDetailsEntryDto(
		@JsonProperty String project,
		@JsonProperty MergeRequestIdentifier mergeRequest,
		@JsonProperty @Nullable String mergeRequestTitle,
		@JsonProperty UserInfo triggeredByUser,
		@JsonProperty long startTimestamp,
		@JsonProperty long durationMillis,
		@JsonProperty @Nullable Double cost,
		@JsonProperty AiReviewFindingCounts findingCounts
) {
}
