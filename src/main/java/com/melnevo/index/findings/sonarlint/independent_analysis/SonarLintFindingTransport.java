package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * DTO that represents a SonarLint finding output by the triggered SonarLint analysis service.
 */
public record SonarLintFindingTransport(@JsonProperty String message, @JsonProperty String ruleKey,
										@JsonProperty @Nullable Integer startLine,
										@JsonProperty @Nullable Integer startLineOffset,
										@JsonProperty @Nullable Integer endLine,
										@JsonProperty @Nullable Integer endLineOffset) implements Serializable {
	@Serial
	private static final long serialVersionUID = 1L;

	/** Converts a {@link SonarLintFinding} into a {@link SonarLintFindingTransport}. */
	public static SonarLintFindingTransport fromFinding(SonarLintFinding finding) {
		// Position fields pass through unchanged, so a finding without a location keeps null
		// positions in both directions.
		return new SonarLintFindingTransport(finding.getMessage(), finding.getRuleKey(), finding.getStartLine(),
				finding.getStartLineOffset(), finding.getEndLine(), finding.getEndLineOffset());
	}

	/** Converts this {@link SonarLintFindingTransport} into a {@link SonarLintFinding}. */
	public SonarLintFinding asFinding() {
		// The inverse of fromFinding; a round trip keeps message, rule key and all four position
		// fields.
		return new SonarLintFinding(message, ruleKey, startLine, startLineOffset, endLine, endLineOffset);
	}
}
