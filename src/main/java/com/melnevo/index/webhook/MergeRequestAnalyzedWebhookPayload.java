/*
 * Holds the data sent in a merge-request-analyzed webhook. Metadata, delta and test coverage may
 * each be null, and the project id is kept in its string form.
 */
package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestDeltaDto;
import com.melnevo.index.merge_request.UserResolvedMergeRequest;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;

import org.jspecify.annotations.Nullable;

public record MergeRequestAnalyzedWebhookPayload(

		@JsonProperty String projectId,
		@Nullable @JsonProperty UserResolvedMergeRequest metadata,
		@Nullable @JsonProperty MergeRequestDeltaDto delta,
		@Nullable @JsonProperty TestCoverageDeltaInfo testCoverage
) {
}
