package com.melnevo.index.merge_request;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * The {@link MergeRequestFindingChurnList} as the frontend reads it. Every finding list is limited to a maximum size,
 * while the counts always give the full sizes.
 */
public class MergeRequestFindingChurnListDto implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private final int maxSize;

	private final CommitDescriptor commit;

	private final List<TrackedFinding> addedFindings;

	private final List<TrackedFinding> findingsInChangedCode;

	private final List<TrackedFinding> removedFindings;

	private final List<TrackedFinding> toleratedFindings;

	private final List<TrackedFinding> falsePositiveFindings;

	private final List<TrackedFinding> pendingFindings;

	private MergeRequestFindingChurnListDto(int maxSize, CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings,
			List<TrackedFinding> toleratedFindings, List<TrackedFinding> falsePositiveFindings,
			List<TrackedFinding> pendingFindings) {
		if (maxSize < 0) {
			throw new IllegalArgumentException("maxSize (%d) must not be negative".formatted(maxSize));
		}
		this.maxSize = maxSize;
		this.commit = commit;
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.toleratedFindings = toleratedFindings;
		this.falsePositiveFindings = falsePositiveFindings;
		this.pendingFindings = pendingFindings;
	}

	/**
	 * Creates the DTO of the given churn list. If {@code includeVotePatternExclusions} is set, the findings in paths
	 * excluded from the vote are added to the respective lists.
	 */
	public static MergeRequestFindingChurnListDto of(MergeRequestFindingChurnList churnList,
			boolean includeVotePatternExclusions) {
		List<TrackedFinding> added = churnList.getAddedFindings();
		List<TrackedFinding> inChangedCode = churnList.getFindingsInChangedCode();
		List<TrackedFinding> removed = churnList.getRemovedFindings();
		if (includeVotePatternExclusions) {
			added = CollectionUtils.concatenateLists(added, churnList.getExcludedAddedFindings());
			inChangedCode = CollectionUtils.concatenateLists(inChangedCode,
					churnList.getExcludedFindingsInChangedCode());
			removed = CollectionUtils.concatenateLists(removed, churnList.getExcludedRemovedFindings());
		}
		return new MergeRequestFindingChurnListDto(Integer.MAX_VALUE, churnList.getCommit(), added, inChangedCode,
				removed, churnList.getToleratedFindings(), churnList.getFalsePositiveFindings(),
				churnList.getPendingFindings());
	}

	/** Returns a copy limited to the given number of findings per list. */
	public MergeRequestFindingChurnListDto withMaxSize(int maxSize) {
		return new MergeRequestFindingChurnListDto(maxSize, commit, addedFindings, findingsInChangedCode,
				removedFindings, toleratedFindings, falsePositiveFindings, pendingFindings);
	}

	/** Returns the source commit of the churn. */
	@JsonGetter("commit")
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the added findings, limited to the maximum size. */
	@JsonGetter("addedFindings")
	public Stream<TrackedFinding> getAddedFindings() {
		return addedFindings.stream().limit(maxSize);
	}

	/** Returns the number of added findings. */
	@JsonGetter("addedFindingsCount")
	public int getAddedFindingsCount() {
		return addedFindings.size();
	}

	/** Returns the findings in changed code, limited to the maximum size. */
	@JsonGetter("findingsInChangedCode")
	public Stream<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode.stream().limit(maxSize);
	}

	/** Returns the number of findings in changed code. */
	@JsonGetter("findingsInChangedCodeCount")
	public int getFindingsInChangedCodeCount() {
		return findingsInChangedCode.size();
	}

	/** Returns the removed findings, limited to the maximum size. */
	@JsonGetter("removedFindings")
	public Stream<TrackedFinding> getRemovedFindings() {
		return removedFindings.stream().limit(maxSize);
	}

	/** Returns the number of removed findings. */
	@JsonGetter("removedFindingsCount")
	public int getRemovedFindingsCount() {
		return removedFindings.size();
	}

	/** Returns the tolerated findings, limited to the maximum size. */
	@JsonGetter("toleratedFindings")
	public Stream<TrackedFinding> getToleratedFindings() {
		return toleratedFindings.stream().limit(maxSize);
	}

	/** Returns the number of tolerated findings. */
	@JsonGetter("toleratedFindingsCount")
	public int getToleratedFindingsCount() {
		return toleratedFindings.size();
	}

	/** Returns the false positive findings, limited to the maximum size. */
	@JsonGetter("falsePositiveFindings")
	public Stream<TrackedFinding> getFalsePositiveFindings() {
		return falsePositiveFindings.stream().limit(maxSize);
	}

	/** Returns the number of false positive findings. */
	@JsonGetter("falsePositiveFindingsCount")
	public int getFalsePositiveFindingsCount() {
		return falsePositiveFindings.size();
	}

	/** Returns the pending findings, limited to the maximum size. */
	@JsonGetter("pendingFindings")
	public Stream<TrackedFinding> getPendingFindings() {
		return pendingFindings.stream().limit(maxSize);
	}

	/** Returns the number of pending findings. */
	@JsonGetter("pendingFindingsCount")
	public int getPendingFindingsCount() {
		return pendingFindings.size();
	}
}
