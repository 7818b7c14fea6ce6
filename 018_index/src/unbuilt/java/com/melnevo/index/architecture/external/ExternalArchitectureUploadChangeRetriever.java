/*
 * Supplies the external architecture upload's commit tree index, branching layer and commit tree
 * node adjuster to the shared upload change retriever base class. Each override returns an
 * injected field, except the adjuster, which is built on each call from the inherited
 * first-code-commit and timestamp-adjustment indexes.
 */
package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Retrieve Change for the external architecture upload. */
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	public static final String REPOSITORY_IDENTIFIER = "architecture upload";

	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer externalArchitectureUploadBranchingLayer;

	/**
	 * Commit tree kept under its own name, "external-architecture-commit-tree", with read and
	 * write access.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "external-architecture-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalArchitectureUploadBranchingLayer;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The branch-to-first-code-commit mapping is read on every call, so the adjuster reflects
		// the index at that moment; nodes it skips are passed to reportSkippedNode.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}
}
