package com.melnevo.index.repository.committree;

import java.util.List;

import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Sets the adjusted timestamp of all unprocessed commit tree nodes without adjusted timestamp to their original
 * timestamp, i.e. does not shift timestamps. This suits repositories whose commits need not be ordered strictly by
 * time, such as issue trackers.
 */
public class AdjustAllCommitsToOriginalTimestamp implements ICommitTreeNodeAdjuster {

	/** Index for timestamp adjustment, which knows the original timestamps of adjusted commits. */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Constructor. */
	public AdjustAllCommitsToOriginalTimestamp(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		// parents come before their children, whose adjustment needs the parents' adjusted timestamps
		for (CommitTreeNode node : ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(
				CollectionUtils.filter(nodes, node -> node.getState() == ECommitTreeNodeState.UNPROCESSED))) {
			if (node.getAdjustedTimestamp().isPresent()) {
				continue;
			}
			long timestamp = node.getOriginalTimestamp();
			if (timestampAdjustmentIndex.getOriginalTimestamp(node.getBranchName(), timestamp).isPresent()) {
				// another commit of the branch was moved to this timestamp, so the timestamps must be shifted
				timestampAdjustmentIndex.adjustTimestamp(timestamp, node);
			} else {
				node.setAdjusted(timestamp);
			}
		}
	}
}
