/*
 * An ignore rule is an immutable record that decides whether a composition violation is excluded,
 * and also carries its link to an Xray rule and its approval state. matches() combines four checks
 * against the rule's ignoreFilters: component, build, vulnerability id and severity. An empty or
 * absent filter part accepts anything. with and withXrayRuleId return copies with one field
 * replaced, because record fields cannot be reassigned. The Jackson-annotated accessors let the
 * record be read and written as JSON.
 */
package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.repository.sca.vulnerability_report.ESeverity;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass(containedInBackup = true)
public record IgnoreViolationRule(@JsonProperty @Nullable String tsCreatorUser, @JsonProperty String id,
								  @JsonProperty String created, @JsonProperty String notes,
								  @JsonProperty @Nullable String expires_at,
								  @JsonProperty IgnoreViolationRequest ignoreFilters,
								  @JsonProperty @Nullable String xrayRuleId,
								  @JsonProperty @Nullable String xrayProjectKey,
								  @JsonProperty String tsAccountIdentifier,
								  @JsonProperty @Nullable IgnoreRuleApprovalState approvalState)
		implements Serializable {

	/**
	 * Returns a copy with only the approval state replaced; every other field, including both Xray
	 * ids, is carried over.
	 */
	public IgnoreViolationRule with(IgnoreRuleApprovalState approvalState) {
		return new IgnoreViolationRule(tsCreatorUser, id, created, notes, expires_at, ignoreFilters, xrayRuleId,
				xrayProjectKey, tsAccountIdentifier, approvalState);
	}

	/**
	 * Returns a copy linked to the given Xray rule id; with a non-null id, isImportedFromXray then
	 * returns true.
	 */
	public IgnoreViolationRule withXrayRuleId(String xrayRuleId) {
		return new IgnoreViolationRule(tsCreatorUser, id, created, notes, expires_at, ignoreFilters, xrayRuleId,
				xrayProjectKey, tsAccountIdentifier, approvalState);
	}

	/**
	 * Evaluated left to right with short-circuiting, so a component mismatch skips the build, id
	 * and severity checks; all four must pass for the violation to be ignored.
	 */
	public boolean matches(CompositionViolation violation) {
		return matchesComponent(violation.getComponents()) && matchesBuild(violation.getBuild()) && matchesVulnerabilityId(
				violation.getVulnerabilityId()) && matchesSeverity(violation.severity);
	}

	private boolean matchesSeverity(String severity) {
		// The filter's severity is an upper bound on rank: with a filter rank of 3, a violation of
		// rank 3 matches and one of rank 4 does not.
		return ESeverity.fromLabel(severity).getRank() <= this.ignoreFilters.maxSeverity().getRank();
	}

	private boolean matchesVulnerabilityId(String vulnerabilityId) {
		// An empty issue id in the filter places no restriction on the vulnerability id.
		if (StringUtils.isEmpty(this.ignoreFilters.xrayIssueId())) {
			return true;
		}
		return vulnerabilityId.equals(this.ignoreFilters.xrayIssueId());
	}

	private boolean matchesComponent(List<BuildComponent> components) {
		// With no listed components the rule accepts any violation, including one that has no
		// components at all.
		if (this.ignoreFilters.components().isEmpty()) {
			return true;
		}
		// A single hit is enough: the check passes if any of the violation's components matches
		// any ignored component.
		return components.stream().anyMatch(component -> this.ignoreFilters.components().stream()
				.anyMatch(ignoredComponent -> matchesComponent(ignoredComponent, component)));
	}

	private static boolean matchesComponent(NameWithVersion ignoredComponent, BuildComponent component) {
		// The ignored name may equal either the component's name or its component id, so a rule
		// written against the id still matches a component whose plain name differs.
		if (!ignoredComponent.name().equals(component.name()) && !ignoredComponent.name()
				.equals(component.componentId())) {
			return false;
		}
		// An empty version acts as a wildcard; otherwise the versions must be exactly equal
		// strings.
		return StringUtils.isEmpty(ignoredComponent.version()) || ignoredComponent.version().equals(component.version());
	}

	/**
	 * Checks whether the given build name makes it possible for this rule to match a violation.
	 */
	public boolean canMatchBuildName(String buildName) {
		// A rule without a build filter can match any build; because this checks only the name,
		// callers can rule out builds before any version is compared.
		return this.ignoreFilters.build() == null || buildName.equals(this.ignoreFilters.build().name());
	}

	private boolean matchesBuild(NameWithVersion build) {
		if (this.ignoreFilters.build() == null) {
			return true;
		}
		// Both name and version must fit; an empty filter version accepts every version of the
		// named build.
		return canMatchBuildName(build.name()) && (StringUtils.isEmpty(ignoreFilters().build().version()) || this.ignoreFilters().build().version()
				.equals(build.version()));
	}

	public boolean isImportedFromXray() {
		// Any rule that carries an Xray rule id is treated as imported from Xray.
		return this.xrayRuleId != null;
	}

	public boolean isPendingApproval() {
		// A null approval state counts as neither pending nor approved.
		return approvalState() != null && approvalState().state() == FindingBlacklistEvent.EExtendedBlacklistChangeType.PENDING_EXCLUSION;
	}

	public boolean isApproved() {
		return approvalState() != null && approvalState().state() == FindingBlacklistEvent.EExtendedBlacklistChangeType.APPROVAL;
	}

	@JsonProperty
	public @Nullable String tsCreatorUser() {
		return tsCreatorUser;
	}

	@JsonProperty
	public String id() {
		return id;
	}

	@JsonProperty
	public String created() {
		return created;
	}

	@JsonProperty
	public String notes() {
		return notes;
	}

	@JsonProperty
	public @Nullable String expires_at() {
		return expires_at;
	}

	@JsonProperty
	public IgnoreViolationRequest ignoreFilters() {
		return ignoreFilters;
	}

	@JsonProperty
	public @Nullable String xrayRuleId() {
		return xrayRuleId;
	}

	@JsonProperty
	public @Nullable String xrayProjectKey() {
		return xrayProjectKey;
	}

	@JsonProperty
	public String tsAccountIdentifier() {
		return tsAccountIdentifier;
	}

	@JsonProperty
	public @Nullable IgnoreRuleApprovalState approvalState() {
		return approvalState;
	}
}
