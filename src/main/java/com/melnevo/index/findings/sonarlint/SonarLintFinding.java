package com.melnevo.index.findings.sonarlint;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A finding SonarLint reported for a file, with its text range as SonarLint gives it: 1-based lines and 0-based
 * offsets (columns) within these lines. Findings on a whole file have no range.
 */
@IndexValueClass
public class SonarLintFinding implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The category of SonarLint findings (and name of their findings partition). */
	public static final String FINDING_CATEGORY = "sonarlint";

	@JsonProperty
	private final String message;

	@JsonProperty
	private final String ruleKey;

	@JsonProperty
	private final @Nullable Integer startLine;

	@JsonProperty
	private final @Nullable Integer startLineOffset;

	@JsonProperty
	private final @Nullable Integer endLine;

	@JsonProperty
	private final @Nullable Integer endLineOffset;

	@JsonCreator
	public SonarLintFinding(@JsonProperty("message") String message, @JsonProperty("ruleKey") String ruleKey,
			@JsonProperty("startLine") @Nullable Integer startLine,
			@JsonProperty("startLineOffset") @Nullable Integer startLineOffset,
			@JsonProperty("endLine") @Nullable Integer endLine,
			@JsonProperty("endLineOffset") @Nullable Integer endLineOffset) {
		this.message = message;
		this.ruleKey = ruleKey;
		this.startLine = startLine;
		this.startLineOffset = startLineOffset;
		this.endLine = endLine;
		this.endLineOffset = endLineOffset;
	}

	/** Creates the finding for an issue SonarLint reported. */
	public static SonarLintFinding fromIssue(Issue issue) {
		return new SonarLintFinding(issue.getMessage(), issue.getRuleKey(), issue.getStartLine(),
				issue.getStartLineOffset(), issue.getEndLine(), issue.getEndLineOffset());
	}

	public String getMessage() {
		return message;
	}

	/** Returns the key of the rule, e.g. "java:S100", which is also the id of the check in Melnevo. */
	public String getRuleKey() {
		return ruleKey;
	}

	public @Nullable Integer getStartLine() {
		return startLine;
	}

	public @Nullable Integer getStartLineOffset() {
		return startLineOffset;
	}

	public @Nullable Integer getEndLine() {
		return endLine;
	}

	public @Nullable Integer getEndLineOffset() {
		return endLineOffset;
	}

	/**
	 * Converts this into a finding of the file with the given content (converter). Findings without lines or with
	 * lines outside the content are located at the whole file.
	 */
	public IndexFinding toIndexFinding(String uniformPath, LineOffsetConverter converter, int contentLength) {
		ElementLocation location = new ElementLocation(uniformPath);
		if (startLine != null && startLine >= 1 && startLine <= converter.getLineCount()) {
			int lastLine = endLine == null ? startLine : Math.min(Math.max(endLine, startLine), converter.getLineCount());
			int startOffset = converter.getOffset(startLine) + (startLineOffset == null ? 0 : startLineOffset);
			int endOffset;
			if (endLineOffset == null) {
				endOffset = converter.getOffset(lastLine + 1) - 1;
			} else {
				endOffset = converter.getOffset(lastLine) + endLineOffset - 1;
			}
			startOffset = Math.min(Math.max(0, startOffset), Math.max(0, contentLength - 1));
			endOffset = Math.min(Math.max(startOffset, endOffset), Math.max(0, contentLength - 1));
			location = new TextRegionLocation(uniformPath, startOffset, endOffset, startLine, lastLine);
		}
		return new IndexFinding(ruleKey, FINDING_CATEGORY, message, location);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SonarLintFinding that)) {
			return false;
		}
		return message.equals(that.message) && ruleKey.equals(that.ruleKey) && Objects.equals(startLine, that.startLine)
				&& Objects.equals(startLineOffset, that.startLineOffset) && Objects.equals(endLine, that.endLine)
				&& Objects.equals(endLineOffset, that.endLineOffset);
	}

	@Override
	public int hashCode() {
		return Objects.hash(message, ruleKey, startLine, startLineOffset, endLine, endLineOffset);
	}

	@Override
	public String toString() {
		return ruleKey + "@" + startLine + ":" + startLineOffset + "-" + endLine + ":" + endLineOffset + ": " + message;
	}
}
