package com.melnevo.index.report.parser.fortify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jspecify.annotations.Nullable;

/**
 * The "data" object of one issue in a Fortify report (JSON). Unknown properties are ignored.
 *
 * @param id                   the ID of the issue in Fortify
 * @param issueInstanceId      the instance ID of the issue
 * @param projectVersionId     the ID of the project version the issue belongs to
 * @param issueName            the name of the issue type
 * @param kingdom              the kingdom (category) of the issue type
 * @param fullFileName         the path of the file of the issue
 * @param lineNumber           the line of the issue
 * @param friority             the Fortify priority ("Critical", "High", "Medium", "Low")
 * @param severity             the severity
 * @param impact               the impact
 * @param likelihood           the likelihood
 * @param confidence           the confidence
 * @param brief                the abstract of the issue type's description
 * @param detail               the details of this issue
 * @param tips                 the tips of the issue type's description
 * @param references           the references of the issue type's description
 * @param isMarkedAsNotAnIssue whether the issue was marked as "not an issue" in Fortify
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record FortifyIssueData(@Nullable String id, @Nullable String issueInstanceId,
		@Nullable String projectVersionId, String issueName, String kingdom, String fullFileName, int lineNumber,
		@Nullable String friority, @Nullable String severity, @Nullable String impact, @Nullable String likelihood,
		@Nullable String confidence, @Nullable String brief, @Nullable String detail, @Nullable String tips,
		@Nullable String references, boolean isMarkedAsNotAnIssue) {
}
