package com.melnevo.index.repository;

import java.util.Collections;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;

/**
 * {@link MergedRevisionsFilter} that accepts every commit, for version control systems whose merges always contain
 * the whole history of the merged branch.
 */
public class AcceptAllMergedRevisionsFilter extends MergedRevisionsFilter {

	/** Constructor. */
	public AcceptAllMergedRevisionsFilter(@Nullable BranchRenamingCommitTreeFacade commitTree) {
		super(commitTree);
	}

	@Override
	public boolean isContainedInMergeOrOnInitialBranch(ParentedCommitDescriptor commit) {
		return true;
	}

	@Override
	protected Set<String> getMergedRevisionsForMergeCommit(ICommitTreeNode mergeCommit) {
		return Collections.emptySet();
	}

	@Override
	protected String getRevisionFromCommitTreeRevision(CommitTreeRevision commitTreeRevision) {
		return commitTreeRevision.getRevision();
	}
}
