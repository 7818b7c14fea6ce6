package com.melnevo.core.committree;

import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.Stack;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/** Represents the state of a commit */
public class CommitTreeNode implements ICommitTreeNode {

	/**
	 * Sentinel for an adjusted timestamp not yet assigned; the setters assert timestamps are
	 * non-negative, so -1 can never collide with a real value.
	 */
	static final long NOT_SET = -1L;
	private final CommitTreeRevision revision;

	/** The original timestamp from the VCS. */
	private final long originalTimestamp;

	/**
	 * The adjusted timestamp computed during discovery. This will be {@link #NOT_SET} for nodes that aren't adjusted
	 * yet.
	 */
	private long adjustedTimestamp = NOT_SET;

	private final List<CommitTreeNode> parents = new ArrayList<>();
	/**
	 * Lazily computed cache of getNonEmptyParents; stays null until first requested and is never
	 * invalidated afterwards, so later parent state changes are not reflected.
	 */
	private List<CommitTreeNode> nonEmptyParents = null;

	private CommitDescriptor injectedParent;

	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;
	private CommitTree commitTree;
	private final long discoveryTimestamp;

	private final static Logger LOGGER = LogManager.getLogger();

	/** Create a commit tree node with the given revision and timestamps */
	public CommitTreeNode(CommitTreeRevision revision, long originalTimestamp, long discoveryTimestamp) {
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
		this.discoveryTimestamp = discoveryTimestamp;
	}

	/** Add the given node to our parents */
	public void addParent(CommitTreeNode parent) {
		CCSMAssert.isFalse(parent.getRevision().equals(revision),
				() -> "Parents may not contain revision: " + revision + " (Parent: " + parent + ")");
		parents.add(parent);
	}

	/* package */ void forceLatestFirstParent() {
		// Each swap updates the element at index 0, so later comparisons use the newest first
		// parent so far. Example: same-branch parents with timestamps 10, 30, 20 end with 30
		// first. Parents on other branches never move.
		for (int i = 1; i < parents.size(); i++) {
			if (parents.getFirst().getBranchName().equals(parents.get(i).getBranchName())
					&& parents.getFirst().getOriginalTimestamp() < parents.get(i).getOriginalTimestamp()) {
				Collections.swap(parents, 0, i);
			}
		}
	}

	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	@Override
	public String getBranchName() {
		return revision.getBranchName();
	}

	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/** Declare that the given commit tree will own this node. */
	protected void adopt(CommitTree commitTree) {
		// A node belongs to exactly one tree; adoption is one-shot and cannot be redone or
		// transferred.
		CCSMAssert.isTrue(this.commitTree == null, "May not adopt twice!");
		this.commitTree = commitTree;
	}

	@Override
	public UnmodifiableList<CommitTreeNode> getParents() {
		// Read-only view; adding parents must go through addParent so the self-parent assertion
		// applies.
		return CollectionUtils.asUnmodifiable(parents);
	}

	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return CollectionUtils.map(parents, CommitTreeNode::getRevision);
	}

	private CommitTree accessCommitTree() throws AssertionError {
		// Nodes created without adopt fail here, so setters that notify the tree need an owning
		// tree.
		CCSMAssert.isNotNull(commitTree, "Operation not support on isolated nodes!");
		return commitTree;
	}

	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/* package */ void setStateUnchecked(ECommitTreeNodeState state) {
		this.state = state;
	}

	@Override
	public void copyState(ICommitTreeNode sourceNode) {
		setStateUnchecked(sourceNode.getState());
	}

	/** Get the timestamp of discovery. */
	@Override
	public long getDiscoveryTimestamp() {
		return discoveryTimestamp;
	}

	/** Sets the adjusted timestamp */
	/* package */ void setAdjustedTimestamp(long adjustedTimestamp) {
		CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!");
		this.adjustedTimestamp = adjustedTimestamp;
		// The tree is notified after the field is written, so it sees the new value.
		accessCommitTree().updateAdjustment(this);
	}

	/**
	 * The hashes/ids of the non-empty (a.k.a. "interesting") parent commits that are one hop away. This is relevant
	 * e.g. to optimize the creation of build ups, by defining the real parents of a commit.
	 * <p>
	 * Not valid on commits in an unscheduled state! Otherwise, an {@link AssertionError} is thrown.
	 */
	@Override
	public List<CommitTreeNode> getNonEmptyParents() {
		CCSMAssert.isTrue(!ECommitTreeNodeState.isUnScheduledState(state),
				() -> "Attempted to retrieve non-empty parents for node which is in an unscheduled state: " + this);
		// Results are cached on first successful call; later calls skip the state assertion's
		// traversal.
		if (nonEmptyParents != null) {
			return nonEmptyParents;
		}

		List<CommitTreeNode> processedParents = new ArrayList<>();
		Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(parents);
		// We process all parents:
		// For EMPTY and SKIPPED, we put their parents into the processing queue.
		// For PROCESSED, we add the commit to processedParents.
		// For default, we fail with an assertion error.
		Set<CommitTreeNode> seen = new IdentityHashSet<>(parents);
		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode current = nodesToProcess.poll();
			LOGGER.debug("Processing parent node {} with state {}", current.revision, current.getState());
			switch (current.getState()) {
			// Parents are pushed in reverse so the first parent ends up at the queue head and is
			// expanded first, keeping first-parent order in the result.
			case EMPTY, SKIPPED -> CollectionUtils.reverse(current.getParents()).stream()
					// We only add those commits, which we haven't seen already:
					// 1. In the merge I
					// 2. In another processed merge II in a shared way (in case II is processed before I)
					// 3. In another unprocessed merge III, which is processed after `this`.
					.filter(seen::add) //
					.forEach(nodesToProcess::push);
			case PROCESSED -> processedParents.add(current);
			// Any ancestor still unprocessed or scheduled means the non-empty parent set is not
			// yet defined.
			default -> CCSMAssert.fail(
					"May not receive non-empty parents of " + this + ", as there are non-processed parent nodes, such "
							+ "as " + current + ".");
			}
		}

		List<CommitTreeNode> reducedParents = eliminateTransitivelyDependentCommits(processedParents,
				revision.getBranchName(), getParents());

		// The cache is assigned before the reordering, which mutates that same list in place.
		nonEmptyParents = recoverFromMultipleParentsFromSameBranch(reducedParents);
		ensureSameBranchIsFirstParent(nonEmptyParents, revision.getBranchName());
		return nonEmptyParents;
	}

	/** Moves the first parent on the same branch as the current node to the front, if there is one */
	public static void ensureSameBranchIsFirstParent(List<CommitTreeNode> nonEmptyParents, String branchOfCurrentNode) {
		OptionalInt indexOfParentOnSameBranch = IntStream.range(0, nonEmptyParents.size()) //
				.filter(i -> nonEmptyParents.get(i).getBranchName().equals(branchOfCurrentNode)).findFirst();
		if (indexOfParentOnSameBranch.isEmpty() || indexOfParentOnSameBranch.getAsInt() == 0) {
			return;
		}

		CommitTreeNode parentOnSameBranch = nonEmptyParents.get(indexOfParentOnSameBranch.getAsInt());
		// The primitive int from getAsInt selects remove(int index), not remove(Object).
		nonEmptyParents.remove(indexOfParentOnSameBranch.getAsInt());
		nonEmptyParents.addFirst(parentOnSameBranch);
	}

	/**
	 * It may happen, that we have two parents from the same branch. In a perfect world, this shouldn't happen. However,
	 * we need to recover from multiple parents on the same branch by keeping only one parent per branch.
	 */
	public static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(List<CommitTreeNode> reducedParents) {
		// Count of distinct branch names among parents; fewer than the list size means at least
		// two share a branch.
		long branchCount = reducedParents.stream().map(x -> x.getRevision().getBranchName()).distinct().count();
		if (branchCount < reducedParents.size()) {
			LOGGER.error("Had multiple parents from same branch, which should not happen: {}", reducedParents);
			// just keep one of them.
			Set<String> branches = new HashSet<>();
			// The first parent seen per branch wins, so input order decides which duplicate
			// survives.
			reducedParents = CollectionUtils.filter(reducedParents,
					parent -> branches.add(parent.getRevision().getBranchName()));
			LOGGER.error("Continuing with reduced set: {}", reducedParents);
		}
		return reducedParents;
	}

	/**
	 * Reduces the given parents to the smallest subset of commits that are still reachable. This can be done
	 * deterministically in a single pass by following the dependency graph of the {@code nodes}
	 * and cutting off all branches of commits that are already reachable.
	 *
	 * @param preserveBranchName the name of the branch for which we must keep at least one commit.
	 * @param originalParents    the original commit parents, which are used to adjust {@code preserveBranchName}
	 *                           to a sensible fallback.
	 */
	public static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nodes,
			String preserveBranchName, List<CommitTreeNode> originalParents) {
		if (nodes.isEmpty()) {
			return nodes;
		}

		// All nodes here are PROCESSED and so must have an adjusted timestamp; orElseThrow fails
		// otherwise. The list is non-empty, so min always exists.
		long minAdjustedTimestamp = nodes.stream().mapToLong(node -> node.getAdjustedTimestamp().orElseThrow()).min()
				.orElseThrow();
		Set<CommitTreeRevision> seenRevisions = new HashSet<>();
		// Breadth-first walk from all candidates; every revision reached through a parent link is
		// recorded in seenRevisions.
		Deque<CommitTreeNode> toBeProcessed = new LinkedList<>(nodes);
		while (!toBeProcessed.isEmpty()) {
			CommitTreeNode node = toBeProcessed.poll();
			LOGGER.debug("Processing revision {} to eliminate transitively dependent commits", node.revision);

			for (CommitTreeNode parent : node.getParents()) {
				// A parent's adjusted timestamp is always smaller than its children's timestamp. Thus, a parent
				// older than all given nodes cannot lead to any of them. This is a safety measure
				// against huge histories when walking the graph.
				if (parent.getAdjustedTimestamp().orElseThrow() < minAdjustedTimestamp) {
					continue;
				}

				// Adding to the set before queueing prevents revisiting shared ancestors.
				if (seenRevisions.add(parent.getRevision())) {
					toBeProcessed.add(parent);
				}
			}
		}

		// if nodes does not transitively depend on the parent, it is part of the minimal parent set
		List<CommitTreeNode> result = CollectionUtils.filter(nodes, node -> seenRevisions.add(node.getRevision()));

		CommitTreeNode originalFirstParent = null;
		if (!originalParents.isEmpty()) {
			originalFirstParent = originalParents.getFirst();
		}
		// Runs after the reduction, so a dropped commit of the preserved branch can be put back.
		ensureCommitFromBranchIsPreserved(nodes, preserveBranchName, result, originalFirstParent);
		return result;
	}

	/**
	 * During merge resolution, all commits from different branches "disappear" into one branch. After complex merges, the
	 * branch might not be preserved, as only commits that are recursively reachable from the first parent, with keep their
	 * branch. Thus, we need to preserve at least the first parent of that branch, i.e., the last commit of the branch.
	 */
	private static void ensureCommitFromBranchIsPreserved(List<CommitTreeNode> nodes, String preserveBranchName,
			List<CommitTreeNode> result, @Nullable CommitTreeNode originalFirstParent) {

		// Nothing to do when the reduced set already has a commit on the branch.
		if (streamOfNodesWithBranchName(preserveBranchName, result).findAny().isPresent()) {
			return;
		}

		// First preference is that we reattach the most recent commit of the branch name that we must preserve
		Optional<CommitTreeNode> additionalParent =
				streamOfNodesWithBranchName(preserveBranchName, nodes).max(Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		if (additionalParent.isPresent()) {
			result.addFirst(additionalParent.get());
			return;
		}

		// If this still does not work, we simply add the original first parent, if we still have it.
		// This can extend the branch. This is only a fallback.
		if (originalFirstParent != null
				&& streamOfNodesWithBranchName(originalFirstParent.getBranchName(), result).findAny().isEmpty()
				&& nodes.contains(originalFirstParent)) {
			result.addFirst(originalFirstParent);
			return;
		}
		// If this still does not work, we leave as is.
	}

	private static Stream<CommitTreeNode> streamOfNodesWithBranchName(String branchName, List<CommitTreeNode> result) {
		return result.stream().filter(node -> node.getRevision().getBranchName().equals(branchName));
	}

	/** Returns true if I have any parents */
	public boolean hasParents() {
		return !parents.isEmpty();
	}

	/** The adjusted timestamp as computed during discovery */
	@Override
	public OptionalLong getAdjustedTimestamp() {
		// Maps the -1 sentinel to an empty optional so callers never see it as a real time.
		if (adjustedTimestamp == NOT_SET) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/** Sets this node to the ADJUSTED state and assigns the adjustedTimestamp */
	public void setAdjusted(long adjustedTimestamp) {
		CCSMAssert.isTrue(adjustedTimestamp >= 0, "May not set adjusted timestamp to negative value!");
		// A timestamp can only be assigned once through this path: afterwards the state is no
		// longer UNPROCESSED.
		CCSMAssert.isTrue(state == ECommitTreeNodeState.UNPROCESSED,
				() -> "Attempted to set node to state ADJUSTED which is not in state UNPROCESSED: " + this);
		this.adjustedTimestamp = adjustedTimestamp;
		state = ECommitTreeNodeState.ADJUSTED;
		accessCommitTree().updateAdjustment(this);
	}

	/**
	 * Returns a commit descriptor, which contains the adjusted timestamp as its timestamp.
	 * Only valid on adjusted commits! Otherwise, an {@link IllegalStateException} is thrown.
	 */
	@Override
	public CommitDescriptor getCommitDescriptorWithAdjustedTimestamp() {
		return new CommitDescriptor(revision.getBranchName(),
				getAdjustedTimestamp().orElseThrow(() -> new IllegalStateException(
						"Cannot get adjusted timestamp of node " + this + " which is not adjusted yet!")));
	}

	/**
	 * Returns a commit descriptor, which contains the original timestamp as its timestamp.
	 * This method is always possible to call as the original timestamp is known.
	 */
	@Override
	public CommitDescriptor getCommitDescriptorWithOriginalTimestamp() {
		return new CommitDescriptor(revision.getBranchName(), originalTimestamp);
	}

	private void setStateChecked(ECommitTreeNodeState expectedState, ECommitTreeNodeState newState) {
		CCSMAssert.isTrue(state == expectedState,
				() -> "Attempted to set node to state " + newState + " which is not in state " + expectedState + ": " + this);
		state = newState;
	}

	/** Sets this node to the SKIPPED state */
	public void setSkipped() {
		// Skipping requires the same readiness as scheduling so skipped nodes never hide
		// unprocessed ancestors.
		CCSMAssert.isTrue(isSchedulable(),
				() -> "Attempted to skip node which has unprocessed parents: " + this);
		setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SKIPPED);
	}

	/** Sets this node to the SCHEDULED state */
	public void setScheduled() {
		CCSMAssert.isTrue(isSchedulable(),
				() -> "Attempted to set node to state SCHEDULED which is not schedulable: " + this);
		setStateChecked(ECommitTreeNodeState.ADJUSTED, ECommitTreeNodeState.SCHEDULED);
	}

	/** Sets this node to the EMPTY state */
	public void setEmpty() {
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.EMPTY);
	}

	/** Sets this node to the PROCESSED state */
	public void setProcessed() {
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.PROCESSED);
	}

	/** Resets a schedule node back to its ADJUSTED state. */
	public void resetScheduledNode() {
		// Redundant with the check in setStateChecked but gives a clearer message.
		CCSMAssert.isTrue(state == ECommitTreeNodeState.SCHEDULED, "Can only reset scheduled node.");
		setStateChecked(ECommitTreeNodeState.SCHEDULED, ECommitTreeNodeState.ADJUSTED);
	}

	/** Returns true if any of my parents is not processed, empty or skipped */
	public boolean hasUnprocessedParents() {
		// Only direct parents are checked, unlike isSchedulable which walks through skipped
		// ancestors.
		return !CollectionUtils.allMatch(getParents(), CommitTreeNode::isProcessedOrEmptyOrSkipped);
	}

	/** Returns true if I can be scheduled, i.e., if I'm in the ADJUSTED state and have no unprocessed ancestors. */
	public boolean isSchedulable() {
		if (state != ECommitTreeNodeState.ADJUSTED) {
			return false;
		}
		return hasOnlyProcessedAndEmptyParentsRecursively(this);
	}

	/**
	 * Returns true if I can be pre-announced, i.e., if I'm in the ADJUSTED state and am either a fork commit or have
	 * multiple parents of which any is transitively processed or empty.
	 */
	public boolean isPreAnnounceable() {
		if (state != ECommitTreeNodeState.ADJUSTED) {
			return false;
		}

		// the first parent should always be from the same branch, i.e., if no other branch can be found, we are on the
		// same branch, thus we are not preannounceable anymore.
		return isForkCommit() || (parents.size() > 1 && hasAnyProcessedOrEmptyParent(this));
	}

	/** Returns {@code true} if the current commit is a fork commit, i.e., if it directly started a new branch. */
	private boolean isForkCommit() {
		String branchName = revision.getBranchName();
		return CollectionUtils.allMatch(parents, parent -> !parent.getRevision().getBranchName().equals(branchName));
	}

	/**
	 * The node is considered schedulable if it only transitively depends on processed, or empty commits. A simple way of
	 * implementing this is walking the history, taking {@link ECommitTreeNodeState#EMPTY} and
	 * {@link ECommitTreeNodeState#PROCESSED} as terminals. Thus, we should only have
	 * {@link ECommitTreeNodeState#PROCESSED} as the final state.
	 */
	private static boolean hasOnlyProcessedAndEmptyParentsRecursively(CommitTreeNode node) {
		// seenNodes guards against revisiting shared ancestors of skipped nodes; direct parents
		// are not added to it, so one may be checked twice without harm.
		Set<CommitTreeNode> seenNodes = new HashSet<>();
		Stack<CommitTreeNode> parentsToCheck = new Stack<>();
		parentsToCheck.addAll(node.getParents());

		while (!parentsToCheck.isEmpty()) {
			CommitTreeNode parent = parentsToCheck.pop();

			// Skipped nodes are transparent: the walk continues through their parents. Processed
			// or empty nodes end a path; anything else fails the check.
			if (parent.getState() == ECommitTreeNodeState.SKIPPED) {
				addElementsToCollectionIfNotInSet(parent.getParents(), parentsToCheck, seenNodes);
			} else if (!parent.isProcessedOrEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** Adds all elements that are not yet present in a given list */
	private static <T> void addElementsToCollectionIfNotInSet(List<T> elementsToAdd, Collection<T> destinationList,
			Set<T> checkSet) {
		for (T element : elementsToAdd) {
			if (checkSet.add(element)) {
				destinationList.add(element);
			}
		}
	}

	/**
	 * Returns {@code true} if any of the transitive parents of this node is processed or empty. These nodes are a
	 * transitive all-star dependency, thus we will eventually find all relevant dependencies.
	 * <p>
	 * Merge states can introduce cycles (e.g. for gerrit, which build the merge state in another intermediate merge).
	 * This has the potential to create an infinite loop. For this reason, we keep track of the seen nodes.
	 */
	private static boolean hasAnyProcessedOrEmptyParent(CommitTreeNode node) {
		Set<CommitTreeNode> seenNodes = new HashSet<>();
		Stack<CommitTreeNode> parentsToCheck = new Stack<>();
		parentsToCheck.addAll(node.getParents());

		while (!parentsToCheck.isEmpty()) {
			CommitTreeNode parent = parentsToCheck.pop();

			// Same walk as above, but succeeds on the first processed or empty ancestor instead of
			// failing on the first unprocessed one.
			if (parent.getState() == ECommitTreeNodeState.SKIPPED) {
				// Add nodes transitively. We know that these nodes have the same branch as we excluded all branches
				// if we reach SKIPPED or ADJUSTED state.
				addElementsToCollectionIfNotInSet(parent.getParents(), parentsToCheck, seenNodes);
			} else if (parent.isProcessedOrEmpty()) {
				return true;
			}
		}

		return false;
	}

	/** Returns true if I have any parents on a different branch */
	public boolean hasParentOnOtherBranch() {
		String branchName = revision.getBranchName();
		return CollectionUtils.anyMatch(parents, parent -> !parent.getRevision().getBranchName().equals(branchName));
	}

	private boolean isProcessedOrEmptyOrSkipped() {
		// Delegates to the enum's definition of processed states, which the hasUnprocessedParents
		// doc takes as processed, empty or skipped.
		return ECommitTreeNodeState.isProcessedState(this.state);
	}

	private boolean isProcessedOrEmpty() {
		return state == ECommitTreeNodeState.PROCESSED || state == ECommitTreeNodeState.EMPTY;
	}

	/**
	 * Returns a commit descriptor, which describes a synthetic commit injected by the current strategy.
	 * For injected parents, we only know the branch name and timestamp, thus we have no revision.
	 */
	public CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	/**
	 * Sets a synthetic commit as part of the current strategy.
	 * For injected parents, we only know the branch name and timestamp, thus we have no revision.
	 */
	void setInjectedParent(CommitDescriptor injectedParent) {
		this.injectedParent = injectedParent;
	}

	@Override
	public String toString() {
		return "CommitTreeNode [revision=" + revision + ", originalTimestamp=" + originalTimestamp + ", adjustedTimestamp="
				+ adjustedTimestamp + ", parentRevisions=" + getParentRevisions() + ", state=" + state + "]";
	}
}
