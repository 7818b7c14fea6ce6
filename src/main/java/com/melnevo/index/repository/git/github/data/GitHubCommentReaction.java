package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import org.jspecify.annotations.Nullable;

/** Represents an attempt to construct a reaction which appears as an emoji underneath a comment. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record GitHubCommentReaction(@JsonProperty("content") EReactionType reactionType, @JsonProperty @Nullable Long id) {

	@Override
	@JsonProperty("content")
	public EReactionType reactionType() {
		return reactionType;
	}

	@Override
	@JsonProperty
	public @Nullable Long id() {
		return id;
	}

	/** The string names of these reactions is a property that GitHub requires us to use. */
	public enum EReactionType {
		RECEIVED("eyes"),
		SUCCESS("+1"),
		FAILURE("-1");

		private final String jsonName;

		EReactionType(String jsonName) {
			this.jsonName = jsonName;
		}

		/**
		 * Used for both writing and reading, so unknown content strings fail deserialization.
		 */
		@JsonValue
		public String getJsonName() {
			return jsonName;
		}
	}

}
