package org.solmerio.engine.index.repository.committree;

import com.melnevo.core.committree.CommitTree;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import org.jspecify.annotations.Nullable;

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
     * update their state to {@link ECommitTreeNodeState#SCHEDULED} marking them as currently in flight. Nodes
     * for which the skip oracle holds are skipped instead.
     */
    CommitSchedulingResult extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> skipOracle);

    /** Like {@link #extractAndUpdateSchedulableCommits(Predicate)}, skipping no node. */
    default CommitSchedulingResult extractAndUpdateSchedulableCommits() {
        return extractAndUpdateSchedulableCommits(node -> false);
    }

    /**
     * Like {@link #extractAndUpdateSchedulableCommits()}, but adds the schedulable commits (with their parents) and
     * the pre-announced commits to the given lists.
     */
    default void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulableCommits,
            List<CommitDescriptor> schedulingAnnouncements) {
        CommitSchedulingResult result = extractAndUpdateSchedulableCommits();
        schedulableCommits.addAll(result.schedulingHints());
        schedulingAnnouncements.addAll(result.schedulingPreAnnouncements());
    }

    /** Sets the timestamp of the last expansion. */
    void setLastExpanded(long time);

    /** Resets the scheduled timestamp to 0 as if it was never scheduled* */
    void resetLastExpandedTimestamp();

    /** Flag that indicates if this commit tree was scheduled recently and thus recently expanded */
    default boolean wasRecentlyExpanded() {
        return wasExpandedWithinTimespan(EXPAND_COMMIT_TREE_TIME_DISTANCE_MS / 1000);
    }

    /** Returns whether this tree was expanded within the given number of seconds before now. */
    boolean wasExpandedWithinTimespan(int timespanSeconds);

    /** Returns a deep copy of this tree whose branch names are replaced by the anonymizer. */
    IChangeRetrieverCommitTree deepAnonymizedCopy(Function<String, String> branchNameAnonymizer);

    /** Returns a deep copy of this tree (with unchanged branch names). */
    default IChangeRetrieverCommitTree deepCopy() {
        return deepAnonymizedCopy(Function.identity());
    }

    /**
     * The contract is the same as ICommitTree.isForceExpansionPending; this declaration adds no
     * requirement.
     */
    @Override
    boolean isForceExpansionPending();

    /**
     * The data of a node to add to a commit tree.
     *
     * @param revision           the revision of the node
     * @param timestamp          the (original) timestamp of the commit
     * @param parentRevisions    the revisions of the parents
     * @param injectedParent     an additional parent from another source, or null
     * @param discoveryTimestamp the time at which the commit was discovered
     * @param requiredRevision   the revision (of another repository) the commit needs to be analyzed, or null
     */
    record NodeData(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
            @Nullable CommitDescriptor injectedParent, long discoveryTimestamp, @Nullable String requiredRevision) {

        /** Returns the data of a node discovered now, without injected parent and required revision. */
        public static NodeData of(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
            return of(revision, timestamp, parentRevisions, null, System.currentTimeMillis(), null);
        }

        /** Returns the data of a node. */
        public static NodeData of(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
                @Nullable CommitDescriptor injectedParent, long discoveryTimestamp, @Nullable String requiredRevision) {
            return new NodeData(revision, timestamp, parentRevisions, injectedParent, discoveryTimestamp,
                    requiredRevision);
        }
    }
}
