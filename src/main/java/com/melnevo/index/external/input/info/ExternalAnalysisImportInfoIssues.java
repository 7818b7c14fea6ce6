/*
 * Holds the issues imported for one uniform path, together with the connector ID kept by the base
 * class, and turns both into an issues result. No adjustment to file content applies, so the base
 * adjusted path ends in createAnalysisResult.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** External analysis import info representing issues */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoIssues
		extends ExternalAnalysisImportInfoIssuesBase<ExternalAnalysisImportInfoIssues, MelnevoIssue> {

	private static final long serialVersionUID = 1L;

	/** The list of issues. */
	@JsonProperty
	private final List<MelnevoIssue> issues;

	/**
	 * The issue list is stored by reference rather than copied, so changes the caller makes to it
	 * afterwards are seen here.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoIssues(@JsonProperty String uniformPath,
	                                        @JsonProperty List<MelnevoIssue> issues,
	                                        @JsonProperty String connectorId) {
		super(uniformPath, connectorId);
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(this.issues);
	}

	@Override
	public ExternalAnalysisResultIssues createAnalysisResult() {
		// The connector ID comes from the base class field and travels with the issues into the
		// result.
		return new ExternalAnalysisResultIssues(this.issues, this.connectorId);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.ISSUES;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Narrows the check to this exact class and adds the issue list. IssuesBase's equals
		// compares the connector ID and the common import fields.
		return o instanceof ExternalAnalysisImportInfoIssues that && super.equals(that) && Objects.equals(this.issues, that.issues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), issues);
	}
}
