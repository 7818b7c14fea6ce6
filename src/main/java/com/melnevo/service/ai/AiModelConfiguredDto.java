/*
 * Record serialized to JSON that pairs an AI task with a flag telling whether a model is
 * configured for it.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.EAiTask;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiModelConfiguredDto(@JsonProperty boolean configured, @JsonProperty EAiTask task) {
}
