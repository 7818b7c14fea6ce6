/*
 * Plugs architecture uploads into the shared persisting logic of its base class. It hands over the
 * commit tree stored under the name "architecture-uploads-commit-tree", which it may read and
 * write, the upload type ARCHITECTURE, and a node adjuster built from each branch's first code
 * commit.
 */
package com.melnevo.index.architecture.external;

import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;

/** Persists the commit tree of architecture uploads after their changes were processed. */
@NullMarked
public class ExternalArchitectureUploadChangePersister extends ExternalUploadChangePersisterBase {

	/** The commit tree of architecture uploads. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "architecture-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// The branch-to-first-code-commit mapping is read anew on every call, so the adjuster sees
		// the index as it is at that moment. Skipped nodes go to the inherited reportSkippedNode.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.ARCHITECTURE;
	}
}
