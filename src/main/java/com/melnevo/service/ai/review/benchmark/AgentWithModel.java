package com.melnevo.service.ai.review.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

/**
 * One comparison combination: an agent execution option identified by its agent id and model name.
 */
@NullMarked
public record AgentWithModel(@JsonProperty String agentId, @JsonProperty String modelName) {
}
