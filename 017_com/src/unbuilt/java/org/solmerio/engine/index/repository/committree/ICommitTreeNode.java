package org.solmerio.engine.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;

import java.util.List;
import java.util.OptionalLong;

/**
 * Interface for any type, describing a node in a {@link CommitTree} or {@link
 * ChangeRetrieverCommitTree}.
 */
public interface ICommitTreeNode {

    /**
     * Identifies the node. Nodes are looked up and compared by this revision.
     */
    CommitTreeRevision getRevision();

    /**
     * The timestamp as given at creation. Adjustment never changes it.
     */
    long getOriginalTimestamp();

    /** Retrieve a list of this nodes direct parents. */
    List<CommitTreeRevision> getParentRevisions();


    /** Returns the non empty parents of this state node, using the state machine. */
    List<? extends ICommitTreeNode> getNonEmptyParents();

    /** Returns the adjusted timestamp of this node. */
    OptionalLong getAdjustedTimestamp();

    /** Returns the {@link ECommitTreeNodeState} of this node. */
    ECommitTreeNodeState getState();
}
