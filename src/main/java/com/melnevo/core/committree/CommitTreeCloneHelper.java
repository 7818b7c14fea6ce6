package com.melnevo.core.committree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Creates deep copies of {@link CommitTree}s whose branch names are replaced (e.g. anonymized for debug dumps). The
 * copies are not attached to a commit tree index, so they can't be persisted.
 */
/* package */ final class CommitTreeCloneHelper {

	private CommitTreeCloneHelper() {
		// utility class
	}

	/**
	 * Returns a tree with copies of the given nodes (with the same states, timestamps and parents) in which each
	 * branch name is replaced by the result of the branch name mapper.
	 */
	/* package */ static IChangeRetrieverCommitTree deepCopy(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
			Map<String, CommitTreeNode> latestContainedNodeByBranch,
			Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit, Set<String> liveBranchNames,
			long lastExpandedTimestampInMs, Function<String, String> branchNameMapper) {
		Map<CommitTreeNode, CommitTreeNode> copiesByNode = new HashMap<>();
		for (CommitTreeNode node : nodesByRevision.values()) {
			copiesByNode.put(node, copyNode(node, branchNameMapper));
		}
		Map<CommitTreeRevision, CommitTreeNode> copiedNodesByRevision = new HashMap<>();
		for (CommitTreeNode node : nodesByRevision.values()) {
			CommitTreeNode copy = copiesByNode.get(node);
			node.getParents().forEach(parent -> copy.addParent(copiesByNode.get(parent)));
			copiedNodesByRevision.put(copy.getRevision(), copy);
		}

		Map<String, CommitTreeNode> copiedLatestNodeByBranch = new HashMap<>();
		latestContainedNodeByBranch.forEach((branchName, node) -> copiedLatestNodeByBranch
				.put(branchNameMapper.apply(branchName), copiesByNode.get(node)));
		Map<CommitDescriptor, CommitTreeNode> copiedNodesByAdjustedCommit = new HashMap<>();
		nodesByAdjustedCommit.forEach((commit, node) -> copiedNodesByAdjustedCommit
				.put(mapBranch(commit, branchNameMapper), copiesByNode.get(node)));
		Set<String> copiedLiveBranchNames = new HashSet<>();
		liveBranchNames.forEach(branchName -> copiedLiveBranchNames.add(branchNameMapper.apply(branchName)));

		CommitTree copy = new CommitTree(copiedNodesByRevision, copiedLatestNodeByBranch, copiedNodesByAdjustedCommit,
				lastExpandedTimestampInMs, null, copiedLiveBranchNames);
		copiesByNode.values().forEach(node -> node.adopt(copy));
		return copy;
	}

	/** Returns a copy of the node (without parents) with the mapped branch name. */
	private static CommitTreeNode copyNode(CommitTreeNode node, Function<String, String> branchNameMapper) {
		CommitTreeRevision revision = node.getRevision();
		CommitTreeNode copy = new CommitTreeNode(
				new CommitTreeRevision(revision.getRevision(), branchNameMapper.apply(revision.getBranchName())),
				node.getOriginalTimestamp(), node.getDiscoveryTimestamp());
		node.getAdjustedTimestamp().ifPresent(copy::setAdjustedTimestamp);
		if (node.getInjectedParent() != null) {
			copy.setInjectedParent(mapBranch(node.getInjectedParent(), branchNameMapper));
		}
		copy.setStateUnchecked(node.getState());
		return copy;
	}

	/** Returns the commit with the mapped branch name. */
	private static CommitDescriptor mapBranch(CommitDescriptor commit, Function<String, String> branchNameMapper) {
		return new CommitDescriptor(branchNameMapper.apply(commit.getBranchName()), commit.getTimestamp());
	}
}
