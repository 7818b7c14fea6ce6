/*
 * Stores finding exclusion upload changes in the read-write
 * "finding-exclusion-uploads-commit-tree", which the content updater reads. The base class's hooks
 * get that tree, a node adjuster and the upload type from this class.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Persists finding blacklist upload changes to the finding-exclusion-uploads-commit-tree.
 */
@NullMarked
public class FindingBlacklistChangePersister extends ExternalUploadChangePersisterBase {

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "finding-exclusion-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The adjuster is rebuilt on every call from the current per-branch first-code-commit
		// mapping and the inherited timestamp adjustment index. reportSkippedNode is passed to it
		// as a callback.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.FINDING_EXCLUSION;
	}
}
