package org.solmerio.engine.index.repository.committree;

import com.melnevo.core.committree.CommitTreeRevision;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * A collection of all known revisions of a repository. Represents a DAG of
 * {@link CommitTreeNode}s.
 *
 * @see CommitTreeNode
 */
public class CommitTree implements IChangeRetrieverCommitTree, Serializable {

	/** Serial version id. */
	private static final long serialVersionUID = 1L;

	/** The default branch name. */
	private String defaultBranchName;

	/** Map from {@link CommitTreeRevision}s to the corresponding tree node. */
	private Map<CommitTreeRevision, CommitTreeNode> nodesByRevision = new HashMap<>();

	/** Map from branch names to the latest contained node on the branch. */
	private Map<String, CommitTreeNode> latestContainedNodeByBranch = new HashMap<>();

	/** Map from adjusted {@link CommitDescriptor}s to the corresponding tree node. */
	private Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit = new HashMap<>();

	/** Tracks time of last "expand repository" job. */
	private long lastExpandedTimestampInMs = 0;

	/** Backlink to the index. */
	private CommitTreeIndex commitTreeIndex;

	/** Storage key for targeted store operations. */
	private byte[] storageKey;

	/** Names of all branches that are "alive". */
	private Set<String> liveBranchNames = new HashSet<>();

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	/* package */ CommitTree(CommitTreeIndex commitTreeIndex, byte[] storageKey) {
		// Backlink and storage key are set the same way for new and deserialized trees, so
		// persist() works on both.
		this.initAfterDeserialization(commitTreeIndex, storageKey);
	}

	/**
	 * Initializes the index backlink and storage key, which are not part of the
	 * serialized data.
	 */
	/* package */ void initAfterDeserialization(CommitTreeIndex commitTreeIndex, byte[] storageKey) {
		this.commitTreeIndex = commitTreeIndex;
		this.storageKey = storageKey;
	}

	/** Returns true iff the tree contains a node for the passed revision. */
	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		// A null check on get rather than containsKey, so a revision mapped to null would count as
		// absent.
		return nodesByRevision.get(revision) != null;
	}

	/**
	 * Returns the name of the default branch (typically "
	 * <tt>master</tt>" or "<tt>main</tt>"; can be <code>null</code> (eg for SVN)
	 */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Set the name of the default branch. */
	@Override
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// Callers get a read-only view; changes go through setLiveBranchNames, which replaces the
		// whole set.
		return CollectionUtils.asUnmodifiable(liveBranchNames);
	}

	/** {@inheritDoc} */
	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		// Clearing first makes this a replacement, not a union; an empty collection leaves no live
		// branches.
		liveBranchNames.clear();
		liveBranchNames.addAll(branchNames);
	}

	/**
	 * Retrieves a node known by the tree. Throws an exception if no node can be
	 * found or if the node was not found in state {@link ECommitTreeNodeState#SCHEDULED}.
	 * 
	 * @throws RepositoryNeedsRollbackException
	 *             if no scheduled node was found.
	 */
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
		CommitTreeNode node = nodesByAdjustedCommit.get(commit);
		if (node != null && node.getState() == ECommitTreeNodeState.SCHEDULED) {
			return node;
		}

		String error;
		if (node == null) {
			error = "Did not find scheduled revision for commit " + commit + " and also no dangling node!";
		} else {
			error = "Did not find scheduled revision for commit " + commit
					+ ", but found node in state " + node.getState();
		}

		LOGGER.error(error);

		// The rollback target is one millisecond before the commit, so the commit itself and
		// everything after it on its branch are dropped.
		Map<String, Long> rollbackTo = new HashMap<>();
		rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);

		// Thrown in both the missing and wrong-state cases; the caller is expected to roll back
		// rather than retry.
		throw new RepositoryNeedsRollbackException(error + ". Rollback to " + commit, rollbackTo);
	}

	/**
	 * Returns the next schedulable node, or null if there is none. Note that the
	 * ordering in which the node is returned is not deterministic in any sense.
	 */
	@Override
	public CommitTreeNode getNextSchedulableNode() {
		// check all nodes until one node is found that is schedulable
		for (CommitTreeNode node : nodesByRevision.values()) {
			// Iteration order of the HashMap decides which schedulable node wins, so the result is
			// not stable across runs.
			if (node.isSchedulable()) {
				return node;
			}
		}

		return null;
	}

	/** Determines whether any node is in state {@link ECommitTreeNodeState#SCHEDULED}. */
	@Override
	public boolean hasScheduledNodes() {
		return nodesByRevision.values().stream()
				.anyMatch(node -> node.getState() == ECommitTreeNodeState.SCHEDULED);
	}

	/** Determines whether {@link #getNextSchedulableNode()} would return a node. */
	@Override
	public boolean hasSchedulableNodes() {
		return getNextSchedulableNode() != null;
	}

	/**
	 * Marks all schedulable nodes as scheduled and adds them (with their
	 * non-empty parents) to the schedulable commits, if that list is given.
	 * Pre-announceable nodes are added to the scheduling announcements.
	 */
	@Override
	public void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulableCommits,
			List<CommitDescriptor> schedulingAnnouncements) {

		for (CommitTreeNode node : nodesByRevision.values()) {
			if (node.isSchedulable()) {
				// With a null list, schedulable nodes are neither marked scheduled nor announced;
				// the loop only collects announcements for the other nodes.
				if (schedulableCommits != null) {
					// Marking the node scheduled before it is reported means a second call will
					// not report it again.
					node.setScheduled();

					List<CommitTreeNode> parents = node.getNonEmptyParents();
					ParentedCommitDescriptor parentedDescriptor;
					parentedDescriptor = new ParentedCommitDescriptor(
							node.getAdjustedCommitDescriptor(),
							CollectionUtils.map(parents,
									CommitTreeNode::getAdjustedCommitDescriptor));
					schedulableCommits.add(parentedDescriptor);
				}
				// A schedulable node is never also reported as an announcement, even when the list
				// is null.
				continue;
			}

			if (node.isPreAnnounceable()) {
				schedulingAnnouncements.add(node.getAdjustedCommitDescriptor());
			}
		}
	}

	/** Writes the tree to the index backlink. */
	@Override
	public void persist() throws StorageException {
		commitTreeIndex.storeTree(this, storageKey);
	}

	/** Returns all the branches known to this tree. */
	public Set<String> getKnownBranchNames() {
		// Branches come only from nodes, so a live branch with no nodes is not included here.
		return new HashSet<>(CollectionUtils.map(nodesByRevision.values(), CommitTreeNode::getBranchName));
	}

	/** Returns all contained {@link CommitTreeNode}s. */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return new ArrayList<>(nodesByRevision.values());
	}

	/** Returns all contained {@link CommitTreeNode}s, same as {@link #getAllNodes()}. */
	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return getAllNodes();
	}

	/**
	 * Adds a new node to the tree.
	 * <p>
	 * If the node does not reference the latest contained node of its branch,
	 * this is reported to the error handler, but the node is added anyway.
	 * 
	 * @param errorHandler
	 *            Function that is called when some of the tree integrity checks
	 *            fails.
	 */
	@Override
	public void addNode(CommitTreeRevision revision, long timestamp,
			List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler,
			CommitDescriptor injectedParent) {

		// A duplicate revision is reported but still processed; the new node replaces the old one
		// in nodesByRevision.
		if (nodesByRevision.containsKey(revision)) {
			errorHandler.accept("Adding node already added: " + revision);
		}

		CommitTreeNode node = new CommitTreeNode(revision, timestamp);

		// add parents to node
		for (CommitTreeRevision parentRevision : parentRevisions) {
			CommitTreeNode parent = nodesByRevision.get(parentRevision);
			if (parent == null) {
				// Unknown parents are skipped rather than failing, so the node is added with fewer
				// parents than requested.
				errorHandler.accept("Passed in unknown parent revision " + parentRevision);
				continue;
			}

			node.addParent(parent);
		}

		// add conditionally passed parent to node
		if (injectedParent != null) {
			node.setInjectedParent(injectedParent);
		}

		// add node to tree
		node.adopt(this);
		CommitTreeRevision nodeRevision = node.getRevision();
		nodesByRevision.put(nodeRevision, node);

		String branchName = nodeRevision.getBranchName();
		// The latest node is read before it is overwritten below; reversing the order would
		// compare the node with itself.
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode != null) {
			// the added node is expected to reference the current latest node
			// of its branch
			CommitTreeRevision latestRevision = latestNode.getRevision();
			// The first node of a branch has no latest node, so no consistency check applies to
			// it.
			if (!node.getParentRevisions().contains(latestRevision)) {

				String message = buildBranchConsistencyWarningMessage(node,
						latestNode.getRevision());
				errorHandler.accept(message);
			}
		}

		// update the latest contained for this node's branch (maybe create one)
		// to this very node
		latestContainedNodeByBranch.put(branchName, node);
	}

	/**
	 * Builds the warning message for a node that does not reference the latest
	 * revision of its branch.
	 */
	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node,
			CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision "
				+ latestRevision + " but does only reference " + node.getParentRevisions() + "!";
	}

	/** Returns the current latest node for the passed branch, or null. */
	private CommitTreeNode resolveLatestNodeForBranch(String branchName) {
		CommitTreeNode latestNode = latestContainedNodeByBranch.get(branchName);
		return latestNode;
	}

	/** Returns the node with the given branch and adjusted timestamp, or null. */
	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return nodesByAdjustedCommit.get(new CommitDescriptor(branchName, timestamp));
	}

	/** Updates the map from adjusted commits to nodes for the given node. */
	/* package */ void updateAdjustment(CommitTreeNode node) {
		// An earlier entry under another adjusted descriptor for the same node is not removed
		// here.
		nodesByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node);
	}

	/** Retrieves the node contained for the given revision. */
	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		return nodesByRevision.get(commitTreeRevision);
	}

	/** Returns the latest contained revision for the given branch. */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return Optional.ofNullable(latestContainedNodeByBranch.get(branchName))
				.map(node -> node.getRevision().getRevision());
	}

	/** Returns the latest contained revision for the branch of the given node. */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(CommitTreeNode commitTreeNode) {
		return getLatestContainedRevisionForBranch(commitTreeNode.getBranchName());
	}

	/** Returns all branch names for which the tree currently knows commits. */
	@Override
	public Collection<String> getAllKnownBranchNames() {
		// Only branches that have a latest contained node are listed, not every live branch.
		return CollectionUtils.asUnmodifiable(latestContainedNodeByBranch.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		// Emptiness is judged by the latest-node map, which is filled whenever any node exists.
		return latestContainedNodeByBranch.isEmpty();
	}

	/**
	 * Rolls back a tree to a state in which only changesets with timestamps
	 * earlier or equal to the passed timestamps are contained.
	 * 
	 * @param timestampByBranch
	 *            map from branch names to the timestamp until which to keep
	 *            entries.
	 */
	/* package */ void performRollback(Map<String, Long> timestampByBranch) {
		// An empty map means nothing to roll back, and also keeps the timestamp and derived maps
		// untouched.
		if (timestampByBranch.isEmpty()) {
			return;
		}

		String rollbackBranchName = CollectionUtils.getAny(timestampByBranch.keySet());
		// A rollback naming only a pre-commit branch drops that whole branch regardless of the
		// timestamp, and leaves the expansion timestamp alone.
		if (timestampByBranch.size() == 1 && PreCommitUtils.isPrecommitBranch(rollbackBranchName)) {
			applyPrecommitRollback(rollbackBranchName);
			return;
		}

		// revisions to be deleted
		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();

		// filter out revisions that are younger than the rollback
		// timestamp
		for (CommitTreeNode node : nodesByRevision.values()) {

			String branchName = node.getRevision().getBranchName();
			// Null for branches not named in the map; such nodes are kept unless they have no
			// adjusted timestamp.
			Long deletionTimestamp = timestampByBranch.get(branchName);
			// The parent check inside relies on parents having been visited earlier, which HashMap
			// iteration order does not guarantee.
			boolean containedInDeleted = containedInRollbackDeletion(node,
					deletionTimestamp,
					deletedRevisions);

			if (containedInDeleted) {
				deletedRevisions.add(node.getRevision());
			}
		}

		// delete identified set of revisions
		nodesByRevision.keySet().removeAll(deletedRevisions);

		// reset this timestamp, otherwise an expand might not happen promptly
		this.lastExpandedTimestampInMs = 0;

		rebuildDerivedDataStructures();
	}

	/**
	 * Purges all nodes in the pre-commit branch.
	 * 
	 * @see #performRollback(Map)
	 */
	private void applyPrecommitRollback(String rollbackBranchName) {
		nodesByRevision.keySet()
				.removeIf(revision -> revision.getBranchName().equals(rollbackBranchName));

		// Only the affected branch entries are dropped; a full rebuild is not needed here.
		latestContainedNodeByBranch.remove(rollbackBranchName);
		nodesByAdjustedCommit.keySet()
				.removeIf(commit -> commit.getBranchName().equals(rollbackBranchName));
	}

	/**
	 * Determines whether a node is deleted during a rollback. This is the case
	 * for nodes without an adjusted timestamp and for nodes whose adjusted
	 * timestamp is after the deletion timestamp of their branch.
	 */
	private static boolean containedInRollbackDeletion(CommitTreeNode node, Long deletionTimestamp,
			Set<CommitTreeRevision> deletedRevisions) {

		// Unadjusted nodes are deleted on every branch, including branches not named in the
		// rollback.
		if (!node.getAdjustedTimestamp().isPresent()) {
			// nodes that have not been adjusted (yet) are deleted
			return true;
		}

		if (deletionTimestamp != null
				&& node.getAdjustedTimestamp().getAsLong() > deletionTimestamp) {
			// if node is "younger" than deletion one, this node is contained in
			// deletion
			return true;
		}

		// asserts that no non-deleted revision can have deleted parents
		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CCSMAssert.isFalse(deletedRevisions.contains(parentRevision),
					"Non-deleted node is not expected to have deleted parents!");
		}

		return false;
	}

	/**
	 * Resolves latest revision of a branch based on a timestamp cutoff.
	 * Inefficiently implemented for now.
	 */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			return Optional.empty();
		}

		// Fast path: when the latest node already meets the cutoff, no scan is needed.
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			return Optional.of(latestNode.getRevision().getRevision());
		}

		// Full scan over all nodes; comparison uses original timestamps, not adjusted ones.
		return getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(branchName)
						&& node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/** Returns true if the passed commit is registered as scheduled. */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		CommitTreeNode node = nodesByAdjustedCommit.get(adjustedCommit);
		return node != null && node.getState() == ECommitTreeNodeState.SCHEDULED;
	}

	/** Custom serialization method. */
	private void writeObject(ObjectOutputStream out) throws IOException {

		// write default branch name
		out.writeBoolean(defaultBranchName != null);
		if (defaultBranchName != null) {
			out.writeUTF(defaultBranchName);
		}

		// write all the branches known to the tree
		Map<String, Integer> branchToIndex = writeBranchNames(out);

		// first collect all nodes and write information except for node's
		// parents, as these need to be references to previous indices
		List<CommitTreeNode> allNodes = new ArrayList<>(nodesByRevision.values());
		Map<CommitTreeRevision, Integer> revisionToIndex = new HashMap<>();
		out.writeInt(allNodes.size());
		for (int i = 0; i < allNodes.size(); i++) {
			CommitTreeNode node = allNodes.get(i);
			revisionToIndex.put(node.getRevision(), i);

			out.writeInt(branchToIndex.get(node.getRevision().getBranchName()));
			out.writeUTF(node.getRevision().getRevision());
			// The state is stored as its ordinal; reordering or inserting enum constants changes
			// the meaning of stored data.
			out.writeByte(node.getState().ordinal());
			out.writeLong(node.getOriginalTimestamp());
			// -1 stands for no adjusted timestamp, so a real adjusted value of -1 would read back
			// as absent.
			out.writeLong(node.getAdjustedTimestamp().orElse(-1L));
			out.writeObject(node.getInjectedParent());
		}

		// write parents using the revision to index mapping
		for (CommitTreeNode node : allNodes) {
			// The count comes from parent revisions while the indices come from parents; both must
			// have the same size or reading goes out of step.
			out.writeInt(node.getParentRevisions().size());
			for (CommitTreeNode parent : node.getParents()) {
				// Fails with a NullPointerException if a parent is no longer in the tree, for
				// example after a rollback removed it.
				out.writeInt(revisionToIndex.get(parent.getRevision()));
			}
		}

		// write live branches
		out.writeInt(liveBranchNames.size());
		// Sorting makes the written order deterministic for the same set.
		for (String liveBranchName : CollectionUtils.sort(liveBranchNames)) {
			out.writeInt(branchToIndex.get(liveBranchName));
		}

		// write timestamp
		out.writeLong(lastExpandedTimestampInMs);
	}

	/**
	 * Collects all branch names (known and recorded as 'live'), writes them to the
	 * stream and returns an index map for all branches contained
	 */
	private Map<String, Integer> writeBranchNames(ObjectOutputStream out) throws IOException {
		// Live branches are included so every live branch gets an index even when it has no nodes.
		List<String> branchNames = new ArrayList<>(
				CollectionUtils.unionSet(getKnownBranchNames(), liveBranchNames));

		Map<String, Integer> branchToIndex = new HashMap<>();
		for (int i = 0; i < branchNames.size(); i++) {
			branchToIndex.put(branchNames.get(i), i);
		}
		out.writeInt(branchNames.size());
		for (String branchName : branchNames) {
			out.writeUTF(branchName);
		}
		return branchToIndex;
	}

	/** Custom deserialization method. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// read default branch name
		if (in.readBoolean()) {
			defaultBranchName = in.readUTF();
		}

		// read branch names
		List<String> branchNames = new ArrayList<>();
		int branchCount = in.readInt();
		for (int i = 0; i < branchCount; i++) {
			branchNames.add(in.readUTF());
		}

		// Fresh maps are needed because field initializers do not run during deserialization,
		// leaving these fields null.
		nodesByAdjustedCommit = new HashMap<>();
		latestContainedNodeByBranch = new HashMap<>();
		nodesByRevision = new HashMap<>();
		liveBranchNames = new HashSet<>();

		// first create all nodes without any edges
		List<CommitTreeNode> allNodes = readNodes(in, branchNames);

		// add all edges
		for (CommitTreeNode node : allNodes) {
			int parentCount = in.readInt();
			for (int i = 0; i < parentCount; i++) {
				// Parent indices refer to the complete list, so all nodes must be read before any
				// edge is added.
				node.addParent(allNodes.get(in.readInt()));
			}

			nodesByRevision.put(node.getRevision(), node);
		}

		// read live branches
		int liveBranchCount = in.readInt();
		for (int i = 0; i < liveBranchCount; i++) {
			liveBranchNames.add(branchNames.get(in.readInt()));
		}

		// the last expanded timestamp may be missing in older data, so it is
		// only read if enough bytes are available. The value zero signals that
		// this tree was not expanded yet.
		if (in.available() >= Long.BYTES) {
			lastExpandedTimestampInMs = in.readLong();
		}

		// Derived maps are not serialized and must be rebuilt from the nodes.
		rebuildDerivedDataStructures();
	}

	/** Reads all the nodes from the stream before adding any edges. */
	private List<CommitTreeNode> readNodes(ObjectInputStream in, List<String> branchNames)
			throws IOException, ClassNotFoundException {

		List<CommitTreeNode> allNodes = new ArrayList<>();
		int nodeCount = in.readInt();
		for (int i = 0; i < nodeCount; i++) {
			String branchName = branchNames.get(in.readInt());
			String revision = in.readUTF();

			// Reads a signed byte, so this works only while the state enum has fewer than 128
			// constants.
			ECommitTreeNodeState state = ECommitTreeNodeState.values()[in.readByte()];
			long originalTimestamp = in.readLong();
			long adjustedTimestamp = in.readLong();
			CommitDescriptor injectedParent = (CommitDescriptor) in.readObject();

			CommitTreeNode node = new CommitTreeNode(
					new CommitTreeRevision(revision, branchName), originalTimestamp);
			allNodes.add(node);

			// Adopted before the adjusted timestamp is set so the adjustment can be reported to
			// the tree.
			node.adopt(this);
			if (adjustedTimestamp != -1) {
				node.setAdjustedTimestamp(adjustedTimestamp);
			}
			if (injectedParent != null) {
				node.setInjectedParent(injectedParent);
			}
			// An unchecked setter, since restored states need not follow the normal transition
			// order.
			node.setStateUnchecked(state);
		}
		return allNodes;
	}

	/**
	 * Rebuilds all maps built from other data and which can therefore become
	 * stale over a deserialization. Information tracked includes
	 * <ul>
	 * <li>branch names mapped to latest contained node</li>
	 * <li>commits mapped to adjusted nodes</li>
	 * </ul>
	 */
	private void rebuildDerivedDataStructures() {
		nodesByAdjustedCommit.clear();
		latestContainedNodeByBranch.clear();

		SetMap<CommitTreeNode, CommitTreeNode> childNodesByNode = new SetMap<>();
		Collection<CommitTreeNode> nodes = nodesByRevision.values();

		// rebuild adjusted commits
		for (CommitTreeNode node : nodes) {

			// adjusted commits
			if (node.getAdjustedTimestamp().isPresent()) {
				// Only processed nodes may carry an adjusted timestamp; otherwise the stored data
				// is inconsistent.
				CCSMAssert.isTrue(node.getState() != ECommitTreeNodeState.UNPROCESSED,
						() -> "Encountered unprocessed node that has adjusted timestamp: " + node);
				nodesByAdjustedCommit.put(node.getAdjustedCommitDescriptor(), node);
			}

			// fill children map
			node.getParents().forEach(parent -> childNodesByNode.add(parent, node));
		}

		for (CommitTreeNode node : nodes) {
			// A node whose child is on the same branch cannot be that branch's latest node.
			Set<CommitTreeNode> children = childNodesByNode.getCollectionOrEmpty(node);
			updateLatestContainedNode(node, children);
		}
	}

	/**
	 * Updates the "latest contained node" map for a specific node. Has access to
	 * the nodes children, so the check can be implemented.
	 */
	private void updateLatestContainedNode(CommitTreeNode node, Set<CommitTreeNode> children) {
		String branchName = node.getBranchName();

		for (CommitTreeNode child : children) {
			// return if any child is already hosted on the same branch
			if (branchName.equals(child.getBranchName())) {
				return;
			}
		}

		// otherwise take the younger one of both latest node and current one
		latestContainedNodeByBranch.merge(branchName, node, (currentLatestNode, newNode) -> {
			// Adjusted timestamps take precedence; the original is only a fallback when the node
			// has not been adjusted.
			long currentNodeTimestamp = currentLatestNode.getAdjustedTimestamp()
					.orElse(currentLatestNode.getOriginalTimestamp());
			long newNodeTimestamp = newNode.getAdjustedTimestamp()
					.orElse(node.getOriginalTimestamp());

			// Ties keep the node already in the map, so the winner among equal timestamps depends
			// on iteration order.
			if (currentNodeTimestamp < newNodeTimestamp) {
				return newNode;
			}

			return currentLatestNode;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void setLastExpanded(long expansionTimestamp) {
		this.lastExpandedTimestampInMs = expansionTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public void resetLastExpandedTimestamp() {
		this.lastExpandedTimestampInMs = 0L;
	}

	/** {@inheritDoc} */
	@Override
	public boolean wasRecentlyExpanded() {
		long timeDiffInMs = System.currentTimeMillis() - lastExpandedTimestampInMs;
		// Recent means within the last 60 seconds; for example, an expansion at 10,000 ms counts
		// as recent until 70,000 ms.
		return timeDiffInMs < 60 * 1000L;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isForceExpansionPending() {
		// Zero, set by rollback or reset and used for old data, forces an expansion.
		return lastExpandedTimestampInMs <= 0L;
	}

}
