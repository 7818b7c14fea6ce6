package org.solmerio.engine.index.repository.committree;

import java.util.List;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A CommitTree that extracts commits relevant for the {@link ChangeRetriever} from a {@link ICommitExtractor}
 * and controls the adjusted graph state for distribution by the {@link ChangeRetriever}.
 */
public interface IChangeRetrieverCommitTree extends ICommitTree {
    /** Time distance for commit tree expansion in milliseconds. */
    int EXPAND_COMMIT_TREE_TIME_DISTANCE_MS = 1000 * 60;

    /**
     * Returns the default branch name for this commit tree.
     */
    String getDefaultBranchName();

    /**
     * @see #getDefaultBranchName()
     */
    void setDefaultBranchName(String defaultBranchName);

    // --------------------------------------------------
    // Commit tree operations
    // --------------------------------------------------


    /**
     * Returns all raw nodes without exposing the underlying data structure.
     * <p>
     * <b>WARNING</b> The results may only be used for partial imports. See
     * {@link #resolveLatestRevisionBefore(String, long)} for details.
     */
    List<CommitTreeNode> getAllRawNodes();

    /**
     * Creates or updates the persisted model of this class.
     *
     */
    void persist() throws StorageException;

    /**
     * Returns the {@link CommitTreeNode} associated with a given
     * {@link CommitDescriptor} iff there is a scheduled (processed or ignored)
     * node for the given commit descriptor. Throws a {@link RepositoryNeedsRollbackException}
     * when there is no such scheduled node.
     */
    CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commitDescriptor) throws RepositoryNeedsRollbackException;

    /** Returns the 'next' schedulable commit */
    CommitTreeNode getNextSchedulableNode();

    /** Flag that indicates that this tree is has contains nodes that have been scheduled and not removed */
    boolean hasScheduledNodes();

    /** Returns whether or not this tree has schedulable nodes */
    boolean hasSchedulableNodes();

    // --------------------------------------------------
    // Convenience methods
    // --------------------------------------------------


    /**
     * Extract all schedulable persisted commits (their state if {@link ECommitTreeNodeState#ADJUSTED}. And
     * update their state to {@link ECommitTreeNodeState#SCHEDULED} marking them as currently in flight.
     *
     * @param out
     *            the output collection that will contain the extracted commits after this method
     *            finishes. This list is cleared.
     * @param outUpdated
     *            the output collection that will contain the committree persisted after this method
     *            finishes. This list is cleared.
     */
    void extractAndUpdateSchedulableCommits(List<CommitDescriptor> out, List<CommitDescriptor> outUpdated);

    /** Sets the timestamp of the last expansion. */
    void setLastExpanded(long time);

    /** Resets the scheduled timestamp to 0 as if it was never scheduled* */
    void resetLastExpandedTimestamp();

    /** Flag that indicates if this commit tree was scheduled recently and thus recently expanded */
    boolean wasRecentlyExpanded();

    /**
     * The contract is the same as ICommitTree.isForceExpansionPending; this declaration adds no
     * requirement.
     */
    @Override
    boolean isForceExpansionPending();
}
