/*
 * Pairs a fixed finding id with a branch name that may be null, serialized through Jackson. The
 * branch can be changed later via setBranchName, and equals and hashCode use both fields. An
 * instance used as a hash key must therefore keep its branch while stored.
 */
package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A finding id with an optional branch for the finding.
 */
@IndexValueClass(containedInBackup = true)
public class FindingIdWithBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String findingId;

	@JsonProperty
	private @Nullable String branchName;

	@JsonCreator
	public FindingIdWithBranch(@JsonProperty String findingId,
							   @JsonProperty String branchName) {
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/**
	 * Copies both references, so the branch of the copy can be changed without affecting the
	 * source.
	 */
	public FindingIdWithBranch(FindingIdWithBranch findingIdWithBranch) {
		this.findingId = findingIdWithBranch.findingId;
		this.branchName = findingIdWithBranch.branchName;
	}

	public String getFindingId() {
		return findingId;
	}

	/**
	 * A null branch, accepted by the constructors and the setter, is returned as an empty
	 * Optional.
	 */
	public Optional<String> getBranchName() {
		return Optional.ofNullable(branchName);
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FindingIdWithBranch that = (FindingIdWithBranch) o;
		return Objects.equals(findingId, that.findingId) && Objects.equals(branchName, that.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(findingId, branchName);
	}
}
