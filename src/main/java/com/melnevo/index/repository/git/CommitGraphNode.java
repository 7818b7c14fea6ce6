package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A {@link CommitGraphNode} is a node of the directed graph that is built from the list of commits contained in a Git
 * repository.
 *
 * <p>
 * Every node is built with a reference to its parent nodes, but the sub node list of this graph node can later be
 * modified (cleared) if needed, without losing the information about the parent commits.
 */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A name uniquely identifying this node. This should be either a commit hash or a node created by the commit graph
     * builder.
     */
    @JsonProperty
    private final String name;

    /** The branch on which this node is located. */
    @JsonProperty
    protected String branchName;

    /** List of parent nodes. */
    @JsonIgnore
    protected List<CommitGraphNode> parents = new ArrayList<>();

    /** List of successor nodes. */
    @JsonIgnore
    protected List<CommitGraphNode> successors = new ArrayList<>();

    protected CommitGraphNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract long getCommitTimestamp();

    public abstract String getCommitMessage();

    public abstract RevCommit getCommit();

    /** @return the commit object ID associated to this node. */
    public abstract AnyObjectId getCommitId();

    /**
     * @param nodesByName a load context cache object that contains an up-to-date mapping of node name to a node instance
     */
    public abstract void resolve(Map<String, CommitGraphNode> nodesByName);

    public String getBranchName() {
        return branchName;
    }

    /** @return returns {@code true} if a branch name is set and isn't the empty string. */
    public boolean hasBranchNameSet() {
        return !StringUtils.isEmpty(branchName);
    }

    /**
     * @param allowedBranchName the branch name that this node may have set in order to return {@code false}
     * @return returns {@code true} if this node has a branch name set that is not equal to {@code allowedBranchName}.
     * This method treats {@code null} and the empty string as equal.
     */
    private boolean hasBranchNameSetToOtherThan(String allowedBranchName) {
        // Because an unset name counts as not set, null and the empty string both yield false
        // here.
        return this.hasBranchNameSet() && !this.branchName.equals(allowedBranchName);
    }

    /**
     * @return returns {@code true} if no branch name was set or if the branch name equals the
     * {@code allowedBranchName}.
     */
    public boolean isBranchNameUnsetOrEqualTo(String allowedBranchName) {
        return !this.hasBranchNameSet() || this.branchName.equals(allowedBranchName);
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    @Override
    public int compareTo(CommitGraphNode other) {
        // Ordering uses only the name, while equals also compares the branch name, so ordering is
        // not consistent with equals.
        return getName().compareTo(other.getName());
    }

    public CommitGraphNode getFirstParent() {
        if (parents.isEmpty()) {
            return null;
        } else {
            return parents.get(0);
        }
    }

    public UnmodifiableList<CommitGraphNode> getParents() {
        return CollectionUtils.asUnmodifiable(parents);
    }

    /**
     * Returns this node's successors in no guaranteed order - the result is stable between calls. The successor order
     * may change on modification of this {@link CommitGraphNode}.
     */
    public List<CommitGraphNode> getSuccessors() {
        return CollectionUtils.asUnmodifiable(successors);
    }

    /**
     * @return returns {@code true} if the node is a root node. Since we're just building the revision graph upwards, we
     * search for a node without any predecessor instead of any successor.
     */
    public boolean isRoot() {
        return parents.isEmpty();
    }

    /**
     * @return returns {@code true} if the node is head in the current graph view (it has no successor). However, if
     * this node is the head of an already resolved branch (the node's successors are all in other branches), this will
     * still return {@code true}.
     */
    public boolean isHead() {
        // Without a branch name every successor counts, so only a node with no successors is a
        // head.
        if (!hasBranchNameSet()) {
            return successors.isEmpty();
        } else {
            // With a branch name, successors on other branches are ignored; a node whose
            // successors all lie on other branches is still a head, and with no successors
            // allMatch is true.
            return successors.stream().allMatch(successor -> successor.hasBranchNameSetToOtherThan(branchName));
        }
    }

    /**
     * @return returns {@code true} if this commit is a merge commit. That is, we have at least two parents
     */
    public boolean isMerge() {
        return parents.size() > 1;
    }

    /**
     * @return returns {@code true} if this commit forks off a branch. That is, the parent's branch is different from
     * this node's branch.
     */
    public boolean isFork() {
        // Only single-parent nodes can be forks; a merge is never reported as a fork even if its
        // branch differs.
        return parents.size() == 1 && !Objects.equals(parents.get(0).getBranchName(), branchName);
    }

    /**
     * Removes this node from the commit graph, by removing all links to its predecessors and successors (thereby also
     * removing all links from predecessor nodes to this node and from successor nodes to this node).
     */
    public void remove() {
        // Both directions of each link are cut, so neither parents nor successors keep a reference
        // back to this node.
        for (CommitGraphNode parent : parents) {
            parent.successors.remove(this);
        }
        parents.clear();
        for (CommitGraphNode successor : successors) {
            successor.parents.remove(this);
        }
        successors.clear();
    }

    /**
     * Topologically sorts all nodes.
     */
    public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> allNodes) {
        List<CommitGraphNode> result = new ArrayList<>();

        // Identity-based so counting does not depend on equals, which compares branch name and
        // node name and may change when a branch name is set later.
        Map<CommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();
        // We use a priority queue for toBeProcessed for efficient retrieval of the next commit with the minimal
        // timestamp between ready commits.
        Queue<CommitGraphNode> toBeProcessed = new PriorityQueue<>(
                Comparator.comparing(CommitGraphNode::getCommitTimestamp).thenComparing(CommitGraphNode::getName));
        for (CommitGraphNode node : allNodes) {
            // A node becomes ready only after all of its parents have been emitted; roots start
            // ready.
            int parentCount = node.parents.size();
            parentCounts.put(node, parentCount);

            // Among ready nodes, the oldest commit timestamp goes first and the node name breaks
            // ties, so the order is deterministic for equal timestamps.
            if (parentCount == 0) {
                toBeProcessed.add(node);
            }
        }

        while (!toBeProcessed.isEmpty()) {
            CommitGraphNode next = toBeProcessed.poll();
            result.add(next);

            for (CommitGraphNode successor : next.successors) {
                // A successor missing from the input collection means the graph references a node
                // that was not passed in.
                if (!parentCounts.containsKey(successor)) {
                    // This should be unreachable
                    CCSMAssert.fail("Could not resolve reference to node: " + successor);
                }

                // A merge commit reaches zero only after its last parent is polled, so it is
                // emitted exactly once.
                int parentCount = parentCounts.get(successor) - 1;
                parentCounts.put(successor, parentCount);
                if (parentCount == 0) {
                    toBeProcessed.add(successor);
                }
            }
        }

        // Fewer sorted nodes than inputs means some nodes never reached zero remaining parents,
        // which only happens on a cycle.
        if (result.size() != allNodes.size()) {
            logTopSortDebugInfoAndThrowAssertionError(result, allNodes);
        }
        return result;
    }

    private static void logTopSortDebugInfoAndThrowAssertionError(
            List<CommitGraphNode> result, Collection<CommitGraphNode> allNodes
    ) throws AssertionError {
        // Everything in the difference set lies on or behind a cycle.
        HashSet<CommitGraphNode> difference = CollectionUtils.differenceSet(allNodes, result);
        LOGGER.error("Nodes that could not be sorted: " + difference);
        LOGGER.error("All Nodes: " + allNodes);
        LOGGER.error("Sorted result subset: " + result);
        CCSMAssert.fail("Not all nodes could be top-sorted, which means that the input graph contained cycles!");
    }

    public void addSuccessor(CommitGraphNode successor) {
        this.successors.add(successor);
    }

    public ZonedDateTime getAuthorTime() {
        PersonIdent authorIdent = getCommit().getAuthorIdent();
        return ZonedDateTime.ofInstant(authorIdent.getWhen().toInstant(), authorIdent.getTimeZone().toZoneId());
    }

    public void addAsFirstParent(CommitGraphNode node) {
        // A duplicate parent would add a second successor link and skew the parent counts used by
        // topSort.
        CCSMAssert.isFalse(this.parents.contains(node), "New parent may not already be included in parents list.");
        // Inserting at index zero makes this node the value returned by getFirstParent.
        parents.add(0, node);

        // The successor link is added here so both sides of the edge stay in sync.
        node.addSuccessor(this);
    }

    public boolean isOnAnonymousBranch() {
        if (!this.hasBranchNameSet()) {
            return false;
        } else {
            return GitRefUtils.isAnonymousBranchName(this.branchName);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CommitGraphNode other) {
            // Nodes with the same name on different branches are unequal, so changing the branch
            // name changes equality and the hash of a node already stored in a hash set or map.
            return Objects.equals(branchName, other.branchName) && Objects.equals(this.getName(), other.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.branchName, this.getName());
    }

    @Override
    public String toString() {
        return "CommitGraphNode [name=" + name + ", branchName=" + branchName + ", parents=" + getNames(parents)
                + ", successors=" + getNames(successors) + "]";
    }

    private static String getNames(Collection<CommitGraphNode> nodes) {
        return nodes.stream().map(CommitGraphNode::getName).collect(Collectors.joining(", "));
    }

}
