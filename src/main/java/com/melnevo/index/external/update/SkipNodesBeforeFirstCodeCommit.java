package com.melnevo.index.external.update;

import com.melnevo.core.committree.CommitTreeNode;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adjusts the timestamps of unprocessed upload nodes and skips the nodes that lie before the first code commit of
 * their branch, since there is no code their data could be attached to. Nodes on branches without a known code commit
 * are kept.
 */
public class SkipNodesBeforeFirstCodeCommit implements ICommitTreeNodeAdjuster {

	/** Index for timestamp adjustment. */
	protected final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** The timestamp of the first code commit of each branch. */
	protected final Map<String, Long> branchToFirstCodeCommit;

	/** Is told about every skipped node. */
	protected final Consumer<CommitTreeNode> skippedNodeReporter;

	/** Constructor. */
	public SkipNodesBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skippedNodeReporter) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
		this.branchToFirstCodeCommit = branchToFirstCodeCommit;
		this.skippedNodeReporter = skippedNodeReporter;
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		for (CommitTreeNode node : ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(
				CollectionUtils.filter(nodes, node -> node.getState() == ECommitTreeNodeState.UNPROCESSED))) {
			if (node.getAdjustedTimestamp().isPresent()) {
				continue;
			}
			timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
			if (isBeforeFirstCodeCommit(node)) {
				skip(node);
			}
		}
	}

	/** Returns whether the node lies before the first code commit of its branch. */
	protected boolean isBeforeFirstCodeCommit(CommitTreeNode node) {
		Long firstCodeCommit = branchToFirstCodeCommit.get(node.getBranchName());
		return firstCodeCommit != null && node.getOriginalTimestamp() < firstCodeCommit;
	}

	/** Skips the adjusted node, if its parents are done. */
	protected void skip(CommitTreeNode node) {
		if (node.isSchedulable()) {
			node.setSkipped();
			skippedNodeReporter.accept(node);
		}
	}
}
