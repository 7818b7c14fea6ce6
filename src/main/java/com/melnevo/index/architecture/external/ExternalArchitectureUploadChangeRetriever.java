package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.Set;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Reads the external architecture upload commits from the {@link ExternalArchitectureUploadIndex} and provides
 * them for the {@link CommitTreeIndex}.
 */
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** Must match {@link ExternalArchitectureUploadPersister#getRepositoryIdentifier()} */
	public static final String REPOSITORY_IDENTIFIER = "architecture changes";

	/** The staged architecture uploads. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalArchitectureUploadIndex externalArchitectureUploadIndex;

	/**
	 * Written by this retriever; the persister and the content updater read the same named index, so the names must
	 * stay identical.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "architecture-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Set<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Every staged upload becomes a commit candidate for the commit tree.
		return externalArchitectureUploadIndex.getCommits();
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.ARCHITECTURE;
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
