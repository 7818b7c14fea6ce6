/*
 * Fills the read-write "finding-exclusion-uploads-commit-tree" with the commits listed in the
 * finding blacklist staging index. It supplies the base class with the tree, the commits to place,
 * a node adjuster and the upload type.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeBeforeFirstCodeCommit;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistStagingIndex findingBlacklistStagingIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "finding-exclusion-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected Set<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		// Each commit descriptor recorded in the staging index is a finding exclusion upload to be
		// placed on the commit tree.
		return findingBlacklistStagingIndex.getCommits();
	}

	@Override
	protected ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() throws StorageException {
		// This builds the same kind of adjuster as FindingBlacklistChangePersister, from the same
		// per-branch first-code-commit mapping, so both place nodes by one rule.
		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		return new ReadjustLastNodeBeforeFirstCodeCommit(timestampAdjustmentIndex, branchToFirstCodeCommit,
				this::reportSkippedNode);
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.FINDING_EXCLUSION;
	}
}
