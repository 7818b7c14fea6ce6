package org.solmerio.engine.index.repository;

import java.util.List;

import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adjusts the timestamps of all unprocessed commit tree nodes which do not have an adjusted timestamp yet.
 */
public class AdjustAllCommits implements ICommitTreeNodeAdjuster {

	/** Index for timestamp adjustment. */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Constructor. */
	public AdjustAllCommits(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		// Only UNPROCESSED nodes are passed on, because the sort asserts that state. Sorting puts
		// parents before children, so each parent is adjusted before its child.
		List<CommitTreeNode> nodesToAdjust = ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(CollectionUtils.filter(nodes,
				node -> node.getState() == ECommitTreeNodeState.UNPROCESSED));
		for (CommitTreeNode node : nodesToAdjust) {
			if (node.getAdjustedTimestamp().isPresent()) {
				// already adjusted nodes keep their timestamp
				continue;
			}

			// Adjustment always starts from the original timestamp, not from any earlier adjusted
			// value.
			timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
		}
	}
}
