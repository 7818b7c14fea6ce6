package com.melnevo.index.external.update;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.ChangeRetrieverUtils;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Node for finding new commits in external result uploads. This works by expanding the commit tree with the
 * external upload commits, then scheduling new commits.
 */
@NullMarked
public abstract class ExternalUploadChangeRetrieverBase extends ChangeRetrieverAnalysisStep
		implements IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Tracks adjusted timestamps for all commits in the base store.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Index file containing the first seen code commit on each branch/repo.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	/**
	 * Mapping from revisions to associated commits in Melnevo.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	/**
	 * Meta index of the project, used to look up the default branch name.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	/**
	 * Default branch name from the meta index.
	 */
	private String defaultBranchName;

	@PostStepParameterInjection
	private void initFields() throws StorageException {
		defaultBranchName = projectMetaIndex.getDefaultBranchName();
	}

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception {
		// The whole retrieval runs under the commit tree lock, so loading, expanding, adjusting
		// and persisting see no concurrent tree changes.
		return getCommitTreeIndex().computeLocked(commitTreeAccess -> {
			try {
				CommitTree commitTree = commitTreeAccess.loadTree();
				ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();
				// Add all nodes from external uploads to the commit tree.
				List<ICommitTreeNode> addedNodes = expandCommitTree(commitTree, commitTreeAccess);
				// Timestamps are adjusted over all raw nodes, not only the added ones, because a
				// new node can shift the adjusted timestamps of nodes already in the tree.
				commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
				updateRepositoryRevisionIndex(addedNodes);
				// Scheduling must follow expansion and timestamp adjustment, otherwise new commits
				// would be scheduled with unadjusted timestamps or not at all.
				CommitSchedulingResult commitSchedulingResult = commitTree.extractAndUpdateSchedulableCommits();

				// Persisting happens only on success; on a rollback or storage error the expanded
				// tree is discarded, apart from the removal of unprocessed nodes, which is
				// persisted earlier.
				commitTreeAccess.persist(commitTree);
				return postTriggerActions(commitSchedulingResult, addedNodes);
			} catch (RepositoryNeedsRollbackException e) {
				// A rollback caught here becomes a rollback request instead of a failure, so the
				// tree is reprocessed from the reported per-branch timestamps.
				return ChangeRetrieverUtils.createRollbackRequestForExceptions(null, e);
			} catch (StorageException | RepositoryException e) {
				// Storage and repository errors are logged and yield no actions, so the next
				// scheduled run retries with the unchanged persisted tree.
				LOGGER.error(e.getMessage(), e);
				return Collections.emptyList();
			}
		});
	}

	/**
	 * Create a list of post trigger actions for the change retriever.
	 * Includes the actions of the scheduling result and any additional actions which subclasses have.
	 */
	private List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> postTriggerActions(
			CommitSchedulingResult commitSchedulingResult, List<ICommitTreeNode> addedNodes) {
		List<IPostTriggerAction.IChangeRetrieverPostTriggerAction> actions = new ArrayList<>();
		actions.addAll(
				commitSchedulingResult.changeRetrieverActions(
						getUploadType().getChangePersister(), addedNodes));
		actions.addAll(getAdditionalPostTriggerActions());
		return actions;
	}

	/**
	 * Nodes on a branch before its first code commit are skipped by the adjuster; each skipped
	 * node is passed to reportSkippedNode.
	 */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		Map<String, Long> branchToFirstCodeCommit =
				firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void reportSkippedNode(CommitTreeNode node) {
	}

	/**
	 * Allows subclasses to add their own post trigger actions for the change retriever.
	 */
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> getAdditionalPostTriggerActions() {
		return Collections.emptyList();
	}

	/**
	 * Expands the commit tree with all new nodes from the external uploads.
	 *
	 * @return the newly added nodes.
	 */
	private List<ICommitTreeNode> expandCommitTree(CommitTree commitTree,
	                                               CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess)
			throws RepositoryException {
		try {
			return expandCommitTreeFromBaseStore(commitTree, commitTreeAccess);
		} catch (StorageException e) {
			throw new RepositoryException(
					"Had changes in underlying storage system: " + e.getMessage(), e);
		}
	}

	private List<ICommitTreeNode> expandCommitTreeFromBaseStore(
			CommitTree commitTree, CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess)
			throws StorageException, RepositoryNeedsRollbackException {
		// Commits are sorted in natural order before adding so that on each branch the latest
		// contained node is the parent of the next commit, which the older-parent check in addNode
		// relies on.
		List<CommitDescriptor> commits =
				CollectionUtils.sort(getExternalUploadCommits(), Comparator.naturalOrder());
		// Deleted commits must be handled before adding nodes, otherwise new nodes could attach to
		// parents that are about to be removed or rolled back.
		checkForRollbackDueToDeletedCommits(commitTree, commits, commitTreeAccess);
		List<ICommitTreeNode> addedNodes = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			addNode(commitTree, commit).ifPresent(addedNodes::add);
		}
		processAddedNodes(addedNodes);
		return addedNodes;
	}

	private void updateRepositoryRevisionIndex(List<ICommitTreeNode> addedNodes) throws StorageException {
		repositoryRevisionIndex.setKnownRepositoryCommits(addedNodes, getUploadType().getConnectorId());
	}

	/**
	 * Checks all nodes of the {@link CommitTree} against the given external upload commits. Nodes in state
	 * {@link ECommitTreeNodeState#UNPROCESSED} whose commit is no longer present are removed from the tree.
	 * <p>
	 * If a node in any other state has no corresponding commit anymore, processing has to be rolled back to the
	 * state before that commit.
	 */
	private static void checkForRollbackDueToDeletedCommits(CommitTree commitTree,
	                                                        Collection<CommitDescriptor> commits,
	                                                        CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess)
			throws RepositoryNeedsRollbackException, StorageException {
		Set<CommitDescriptor> rawCommits = CollectionUtils.asSet(commits);
		boolean removeUnprocessedNodes = false;
		Map<String, Long> rollbackMap = new HashMap<>();

		// Comparison uses the original timestamp because the commit descriptors come from the
		// uploads, which know nothing of adjusted timestamps.
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			CommitDescriptor nodeCommit = node.getCommitDescriptorWithOriginalTimestamp();
			if (!rawCommits.contains(nodeCommit)) {
				if (node.getState() == ECommitTreeNodeState.UNPROCESSED) {
					removeUnprocessedNodes = true;
				} else {
					// Rolls back to just before the earliest vanished processed commit per branch;
					// for example vanished commits at 1000 and 800 on one branch give 799.
					rollbackMap.merge(nodeCommit.getBranchName(), nodeCommit.getTimestamp() - 1, Long::min);
				}
			}
		}
		if (removeUnprocessedNodes) {
			// Unprocessed nodes are dropped and persisted right away, so this survives even when
			// the rollback exception below aborts the run.
			commitTree.removeUnprocessedNodes();
			commitTreeAccess.persist(commitTree);
		}
		if (!rollbackMap.isEmpty()) {
			throw new RepositoryNeedsRollbackException("Rollback due to changed external upload commits", rollbackMap);
		}
	}

	private Optional<ICommitTreeNode> addNode(IChangeRetrieverCommitTree commitTree,
	                                          CommitDescriptor commit)
			throws RepositoryNeedsRollbackException, StorageException {
		// A revision already in the tree is not added again, so repeated runs over the same
		// uploads add nothing.
		if (commitTree.getNodeByRevision(toCommitTreeRevision(commit)) != null) {
			return Optional.empty();
		}
		String branchName = commit.getBranchName();
		Optional<CommitTreeRevision> latestContainedRevisionForBranch =
				commitTree.getLatestContainedRevisionForBranch(branchName)
						.map(revision -> new CommitTreeRevision(revision, branchName));

		if (latestContainedRevisionForBranch.isPresent()) {
			// The latest node on the same branch becomes the parent of the added commit, so it must not be newer
			// than the added commit.
			ICommitTreeNode latestContainedNodeForBranch =
					latestContainedRevisionForBranch.map(commitTree::getNodeByRevision).orElseThrow(() ->
							new IllegalStateException(
									"Did not find node for revision: %s".formatted(latestContainedRevisionForBranch.get())));
			validateLatestContainedNodeForBranchIsOlder(latestContainedNodeForBranch, commit);
		}
		// The branch's latest node is the only parent; on the first commit of a branch the parent
		// list is empty.
		return Optional.ofNullable(addNode(commitTree, commit, latestContainedRevisionForBranch.stream().toList()));
	}

	/**
	 * Subclasses may perform additional actions on new nodes.
	 */
	protected void processAddedNodes(List<ICommitTreeNode> addedNodes) throws StorageException {
	}

	private static void validateLatestContainedNodeForBranchIsOlder(
			ICommitTreeNode latestContainedNodeForBranch,
			CommitDescriptor commit) throws RepositoryNeedsRollbackException {
		// An upload older than the branch's latest node cannot be appended in order, so that
		// branch is rolled back to one millisecond before the upload and rebuilt.
		if (latestContainedNodeForBranch.getOriginalTimestamp() > commit.getTimestamp()) {
			throw new RepositoryNeedsRollbackException("Rollback due to changed external upload commits",
					Map.of(commit.getBranchName(), commit.getTimestamp() - 1));
		}
	}

	protected @Nullable ICommitTreeNode addNode(IChangeRetrieverCommitTree commitTree,
	                                            CommitDescriptor commit, List<CommitTreeRevision> parentRevisions)
			throws StorageException, RepositoryNeedsRollbackException {
		try {
			// An AssertionError from the tree means an inconsistent commit; it is logged and the
			// commit skipped (null) instead of failing the whole run.
			return commitTree.addNode(
					IChangeRetrieverCommitTree.NodeData.of(toCommitTreeRevision(commit),
							commit.getTimestamp(), parentRevisions));
		} catch (AssertionError e) {
			LOGGER.error(
					"Encountered inconsistency for external upload commit {}. External upload occurred on {}. Default branch name is {}.",
					commit,
					DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()),
					defaultBranchName, e);
			return null;
		}
	}

	protected CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		return new CommitTreeRevision(getUploadType().getRevisionName(commit), commit.getBranchName());
	}

	protected abstract CommitTreeIndex getCommitTreeIndex();

	protected abstract Collection<CommitDescriptor> getExternalUploadCommits() throws StorageException;

	protected abstract EExternalUploadType getUploadType();

	/**
	 * Creates a new change retriever for the given {@link EExternalUploadType}.
	 */
	public static TriggerBuilder<? extends ExternalUploadChangeRetrieverBase> createChangeRetriever(EExternalUploadType uploadType) {
		// OUTPUT_ISOLATED concurrency and the upload type's priority apply to every retriever
		// created here.
		return TriggerBuilder.of(uploadType.getChangeRetriever())
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setPriority(uploadType.getTriggerPriority()));
	}

}
