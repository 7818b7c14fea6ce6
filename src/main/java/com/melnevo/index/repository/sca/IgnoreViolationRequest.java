package com.melnevo.index.repository.sca;

import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.repository.sca.vulnerability_report.ESeverity;

/**
 * The filters of a rule that excludes composition violations (as requested by a user or read from the tool). A filter
 * that is null or empty matches every violation.
 *
 * @param accountIdentifier  the account of the tool the rule belongs to
 * @param flaggingType       how the matched violations are flagged, null for false positives
 * @param notes              the rationale of the rule
 * @param components         the components whose violations are excluded
 * @param build              the build (with empty version for all versions) whose violations are excluded
 * @param xrayIssueId        the vulnerability or issue whose violations are excluded
 * @param xrayWatchName      the watch whose violations are excluded
 * @param externalProjectKey the key of the project of the tool
 * @param maxSeverity        the highest severity of excluded violations
 */
@IndexValueClass(containedInBackup = true)
public record IgnoreViolationRequest(@JsonProperty("accountIdentifier") String accountIdentifier,
		@JsonProperty("flaggingType") @Nullable EFindingBlacklistType flaggingType,
		@JsonProperty("notes") String notes, @JsonProperty("components") List<NameWithVersion> components,
		@JsonProperty("build") @Nullable NameWithVersion build,
		@JsonProperty("xrayIssueId") @Nullable String xrayIssueId,
		@JsonProperty("xrayWatchName") @Nullable String xrayWatchName,
		@JsonProperty("externalProjectKey") String externalProjectKey,
		@JsonProperty("maxSeverity") ESeverity maxSeverity) implements Serializable {

	/** Canonical constructor; a missing maximum severity excludes violations of every severity. */
	@JsonCreator
	public IgnoreViolationRequest {
		if (maxSeverity == null) {
			maxSeverity = ESeverity.CRITICAL;
		}
		if (components == null) {
			components = List.of();
		}
	}

	/** Creates a request excluding violations of every severity. */
	public IgnoreViolationRequest(String accountIdentifier, @Nullable EFindingBlacklistType flaggingType,
			String notes, List<NameWithVersion> components, @Nullable NameWithVersion build,
			@Nullable String xrayIssueId, @Nullable String xrayWatchName, String externalProjectKey) {
		this(accountIdentifier, flaggingType, notes, components, build, xrayIssueId, xrayWatchName,
				externalProjectKey, ESeverity.CRITICAL);
	}
}
