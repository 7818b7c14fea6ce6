package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Represents the full response from the AI Agent. It is the format used by the AI model and does not match the full
 * filled in data.
 */
@NullMarked
public record LlmAiReviewResponse(@JsonProperty List<LlmAiReviewFinding> findings,
								  @JsonProperty @Nullable String summaryComment) {

	private static final Logger LOGGER = LogManager.getLogger();

	public LlmAiReviewResponse {
		findings = reportedFindings(findings);
	}

	/**
	 * A response without a comment list at all is treated as a review without findings.
	 */
	private static List<LlmAiReviewFinding> reportedFindings(@Nullable List<LlmAiReviewFinding> findings) {
		if (findings == null) {
			LOGGER.warn("The agentic review response contained no comment list at all. Treating it as a review "
					+ "without findings.");
		}
		// After construction findings is never null, so callers can iterate without checking;
		// summaryComment may still be null.
		return CollectionUtils.emptyIfNull(findings);
	}
}
