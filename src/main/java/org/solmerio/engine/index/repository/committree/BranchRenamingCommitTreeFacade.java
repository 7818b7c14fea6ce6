package org.solmerio.engine.index.repository.committree;

import com.melnevo.index.repository.committree.NopBranchRenameHandler;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.core.pattern.StringTransformation;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * An {@link IChangeRetrieverCommitTree} that applies a {@link StringTransformation} to all branches.
 * 
 * The Facade also handles loading and writing of the rename mappings, which map original to renamed branch names.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	/** The wrapped commit tree */
	private final IChangeRetrieverCommitTree commitTree;
	private final CommitTreeIndex commitTreeIndex;

	/**
	 * The handler for renaming branches. All branches inside the wrapped commit tree are renamed using this handler and unrenamed
	 * with this handler.
	 */
	private final IBranchRenameHandler branchRenameHandler;

	public BranchRenamingCommitTreeFacade(StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex)
			throws StorageException {
		// Loads the stored tree first so that the delegating constructor can wrap it and read the
		// rename mapping from the same index.
		this(commitTreeIndex.loadTree(), branchTransformation, commitTreeIndex);
	}

	public BranchRenamingCommitTreeFacade(IChangeRetrieverCommitTree commitTree, StringTransformation branchTransformation,
			CommitTreeIndex commitTreeIndex) throws StorageException {
		this.commitTree = commitTree;
		this.commitTreeIndex = commitTreeIndex;

		// Without any transformation, names pass through unchanged, so no mapping is loaded and
		// nothing is cached.
		if (branchTransformation.containsTransformations()) {
			// The persisted mapping is restored so that names renamed in earlier runs can still be
			// unrenamed after a restart, even before they are renamed again.
			PairList<String, String> sortedRenameMapping = loadSortedRenameMapping();
			this.branchRenameHandler = new CachingBranchRenameHandler(branchTransformation, sortedRenameMapping);
		} else {
			this.branchRenameHandler = new NopBranchRenameHandler();
		}
	}

	/** Load the persisted rename mapping or initialize a new one. */
	private PairList<String, String> loadSortedRenameMapping() throws StorageException {
		return loadSortedRenameMapping(commitTreeIndex);
	}

	/** Loads the rename mapping (original to renamed branch names) persisted in the given index, or an empty one. */
	public static PairList<String, String> loadSortedRenameMapping(CommitTreeIndex commitTreeIndex)
			throws StorageException {
		// Stored and loaded under the simple class name as key; persist writes to the same key, so
		// the two must stay in step.
		PairList<String, String> sortedRenameMapping = (PairList<String, String>) commitTreeIndex
				.getAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName());
		// Null means nothing was ever stored under this key, so an empty mapping is returned.
		if (sortedRenameMapping == null) {
			return new PairList<>();
		}
		return sortedRenameMapping;
	}

	@Override
	public UnmodifiableSet<String> getLiveBranchNames() {
		// Copied into a set because two renamed names could map back to the same original, and
		// duplicates must collapse.
		return CollectionUtils.asUnmodifiable(new HashSet<>(CollectionUtils.map(commitTree.getLiveBranchNames(), this::unrenameBranch)));
	}

	@Override
	public void setLiveBranchNames(Collection<String> branchNames) {
		commitTree.setLiveBranchNames(CollectionUtils.map(branchNames, this::renameBranch));
	}

	/** Persist the wrapped commit tree and the rename mappings. */
	@Override
	public void persist() throws StorageException {
		// The tree is written before the mapping, and the mapping is written on every persist,
		// even when nothing was renamed.
		commitTree.persist();

		// This includes every name renamed since loading, so later unrenames of those tree entries
		// will succeed.
		PairList<String, String> sortedRenameMapping = branchRenameHandler.getSortedMapping();
		commitTreeIndex.storeAdditionalData(BranchRenamingCommitTreeFacade.class.getSimpleName(), sortedRenameMapping);
	}

	/**
	 * Persists the wrapped commit tree and the rename mappings; the given access shows that the lock of the commit tree
	 * index is held.
	 */
	public void persist(CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess) throws StorageException {
		persist();
	}

	/**
	 * Whether a node with the given commit tree revision exists in the commit tree.
	 * 
	 * @param revision
	 *            the revision to search for. This revision gets {@link BranchRenamingCommitTreeFacade#renameBranch(CommitTreeRevision)
	 *            transformed} for the lookup.
	 */
	@Override
	public boolean nodeExists(CommitTreeRevision revision) {
		return commitTree.nodeExists(renameBranch(revision));
	}

	/**
	 * Returns a list of {@link ICommitTreeNode immutable nodes} with the original (unrenamed) branch names.
	 * 
	 * @see ICommitTreeNode#getRevision()
	 * @see ICommitTreeNode#getParentRevisions()
	 * @see ICommitTreeNode#getNonEmptyParents()
	 */
	@Override
	public List<ICommitTreeNode> getAllNodes() {
		// Each node is wrapped so that its revision and parents report original names; the wrapped
		// tree itself is not changed.
		return CollectionUtils.map(commitTree.getAllNodes(), node -> new BranchRenamingCommitTreeNode(node));
	}

	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		// Raw nodes are passed through as they are and keep the renamed branch names.
		return commitTree.getAllRawNodes();
	}

	/** Add a commit tree node. */
	@Override
	public ICommitTreeNode addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions, Consumer<String> errorHandler,
			CommitDescriptor injectedParent, long commitDiscoveryTime) {
		// The revision, the parents and the injected parent are all renamed so that they match the
		// names already stored in the tree.
		return new BranchRenamingCommitTreeNode(commitTree.addNode(renameBranch(revision), timestamp,
				renameBranch(parentRevisions), errorHandler, renameBranch(injectedParent), commitDiscoveryTime));
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return commitTree.getLatestContainedRevisionForBranch(renameBranch(branchName));
	}

	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode commitTreeNode) {
		// The node already comes from the wrapped tree, so it is passed on without renaming.
		return commitTree.getLatestContainedRevisionForBranch(commitTreeNode);
	}

	/**
	 * Get all branch names ever used in any node known to the commit tree.
	 */
	@Override
	public Collection<String> getAllKnownBranchNames() {
		// Duplicates are kept here, unlike in getLiveBranchNames.
		return CollectionUtils.map(commitTree.getAllKnownBranchNames(), this::unrenameBranch);
	}

	@Override
	public boolean isEmpty() {
		return commitTree.isEmpty();
	}

	/** Return the latest revision on the given branch before the given timestamp. */
	@Override
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		return commitTree.resolveLatestRevisionBefore(renameBranch(branchName), timestamp);
	}

	private CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return branchRenameHandler.renameBranch(commitDescriptor);
	}

	/** Returns the handler that renames the branches of the wrapped tree. */
	public IBranchRenameHandler getBranchRenameHandler() {
		return branchRenameHandler;
	}

	public String renameBranch(String branchName) {
		return branchRenameHandler.renameBranch(branchName);
	}

	public String unrenameBranch(String branchName) {
		return branchRenameHandler.unrenameBranch(branchName);
	}

	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.renameBranch(revision);
	}

	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return branchRenameHandler.unrenameBranch(revision);
	}

	/** Returns the revision of the given node with its branch's original name. */
	public CommitTreeRevision unrenameBranch(ICommitTreeNode node) {
		return unrenameBranch(node.getRevision());
	}

	/** Returns the commit descriptor with its branch's original name. */
	private CommitDescriptor unrenameBranch(CommitDescriptor commitDescriptor) {
		return new CommitDescriptor(unrenameBranch(commitDescriptor.getBranchName()), commitDescriptor.getTimestamp());
	}

	private List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.renameBranch(revisions);
	}

	private List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return branchRenameHandler.unrenameBranch(revisions);
	}

	/**
	 * Return the scheduled node for the given commit from the wrapped commit tree.
	 * 
	 * @throws RepositoryNeedsRollbackException
	 *             if the wrapped commit tree requires a rollback.
	 */
	@Override
	public CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit) throws RepositoryNeedsRollbackException {
		// The commit is not renamed; the caller is expected to pass a descriptor that already fits
		// the wrapped tree.
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(commit);
	}

	// methods that deal with liveness / scheduling
	@Override
	public boolean hasSchedulableNodes() {
		return commitTree.hasSchedulableNodes();
	}

	@Override
	public CommitSchedulingResult extractAndUpdateSchedulableCommits(Predicate<CommitTreeNode> skipOracle) {
		return commitTree.extractAndUpdateSchedulableCommits(skipOracle);
	}

	@Override
	public CommitTreeNode getNextSchedulableNode() {
		return commitTree.getNextSchedulableNode();
	}

	@Override
	public boolean hasScheduledNodes() {
		return commitTree.hasScheduledNodes();
	}

	@Override
	public ICommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long timestamp) {
		ICommitTreeNode node = commitTree.getNodeByBranchAndAdjustedTimestamp(renameBranch(branchName), timestamp);
		// A null from the wrapped tree is passed on instead of being wrapped.
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	@Override
	public ICommitTreeNode getNodeByRevision(CommitTreeRevision commitTreeRevision) {
		ICommitTreeNode node = commitTree.getNodeByRevision(renameBranch(commitTreeRevision));
		if (node == null) {
			return null;
		}
		return new BranchRenamingCommitTreeNode(node);
	}

	// Expansion

	@Override
	public void setLastExpanded(long expansionTimestamp) {
		commitTree.setLastExpanded(expansionTimestamp);
	}

	@Override
	public void resetLastExpandedTimestamp() {
		commitTree.resetLastExpandedTimestamp();
	}

	@Override
	public boolean wasExpandedWithinTimespan(int timespanSeconds) {
		return commitTree.wasExpandedWithinTimespan(timespanSeconds);
	}

	/** Returns an anonymized copy of the wrapped tree (which holds the renamed branch names). */
	@Override
	public IChangeRetrieverCommitTree deepAnonymizedCopy(Function<String, String> branchNameAnonymizer) {
		return commitTree.deepAnonymizedCopy(branchNameAnonymizer);
	}

	@Override
	public boolean isForceExpansionPending() {
		return commitTree.isForceExpansionPending();
	}

	/**
	 * An {@link ICommitTreeNode immutable commit tree node} decorator that unrenames the branches of the given node.
	 */
	private class BranchRenamingCommitTreeNode implements ICommitTreeNode {

		private final ICommitTreeNode node;

		public BranchRenamingCommitTreeNode(ICommitTreeNode node) {
			this.node = node;
		}

		@Override
		public CommitTreeRevision getRevision() {
			return unrenameBranch(node.getRevision());
		}

		@Override
		public long getOriginalTimestamp() {
			return node.getOriginalTimestamp();
		}

		@Override
		public List<CommitTreeRevision> getParentRevisions() {
			return unrenameBranch(node.getParentRevisions());
		}

		@Override
		public List<ICommitTreeNode> getNonEmptyParents() {
			// Parents are wrapped as well, so names stay unrenamed at any depth of the walk.
			return CollectionUtils.map(node.getNonEmptyParents(), parent -> new BranchRenamingCommitTreeNode(parent));
		}

		@Override
		public String getBranchName() {
			return unrenameBranch(node.getBranchName());
		}

		@Override
		public UnmodifiableList<ICommitTreeNode> getParents() {
			return CollectionUtils.asUnmodifiable(
					CollectionUtils.map(node.getParents(), parent -> new BranchRenamingCommitTreeNode(parent)));
		}

		@Override
		public CommitDescriptor getCommitDescriptorWithAdjustedTimestamp() {
			return unrenameBranch(node.getCommitDescriptorWithAdjustedTimestamp());
		}

		@Override
		public CommitDescriptor getCommitDescriptorWithOriginalTimestamp() {
			return unrenameBranch(node.getCommitDescriptorWithOriginalTimestamp());
		}

		@Override
		public void copyState(ICommitTreeNode sourceNode) {
			node.copyState(sourceNode);
		}

		@Override
		public long getDiscoveryTimestamp() {
			return node.getDiscoveryTimestamp();
		}

		@Override
		public OptionalLong getAdjustedTimestamp() {
			return node.getAdjustedTimestamp();
		}

		@Override
		public ECommitTreeNodeState getState() {
			return node.getState();
		}

		@Override
		public String toString() {
			return node.toString();
		}

	}
}
