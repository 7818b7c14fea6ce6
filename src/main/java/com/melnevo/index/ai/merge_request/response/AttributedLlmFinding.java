package com.melnevo.index.ai.merge_request.response;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * A validated finding together with the review agents that produced it, so agent provenance survives
 * consolidation.
 */
@NullMarked
public record AttributedLlmFinding(LlmAiReviewFinding finding, List<String> agentNames) {
}
