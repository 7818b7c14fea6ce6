/*
 * Plugs the pre-commit upload type into the shared external-upload persisting logic by supplying
 * its commit tree, node adjuster and upload type.
 */
package com.melnevo.index.precommit;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import org.jspecify.annotations.NullMarked;

/**
 * Change persister for pre-commit requests. Persists the pre-commit requests as virtual pre-commit branches.
 */
@NullMarked
public class PreCommitRequestChangePersister extends ExternalUploadChangePersisterBase {

	/**
	 * Injected by name with write access. It is the same named tree that
	 * PreCommitRequestChangeRetriever adds pre-commit nodes to.
	 */
	@IndexAccess.Named(name = "precommit-uploads-commit-tree", mode = EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
		// A new adjuster is built on every call around the inherited timestampAdjustmentIndex.
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.PRE_COMMIT;
	}
}
