package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The count of {@link FindingChurnList}'s entries.
 */
@IndexValueClass
public class FindingChurnCount extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The number of added findings */
	@JsonProperty
	private final int addedFindings;

	/** The number of findings added in the branch */
	@JsonProperty
	private final int findingsAddedInBranch;

	/** The number of (old) findings that are now located in code that was changed in this commit */
	@JsonProperty
	private final int findingsInChangedCode;

	/** The number of removed findings */
	@JsonProperty
	private final int removedFindings;

	/** The number of findings removed in the branch */
	@JsonProperty
	private final int findingsRemovedInBranch;


	/**
	 * Used for JSON reading, so each count is taken as given and not checked against a churn list.
	 */
	@JsonCreator
	public FindingChurnCount(@JsonProperty CommitDescriptor commit, @JsonProperty int addedFindings,
							 @JsonProperty int findingsAddedInBranch, @JsonProperty int findingsInChangedCode,
							 @JsonProperty int removedFindings, @JsonProperty int findingsRemovedInBranch) {
		super(commit);
		this.addedFindings = addedFindings;
		this.findingsAddedInBranch = findingsAddedInBranch;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.findingsRemovedInBranch = findingsRemovedInBranch;
	}

	/**
	 * Stores only the sizes of the churn list's five groups, not the findings themselves.
	 */
	public FindingChurnCount(FindingChurnList churns) {
		super(churns.getCommit());
		addedFindings = churns.getAddedFindings().size();
		findingsAddedInBranch = churns.getFindingsAddedInBranch().size();
		findingsInChangedCode = churns.getFindingsInChangedCode().size();
		removedFindings = churns.getRemovedFindings().size();
		findingsRemovedInBranch = churns.getFindingsRemovedInBranch().size();
	}

	public int getAddedFindings() {
		return addedFindings;
	}

	public int getFindingsAddedInBranch() {
		return findingsAddedInBranch;
	}

	public int getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	public int getRemovedFindings() {
		return removedFindings;
	}

	public int getFindingsRemovedInBranch() {
		return findingsRemovedInBranch;
	}

	/** Returns whether any findings churned in this commit */
	public boolean hasFindingsChurn() {
		// All five counts are summed, so a finding that only lies in changed code still counts as
		// churn; with all counts zero the result is false.
		return addedFindings + findingsAddedInBranch + findingsInChangedCode + removedFindings
				+ findingsRemovedInBranch > 0;
	}

	@Override
	public String toString() {
		// Writes the five counts in field order, followed by the commit timestamp.
		return addedFindings + " added, " + findingsAddedInBranch + " added in branch, "
				+ findingsInChangedCode + " in changed code, " + removedFindings + " removed, "
				+ findingsRemovedInBranch + " removed in branch @ " + getTimestamp();
	}

}
