package org.solmerio.engine.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;

/**
 * A node in a {@link CommitTree}. It keeps track of a commits revision,
 * timestamp, parents as well as some meta data like the state of this node.
 */
public class CommitTreeNode implements ICommitTreeNode {

    /** Marker for not-yet set fields */
    /* package */ static final long NOT_SET = -1;

    /** The {@link CommitTreeRevision} of this node */
    private final CommitTreeRevision revision;

    /** The original timestamp of this node */
    private final long originalTimestamp;

    /** The adjusted timestamp of this node */
    private long adjustedTimestamp = NOT_SET;

    /** Direct parents of this commit tree node */
    private final List<CommitTreeNode> parents = new ArrayList<>();

    /** Utility field caching the result of {@link #getNonEmptyParents()}. */
    private List<CommitTreeNode> nonEmptyParents = null;

    /**
     * Parent commit that can be injected externally, in order to link this
     * commit to some non-git commit (extending the usual lineage of commits
     * within the git repository).
     */
    private CommitDescriptor injectedParent;

    /** State of this node */
    private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

    /**
     * Reference to an optional commit tree, if this node was adopted it by such
     * a commit tree.
     */
    private CommitTree commitTree;

    /** Logger of this class. */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * @param timestamp
     *            The original timestamp of this node, it may be adjusted later
     *            on by calling
     *            {@link #setAdjusted(long)}.
     */
    public CommitTreeNode(CommitTreeRevision revision, long timestamp) {
        this.revision = revision;
        originalTimestamp = timestamp;
    }

    /** Adds a new parent to this node. */
    @SuppressWarnings("deprecation")
    public void addParent(CommitTreeNode parent) {
        // Only a parent with this node's own revision is rejected. Adding the same parent twice is
        // not checked, so it would appear twice.
        CCSMAssert.isFalse(parent.getRevision().equals(revision), "Parents may not contain revision: " + revision
                + " (Parent: " + parent + ")");
        parents.add(parent);
    }

    @Override
    public CommitTreeRevision getRevision() {
        return revision;
    }

    /** Returns the branch name of this nodes {@link #getRevision()}. */
    @SuppressWarnings("deprecation")
    public String getBranchName() {
        return revision.getBranchName();
    }

    @Override
    public long getOriginalTimestamp() {
        return originalTimestamp;
    }

    /** Called by the {@link CommitTree} to adopt this node. */
    protected void adopt(CommitTree commitTree) {
        // A node can belong to one tree only. Adopting a second time fails, because the tree
        // receives adjustment updates through this reference.
        CCSMAssert.isTrue(this.commitTree == null, "May not adopt twice!");
        this.commitTree = commitTree;
    }

    /**
     * Returns this nodes direct parents. To modify the adjusted timestamp, use
     * the "setter" methods of this class, such as {@link #setAdjusted(long)},
     * in order to keep the internal states consistent.
     */
    public List<CommitTreeNode> getParents() {
        // This returns the live internal list. Adding to it directly bypasses the self-parent
        // check in addParent.
        return parents;
    }

    @Override
    public List<CommitTreeRevision> getParentRevisions() {
        // A fresh list of revisions in parent order, so the dump and toString never recurse into
        // parent nodes.
        return CollectionUtils.map(parents, CommitTreeNode::getRevision);
    }

    /**
     * Access the type extended form of the {@link #commitTree}. May fail with
     * an assertion exception, if the node has not been adopted by any tree.
     */
    private CommitTree accessCommitTree() throws AssertionError {
        // Isolated nodes, never adopted, fail here. Any operation that must notify the tree cannot
        // run on them.
        CCSMAssert.isNotNull(commitTree, "Operation not support on isolated nodes!");
        return commitTree;
    }

    /** Returns the {@link ECommitTreeNodeState} of this node. */
    @Override
    public ECommitTreeNodeState getState() {
        return state;
    }

    /**
     * Set state unchecked. This does not update the commit tree.
     * <p>
     * Note: Only use when you know what you are doing!
     */
    /* package */ void setStateUnchecked(ECommitTreeNodeState state) {
        // No transition rule is checked and the tree is not notified. The caller must keep node
        // state and tree state consistent.
        this.state = state;
    }

    /**
     * Sets the adjusted timestamp of this node and updates the linked commit
     * tree. This timestamp must not be negative.
     */
    /* package */ void setAdjustedTimestamp(long adjustedTimestamp) {
        // Negative values are rejected, so the NOT_SET marker -1 can never be stored as a real
        // adjustment.
        CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!");
        this.adjustedTimestamp = adjustedTimestamp;
        // The field is already changed when this fails on an isolated node. There is no state
        // check, so the value may be set repeatedly.
        accessCommitTree().updateAdjustment(this);
    }

    @Override
    public List<CommitTreeNode> getNonEmptyParents() {

        // Nodes still in UNPROCESSED or ADJUSTED cannot have a valid answer yet, because their
        // ancestors may still change state.
        CCSMAssert.isTrue(!ECommitTreeNodeState.isUnScheduledState(state), () -> ("Attempted to retrieve non-empty parents for "
                + "node which is in an unscheduled state: " + this));

        // If we do have cached results, lets use them.
        if (nonEmptyParents != null) {
            // After the first call the same list instance is returned. Every caller shares it and
            // any change to it.
            return nonEmptyParents;
        }

        // Walk through empty and skipped parents up to their processed ancestors.
        List<CommitTreeNode> processedParents = new ArrayList<>();
        Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(parents);
        // Identity set, so shared ancestors reached over several paths are expanded only once.
        // Direct parents start out as seen.
        Set<CommitTreeNode> seen = new IdentityHashSet<>(parents);

        while (!nodesToProcess.isEmpty()) {
            CommitTreeNode current = nodesToProcess.poll();
            switch (current.getState()) {
            case EMPTY:
            case SKIPPED:
                // Reversing, then pushing onto the front, walks grandparents depth first in their
                // original parent order. seen::add drops nodes already queued.
                CollectionUtils.reverse(current.getParents()).stream().filter(seen::add).forEach(nodesToProcess::push);
                break;
            case PROCESSED:
                processedParents.add(current);
                break;
            default:
                // A parent chain that reaches an UNPROCESSED, ADJUSTED or SCHEDULED node aborts
                // the call. Only fully settled ancestry can be reduced.
                CCSMAssert.fail("May not receive non-empty parents of " + revision
                        + ", as there are non-processed parent nodes, such as " + current.getRevision()
                        + " which has state " + current.getState());
            }
        }

        // The order matters: transitive ancestors are removed first, then duplicate branches, then
        // the same-branch parent is moved to the front. Every collected node must have an adjusted
        // timestamp.
        List<CommitTreeNode> reducedParents = eliminateTransitivelyDependentCommits(processedParents,
                revision.getBranchName(), getParents());
        // The cache is assigned before the reordering below, which changes this same list in
        // place.
        nonEmptyParents = recoverFromMultipleParentsFromSameBranch(reducedParents);

        // Ensure same branch commit is first in the list of parents.
        ensureSameBranchIsFirstParent(nonEmptyParents, revision.getBranchName());
        return nonEmptyParents;
    }

    /**
     * Ensure that commit from the same branch is first in the list of parents
     *
     * @param nonEmptyParents
     *            - list of parents
     * @param branchOfCurrentNode
     *            - current revision
     */
    public static void ensureSameBranchIsFirstParent(List<CommitTreeNode> nonEmptyParents, String branchOfCurrentNode) {
        // Only the first parent on this node's branch counts. If there is none, or it is already
        // at index 0, the list is left unchanged.
        OptionalInt indexOfParentOnSameBranch = IntStream.range(0, nonEmptyParents.size())
                .filter(i -> nonEmptyParents.get(i).getBranchName().equals(branchOfCurrentNode)).findFirst();
        if (!indexOfParentOnSameBranch.isPresent() || indexOfParentOnSameBranch.getAsInt() == 0) {
            return;
        }

        // Switch positions with first element.
        CommitTreeNode parentOnSameBranch = nonEmptyParents.get(indexOfParentOnSameBranch.getAsInt());
        // The int argument selects List.remove(int), which removes by position, not by object. For
        // example, [A(dev), B(main)] on main becomes [B, A]. The other parents keep their relative
        // order.
        nonEmptyParents.remove((int) indexOfParentOnSameBranch.getAsInt());
        nonEmptyParents.add(0, parentOnSameBranch);
    }

    /**
     * Ensure that there are no two parents for the same branch.
     * <p>
     * This is a recovery mechanism that keeps only the first parent per branch.
     */
    public static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(List<CommitTreeNode> reducedParents) {
        // Fewer distinct branches than nodes means a duplicate. For example, branches [main, dev,
        // main] give 2 < 3.
        long branchCount = reducedParents.stream().map(x -> x.getRevision().getBranchName()).distinct().count();
        if (branchCount < reducedParents.size()) {
            LOGGER.error("Had multiple parents from same branch, which should not happen: " + reducedParents);
            Set<String> branches = new HashSet<>();
            // HashSet.add is false for a repeated branch, so the first parent per branch in list
            // order survives. For [main, dev, main] that is the first main and dev.
            reducedParents = CollectionUtils.filter(reducedParents, parent -> branches.add(parent.getRevision().getBranchName()));
            LOGGER.error("Continuing with reduced set: " + reducedParents);
        }
        return reducedParents;
    }

    /**
     * For a given collection of parent {@link CommitTreeNode}s, remove subset
     * that is transitively dependent (descendant of any other node in the
     * list). The only exception are parents on a specified branch.
     *
     * @param nodes
     *            - the nodes to filter
     * @param preserveBranchName
     *            - a branch name from the input nodes which should always be
     *            preserved. This branch parent may or may not be included in
     *            the result.
     * @param originalParents
     *            - list of all original parents
     * @return collection of nodes which exclude transitive dependencies (except
     *         from branch commit)
     */
    public static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nodes,
            String preserveBranchName, List<CommitTreeNode> originalParents) {
        // An empty input is returned as the same instance, not a copy.
        if (nodes.isEmpty()) {
            return nodes;
        }

        // Every input needs an adjusted timestamp. An empty OptionalLong makes getAsLong throw
        // NoSuchElementException.
        long minAdjustedTimestamp = nodes.stream().mapToLong(node -> node.getAdjustedTimestamp().getAsLong()).min()
                .getAsLong();

        // This set is used to keep track of which nodes were visited during
        // transitive traversal.
        Set<CommitTreeRevision> seenRevisions = new HashSet<>();

        // This deque is used to traverse all nodes, starting at input nodes and
        // recursing over adding parents of parents.
        Deque<CommitTreeNode> toBeProcessed = new LinkedList<>(nodes);

        while (!toBeProcessed.isEmpty()) {
            CommitTreeNode node = toBeProcessed.poll();
            for (CommitTreeNode parent : node.getParents()) {
                // Ancestors adjusted earlier than every input cannot themselves be inputs, so the
                // walk stops there. Parents that are visited must also carry an adjusted
                // timestamp.
                if (parent.getAdjustedTimestamp().getAsLong() >= minAdjustedTimestamp && seenRevisions.add(parent.getRevision())) {
                    toBeProcessed.add(parent);
                }
            }
        }

        // An input already reached as an ancestor of another input fails to add and is dropped.
        // For example, with inputs [A, B] where B is A's parent, the result is [A]. Repeated input
        // revisions also keep only the first.
        List<CommitTreeNode> result = CollectionUtils.filter(nodes, node -> seenRevisions.add(node.getRevision()));


        // The original first parent is taken regardless of its state. It is re-added below only if
        // it is also one of the nodes.
        Optional<CommitTreeNode> originalFirstParent = Optional.empty();
        if (!originalParents.isEmpty()) {
            originalFirstParent = Optional.of(originalParents.get(0));
        }

        ensureCommitFromBranchIsPreserved(nodes, preserveBranchName, result, originalFirstParent);
        return result;
    }

    /**
     * Ensure that commit from the branch with {@code preserveBranchName} is
     * always contained in the resulting set of nodes.
     * <p>
     * For this purpose, we add the most recent commit available on the same
     * branch in {@code nodes} into the result list.
     * <p>
     * We also ensure that if we have a parent for branch creation, that this
     * parents is included, if available and required.
     */
    public static void ensureCommitFromBranchIsPreserved(List<CommitTreeNode> nodes, String preserveBranchName,
            List<CommitTreeNode> result, Optional<CommitTreeNode> originalFirstParent) {
        // A result that already holds a node of the preserved branch is kept as is.
        if (streamOfNodesWithBranchName(preserveBranchName, result).findAny().isPresent()) {
            return; // nothing to do
        }

        // We find the most recent node on the specified branch and add that to
        // the result, in order to preserve that one.
        Optional<CommitTreeNode> additionalParent = streamOfNodesWithBranchName(preserveBranchName, nodes)
                .max(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
        // The candidate is the latest by original, not adjusted, timestamp. It goes to index 0, so
        // the result list must be mutable.
        if (additionalParent.isPresent()) {
            // have a parent on the same branch but it is an transitive
            // dependency of another parent was filtered.
            result.add(0, additionalParent.get());
        } else {
            // when we do not have such a node, we check if the original first
            // parent should be preserved.
            if (originalFirstParent.isPresent() &&
                    !streamOfNodesWithBranchName(originalFirstParent.get().getBranchName(), result).findAny().isPresent() &&
                    nodes.contains(originalFirstParent.get())) {
                // Only when no node of its branch is left in the result and it survived the state
                // walk.
                result.add(0, originalFirstParent.get());
            }
        }
    }

    /** Returns a stream of the nodes from the given list on the given branch. */
    private static Stream<CommitTreeNode> streamOfNodesWithBranchName(String branchName, List<CommitTreeNode> result) {
        return result.stream().filter(node -> node.getRevision().getBranchName().equals(branchName));
    }

    /** Returns the commit descriptor of the adjusted timestamp */
    public CommitDescriptor getAdjustedCommitDescriptor() {
        // Before an adjustment is set this yields a descriptor with timestamp -1 (NOT_SET).
        return new CommitDescriptor(revision.getBranchName(), adjustedTimestamp);
    }

    // --------------------------------------------------
    // Convenience methods
    // --------------------------------------------------

    /** Flag that indicates if this node has any parents. */
    public boolean hasParents() {
        return !parents.isEmpty();
    }

    /** Returns the adjusted timestamp of this node. */
    @Override
    public OptionalLong getAdjustedTimestamp() {
        // NOT_SET can only remain until a setter runs, because both setters reject negatives.
        if (adjustedTimestamp == NOT_SET) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(adjustedTimestamp);
    }

    /**
     * Sets the adjusted timestamp of this node and marks it as
     * {@link ECommitTreeNodeState#ADJUSTED}.
     * <p>
     * Call this method exactly once when the node with a previously calculated
     * adjusted time is to be persisted for the first time in a live tree. This
     * method propagates the newly adjusted time through the commit tree.
     *
     * @throws AssertionException
     *             iff the state of this node is not UNPROCESSED
     */
    public void setAdjusted(long adjustedTimestamp) {
        CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!");
        // Requiring UNPROCESSED limits this method to one successful call per node, since the
        // state moves on to ADJUSTED.
        CCSMAssert.isTrue(state == ECommitTreeNodeState.UNPROCESSED, () -> "Attempted to set node to state ADJUSTED which is not in state UNPROCESSED: " + this);

        this.adjustedTimestamp = adjustedTimestamp;
        this.state = ECommitTreeNodeState.ADJUSTED;

        // Tree notification happens after field and state are set, so the tree sees the new
        // values. On an isolated node the assertion fires after both were already changed.
        accessCommitTree().updateAdjustment(this);
    }

    /**
     * Checks that the state of this node is equal to expectedState before
     * switching to newState.
     */
    private void setStateChecked(ECommitTreeNodeState expectedState, ECommitTreeNodeState newState) {
        // The message is built lazily, only when the assertion fails.
        CCSMAssert.isTrue(state == expectedState,
                () -> "Attempted to set node to state " + newState + " which is not in state " + expectedState + ": " + this);
        state = newState;
    }

    /**
     * Marks this node as {@link ECommitTreeNodeState#SKIPPED} if it is
     * currently in state {@link ECommitTreeNodeState#ADJUSTED}.
     *
     * @throws AssertionException
     *             if this node is not in state {@link ECommitTreeNodeState#ADJUSTED}.
     */
    public void setSkipped() {
        setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SKIPPED);
    }

    /**
     * Marks this node as {@link ECommitTreeNodeState#SCHEDULED} if it is
     * currently in state {@link ECommitTreeNodeState#ADJUSTED}.
     *
     * @throws AssertionException
     *             if this node is not in state {@link ECommitTreeNodeState#ADJUSTED}.
     */
    public void setScheduled() {
        // Every parent must already be PROCESSED, EMPTY or SKIPPED, not just this node ADJUSTED.
        CCSMAssert.isTrue(isSchedulable(), () -> "Attempted to set node to state SCHEDULED which is not schedulable: " + this);
        setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SCHEDULED);
    }

    /**
     * Marks this node as {@link ECommitTreeNodeState#EMPTY} if it is
     * currently in state {@link ECommitTreeNodeState#SCHEDULED}.
     *
     * @throws AssertionException
     *             if this node is not in state
     *             {@link ECommitTreeNodeState#SCHEDULED}.
     */
    public void setEmpty() {
        setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.EMPTY);
    }

    /**
     * Marks this node as {@link ECommitTreeNodeState#PROCESSED} if it is
     * currently in state {@link ECommitTreeNodeState#SCHEDULED}.
     *
     * @throws AssertionException
     *             if this node is not in state
     *             {@link ECommitTreeNodeState#SCHEDULED}.
     */
    public void setProcessed() {
        setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.PROCESSED);
    }

    /**
     * Resets a node from state {@link ECommitTreeNodeState#SCHEDULED} to {@link ECommitTreeNodeState#ADJUSTED}.
     */
    public void resetScheduledNode() {
        CCSMAssert.isTrue(state == ECommitTreeNodeState.SCHEDULED, "Can only reset scheduled node.");
        setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.ADJUSTED);
    }

    /**
     * Returns true, iff this node is currently in state
     * {@link ECommitTreeNodeState#ADJUSTED} and all of its parents are
     * {@linkplain #isProcessed()}.
     */
    public boolean isSchedulable() {
        if (state != ECommitTreeNodeState.ADJUSTED) {
            return false;
        }
        for (CommitTreeNode parent : getParents()) {
            if (!parent.isProcessed()) {
                return false;
            }
        }
        return true;
    }

    /** Flag that indicates whether this node may be pre-announced. */
    public boolean isPreAnnounceable() {
        // we may predict things only once a node has been ADJUSTED (as its next
        // adjacent neighbor to be scheduled)
        if (state != ECommitTreeNodeState.ADJUSTED) {
            return false;
        }

        // further, we limit ourselves to commits which have a parent commit on
        // a different branch, in order to ensure that we don't mess up the
        // commit ordering on prepared jobs. If this requirement would not
        // hold, then we may end up pre-announcing
        // a job for some node, where we have not yet protected all in between
        // nodes from being progressed past by a concurrent process.
        // Further we only pre-announce nodes which have a processed parent
        // (hence a parent which has been announced at some point during the
        // in progress processing).
        return hasParentOnOtherBranch() && (parents.size() == 1 || hasProcessedParent());
    }

    /** Returns true, iff this node has at least one processed parent. */
    private boolean hasProcessedParent() {
        // EMPTY and SKIPPED parents count as processed here too.
        return CollectionUtils.anyMatch(getParents(), CommitTreeNode::isProcessed);
    }

    /**
     * Returns true, iff this node has at least one parent on a branch other
     * than {@link #getBranchName()}.
     */
    public boolean hasParentOnOtherBranch() {
        String branchName = revision.getBranchName();
        return CollectionUtils.anyMatch(parents, parent -> !parent.getRevision().getBranchName().equals(branchName));
    }

    /**
     * Returns true, iff this node is currently in a {@link ECommitTreeNodeState}
     * which is considered complete from a parents point of view.
     * Parents which have state {@link ECommitTreeNodeState#PROCESSED}, {@link
     * ECommitTreeNodeState#EMPTY} or {@link ECommitTreeNodeState#SKIPPED} are
     * considered processed for schedulability and pre-announcability.
     */
    private boolean isProcessed() {
        // The same three states as ECommitTreeNodeState.isProcessedState.
        return state == ECommitTreeNodeState.PROCESSED || state == ECommitTreeNodeState.EMPTY || state == ECommitTreeNodeState.SKIPPED;
    }

    /** @see #injectedParent */
    public CommitDescriptor getInjectedParent() {
        return injectedParent;
    }

    /** @see #injectedParent */
    /* package */ void setInjectedParent(CommitDescriptor injectedParent) {
        this.injectedParent = injectedParent;
    }

    @Override
    public String toString() {
        // Parents are printed by revision only, which avoids recursing through ancestors'
        // toString.
        return "CommitTreeNode [revision=" + revision + ", originalTimestamp=" + originalTimestamp
                + ", adjustedTimestamp=" + adjustedTimestamp + ", parentRevisions=" + getParentRevisions() + ", state=" + state + "]";
    }

}
