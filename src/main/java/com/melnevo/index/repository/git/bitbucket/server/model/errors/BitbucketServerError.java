/*
 * Jackson model of a Bitbucket Server error body that keeps only the exception name and any
 * reviewer errors; unknown JSON fields are skipped at both levels instead of failing
 * deserialization.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.errors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public record BitbucketServerError(@JsonProperty("exceptionName") @Nullable String exceptionName,
								   @JsonProperty("reviewerErrors") List<BitbucketServerError.ReviewerError> reviewerErrors) {

	@JsonCreator
	public BitbucketServerError {
		// A missing reviewerErrors field arrives as null and becomes an immutable empty list, so
		// callers can iterate without a null check.
		reviewerErrors = Objects.requireNonNullElse(reviewerErrors, List.of());
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public record ReviewerError(@JsonProperty("context") @Nullable String context,
								@JsonProperty("message") @Nullable String message) {

		@JsonCreator
		public ReviewerError {
		}

	}
}
