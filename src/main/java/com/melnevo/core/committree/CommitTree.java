package com.melnevo.core.committree;

import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;

import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;

import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.PreCommitUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

@IndexValueClass
public class CommitTree implements IChangeRetrieverCommitTree, Serializable {

	private static final long serialVersionUID = 1L;

	private Map<CommitTreeRevision, CommitTreeNode> nodesByRevision = new HashMap<>();

	private Map<String, CommitTreeNode> latestContainedNodeByBranch = new HashMap<>();

	private Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit = new HashMap<>();

	/**
	 * The timestamp in ms since epoch when this tree was last expanded. 0 implies the tree has not been expanded yet.
	 */
	private long lastExpandedTimestampInMs = 0L;

	/**
	 * The commit tree index this tree is currently attached to. It is not persisted with the object.
	 */
	private CommitTreeIndex commitTreeIndex;

	/**
	 * The set of all branches that are currently alive, as retrieved from external data sources.
	 */
	private Set<String> liveBranchNames = new HashSet<>();

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates an empty tree stored in the given index. */
	public CommitTree(CommitTreeIndex commitTreeIndex) {
		initAfterDeserialization(commitTreeIndex);
	}

	CommitTree(Map<CommitTreeRevision, CommitTreeNode> nodesByRevision,
			Map<String, CommitTreeNode> latestContainedNodeByBranch,
			Map<CommitDescriptor, CommitTreeNode> nodesByAdjustedCommit, long lastExpandedTimestampInMs,
			CommitTreeIndex commitTreeIndex, Set<String> liveBranchNames) {
		this(commitTreeIndex);
		this.nodesByRevision = nodesByRevision;
		this.latestContainedNodeByBranch = latestContainedNodeByBranch;
		this.nodesByAdjustedCommit = nodesByAdjustedCommit;
		this.lastExpandedTimestampInMs = lastExpandedTimestampInMs;
		this.liveBranchNames = liveBranchNames;
	}

	/** Initializes transient fields after deserialization. */
	public void initAfterDeserialization(CommitTreeIndex commitTreeIndex) {
		this.commitTreeIndex = commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return nodesByRevision.get(revision) != null;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		return CollectionUtils.asUnmodifiable(liveBranchNames);
	}

	/** {@inheritDoc} */
	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		liveBranchNames.clear();
		liveBranchNames.addAll(branchNames);
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit)
			throws RepositoryNeedsRollbackException {
		// Without a rollback id in the descriptor a fresh random one is used for this rollback
		// request.
		return findScheduledNodeByAdjustedCommitDescriptor(commit,
				RollbackRequestedCommitDescriptor.getRollbackId(commit).orElseGet(UUID::randomUUID));
	}

	public @NonNull CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit,
			UUID rollbackId) throws RepositoryNeedsRollbackException {
		CommitTreeNode node = nodesByAdjustedCommit.get(commit);
		if (node == null || node.getState() != ECommitTreeNodeState.SCHEDULED) {
			String error;
			if (node == null) {
				error = "Did not find scheduled revision for commit " + commit + " and also no dangling node!";
			} else {
				error = "Did not find scheduled revision for commit " + commit + ", but found node in state " +
						node.getState();
			}
			LOGGER.error(error);
			Map<String, Long> rollbackTo = new HashMap<>();
			// Rolls back to just before this commit, e.g. timestamp 1000 gives 999, so the commit
			// itself is dropped and rescheduled.
			rollbackTo.put(commit.getBranchName(), commit.getTimestamp() - 1);
			throw new RepositoryNeedsRollbackException(error + ". Rollback to " + commit, rollbackTo, rollbackId);
		}
		return node;
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeNode getNextSchedulableNode() {
		for (CommitTreeNode node : nodesByRevision.values()) {
			if (node.isSchedulable()) {
				return node;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasScheduledNodes() {
		return nodesByRevision.values().stream().anyMatch(node -> node.getState() == ECommitTreeNodeState.SCHEDULED);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasSchedulableNodes() {
		return getNextSchedulableNode() != null;
	}

	/** {@inheritDoc} */
	@Override
	public CommitSchedulingResult extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> skipOracle) {
		List<CommitDescriptor> schedulableCommits = new ArrayList<>();
		List<CommitDescriptor> schedulingAnnouncements = new ArrayList<>();
		List<CommitSchedulingResult.SkippedCommit> skippedCommits = new ArrayList<>();

		// Processing in adjusted-time order (original time when unadjusted) keeps the scheduled
		// commits ordered chronologically.
		List<CommitTreeNode> sortedByTimestamp = CollectionUtils.sort(nodesByRevision.values(),
				Comparator.comparingLong(node -> node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp())));

		for (CommitTreeNode node : sortedByTimestamp) {
			if (!node.isSchedulable()) {
				if (node.isPreAnnounceable() && !skipOracle.test(node)) {
					schedulingAnnouncements.add(node.getCommitDescriptorWithAdjustedTimestamp());
				}

				continue;
			}
			// The oracle is asked only after schedulability, so skipped nodes are marked and never
			// emitted.
			if (skipOracle.test(node)) {
				node.setSkipped();
				skippedCommits.add(new CommitSchedulingResult.SkippedCommit(node.getRevision().getRevision(),
						node.getCommitDescriptorWithAdjustedTimestamp()));
				continue;
			}
			node.setScheduled();
			List<CommitTreeNode> parents = node.getNonEmptyParents();

			List<CommitDescriptor> parentCommits = CollectionUtils.map(parents,
					CommitTreeNode::getCommitDescriptorWithAdjustedTimestamp);
			// an injected parent (e.g. the base commit of a pre-commit branch) comes last, as in the result commit
			if (node.getInjectedParent() != null) {
				parentCommits.add(node.getInjectedParent());
			}
			ParentedCommitDescriptor parentedDescriptor = new ParentedCommitDescriptor(
					node.getCommitDescriptorWithAdjustedTimestamp(), parentCommits);
			schedulableCommits.add(parentedDescriptor);
		}

		return new CommitSchedulingResult(schedulableCommits, schedulingAnnouncements, skippedCommits);
	}

	/** {@inheritDoc} */
	@Override
	public void persist() throws StorageException {
		commitTreeIndex.storeTree(this);
	}

	/**
	 * Returns the set of branch names known by this tree.
	 */
	public Set<String> getKnownBranchNames() {
		return new HashSet<>(CollectionUtils.map(nodesByRevision.values(), CommitTreeNode::getBranchName));
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return new ArrayList<>(nodesByRevision.values());
	}

	/**
	 * For regular tree, all tree nodes are also raw nodes.
	 */
	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return getAllNodes();
	}

	/** Adds a node created from the provided revision and parents to this DAG tree. */
	@Override
	public CommitTreeNode addNode(
			CommitTreeRevision revision, long timestamp,
			List<CommitTreeRevision> parentRevisions,
			Consumer<String> errorHandler,
			CommitDescriptor injectedParent, long commitDiscoveryTime) {
		// Duplicates are only reported; the new node still replaces the old entry below.
		if (nodesByRevision.containsKey(revision)) {
			errorHandler.accept("Adding node already added: " + revision);
		}
		CommitTreeNode node = new CommitTreeNode(revision, timestamp, commitDiscoveryTime);
		for (CommitTreeRevision parentRevision : parentRevisions) {
			CommitTreeNode parent = nodesByRevision.get(parentRevision);
			if (parent == null) {
				errorHandler.accept("Passed in unknown parent revision " + parentRevision);
				continue;
			}
			node.addParent(parent);
		}
		// Runs after all known parents are attached so the first-parent ordering sees the full
		// parent list.
		node.forceLatestFirstParent();
		if (injectedParent != null) {
			node.setInjectedParent(injectedParent);
		}
		node.adopt(this);
		CommitTreeRevision nodeRevision = node.getRevision();
		nodesByRevision.put(nodeRevision, node);

		String branchName = nodeRevision.getBranchName();
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode != null) {
			CommitTreeRevision latestRevision = latestNode.getRevision();
			// A new node is expected to extend its branch tip; otherwise only a warning is raised
			// and the node still becomes the tip.
			if (!node.getParentRevisions().contains(latestRevision)) {
				String message = buildBranchConsistencyWarningMessage(node,
						latestNode.getRevision());
				errorHandler.accept(message);
			}
		}
		latestContainedNodeByBranch.put(branchName, node);
		return node;
	}

	/** Adds a node with the given data (see {@link #addNode(CommitTreeRevision, long, List, Consumer, CommitDescriptor, long)}). */
	@Override
	public CommitTreeNode addNode(NodeData nodeData, Consumer<String> nodeNotFoundCallback) {
		return addNode(nodeData.revision(), nodeData.timestamp(), nodeData.parentRevisions(), nodeNotFoundCallback,
				nodeData.injectedParent(), nodeData.discoveryTimestamp());
	}

	private static String buildBranchConsistencyWarningMessage(CommitTreeNode node,
			CommitTreeRevision latestRevision) {
		return "Added revision " + node.getRevision() + " should reference latest revision " + latestRevision
				+ " but does only reference " + node.getParentRevisions() + "!";
	}

	private CommitTreeNode resolveLatestNodeForBranch(String branchName) {
		return latestContainedNodeByBranch.get(branchName);
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		return nodesByAdjustedCommit.get(new CommitDescriptor(branchName, timestamp));
	}

	/** Updates the internal data structures after setting an adjusted timestamp for the given node. */
	void updateAdjustment(CommitTreeNode node) {
		CommitDescriptor adjustedCommitDescriptor = node.getCommitDescriptorWithAdjustedTimestamp();
		for (CommitTreeNode parent : node.getParents()) {
			long adjustedTimestampOfParent = parent.getAdjustedTimestamp()
					.orElseThrow(
							() -> new IllegalStateException(
									"Cannot adjust a node with non-adjusted parent " + parent));
			// Only logged: the node is still indexed even when earlier than a parent.
			if (adjustedCommitDescriptor.getTimestamp() < adjustedTimestampOfParent) {
				LOGGER.error(
						"{} is inconsistent, because its adjusted timestamp is earlier than the adjusted "
								+ "timestamp of the parent {}.",
						node, parent);
			}
		}
		nodesByAdjustedCommit.put(adjustedCommitDescriptor, node);
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		return nodesByRevision.get(commitTreeRevision);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return Optional.ofNullable(latestContainedNodeByBranch.get(branchName))
				.map(node -> node.getRevision().getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode) {
		return getLatestContainedRevisionForBranch(commitTreeNode.getBranchName());
	}

	/**
	 * Returns the names of all branches represented by this tree for which at least one node is contained.
	 */
	@Override
	public Set<String> getAllKnownBranchNames() {
		return CollectionUtils.asUnmodifiable(latestContainedNodeByBranch.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return latestContainedNodeByBranch.isEmpty();
	}

	/**
	 * Removes all nodes that are still {@link ECommitTreeNodeState#UNPROCESSED unprocessed}, e.g. because their commits
	 * vanished. The next expansion adds those that still exist again.
	 */
	public void removeUnprocessedNodes() {
		nodesByRevision.values().removeIf(node -> node.getState() == ECommitTreeNodeState.UNPROCESSED);
		// Forces a full expansion, like a rollback.
		lastExpandedTimestampInMs = 0;
		rebuildDerivedDataStructures();
	}

	/**
	 * Perform a rollback to a certain commit per branch. The adjusted timestamps are compared, not
	 * {@link CommitTreeNode#getOriginalTimestamp()}. Pre-commit branches are removed completely.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) {
		if (timestampByBranch.isEmpty()) {
			return;
		}

		// partitioningBy always yields both true and false keys, so the get calls below never
		// return null.
		Map<Boolean, Map<String, Long>> timestampByBranchByPreCommitGrouping = timestampByBranch.entrySet()
				.stream()
				.collect(Collectors.partitioningBy(
						entry -> PreCommitUtils.isPrecommitBranch(entry.getKey()),
						Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

		Map<String, Long> preCommitRollbacks = timestampByBranchByPreCommitGrouping.get(true);
		if (!preCommitRollbacks.isEmpty()) {
			applyPreCommitRollback(preCommitRollbacks.keySet());
		}

		Map<String, Long> normalRollbacks = timestampByBranchByPreCommitGrouping.get(false);
		if (!normalRollbacks.isEmpty()) {
			applyNormalRollback(normalRollbacks);
		}
	}

	/**
	 * Remove all nodes and data structures that are related to the given branches.
	 */
	private void applyPreCommitRollback(Set<String> preCommitRollbackBranchNames) {

		// Pre-commit branches are dropped entirely, regardless of the requested timestamp.
		nodesByRevision.keySet().removeIf(revision -> preCommitRollbackBranchNames.contains(revision.getBranchName()));

		preCommitRollbackBranchNames.forEach(latestContainedNodeByBranch::remove);

		nodesByAdjustedCommit.keySet()
				.removeIf(commit -> preCommitRollbackBranchNames.contains(commit.getBranchName()));

	}

	/**
	 * Remove all nodes from the tree that happened after the given timestamp for the given branch. {@link
	 * #getLatestContainedRevisionForBranch(String)} and {@link #getNodeByRevision(CommitTreeRevision)} will no longer
	 * return obsolete nodes afterwards.
	 */
	private void applyNormalRollback(Map<String, Long> timestampByBranch) {
		Set<CommitTreeRevision> deletedRevisions = new HashSet<>();
		for (CommitTreeNode node : nodesByRevision.values()) {
			String branchName = node.getRevision().getBranchName();
			Long deletionTimestamp = timestampByBranch.get(branchName);
			// Deletion decisions for parents must be known before their children are checked; the
			// consistency assertion depends on that iteration order.
			if (containedInRollbackDeletion(node, deletionTimestamp, deletedRevisions)) {
				deletedRevisions.add(node.getRevision());
			}
		}

		nodesByRevision.keySet().removeAll(deletedRevisions);

		// Resetting to 0 forces a full expansion so removed commits are discovered again.
		lastExpandedTimestampInMs = 0;
		rebuildDerivedDataStructures();
	}

	/**
	 * Whether the given node is marked for being deleted in this deletion operation or not. A node is marked for
	 * deletion if it is unadjusted or its adjusted timestamp lies after the deletion timestamp of its branch. A
	 * consistency check ensures that a node that is not deleted has no parent that was already marked for deletion.
	 *
	 * @param node              Node to check if it is contained in the deletion or not.
	 * @param deletionTimestamp If not-<code>null</code>, the timestamp in ms since epoch after which all nodes will be
	 *                          deleted from the given branch.
	 * @param deletedRevisions  The nodes that are already deleted during this operation. This is used for the
	 *                          consistency check.
	 * @return <code>true</code> if the given node shall be deleted during this rollback operation.
	 */
	private static boolean containedInRollbackDeletion(CommitTreeNode node, Long deletionTimestamp,
			Set<CommitTreeRevision> deletedRevisions) {
		// Unadjusted nodes are always removed, even on branches without a rollback timestamp.
		if (node.getAdjustedTimestamp().isEmpty()) {
			return true;
		}

		if (deletionTimestamp != null && node.getAdjustedTimestamp().getAsLong() > deletionTimestamp) {
			return true;
		}

		for (CommitTreeRevision parentRevision : node.getParentRevisions()) {
			CCSMAssert.isFalse(deletedRevisions.contains(parentRevision),
					"Non-deleted node is not expected to have deleted parents!");
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		CommitTreeNode latestNode = resolveLatestNodeForBranch(branchName);
		if (latestNode == null) {
			return Optional.empty();
		}

		// Compares original, not adjusted, timestamps; the full scan is needed only when the tip
		// is newer.
		if (latestNode.getOriginalTimestamp() <= timestamp) {
			return Optional.of(latestNode.getRevision().getRevision());
		}

		return getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(branchName)
						&& node.getOriginalTimestamp() <= timestamp)
				.max(Comparator.comparing(CommitTreeNode::getOriginalTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/** Return true if a node with the given adjusted commit descriptor exists and is currently scheduled. */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor adjustedCommit) {
		CommitTreeNode node = nodesByAdjustedCommit.get(adjustedCommit);
		return node != null && node.getState() == ECommitTreeNodeState.SCHEDULED;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// write branch names
		Map<String, Integer> branchToIndex = writeBranchNames(out);

		// write node definitions. Build map for later writing of associations (parents)
		List<CommitTreeNode> allNodes = new ArrayList<>(nodesByRevision.values());
		Map<CommitTreeRevision, Integer> revisionToIndex = new HashMap<>();
		out.writeInt(allNodes.size());
		for (int i = 0; i < allNodes.size(); i++) {
			CommitTreeNode node = allNodes.get(i);
			revisionToIndex.put(node.getRevision(), i);
			out.writeInt(branchToIndex.get(node.getRevision().getBranchName()));
			out.writeUTF(node.getRevision().getRevision());
			// The state is stored by ordinal, so reordering the enum constants breaks previously
			// persisted trees.
			out.writeByte(node.getState().ordinal());
			out.writeLong(node.getOriginalTimestamp());
			// -1 marks "not adjusted"; readNodes relies on this sentinel, so a real adjusted
			// timestamp of -1 would be lost on reading.
			out.writeLong(node.getAdjustedTimestamp().orElse(-1L));
			out.writeLong(node.getDiscoveryTimestamp());
			out.writeObject(node.getInjectedParent());
		}

		// write parents
		for (CommitTreeNode node : allNodes) {
			// The count comes from the parent revisions while the indices come from the parent
			// nodes; both must have the same size or the stream gets out of step.
			out.writeInt(node.getParentRevisions().size());
			for (CommitTreeNode parent : node.getParents()) {
				out.writeInt(revisionToIndex.get(parent.getRevision()));
			}
		}

		// write liveBranchNames
		out.writeInt(liveBranchNames.size());
		// Sorted only to make the output deterministic; the reader rebuilds a set anyway.
		for (String liveBranchName : CollectionUtils.sort(liveBranchNames)) {
			out.writeInt(branchToIndex.get(liveBranchName));
		}

		out.writeLong(lastExpandedTimestampInMs);
	}

	/** Writes the branch name section of the serialized data and returns the resulting mapping. */
	private Map<String, Integer> writeBranchNames(ObjectOutputStream out) throws IOException {
		// Branch names are written once and referenced by index, e.g. three nodes on "main" store
		// index 0 three times instead of the string.
		List<String> branchNames = new ArrayList<>(CollectionUtils.unionSet(getKnownBranchNames(), liveBranchNames))
				.stream().filter(Objects::nonNull).toList();
		Map<String, Integer> branchToIndex = new HashMap<>();
		// A null branch maps to -1, which readNodes turns back into a null branch name.
		branchToIndex.put(null, -1);
		for (int i = 0; i < branchNames.size(); i++) {
			branchToIndex.put(branchNames.get(i), i);
		}
		out.writeInt(branchNames.size());
		for (String branchName : branchNames) {
			out.writeUTF(branchName);
		}
		return branchToIndex;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// init objects
		List<String> branchNames = new ArrayList<>();
		int branchCount = in.readInt();
		for (int i = 0; i < branchCount; i++) {
			branchNames.add(in.readUTF());
		}

		nodesByAdjustedCommit = new HashMap<>();
		latestContainedNodeByBranch = new HashMap<>();
		nodesByRevision = new HashMap<>();
		liveBranchNames = new HashSet<>();

		// read nodes
		List<CommitTreeNode> allNodes = readNodes(in, branchNames);

		// add parents
		for (CommitTreeNode node : allNodes) {
			int parentCount = in.readInt();
			for (int i = 0; i < parentCount; i++) {
				// Parents are referenced by their index in the node section, so all nodes must be
				// read before any parent link is set.
				node.addParent(allNodes.get(in.readInt()));
			}
			nodesByRevision.put(node.getRevision(), node);
		}

		// read live branch names
		int liveBranchCount = in.readInt();
		for (int i = 0; i < liveBranchCount; i++) {
			liveBranchNames.add(branchNames.get(in.readInt()));
		}

		// the lastExpanded timestamp is optional in the serialized data
		if (in.available() >= 8) {
			lastExpandedTimestampInMs = in.readLong();
		}

		// The adjusted-commit and latest-node maps are not serialized and must be derived once
		// nodes and parents are in place.
		rebuildDerivedDataStructures();
	}

	/** Reads the nodes in the serialized input stream. */
	private List<CommitTreeNode> readNodes(ObjectInputStream in, List<String> branchNames)
			throws IOException, ClassNotFoundException {
		List<CommitTreeNode> allNodes = new ArrayList<>();
		int nodeCount = in.readInt();
		for (int i = 0; i < nodeCount; i++) {
			int branchNameIndex = in.readInt();
			String branchName = null;
			if (branchNameIndex >= 0) {
				branchName = branchNames.get(branchNameIndex);
			}
			String revision = in.readUTF();
			ECommitTreeNodeState state = ECommitTreeNodeState.values()[in.readByte()];
			long originalTimestamp = in.readLong();
			long adjustedTimestamp = in.readLong();
			long discoveryTimestamp = in.readLong();
			CommitDescriptor injectedParent = (CommitDescriptor) in.readObject();

			CommitTreeNode node = new CommitTreeNode(new CommitTreeRevision(revision, branchName), originalTimestamp,
					discoveryTimestamp);
			allNodes.add(node);
			node.adopt(this);
			if (adjustedTimestamp != -1) {
				node.setAdjustedTimestamp(adjustedTimestamp);
			}
			if (injectedParent != null) {
				node.setInjectedParent(injectedParent);
			}
			// Set last and unchecked so the restored state is not rejected by transition checks or
			// overwritten by the setters above.
			node.setStateUnchecked(state);
		}
		return allNodes;
	}

	/** Rebuilds data structures that are not contained in the serialized format but are only derived. */
	private void rebuildDerivedDataStructures() {
		nodesByAdjustedCommit.clear();
		latestContainedNodeByBranch.clear();
		SetMap<CommitTreeNode, CommitTreeNode> childNodesByNode = new SetMap<>();
		Collection<CommitTreeNode> nodes = nodesByRevision.values();
		for (CommitTreeNode node : nodes) {
			if (node.getAdjustedTimestamp().isPresent()) {
				CCSMAssert.isTrue(node.getState() != ECommitTreeNodeState.UNPROCESSED,
						() -> "Encountered unprocessed node that has adjusted timestamp: " + node);

				nodesByAdjustedCommit.put(node.getCommitDescriptorWithAdjustedTimestamp(), node);
			}
			node.getParents().forEach(parent -> childNodesByNode.add(parent, node));
		}

		for (CommitTreeNode node : nodes) {
			Set<CommitTreeNode> children = childNodesByNode.getCollectionOrEmpty(node);
			updateLatestContainedNode(node, children);
		}
	}

	/**
	 * Sets the node to be the latest node for its branch name if none of the provided children is on the same branch
	 * and the node is later than the current latest node of that branch.
	 */
	private void updateLatestContainedNode(CommitTreeNode node, Set<CommitTreeNode> children) {
		String branchName = node.getBranchName();
		for (CommitTreeNode child : children) {
			if (branchName.equals(child.getBranchName())) {
				// A node with a child on its own branch cannot be that branch's tip.
				return;
			}
		}

		// Among several childless nodes on one branch the later timestamp wins; on a tie the first
		// one seen stays.
		latestContainedNodeByBranch.merge(branchName, node, (currentLatestNode, newNode) -> {
			long currentNodeTimestamp = currentLatestNode.getAdjustedTimestamp()
					.orElse(currentLatestNode.getOriginalTimestamp());
			// Falls back to the original timestamp when unadjusted, e.g. adjusted 200 beats an
			// unadjusted current tip at 150.
			long newNodeTimestamp = newNode.getAdjustedTimestamp()
					.orElse(node.getOriginalTimestamp());
			if (currentNodeTimestamp < newNodeTimestamp) {
				return newNode;
			}
			return currentLatestNode;
		});
	}

	/** {@inheritDoc} */
	@Override
	public void setLastExpanded(long expansionTimestamp) {
		lastExpandedTimestampInMs = expansionTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public void resetLastExpandedTimestamp() {
		lastExpandedTimestampInMs = 0L;
	}

	/**
	 * Returns whether this tree was expanded within the given number of seconds before now. Returns false if the tree
	 * has not been expanded yet.
	 */
	@Override
	public boolean wasExpandedWithinTimespan(int timespanSeconds) {
		// Zero or negative means never expanded or reset, which also signals a pending forced
		// expansion.
		if (lastExpandedTimestampInMs <= 0L) {
			return false;
		}
		// True while lastExpanded plus the span is still in the future, e.g. expanded 30 s ago
		// with a 60 s span.
		return Instant.ofEpochMilli(lastExpandedTimestampInMs).plus(timespanSeconds, ChronoUnit.SECONDS)
				.isAfter(Instant.now());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isForceExpansionPending() {
		return lastExpandedTimestampInMs <= 0L;
	}

	/** {@inheritDoc} */
	@Override
	public IChangeRetrieverCommitTree deepAnonymizedCopy(Function<String, String> branchNameAnonymizer) {
		return CommitTreeCloneHelper.deepCopy(nodesByRevision, latestContainedNodeByBranch, nodesByAdjustedCommit,
				liveBranchNames, lastExpandedTimestampInMs, branchNameAnonymizer);
	}
}
