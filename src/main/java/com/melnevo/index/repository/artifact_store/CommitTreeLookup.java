/*
 * Builds, from one commit tree, a set of every node's revision and two per-branch maps holding the
 * revision with the greatest original timestamp: one over all nodes and one over nodes in a
 * processed state. createFor walks the nodes once, turns each into an ArtifactStoreRevision and
 * folds it into the maps through computeLatestRevision. The getters then answer from these
 * prebuilt collections without reading the tree again, and no shown method changes them after
 * construction.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Wraps a {@link ICommitTree} for efficient access.
 */
@NullMarked
/* package */ class CommitTreeLookup {

	/**
	 * Set semantics: nodes that yield equal ArtifactStoreRevision values end up as a single entry.
	 */
	private final Set<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> allRevisions;
	/**
	 * Keyed by branch name; a branch whose nodes are all unprocessed has no entry here, though it
	 * still has one in latestRevisionByBranch.
	 */
	private final Map<String, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> latestProcessedRevisionByBranch;
	private final Map<String, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> latestRevisionByBranch;

	private CommitTreeLookup(
			Set<ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> allRevisions,
			Map<String, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> latestProcessedRevisionByBranch,
			Map<String, ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision> latestRevisionByBranch
	) {
		this.allRevisions = allRevisions;
		this.latestProcessedRevisionByBranch = latestProcessedRevisionByBranch;
		this.latestRevisionByBranch = latestRevisionByBranch;
	}

	public static CommitTreeLookup createFor(ICommitTree commitTree) {
		List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
		// Sized for the node count, which is the most distinct revisions the loop can add.
		Set<ArtifactStoreRevision> allRevisions = HashSet.newHashSet(allNodes.size());
		Map<String, ArtifactStoreRevision> latestProcessedRevisionByBranch = new HashMap<>();
		Map<String, ArtifactStoreRevision> latestRevisionByBranch = new HashMap<>();
		for (ICommitTreeNode node : allNodes) {
			ArtifactStoreRevision revision = createExternalDataRevisionFromNode(node);
			allRevisions.add(revision);
			// On the first node of a branch, compute passes null as the current value, which
			// computeLatestRevision treats as no latest yet; the key argument is ignored.
			latestRevisionByBranch.compute(revision.getBranchName(), (_, currentLatestRevision) ->
					computeLatestRevision(revision, currentLatestRevision)
			);
			// Every node updates latestRevisionByBranch, but only nodes in a processed state
			// update this map.
			if (ECommitTreeNodeState.isProcessedState(node.getState())) {
				latestProcessedRevisionByBranch.compute(revision.getBranchName(), (_, currentLatestRevision) ->
						computeLatestRevision(revision, currentLatestRevision)
				);
			}
		}
		return new CommitTreeLookup(allRevisions, latestProcessedRevisionByBranch, latestRevisionByBranch);
	}

	private static ArtifactStoreRevision createExternalDataRevisionFromNode(ICommitTreeNode node) {
		CommitTreeRevision containedRevision = node.getRevision();
		// The timestamp is the node's original timestamp, which is the value computeLatestRevision
		// compares.
		return new ArtifactStoreRevision(containedRevision.getRevision(), containedRevision.getBranchName(), node.getOriginalTimestamp(), null);
	}

	private static ArtifactStoreRevision computeLatestRevision(
			ArtifactStoreRevision candidateRevision,
			@Nullable ArtifactStoreRevision currentLatestRevision
	) {
		// The first revision seen for a branch wins outright.
		if (currentLatestRevision == null) {
			return candidateRevision;
		}
		long currentLatestTimestamp = currentLatestRevision.getTimestamp();
		long candidateTimestamp = candidateRevision.getTimestamp();
		// Two nodes on one branch with equal timestamps break the expected invariant, since the
		// comparison below could not pick between them by time. Example: current 300 and candidate
		// 200 keep current; current 100 and candidate 200 return the candidate.
		CCSMAssert.isTrue(currentLatestTimestamp != candidateTimestamp, "Unexpectedly encountered two commit tree nodes on the same branch with the same timestamp.");
		if (currentLatestTimestamp > candidateTimestamp) {
			return currentLatestRevision;
		}
		return candidateRevision;
	}

	/**
	 * Returns all entries in the commit tree for artifact revisions.
	 */
	public UnmodifiableSet<ArtifactStoreRevision> getAllRevisions() {
		// The set is passed through CollectionUtils.asUnmodifiable so callers get it typed as
		// UnmodifiableSet.
		return CollectionUtils.asUnmodifiable(allRevisions);
	}

	/**
	 * Retrieves the latest processed revision for a given branch, based on timestamps.
	 */
	public Optional<ArtifactStoreRevision> getLatestProcessedNode(String branch) {
		// Empty when the branch is unknown or has no processed node.
		return Optional.ofNullable(latestProcessedRevisionByBranch.get(branch));
	}

	/**
	 * Retrieves the latest revision for a given branch, based on timestamps.
	 */
	public Optional<ArtifactStoreRevision> getLatestRevision(String branch) {
		return Optional.ofNullable(latestRevisionByBranch.get(branch));
	}

}
