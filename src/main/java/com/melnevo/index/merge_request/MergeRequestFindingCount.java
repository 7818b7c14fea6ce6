package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The numbers of findings of the categories a merge request's finding delta is split into.
 *
 * @param addedFindings          findings added by the merge request
 * @param findingsInChangedCode  findings in code the merge request changed
 * @param removedFindings        findings the merge request removed
 * @param toleratedFindings      added findings that are tolerated
 * @param falsePositiveFindings  added findings that are marked as false positives
 * @param pendingFindings        added findings whose tolerance or false positive flag awaits approval
 */
@IndexValueClass
public record MergeRequestFindingCount(@JsonProperty int addedFindings, @JsonProperty int findingsInChangedCode,
		@JsonProperty int removedFindings, @JsonProperty int toleratedFindings,
		@JsonProperty int falsePositiveFindings, @JsonProperty int pendingFindings) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
