package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Represents an individual finding (comment) from the AI Agent. It is the format used by the AI model and does not
 * match the full filled in data.
 */
@NullMarked
public record LlmAiReviewFinding(@JsonProperty String description, @JsonProperty String filePath,
                                 @JsonProperty int startLine, @JsonProperty int endLine,
                                 @JsonProperty EAiReviewFindingSeverity severity) {

	private static final Logger LOGGER = LogManager.getLogger();

	public LlmAiReviewFinding {
		// Severity is normalised first so the warning for a bad end line is logged with the
		// already validated fields.
		severity = reportedSeverity(severity, filePath, startLine);
		endLine = reportedEndLine(startLine, endLine, filePath);
	}

	/**
	 * A comment whose end line lies before its start line is reported on its start line alone instead of being
	 * discarded.
	 */
	private static int reportedEndLine(int startLine, int endLine, @Nullable String filePath) {
		// Equal start and end lines denote a single-line finding and pass unchanged.
		if (endLine >= startLine) {
			return endLine;
		}
		LOGGER.warn("The agentic review reported the comment in {}:{} as ending on line {}, before it starts. "
				+ "Reporting it on its start line alone.", filePath, startLine, endLine);
		return startLine;
	}

	private static EAiReviewFindingSeverity reportedSeverity(@Nullable EAiReviewFindingSeverity severity,
															 @Nullable String filePath, int startLine) {
		if (severity == null) {
			LOGGER.warn("The agentic review reported the comment in {}:{} without a severity we could read. "
					+ "Treating it as minor.", filePath, startLine);
		}
		// A null severity, e.g. one Jackson could not map to the enum, becomes MINOR so that no
		// finding is ever without a severity.
		return Objects.requireNonNullElse(severity, EAiReviewFindingSeverity.MINOR);
	}
}
