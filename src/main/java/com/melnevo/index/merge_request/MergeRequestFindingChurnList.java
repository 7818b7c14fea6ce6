package com.melnevo.index.merge_request;

import java.io.Serial;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.melnevo.core.index.CommitAssociatedObjectBase;

/**
 * The finding churn of a merge request at its source commit: the added, changed-code and removed findings split into
 * those relevant for the vote and those excluded by the vote include/exclude patterns, plus the tolerated, false
 * positive and pending findings.
 */
@IndexValueClass
public class MergeRequestFindingChurnList extends CommitAssociatedObjectBase {

	@Serial
	private static final long serialVersionUID = 1L;

	private final List<TrackedFinding> addedFindings;

	private final List<TrackedFinding> findingsInChangedCode;

	private final List<TrackedFinding> removedFindings;

	private final List<TrackedFinding> excludedAddedFindings;

	private final List<TrackedFinding> excludedFindingsInChangedCode;

	private final List<TrackedFinding> excludedRemovedFindings;

	private final List<TrackedFinding> toleratedFindings;

	private final List<TrackedFinding> falsePositiveFindings;

	private final List<TrackedFinding> pendingFindings;

	private MergeRequestFindingChurnList(CommitDescriptor commit, FindingDeltaWithExclusions delta) {
		super(commit);
		addedFindings = List.copyOf(delta.getRelevantAddedFindings());
		findingsInChangedCode = List.copyOf(delta.getRelevantFindingsInChangedCode());
		removedFindings = List.copyOf(delta.getRelevantRemovedFindings());
		excludedAddedFindings = List.copyOf(delta.getExcludedAddedFindings());
		excludedFindingsInChangedCode = List.copyOf(delta.getExcludedFindingsInChangedCode());
		excludedRemovedFindings = List.copyOf(delta.getExcludedRemovedFindings());
		toleratedFindings = List.copyOf(delta.getToleratedFindings());
		falsePositiveFindings = List.copyOf(delta.getFalsePositiveFindings());
		pendingFindings = List.copyOf(delta.getPendingFindings());
	}

	/** Creates the churn list of the given categorized finding delta at the merge request's source commit. */
	public static MergeRequestFindingChurnList fromFindingDeltaWithExclusions(FindingDeltaWithExclusions delta,
			CommitDescriptor sourceCommit) {
		return new MergeRequestFindingChurnList(sourceCommit, delta);
	}

	/** Returns the added findings relevant for the vote. */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** Returns the findings in changed code relevant for the vote. */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Returns the removed findings relevant for the vote. */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** Returns the added findings in paths excluded from the vote. */
	public List<TrackedFinding> getExcludedAddedFindings() {
		return excludedAddedFindings;
	}

	/** Returns the findings in changed code in paths excluded from the vote. */
	public List<TrackedFinding> getExcludedFindingsInChangedCode() {
		return excludedFindingsInChangedCode;
	}

	/** Returns the removed findings in paths excluded from the vote. */
	public List<TrackedFinding> getExcludedRemovedFindings() {
		return excludedRemovedFindings;
	}

	/** Returns the tolerated findings. */
	public List<TrackedFinding> getToleratedFindings() {
		return toleratedFindings;
	}

	/** Returns the findings marked as false positives. */
	public List<TrackedFinding> getFalsePositiveFindings() {
		return falsePositiveFindings;
	}

	/** Returns the findings whose exclusion awaits approval. */
	public List<TrackedFinding> getPendingFindings() {
		return pendingFindings;
	}
}
