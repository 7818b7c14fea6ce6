/*
 * Change retriever for external analysis uploads that supplies the base class with its commit tree
 * index and the set of uploaded commits. It also keeps the status index in step with the tree:
 * added nodes are marked QUEUED, and skipped nodes are marked SKIPPED with an explanatory message.
 * The branch of each skipped node is remembered so that a RemoveStoreWritePreAnnouncement action
 * for the "external-analysis-status" store can be returned per branch.
 */
package com.melnevo.index.external.update;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Change retriever for 3rd party data.
 * <p>
 * Reads the commit times of uploaded, third party analysis data and inserts them into the commit tree.
 */
@NullMarked
public class ExternalAnalysisUploadsChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Also used by ExternalAnalysisStatusUpdater to split its upload index lookups.
	 */
	static final int COMMIT_INFO_BATCH_SIZE = 1000;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "external-analysis-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	private ExternalAnalysisStatusUpdater externalAnalysisStatusUpdater;

	/**
	 * LinkedHashSet keeps branches in first-seen order and drops duplicates, so two skipped nodes
	 * on one branch yield a single action.
	 */
	private final Set<String> branchesWithSkippedNodes = new LinkedHashSet<>();

	@PostStepParameterInjection
	private void createExternalAnalysisStatusUpdater() {
		// Built after injection because it needs both injected indexes, which are not yet set when
		// the object is constructed.
		externalAnalysisStatusUpdater = new ExternalAnalysisStatusUpdater(statusIndex, externalAnalysisUploadIndex);
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Set<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		return externalAnalysisUploadIndex.getCommits();
	}

	@Override
	protected void processAddedNodes(List<ICommitTreeNode> addedNodes) throws StorageException {
		super.processAddedNodes(addedNodes);
		// The empty message list means repeated QUEUED marks for a commit refresh its last step
		// instead of adding new ones.
		externalAnalysisStatusUpdater.markUploadsAs(EExternalAnalysisProcessingStatus.QUEUED,
				CollectionUtils.map(addedNodes, ICommitTreeNode::getCommitDescriptorWithOriginalTimestamp),
				Collections.emptyList());
	}

	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		CommitDescriptor skippedCommit = node.getCommitDescriptorWithOriginalTimestamp();
		branchesWithSkippedNodes.add(skippedCommit.getBranchName());
		// This override declares no checked exceptions, so storage failures are logged and the
		// skip is still counted for its branch.
		try {
			externalAnalysisStatusUpdater.markUploadsAs(EExternalAnalysisProcessingStatus.SKIPPED,
					List.of(skippedCommit),
					Collections.singletonList("Upload was skipped as it dates before the first code commit."));
		} catch (StorageException e) {
			LOGGER.error(e);
		}
	}

	@Override
	protected Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> getAdditionalPostTriggerActions() {
		return branchesWithSkippedNodes.stream()
				.map(branch -> new IPostTriggerAction.RemoveStoreWritePreAnnouncement(branch, "external-analysis-status"))
				.toList();
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.EXTERNAL_ANALYSIS;
	}
}
