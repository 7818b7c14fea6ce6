package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * The answer to a pre-commit (3.0) request: while the analysis of the uploaded changes runs, a token to poll with;
 * when it is done, the findings; if it failed, an error.
 */
@ExportToTypeScript
public class PreCommit3Result {

	/** The token to poll for the result with, while the analysis is pending. */
	@JsonProperty("token")
	private final @Nullable String token;

	/** The error, if the analysis failed. */
	@JsonProperty("error")
	private final @Nullable String error;

	/** The findings, once the analysis is done. */
	@JsonProperty("findings")
	private final @Nullable List<TrackedFinding> findings;

	/** Constructor. */
	@JsonCreator
	public PreCommit3Result(@JsonProperty("token") @Nullable String token, @JsonProperty("error") @Nullable String error,
			@JsonProperty("findings") @Nullable List<TrackedFinding> findings) {
		this.token = token;
		this.error = error;
		this.findings = findings;
	}

	/** Returns the token to poll for the result with. */
	public @Nullable String getToken() {
		return token;
	}

	/** Returns the error, if the analysis failed. */
	public @Nullable String getError() {
		return error;
	}

	/** Returns the findings, once the analysis is done. */
	public @Nullable List<TrackedFinding> getFindings() {
		return findings;
	}

	/** Whether the analysis failed. */
	@JsonIgnore
	public boolean hasError() {
		return error != null;
	}

	/** Whether the analysis is still running (and the result must be polled with the token). */
	@JsonIgnore
	public boolean isPending() {
		return !hasError() && findings == null && token != null;
	}

	/** Whether the analysis has ended, with findings or an error. */
	@JsonIgnore
	public boolean isFinished() {
		return !isPending();
	}

	/** Whether the analysis ended with findings. */
	@JsonIgnore
	public boolean isSuccessful() {
		return !hasError() && findings != null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (hasError()) {
			return "error: " + error;
		}
		if (isPending()) {
			return "pending: " + token;
		}
		return String.valueOf(findings == null ? 0 : findings.size()) + " findings";
	}

	/** The reasons why (part of) the uploaded changes were not analyzed. */
	@ExportToTypeScript
	public enum EPrecommit3ErrorType {

		/** Too many files were uploaded. */
		FILE_COUNT_LIMIT,

		/** A file is too large. */
		FILE_SIZE_LIMIT,

		/** No connector of the project can analyze the file. */
		NO_VALID_CONNECTOR,

		/** The user sent too many requests in too short a time. */
		USER_TIME_LIMIT
	}

	/** An error concerning (a file of) the uploaded changes. */
	@ExportToTypeScript
	public static class PreCommit3ErrorDetail {

		/** The kind of error. */
		@JsonProperty("type")
		public final EPrecommit3ErrorType type;

		/** The message for the user. */
		@JsonProperty("message")
		public final String message;

		/** The file the error concerns, or null if it concerns all files. */
		@JsonProperty("affectedUniformPath")
		public final @Nullable CodeUniformPath affectedUniformPath;

		/** Whether the error makes the result for the affected file(s) invalid (so they are not analyzed). */
		@JsonProperty("resultsInvalid")
		public final boolean resultsInvalid;

		/** Constructor. */
		@JsonCreator
		public PreCommit3ErrorDetail(@JsonProperty("type") EPrecommit3ErrorType type,
				@JsonProperty("message") String message,
				@JsonProperty("affectedUniformPath") @Nullable CodeUniformPath affectedUniformPath,
				@JsonProperty("resultsInvalid") boolean resultsInvalid) {
			this.type = type;
			this.message = message;
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/** Creates an error concerning the given file. */
		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType type, String message,
				CodeUniformPath affectedUniformPath, boolean resultsInvalid) {
			return new PreCommit3ErrorDetail(type, message, affectedUniformPath, resultsInvalid);
		}

		/** Creates an error concerning all files. */
		public static PreCommit3ErrorDetail createFileIndependentError(EPrecommit3ErrorType type, String message,
				boolean resultsInvalid) {
			return new PreCommit3ErrorDetail(type, message, null, resultsInvalid);
		}
	}
}
