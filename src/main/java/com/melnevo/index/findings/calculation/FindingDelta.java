package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Groups the resulting sets of added, changed and removed findings that a calculation yields.
 */
public class FindingDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final List<TrackedFinding> addedFindings;

	@JsonProperty
	private final List<TrackedFinding> findingsInChangedCode;

	@JsonProperty
	private final List<TrackedFinding> removedFindings;

	public static FindingDelta create(Collection<TrackedFinding> addedFindings,
			Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings) {
		return new FindingDelta(addedFindings, findingsInChangedCode, removedFindings);
	}

	@JsonCreator
	public FindingDelta(@JsonProperty Collection<TrackedFinding> addedFindings,
			@JsonProperty Collection<TrackedFinding> findingsInChangedCode,
			@JsonProperty Collection<TrackedFinding> removedFindings) {
		// Copies the inputs so later changes to the caller's collections do not alter the delta;
		// null collections are not accepted.
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
	}

	/**
	 * Returns the internal mutable list; changes by the caller alter this delta.
	 */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/**
	 * @return the number of newly introduced findings
	 */
	public int getNumberOfAddedFindings() {
		return addedFindings.size();
	}

	/**
	 * @return the number of findings in changed code
	 */
	public int getNumberOfFindingsInChangedCode() {
		return findingsInChangedCode.size();
	}

	/**
	 * @return the number of removed findings
	 */
	public int getNumberOfRemovedFindings() {
		return removedFindings.size();
	}

	/**
	 * @return all findings that were added, changed or removed
	 */
	public Set<TrackedFinding> getAllFindings() {
		// Returns a set, so a finding present in more than one category is counted once here,
		// unlike in the three size getters.
		return CollectionUtils.unionSet(addedFindings, findingsInChangedCode, removedFindings);
	}
}
