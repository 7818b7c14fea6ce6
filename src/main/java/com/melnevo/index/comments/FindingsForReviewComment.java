package com.melnevo.index.comments;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * The findings of a finding cluster that one review comment is about: the findings selected for review and the other
 * findings of the cluster, which are shown as related findings.
 */
public class FindingsForReviewComment {

	private final FindingCluster.EFindingClusterType findingClusterType;

	private final List<TrackedFinding> selectedFindings;

	private final List<TrackedFinding> relatedFindings;

	/** Constructor. */
	public FindingsForReviewComment(FindingCluster.EFindingClusterType findingClusterType,
			List<TrackedFinding> selectedFindings, List<TrackedFinding> relatedFindings) {
		this.findingClusterType = findingClusterType;
		this.selectedFindings = selectedFindings;
		this.relatedFindings = relatedFindings;
	}

	/** Returns the kind of the cluster. */
	public FindingCluster.EFindingClusterType getFindingClusterType() {
		return findingClusterType;
	}

	/** Returns the findings selected for review. */
	public List<TrackedFinding> getSelectedFindings() {
		return selectedFindings;
	}

	/** Returns the other findings of the cluster. */
	public List<TrackedFinding> getRelatedFindings() {
		return relatedFindings;
	}
}
