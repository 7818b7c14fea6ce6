package com.melnevo.core.ai.pricing;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The tokens a request to an AI model used: input tokens (without those written to or read from the provider's prompt
 * cache), output tokens, and the cached input tokens.
 */
@IndexValueClass(containedInBackup = true)
public record TokenUsage(@JsonProperty long inputTokens, @JsonProperty long outputTokens,
		@JsonProperty long inputTokensWrittenToCache, @JsonProperty long inputTokensReadFromCache)
		implements Serializable {

	private static final long serialVersionUID = 1L;

	/** No tokens. */
	public static final TokenUsage ZERO = new TokenUsage(0, 0, 0, 0);

	/** Returns the sum of this and the other usage. */
	public TokenUsage add(TokenUsage other) {
		return new TokenUsage(inputTokens + other.inputTokens, outputTokens + other.outputTokens,
				inputTokensWrittenToCache + other.inputTokensWrittenToCache,
				inputTokensReadFromCache + other.inputTokensReadFromCache);
	}

	/** Returns all input tokens (including cached ones). */
	public long totalInputTokens() {
		return inputTokens + inputTokensWrittenToCache + inputTokensReadFromCache;
	}
}
