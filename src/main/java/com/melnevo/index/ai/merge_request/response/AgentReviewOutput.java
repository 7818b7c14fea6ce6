package com.melnevo.index.ai.merge_request.response;

import org.jspecify.annotations.NullMarked;

/**
 * One review agent's (or strategy's) structurally-validated output.
 */
@NullMarked
public record AgentReviewOutput(String agentName, LlmAiReviewResponse response) {
}
