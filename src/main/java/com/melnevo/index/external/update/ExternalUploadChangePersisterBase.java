/*
 * Change persister that finishes one scheduled upload in the commit tree under the tree index
 * lock. It marks the scheduled node processed, then adjusts node timestamps with an adjuster that
 * skips nodes before each branch's first code commit and reports them through reportSkippedNode.
 * Next it extracts the next schedulable commits, gathers their post-trigger actions plus any
 * extras, and persists the tree. A missing node or a rollback exception resets the tree and
 * requests a rollback, while a storage error is logged and yields no actions and no persist.
 */
package com.melnevo.index.external.update;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.IPreAnnouncingAnalysisStep;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.repository.ChangeRetrieverUtils;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Change persister that adds uploads of external data to the commit tree.
 */
@NullMarked
public abstract class ExternalUploadChangePersisterBase extends ChangePersisterAnalysisStep implements
		IPreAnnouncingAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected TimestampAdjustmentIndex timestampAdjustmentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FirstCodeCommitIndex firstCodeCommitIndex;

	@Override
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister() throws Exception {
		return getCommitTreeIndex().computeLocked(commitTreeAccess -> {
			try {
				CommitTree commitTree = commitTreeAccess.loadTree();
				CommitTreeNode commitTreeNode =
						commitTree.findScheduledNodeByAdjustedCommitDescriptor(getSchedulingCommit());
				if (commitTreeNode == null) {
					LOGGER.error("Could not find scheduled commit {} in commit tree", getSchedulingCommit());
					// No exception is passed here, so the varargs array is empty.
					return resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit());
				}

				// report as processed so the commit is removed
				commitTreeNode.setProcessed();
				// Adjustment runs after the node is marked processed and covers all raw nodes, so
				// skipped-node reports can fire during this call.
				getCommitTreeNodeAdjuster().adjustTimestamps(commitTree.getAllRawNodes());

				CommitSchedulingResult commitSchedulingResult =
						commitTree.extractAndUpdateSchedulableCommits(node -> false);

				// if something else gets processed in the future as well, we want to post trigger actions from that as well
				List<IPostTriggerAction.IChangePersisterPostTriggerAction> actions =
						new ArrayList<>(commitSchedulingResult.changePersisterPostTriggerActions(getUploadType().getChangePersister()));
				actions.addAll(getAdditionalPostTriggerActions());
				LOGGER.debug("Resulting actions: {}.", actions);
				// Persisting happens only on the success path, after the actions are assembled.
				persistChanges(commitTree, commitTreeAccess);
				return actions;
			} catch (RepositoryNeedsRollbackException e) {
				return resetCommitTreeAndCreateRollbackRequest(getSchedulingCommit(), e);
			} catch (StorageException e) {
				LOGGER.error(e.getMessage(), e);
				// An empty collection is returned and the tree is not persisted.
				return Collections.emptyList();
			}
		});
	}

	private void persistChanges(
			CommitTree commitTree,
			CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess)
			throws StorageException {
		if (getUploadType().isCodeUpload()) {
			// For code uploads, the scheduling commit is recorded as a code commit before the tree
			// is saved.
			firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
		}
		commitTreeAccess.persist(commitTree);
	}

	/** Returns the commit tree node adjuster for this change persister. */
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The mapping is read on every call, so it reflects code commits inserted by earlier runs.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();

		return new SkipNodesBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	/**
	 * Resets the commit tree and returns a collection containing the rollback request for the given commit.
	 */
	private Collection<IPostTriggerAction.RequestRollback> resetCommitTreeAndCreateRollbackRequest(
			CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException... rollbackExceptions)
			throws StorageException {
		// Zero or one exception is forwarded, depending on the caller.
		return ChangeRetrieverUtils.resetCommitTreeAndCreateRollbackRequest(originalInputCommit, getCommitTreeIndex(),
				null, rollbackExceptions);
	}

	/** Reports a node that was skipped during processing. The default implementation does not do anything. */
	protected void reportSkippedNode(CommitTreeNode node) {
	}

	/** Returns additional post trigger actions. */
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> getAdditionalPostTriggerActions() {
		return Collections.emptyList();
	}

	protected abstract CommitTreeIndex getCommitTreeIndex();

	protected abstract EExternalUploadType getUploadType();

}
