/*
 * Fills content for one scheduled external upload commit. execute looks up the commit tree node
 * for the scheduling commit and stops early if it was skipped. Otherwise it collects earlier nodes
 * that still need scanning, reverses their order, appends the current node last, and passes all
 * nodes to processCommitsForNodes. It then records the current commit as processed in the revision
 * index and announces content for each node. A broken precondition first calls markUploadAsFailed
 * and then throws an AssertionError. Subclasses supply the tree index, delta, upload type and
 * per-node processing.
 */
package com.melnevo.index.external.update;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.Contract;

/**
 * Node for filling the content index of external uploads.
 */
public abstract class ExternalUploadContentUpdaterBase extends ContentUpdaterAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Access to all {@link ParentedCommitDescriptor}s ever seen.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Mapping from revisions to associated commits in Melnevo.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryRevisionIndex repositoryRevisionIndex;

	@Override
	public final void execute() throws StorageException, RepositoryException {
		ParentedCommitDescriptor parentedSchedulingCommit = getParentedSchedulingCommit();
		CommitDescriptor currentCommit = parentedSchedulingCommit.getCommit();

		// Runs before the tree is loaded, so an empty delta fails without touching the tree.
		assertAndDoFinally(!getCommitTreeDelta().isEmpty(), () -> "May not schedule with empty delta");

		CommitTree commitTree = getCommitTreeIndex().loadTree();
		// The scheduling commit's timestamp is matched against the node's adjusted timestamp on
		// the same branch, not its original one.
		ICommitTreeNode commitTreeNode =
				commitTree.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(),
						currentCommit.getTimestamp());
		assertAndDoFinally(commitTreeNode != null,
				() -> "Expected commit tree to contain node for " + currentCommit);

		// A skipped node gets no processing, no revision index entry and no announcement.
		if (Objects.requireNonNull(commitTreeNode).getState() == ECommitTreeNodeState.SKIPPED) {
			return;
		}

		// The additional nodes are earlier uploads that were not processed yet.
		PairList<ICommitTreeNode, EChangeEntryOrigin> additionalNodes = new PairList<>();
		// The false flag and the branch-renaming facade are passed on unchanged. Each returned
		// node is tagged as an external upload origin.
		for (ICommitTreeNode node : RepositoryContentUpdaterUtils.determineRequiredAdditionalNodesToBeScanned(
				parentedSchedulingCommit, commitTreeNode,
				new BranchRenamingCommitTreeFacade(commitTree, new StringTransformation(), getCommitTreeIndex()),
				commitDescriptorIndex, false)) {
			additionalNodes.add(node, EChangeEntryOrigin.EXTERNAL_UPLOAD);
		}
		// The reversal is done before the current node is appended, so the scheduled node always
		// ends up last in the list.
		additionalNodes = additionalNodes.reversed();
		additionalNodes.add(commitTreeNode, EChangeEntryOrigin.EXTERNAL_UPLOAD);
		processCommitsForNodes(additionalNodes.getFirstList());
		EExternalUploadType uploadType = getUploadType();
		// Keyed by the node's revision name together with the upload type's connector id, so the
		// same revision name under another connector is a separate entry.
		repositoryRevisionIndex.setProcessedCommit(new RepositoryRevisionIndex.RevisionAndRepository(
						commitTreeNode.getRevision().getRevision(), uploadType.getConnectorId()),
				currentCommit);
		// One announcement per node, covering the earlier nodes as well as the current one.
		additionalNodes.forEach(node -> addPostTriggerAction(
				new IPostTriggerAction.AnnounceContentAvailable(node.getFirst().getRevision().getRevision())));
	}

	@Contract(value = "false, _ -> fail")
	private void assertAndDoFinally(boolean condition, Supplier<String> errorMessage) throws StorageException {
		// The message supplier is evaluated twice, once for markUploadAsFailed and once for the
		// error. If markUploadAsFailed throws a StorageException, that exception escapes instead
		// of the AssertionError.
		if (!condition) {
			markUploadAsFailed(errorMessage.get());
			throw new AssertionError(errorMessage.get());
		}
	}

	/**
	 * Marks the upload currently being processed as failed.
	 */
	protected void markUploadAsFailed(String errorMessage) throws StorageException {
	}

	protected abstract KeyDelta getCommitTreeDelta();

	protected abstract void processCommitsForNodes(List<ICommitTreeNode> commitTreeNode) throws StorageException;

	protected abstract CommitTreeIndex getCommitTreeIndex();

	protected abstract EExternalUploadType getUploadType();

}
