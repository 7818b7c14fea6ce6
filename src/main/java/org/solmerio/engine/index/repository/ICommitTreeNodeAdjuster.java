package org.solmerio.engine.index.repository;

import java.util.Collection;
import java.util.List;

import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Interface for classes which adjust commit tree node's timestamps */
public interface ICommitTreeNodeAdjuster {

	/**
	 * Adjust timestamps of the given nodes.
	 * <p>
	 * This adjustment is supposed to only work on {@link ECommitTreeNodeState#UNPROCESSED} commits.
	 */
	void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException;

	/**
	 * Sorts nodes to adjust.
	 * <p>
	 * Sorts nodes so that parents come before their children. All nodes are expected to be in state
	 * {@link ECommitTreeNodeState#UNPROCESSED}.
	 */
	static List<CommitTreeNode> sortNodesInAdjustmentOrder(Collection<CommitTreeNode> nodes) {
		// Maps each parent to its children. These parent-to-child edges drive the topological
		// sort.
		SetMap<CommitTreeNode, CommitTreeNode> childNodesByNode = new SetMap<>();
		for (CommitTreeNode node : nodes) {
			// Precondition check: any node not UNPROCESSED fails here before sorting begins.
			CCSMAssert.isTrue(node.getState() == ECommitTreeNodeState.UNPROCESSED, () -> "Encountered node for " +
					"timestamp readjustment which isn't in state " + ECommitTreeNodeState.UNPROCESSED + ":" + node);

			for (CommitTreeNode parentNode : node.getParents()) {
				childNodesByNode.add(parentNode, node);
			}
		}
		// Topological order over the parent-to-child edges puts parents before their children.
		// Commit history is expected to contain no cycles.
		return CollectionUtils.topSortNoCyclesExpected(nodes, childNodesByNode::getCollection);
	}

}
