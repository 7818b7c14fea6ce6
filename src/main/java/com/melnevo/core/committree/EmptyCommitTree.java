/*
 * Implements a commit tree that holds no nodes and no branches, so every lookup answers false,
 * empty or null, and isEmpty reports true. The two mutating methods, addNode and
 * setLiveBranchNames, throw UnsupportedOperationException instead of changing anything, so the
 * tree keeps no state of its own.
 */
package com.melnevo.core.committree;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A commit tree without nodes, e.g. where a tree is needed to validate settings before any repository was read. It
 * can't be extended.
 */
public class EmptyCommitTree implements ICommitTree {

	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return false;
	}

	@Override
	public List<? extends ICommitTreeNode> getAllNodes() {
		return List.of();
	}

	@Override
	public ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> nodeNotFoundCallback, @Nullable CommitDescriptor injectedParent, long commitDiscoveryTime) {
		// Throws rather than dropping the node, so a caller never assumes a node was stored that
		// the lookups below would not find.
		throw new UnsupportedOperationException("The empty commit tree can't be extended");
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return Optional.empty();
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode node) {
		return Optional.empty();
	}

	@Override
	public Collection<String> getAllKnownBranchNames() {
		return List.of();
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		// No branch has a revision, so the result is empty for any branch name and timestamp.
		return Optional.empty();
	}

	@Override
	public @Nullable ICommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		// Returns null, not an Optional, as the declared return is nullable; callers must check
		// for null.
		return null;
	}

	@Override
	public @Nullable ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return null;
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// The return type is UnmodifiableSet, so the empty set comes from CollectionUtils rather
		// than List.of().
		return CollectionUtils.emptySet();
	}

	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		// Throws without looking at the argument, so even an empty collection is rejected.
		throw new UnsupportedOperationException("The empty commit tree has no branches");
	}

	@Override
	public boolean isForceExpansionPending() {
		// Nothing can be added, so no expansion is ever pending.
		return false;
	}
}
