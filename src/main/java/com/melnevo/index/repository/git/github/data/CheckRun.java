package com.melnevo.index.repository.git.github.data;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.melnevo.index.repository.git.github.ECheckRunType;

/**
 * A check run of GitHub's checks API. The JSON uses GitHub's snake_case names; fields that are null are omitted, so
 * the same type serves creating and updating check runs.
 */
@IndexValueClass
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record CheckRun(@JsonProperty("id") @Nullable Long id, @JsonProperty("name") String name,
		@JsonProperty("head_sha") String headSha, @JsonProperty("details_url") @Nullable String detailsUrl,
		@JsonProperty("status") Status status, @JsonProperty("conclusion") @Nullable Conclusion conclusion,
		@JsonProperty("started_at") @Nullable String startedAt,
		@JsonProperty("completed_at") @Nullable String completedAt, @JsonProperty("output") @Nullable Output output,
		@JsonProperty("pull_requests") CheckRunPullRequest @Nullable [] pullRequests) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The format of the timestamps. */
	public static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/** Returns a builder initialized with the data of the given check run. */
	public static CheckRunBuilder builder(CheckRun checkRun) {
		return new CheckRunBuilder(checkRun);
	}

	/** Returns a builder for a new check run of the given type on the revision. */
	public static CheckRunBuilder builder(ECheckRunType type, String contextIdentifier, String revision,
			@Nullable String detailsUrl) {
		return new CheckRunBuilder(revision, type).withContextIdentifier(contextIdentifier)
				.withDetailsUrl(CheckRunBuilder.toUri(detailsUrl));
	}

	/** Returns whether the check run is for the given revision. */
	public boolean isOn(String revision) {
		return headSha.equals(revision);
	}

	/** The status of a check run. */
	public enum Status {
		/** Waiting to start. */
		QUEUED,
		/** Running. */
		IN_PROGRESS,
		/** Finished, with a conclusion. */
		COMPLETED;

		/** Returns the name used in the API. */
		@JsonValue
		public String toJson() {
			return name().toLowerCase();
		}
	}

	/** The conclusion of a completed check run. */
	public enum Conclusion {
		/** The check succeeded. */
		SUCCESS,
		/** The check failed. */
		FAILURE,
		/** The check neither succeeded nor failed. */
		NEUTRAL,
		/** The check was cancelled. */
		CANCELLED,
		/** The check was skipped. */
		SKIPPED,
		/** The check ran too long. */
		TIMED_OUT,
		/** The check requires the user to act. */
		ACTION_REQUIRED,
		/** The check was outdated by a newer one. */
		STALE;

		/** Returns the name used in the API. */
		@JsonValue
		public String toJson() {
			return name().toLowerCase();
		}
	}

	/** The output shown for a check run. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Output(@JsonProperty("title") String title, @JsonProperty("summary") String summary,
			@JsonProperty("text") @Nullable String text,
			@JsonProperty("annotations") CheckRunAnnotation @Nullable [] annotations) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	/** An annotation of a line range of a file. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record CheckRunAnnotation(@JsonProperty("path") String path, @JsonProperty("start_line") int startLine,
			@JsonProperty("end_line") int endLine, @JsonProperty("annotation_level") Level level,
			@JsonProperty("message") String message) implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The severity of an annotation. */
		public enum Level {
			/** An informational note. */
			NOTICE,
			/** A warning. */
			WARNING,
			/** A failure. */
			FAILURE;

			/** Returns the name used in the API. */
			@JsonValue
			public String toJson() {
				return name().toLowerCase();
			}
		}
	}
}
