package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Encapsulates information about a merge base, the branch point, the oldest non-merge ancestor of the source commit
 * and the ancestors of the source commit.
 */
@IndexValueClass
public class MergeBaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The common ancestor created by a merge operation. Never null.
	 */
	@JsonProperty
	private final CommitDescriptor mergeBase;

	/**
	 * The common ancestor of the source and target branch (may be different from the merge base). This may be null in
	 * cases where the branch point cannot be explored.
	 */
	@JsonProperty
	private final CommitDescriptor branchPoint;

	/**
	 * The oldest, direct non-merge ancestor of the source commit. This may be null in cases where the oldest non-merge
	 * ancestor cannot be determined.
	 */
	@JsonProperty
	private final ParentedCommitDescriptor oldestNonMergeAncestorOfSource;

	/**
	 * Ancestors of the source commit, including merge commits, sorted by their natural order. Serves as fall-back
	 * approximation of the commits relevant for this merge base, but may contain ancestors that are not actually
	 * relevant.
	 * <p/>
	 * May be empty, e.g. for errors or shallow revision ranges.
	 */
	@JsonProperty
	private final List<ParentedCommitDescriptor> ancestorsOfSource;

	@JsonCreator
	public MergeBaseInfo(@JsonProperty CommitDescriptor mergeBase, @JsonProperty CommitDescriptor branchPoint,
			@JsonProperty ParentedCommitDescriptor oldestNonMergeAncestorOfSource,
			@JsonProperty Collection<ParentedCommitDescriptor> ancestorsOfSource) {
		// The merge base is required; the branch point and oldest non-merge ancestor may be null
		// and are exposed as optionals.
		this.mergeBase = Preconditions.checkNotNull(mergeBase);
		this.branchPoint = branchPoint;
		this.oldestNonMergeAncestorOfSource = oldestNonMergeAncestorOfSource;
		// Copies and sorts by natural order so stored order does not depend on the caller's
		// collection. A null collection throws here, so callers must pass an empty one instead.
		this.ancestorsOfSource = ancestorsOfSource.stream().sorted().collect(Collectors.toList());

	}

	public CommitDescriptor getMergeBase() {
		return mergeBase;
	}

	/**
	 * Empty when the branch point could not be determined.
	 */
	public Optional<CommitDescriptor> getBranchPoint() {
		return Optional.ofNullable(branchPoint);
	}

	/**
	 * Returns an unmodifiable view of the sorted ancestors of the source commit.
	 * <p/>
	 * May be empty, e.g. for errors or shallow revision ranges.
	 */
	public List<ParentedCommitDescriptor> getAncestorsOfSource() {
		// Callers cannot modify the internal sorted copy through this view.
		return Collections.unmodifiableList(ancestorsOfSource);
	}

	public Optional<ParentedCommitDescriptor> getOldestNonMergeAncestorOfSource() {
		return Optional.ofNullable(oldestNonMergeAncestorOfSource);
	}

	/**
	 * Returns the relevant commits of this merge base, i.e., the {@link #getAncestorsOfSource()} but without the merge
	 * commits that are NOT relevant for this merge base (merge commits that merged another branch into the source
	 * previously). We heuristically determine relevance of a merge commit as having all of its parents among the
	 * {@link #getAncestorsOfSource()}.
	 * <p/>
	 * NOTE: This only takes into account merge commits WITHIN the detected {@link #getAncestorsOfSource()}.
	 */
	public List<CommitDescriptor> getRelevantCommits() {
		// Set for fast lookups in large ancestor lists
		var ancestorSet = ancestorsOfSource.stream().map(ParentedCommitDescriptor::getCommit).collect(
				Collectors.toSet());
		// Keeps the sorted order of ancestorsOfSource. A merge commit with a parent outside the
		// ancestor set is dropped, but its parents that are in the set remain.
		return ancestorsOfSource.stream().filter(commit -> isRelevantCommit(commit, ancestorSet)).map(
				ParentedCommitDescriptor::getCommit).collect(Collectors.toList());
	}

	private static boolean isRelevantCommit(ParentedCommitDescriptor commit, Set<CommitDescriptor> ancestorSet) {
		// Non-merge commits are always kept. For example, a merge with parents P1 and P2 is kept
		// only if both are in ancestorSet.
		return !commit.isMergeCommit() || ancestorSet.containsAll(commit.getParentCommits());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
