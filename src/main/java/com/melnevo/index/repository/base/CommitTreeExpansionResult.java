package com.melnevo.index.repository.base;

import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** The result of a call to {@link IRepositoryConnection#expandCommitTree}. */
public class CommitTreeExpansionResult {

	/** New nodes that were added to the commit tree. */
	public final UnmodifiableSet<ICommitTreeNode> addedNodes;

	/**
	 * Stores the set behind an unmodifiable view, so callers cannot add to the result.
	 */
	private CommitTreeExpansionResult(Set<ICommitTreeNode> addedNodes) {
		this.addedNodes = CollectionUtils.asUnmodifiable(addedNodes);
	}

	/** Returns the empty result, indicating that no nodes were added to the commit tree. */
	public static CommitTreeExpansionResult empty() {
		// The empty set makes expandCommitTree skip updating the live branches.
		return of(CollectionUtils.emptySet());
	}

	/** Returns the result with the specified nodes added. */
	public static CommitTreeExpansionResult of(Set<ICommitTreeNode> addedNodes) {
		return new CommitTreeExpansionResult(addedNodes);
	}

	@Override
	public String toString() {
		return "CommitTreeExpansionResult{" +
				"addedNodes=%s}".formatted(addedNodes);
	}
}
