package org.solmerio.engine.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTree;
import java.util.EnumSet;

/**
 * <p>
 * Lifecycle of a {@link CommitTreeNode} (given a live {@link CommitTree}). A
 * node can only progress through the following states(0..n):
 * <ol>
 * <li><b>UNPROCESSED</b> means that the node has just been created, was added
 * into the persisted commit tree, but has not yet entered the processing
 * pipeline.</li>
 * <li><b>ADJUSTED</b> means that the node has been persisted and that all its
 * ancestors have been loaded into memory an heuristically adjusted in order to
 * prevent commit re-ordering.</li>
 * <li><b>SCHEDULED</b> means, that the node is currently in the processing
 * pipeline and thus may be concurrently processed.</li>
 * <li><b>PROCESSED</b> means that this commit has been processed during the
 * exporting phase and the processing data produced from the processing pipeline
 * has been upserted into the repo model.</li>
 * <li><b>EMPTY</b>, this is a {@linkplain #isProcessedState(ECommitTreeNodeState)
 * processed node} but corresponds to an empty processing result. It can be
 * applied to a commit, which has no parents (and thus cannot resolve to any
 * XLps). The only exception thereof is the branch root commit, which is hard to
 * differentiate from {@link #UNPROCESSED} nodes.</li>
 * <li><b>SKIPPED</b> means, that this node is a
 * {@linkplain #isProcessedState(ECommitTreeNodeState) processed node} which
 * actively was skipped. This happens due to heuristics applied in the commit
 * tree expansion, in order to prevent endless expansions for repositories with
 * dirt after expansion.</li>
 * </ol>
 * </p>
 * <p>
 * <b>NOTE</b> In general, we may not have state transitions referring to the
 * state of parent nodes as a whole in order to guarantee thread safety.
 * </p>
 */
public enum ECommitTreeNodeState {
    /**
     * Node has just been created, was added into the persisted commit tree, but
     * has not yet entered the processing pipeline.
     */
    UNPROCESSED,
    /**
     * Node has been persisted and all its ancestors have been loaded into
     * memory an heuristically adjusted in order to prevent commit re-ordering.
     */
    ADJUSTED,
    /**
     * The node is currently scheduled (or in the process of being exported),
     * and thus must not be used in parallel for other snapshots.
     */
    SCHEDULED,
    /**
     * Processed for schedulability and pre-announcability means, that this
     * commit has been processed during the exporting phase and the processing
     * data produced from the processing pipeline has been upserted into the
     * repo model.
     */
    PROCESSED,
    /**
     * {@link #PROCESSED}, but corresponds to an empty processing result. It can
     * be applied to a commit, which has no parents (and thus cannot resolve to
     * any XLps).
     * The only exception thereof is the branch root commit, which is hard to
     * differentiate from {@link ECommitTreeNodeState#UNPROCESSED} nodes.
     */
    EMPTY,
    /**
     * {@link #PROCESSED}, but actively skipped (not added to the commit graph,
     * but kept in the commit tree for SCC searching algorithm).
     */
    SKIPPED;

    /**
     * States that count as finished from a child's point of view. CommitTreeNode.isProcessed
     * checks the same three.
     */
    private static final EnumSet<ECommitTreeNodeState> PROCESSED_STATES = EnumSet.of(PROCESSED, EMPTY, SKIPPED);

    /**
     * Nodes in these states have not entered the pipeline. CommitTreeNode.getNonEmptyParents
     * refuses to run on them.
     */
    private static final EnumSet<ECommitTreeNodeState> UNSCHEDULED_STATES = EnumSet.of(UNPROCESSED, ADJUSTED);

    /** Returns true iff the given state is considered to be in UnScheduled phase */
    public static boolean isUnScheduledState(ECommitTreeNodeState commitTreeNodeState) {
        // A null argument returns false, because EnumSet.contains(null) does.
        return UNSCHEDULED_STATES.contains(commitTreeNodeState);
    }

    /** Returns true iff the given state is considered to be a processed state */
    public static boolean isProcessedState(ECommitTreeNodeState commitTreeNodeState) {
        // A null argument returns false. SCHEDULED is neither unscheduled nor processed.
        return PROCESSED_STATES.contains(commitTreeNodeState);
    }

}
