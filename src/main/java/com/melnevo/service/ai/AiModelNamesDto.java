package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/** DTO for AI model names suggested when configuring model routing. */
@NullMarked
public record AiModelNamesDto(@JsonProperty List<String> chatModelNames,
							  @JsonProperty List<String> embeddingModelNames) {
}
