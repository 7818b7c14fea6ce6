package com.melnevo.index.external.update;

import com.melnevo.core.committree.CommitTreeNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Like {@link SkipNodesBeforeFirstCodeCommit}, but keeps the newest of the upload nodes before the first code commit
 * of a branch and moves it to the first code commit, so that the latest upload made before there was code takes
 * effect with the code. The older nodes before the first code commit are skipped.
 */
public class ReadjustLastNodeBeforeFirstCodeCommit extends SkipNodesBeforeFirstCodeCommit {

	/** Constructor. */
	public ReadjustLastNodeBeforeFirstCodeCommit(TimestampAdjustmentIndex timestampAdjustmentIndex,
			Map<String, Long> branchToFirstCodeCommit, Consumer<CommitTreeNode> skippedNodeReporter) {
		super(timestampAdjustmentIndex, branchToFirstCodeCommit, skippedNodeReporter);
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		List<CommitTreeNode> unprocessedNodes = CollectionUtils.filter(nodes,
				node -> node.getState() == ECommitTreeNodeState.UNPROCESSED);
		Map<String, CommitTreeNode> lastNodeBeforeFirstCodeCommit = new HashMap<>();
		for (CommitTreeNode node : unprocessedNodes) {
			if (isBeforeFirstCodeCommit(node)) {
				lastNodeBeforeFirstCodeCommit.merge(node.getBranchName(), node,
						(first, second) -> first.getOriginalTimestamp() >= second.getOriginalTimestamp() ? first
								: second);
			}
		}
		for (CommitTreeNode node : ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(unprocessedNodes)) {
			if (node.getAdjustedTimestamp().isPresent()) {
				continue;
			}
			if (lastNodeBeforeFirstCodeCommit.get(node.getBranchName()) == node) {
				timestampAdjustmentIndex.adjustTimestamp(branchToFirstCodeCommit.get(node.getBranchName()), node);
				continue;
			}
			timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
			if (isBeforeFirstCodeCommit(node)) {
				skip(node);
			}
		}
	}
}
