package org.solmerio.engine.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree.NodeData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A graph containing {@link ICommitTreeNode}s referencing their parents as well
 * as keeping track of the state of each node.
 */
public interface ICommitTree {

    /** Returns true, iff the tree contains a node with the given revision. */
    boolean nodeExists(CommitTreeRevision revision);

    /**
     * The returned list should not be mutated in order to ensure
     * traversability of the tree.
     */
    List<? extends ICommitTreeNode> getAllNodes();


    /**
     * Invokes {@link #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor)} without an
     * injected parent. See this method for details
     */
    default ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
                         Consumer<String> nodeNotFoundCallback) {
        // A null injected parent means the node is linked only to its repository parents.
        return addNode(revision, timestamp, parentRevisions, nodeNotFoundCallback, null);
    }

    /**
     * The callback receives a String for a parent revision that could not be resolved. The
     * injected parent may be null.
     */
    default ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
                 Consumer<String> nodeNotFoundCallback, CommitDescriptor injectedParent) {
        return addNode(revision, timestamp, parentRevisions, nodeNotFoundCallback, injectedParent,
                System.currentTimeMillis());
    }

    /**
     * Adds a node for the given revision (see {@link #addNode(CommitTreeRevision, long, List, Consumer,
     * CommitDescriptor)}), discovered at the given time, and returns it.
     */
    ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
                 Consumer<String> nodeNotFoundCallback, CommitDescriptor injectedParent, long commitDiscoveryTime);

    /** Adds a node with the given data; a parent that can't be resolved fails an assertion. */
    default ICommitTreeNode addNode(NodeData nodeData) {
        return addNode(nodeData, CCSMAssert::fail);
    }

    /** Adds a node with the given data; a parent that can't be resolved is reported to the callback. */
    default ICommitTreeNode addNode(NodeData nodeData, Consumer<String> nodeNotFoundCallback) {
        return addNode(nodeData.revision(), nodeData.timestamp(), nodeData.parentRevisions(), nodeNotFoundCallback,
                nodeData.injectedParent(), nodeData.discoveryTimestamp());
    }

    /**
     * Invokes {@link #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor)} without an
     * injected parent, given a callback {@link Consumer} that fails iff called.
     */
    default ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions) {
        // CCSMAssert::fail turns any unresolved parent into an assertion failure instead of
        // silently dropping it.
        return addNode(revision, timestamp, parentRevisions, CCSMAssert::fail, null);
    }

    /**
     * Return the (adjusted) latest known revision for the specified branch name
     * or {@link Optional#empty()} if no nodes exist for the
     * specified branch name.
     *
     * @see #resolveLatestRevisionBefore(String, long)
     */
    Optional<String> getLatestContainedRevisionForBranch(String branchName);

    /**
     * Retrieve the latest contained revision for the branch of the given node.
     */
    Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode node);

    /** Returns all currently contained branches in this commit tree */
    Collection<String> getAllKnownBranchNames();

    /** Flag that indicates if this commit tree is empty. */
    boolean isEmpty();

    /**
     * Attempts to find the latest node for a given branch name and timestamp in
     * the current commit tree. The main difference to
     * {@link #getLatestContainedRevisionForBranch(String)} is, that this method
     * can also attempt to resolve commits of branches which are no longer alive
     * in the upstream repositories.
     */
    Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp);



    /** Retrieves the node with the given {@link CommitTreeRevision} or null if none present. */
    ICommitTreeNode getNodeByRevision(CommitTreeRevision revision);

    /** Retrieves the node with the given branch name and adjusted timestamp. */
    ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp);


    /**
     * Returns the set of live branch names of this tree. The result set is
     * immutable.
     */
    UnmodifiableSet<String> getLiveBranchNames();

    /** Sets the live branches for this tree. Used e.g. to filter dead branches */
    void setLiveBranchNames(Collection<String> branchNames);

    /** Flag that indicates if this commit tree has a force expansion pending */
    boolean isForceExpansionPending();

    /**
     * Returns a dump of the entire commit tree: one line per node with its
     * revision, state, original timestamp and adjusted timestamp, followed by
     * one indented line per parent revision.
     * <p>
     * Nodes are sorted chronologically by original timestamp, nodes with the
     * same timestamp by branch name.
     */
    default String getCommitTreeDump() {
        StringWriter stringWriter = new StringWriter();
        // PrintWriter over a StringWriter writes straight through, so toString sees all output
        // without a flush.
        dumpCommitTree(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /** @see #getCommitTreeDump */
    default void dumpCommitTree(PrintWriter writer) {
        // Stream.sorted is stable for this ordered list, so nodes equal in timestamp and branch
        // keep getAllNodes order.
        getAllNodes().stream().sorted(
                Comparator.comparingLong(ICommitTreeNode::getOriginalTimestamp).thenComparing(node -> node.getRevision().getBranchName()))
                             .forEach(node -> dumpTreeNode(node, writer));
    }

    /** @see #getCommitTreeDump */
    private static void dumpTreeNode(ICommitTreeNode node, PrintWriter writer) {
        // The adjusted value prints as OptionalLong text, for example OptionalLong[5] or
        // OptionalLong.empty.
        writer.println(node.getRevision() + " (state: " + node.getState() + ", timestamp: " + node.getOriginalTimestamp()
                                     + ", adjusted: " + node.getAdjustedTimestamp());
        // Each parent goes on its own line, indented by four spaces under its node.
        node.getParentRevisions()
            .forEach(parent -> writer.println("    " + parent));
    }
}
