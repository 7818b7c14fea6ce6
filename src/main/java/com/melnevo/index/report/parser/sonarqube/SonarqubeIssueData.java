package com.melnevo.index.report.parser.sonarqube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One entry of the "issues" array of a SonarQube issues report (JSON). Unknown properties are ignored.
 *
 * @param key                the key of the issue in SonarQube
 * @param rule               the key of the rule of the issue
 * @param component          the component key ("project:path/to/file")
 * @param line               the (1-based) line of the issue
 * @param textRange          the exact text range of the issue, if known
 * @param message            the message of the issue
 * @param severity           the severity (e.g. "MAJOR")
 * @param type               the type (e.g. "CODE_SMELL")
 * @param status             the status (e.g. "OPEN", "CLOSED")
 * @param issueStatus        the issue status (e.g. "FALSE_POSITIVE", "ACCEPTED")
 * @param effort             the effort to fix the issue
 * @param cleanCodeAttribute the clean code attribute of the issue
 * @param impacts            the impacts of the issue on software qualities
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SonarqubeIssueData(@Nullable String key, String rule, String component, int line,
		@Nullable TextRange textRange, String message, @Nullable String severity, @Nullable String type,
		@Nullable String status, @Nullable String issueStatus, @Nullable String effort,
		@Nullable String cleanCodeAttribute, @Nullable List<Impact> impacts) {

	/**
	 * The text range of an issue: 1-based lines and 0-based offsets within the lines.
	 *
	 * @param startLine   the first line
	 * @param endLine     the last line
	 * @param startOffset the offset in the first line
	 * @param endOffset   the offset in the last line
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record TextRange(int startLine, int endLine, int startOffset, int endOffset) {
	}

	/**
	 * The impact of an issue on a software quality.
	 *
	 * @param softwareQuality the affected quality (e.g. "MAINTAINABILITY")
	 * @param severity        the severity of the impact
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Impact(String softwareQuality, @Nullable String severity) {
	}
}
