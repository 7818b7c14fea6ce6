/*
 * Persists external analysis upload changes to the commit tree index named
 * "external-analysis-uploads-commit-tree", which it hands to ExternalUploadChangePersisterBase.
 * After the index fields are injected, a status updater is built from the status index and the
 * upload index. That updater marks nodes reported as skipped. When the trigger finishes, an extra
 * post-trigger action removes the store write pre-announcement for "external-analysis-status" on
 * the scheduling commit's branch.
 */
package com.melnevo.index.external.update;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Change persister for external analysis results.
 */
@NullMarked
@AnalysisStep(hints = {
		EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS
})
public class ExternalAnalysisResultsChangePersister extends ExternalUploadChangePersisterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read access to {@link ExternalAnalysisUploadIndex}, used by the status updater.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	/**
	 * Write access to the commit tree of the external analysis uploads.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "external-analysis-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Write access to {@link ExternalAnalysisStatusIndex} for marking skipped uploads.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	private ExternalAnalysisStatusUpdater externalAnalysisStatusUpdater;

	// This must run after parameter injection, because the updater needs both index fields to be
	// set. reportSkippedNode relies on the resulting field not being null.
	@PostStepParameterInjection
	private void createExternalAnalysisStatusUpdater() {
		externalAnalysisStatusUpdater = new ExternalAnalysisStatusUpdater(statusIndex, externalAnalysisUploadIndex);
	}

	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		// The node is marked with its descriptor using the original timestamp, and the fixed
		// message is the only reason recorded.
		try {
			externalAnalysisStatusUpdater.markUploadsAs(
					EExternalAnalysisProcessingStatus.SKIPPED,
					List.of(node.getCommitDescriptorWithOriginalTimestamp()),
					Collections.singletonList("Upload was skipped as it dates before the first code commit.")
			);
		} catch (StorageException e) {
			// A storage failure is only logged, so marking a skipped node never fails the trigger,
			// though the node may then be left without the SKIPPED status.
			LOGGER.error(e);
		}
	}

	@Override
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> getAdditionalPostTriggerActions() {
		// The branch name comes from the scheduling commit, so the removal targets the same branch
		// this persister ran for.
		return List.of(new IPostTriggerAction.RemoveStoreWritePreAnnouncement(
				getSchedulingCommit().getBranchName(),
				"external-analysis-status"
		));
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	public EExternalUploadType getUploadType() {
		// This type also defines the connector id and revision prefix that the base class uses for
		// these uploads.
		return EExternalUploadType.EXTERNAL_ANALYSIS;
	}
}
