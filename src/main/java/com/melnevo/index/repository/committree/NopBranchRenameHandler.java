/*
 * Every branch operation is the identity: each rename and unrename method returns its argument
 * unchanged, and the sorted mapping is always empty, so renaming and unrenaming never disagree.
 */
package com.melnevo.index.repository.committree;

import java.util.List;

import org.solmerio.engine.index.repository.committree.IBranchRenameHandler;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.committree.CommitTreeRevision;

/** An {@link IBranchRenameHandler} for repositories without branch transformations: it renames nothing. */
public class NopBranchRenameHandler implements IBranchRenameHandler {

	@Override
	public PairList<String, String> getSortedMapping() {
		// Builds a new empty list on each call, so a caller that adds pairs to it does not affect
		// later calls.
		return new PairList<>();
	}

	@Override
	public CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return commitDescriptor;
	}

	@Override
	public String renameBranch(String branchName) {
		return branchName;
	}

	@Override
	public String unrenameBranch(String branchName) {
		return branchName;
	}

	@Override
	public CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return revision;
	}

	@Override
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return revision;
	}

	@Override
	public List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		// Hands back the same list instance rather than a copy, so the result and the argument are
		// one object.
		return revisions;
	}

	@Override
	public List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return revisions;
	}
}
