package org.solmerio.engine.index.repository;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.core.analysis.trigger.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Static helpers shared by change retrievers that work on the commit tree. Expansion is passed in
 * as a function, so the helpers do not depend on a concrete repository connection.
 */
public class RepositoryChangeRetrieverUtils {
	/** Logger instance */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Extract result commit after processing a commit tree node and persist the
	 * commit tree.
	 */
	public static <X extends Exception> RichCommitDescriptor extractResultCommitAndPersist(CommitTreeNode commitTreeNode,
			IChangeRetrieverCommitTree commitTree, ICommitTreeNodeAdjuster commitTreeNodeAdjuster,
			CollectionUtils.FunctionWithException<ICommitTree, Boolean, X> expandCommitTree) throws StorageException, X {

		// The extra expansion happens only after the last known node of a branch is processed, or
		// when nothing is left to schedule, and only if the tree was not expanded recently.
		// Expanding on every commit would query the remote each time.
		if (!commitTree.wasRecentlyExpanded()
				&& (isLastNodeOnBranch(commitTreeNode, commitTree) || isTreeExhausted(commitTree))) {
			// We expand to get extra hints. This helps fetching cross-branch hints
			// earlier and retrieving pre-announcements. We only do this when we already
			// finish processing on a branch.
			LOGGER.debug("Performing commit tree expansion during extractResultCommitAndPersist");
			expandCommitTree(commitTree, expandCommitTree);
			// Newly expanded nodes must have adjusted timestamps before schedulable commits are
			// extracted, because hints use adjusted descriptors.
			commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		}

		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements);

		List<CommitDescriptor> parentCommits = CollectionUtils.map(commitTreeNode.getNonEmptyParents(),
				CommitTreeNode::getAdjustedCommitDescriptor);
		// An injected parent is added after the regular non-empty parents, so it is always last in
		// the parent list.
		if (commitTreeNode.getInjectedParent() != null) {
			parentCommits.add(commitTreeNode.getInjectedParent());
		}

		// The tree is persisted before the result is built and validated, so a failed validation
		// still leaves the updated schedule state stored.
		commitTree.persist();

		RichCommitDescriptor resultCommit = new RichCommitDescriptor(commitTreeNode.getAdjustedCommitDescriptor(),
				parentCommits, schedulingHints, schedulingPreAnnouncements);
		validateCommit(resultCommit);

		LOGGER.debug("Resulting commit is " + resultCommit + " with hints " + resultCommit.getSchedulingHints());
		return resultCommit;
	}

	/** Expand commit tree and store a timestamp */
	public static <X extends Exception> void expandCommitTree(IChangeRetrieverCommitTree commitTree,
			CollectionUtils.FunctionWithException<ICommitTree, Boolean, X> expandCommitTree) throws X {

		// The time is taken before expansion starts, so commits pushed during a long expansion
		// fall after the stored mark. If expansion returns false, the timestamp is cleared so the
		// next call expands again.
		long expansionTimestamp = System.currentTimeMillis();
		if (expandCommitTree.apply(commitTree)) {
			commitTree.setLastExpanded(expansionTimestamp);
		} else {
			commitTree.resetLastExpandedTimestamp();
		}
	}

	/**
	 * Return whether a commit tree has no more schedulable nodes and no scheduled
	 * nodes. Unexpanded parents are not considered.
	 */
	private static boolean isTreeExhausted(IChangeRetrieverCommitTree commitTree) {
		return !commitTree.hasSchedulableNodes() && !commitTree.hasScheduledNodes();
	}

	/**
	 * Returns whether the given node is the newest contained commit on its branch.
	 */
	private static boolean isLastNodeOnBranch(CommitTreeNode commitTreeNode, IChangeRetrieverCommitTree commitTree) {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(commitTreeNode);
		if (latestRevision.isEmpty()) {
			return false;
		}

		// Compares revision strings. An empty Optional, meaning no known latest revision, is never
		// counted as the last node.
		return latestRevision.get().equals(commitTreeNode.getRevision().getRevision());
	}

	/** Check that commit is not its own parent. */
	private static void validateCommit(RichCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "Commit may not be its own parent!");
		}
	}

	/**
	 * Reset the scheduled node of the input commit (if any) and the last expanded
	 * timestamp of the commit tree. This helps cleaning up an inconsistent
	 * schedule state.
	 */
	public static void resetCommitTree(CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex)
			throws StorageException, RepositoryNeedsRollbackException {

		// Without an input commit there is no scheduled node to reset and the tree is neither
		// loaded nor persisted. This method then never raises a rollback.
		if (originalInputCommit == null) {
			return;
		}
		CommitTree commitTree = commitTreeIndex.loadTree();

		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			// Only a node found as scheduled for exactly this adjusted commit is reset, so other
			// scheduled nodes keep their state.
			CommitTreeNode scheduledNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit);
			scheduledNode.resetScheduledNode();
		}

		// Always reset timestamp, since we might anyways
		// have added information to the commit tree before!
		commitTree.resetLastExpandedTimestamp();
		commitTree.persist();
	}

	/**
	 * Retrieve next node that is eligible for processing. If an input commit is
	 * given, its scheduled node is used. Otherwise (or if no such node exists) the
	 * next schedulable node is returned. If no node is schedulable and the tree was
	 * not recently expanded, the commit tree is expanded first. Returns null if no
	 * node could be found.
	 */
	public static <X extends Exception> CommitTreeNode extractNextCommitTreeNode(IChangeRetrieverCommitTree commitTree,
			CommitDescriptor inputCommit,
			CollectionUtils.FunctionWithException<ICommitTree, Boolean, X> expandCommitTree,
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster) throws X, StorageException, RepositoryNeedsRollbackException {

		// We should have a node with this commit, since a commit is only put into SCHEDULED
		// state after looking at the commit tree. However, in some cases we might find that
		// a commit was directly scheduled, without making it scheduled in the commit tree.
		// If the node exists but is not scheduled, we fail right here, to prevent even more
		// heavy inconsistencies.
		CommitTreeNode commitTreeNode = null;
		if (inputCommit != null) {
			commitTreeNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(inputCommit);

			if (commitTreeNode == null) {
				// No scheduled node was found for the input commit
				LOGGER.error(
						"Had direct scheduling of commit {} for which no scheduled node exists in commit tree. " +
								"Falling back to finding another node that can be scheduled.",
						inputCommit);
			} else if (commitTreeNode.getState() != ECommitTreeNodeState.SCHEDULED) {
				// The rollback target is the timestamp just before the commit. For example,
				// timestamp 1000 rolls the branch back to 999, so the commit itself is processed
				// again.
				String message = "Had direct scheduling of commit " + inputCommit +
						" which is not in state SCHEDULED.";
				LOGGER.error(
						() -> message + " Performing rollback to restore valid state.");
				// Rollback needs to be chosen, since other jobs might already be running on commits
				// after the commit that was directly scheduled.

				throw new RepositoryNeedsRollbackException(message,
				// Roll back the branch of the directly scheduled commit to just before that commit.
						Map.of(inputCommit.getBranchName(),
								inputCommit.getTimestamp() - 1));
			}
		}

		// If there is no scheduled node, search for a schedulable one and trigger
		// expansion if none is found.
		if (commitTreeNode == null) {
			// This is reached with no input commit or when no node for it is scheduled. It is not
			// reached when the node exists in another state, because that case throws above.
			LOGGER.debug("No scheduled node found, searching for schedulable node");
			commitTreeNode = commitTree.getNextSchedulableNode();

			if (commitTreeNode == null) {
				// We have no more nodes. However, it is still possible that we found no
				// new commits since we expanded the cache too long ago.
				if (!commitTree.wasRecentlyExpanded()) {
					LOGGER.debug("No schedulable node found, expanding commit tree");
					// The expansion runs at most once per call. If it finds nothing, null is
					// returned and the caller falls back to hints.
					expandCommitTree(commitTree, expandCommitTree);
					commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());

					// Re-check if we found nodes and persist local cache state
					commitTreeNode = commitTree.getNextSchedulableNode();
					// Persisting happens only on the expansion path, so new nodes and the
					// expansion timestamp are stored even when no node is selected.
					commitTree.persist();
				}
			}
		}

		LOGGER.debug("Selected commit tree node: " + commitTreeNode);

		return commitTreeNode;
	}

}
