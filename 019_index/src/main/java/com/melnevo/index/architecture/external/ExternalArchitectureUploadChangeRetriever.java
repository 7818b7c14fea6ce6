package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Reads the external architecture upload commits from the {@link ExternalArchitectureUploadIndex} and provides
 * them for the {@link CommitTreeIndex}.
 */
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Must match {@link ExternalArchitectureUploadPersister#getRepositoryIdentifier()} */
	public static final String REPOSITORY_IDENTIFIER = "architecture changes";

	/**
	 * Injected read access to the branched store holding the raw architecture uploads.
	 */
	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer externalArchitectureUploadBranchingLayer;

	/**
	 * Written by this retriever; the persister reads the same named index, so both names must stay
	 * identical.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "external-architecture-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected List<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Commits are read directly from the raw branched store of the upload index, so every
		// upload becomes a commit candidate for the commit tree.
		return HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(externalArchitectureUploadBranchingLayer);
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// Uploads dated before a branch's first code commit would otherwise precede the code
		// history; the adjuster moves the last such node relative to that commit and reports nodes
		// it has to skip.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}
}
