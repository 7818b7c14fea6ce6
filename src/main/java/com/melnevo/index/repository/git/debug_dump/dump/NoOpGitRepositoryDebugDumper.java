package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Collection;
import java.util.Map;

import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;

/** Dumper that records and dumps nothing, used when debug dumps are disabled. */
public class NoOpGitRepositoryDebugDumper implements IGitRepositoryDebugDumper {

	@Override
	public void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository) {
		// dumping is disabled
	}

	@Override
	public void recordBranchNamesByCommitName(EGitRepositoryDumpState state, Map<String, String> branchNamesByCommitName) {
		// dumping is disabled
	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState state, IChangeRetrieverCommitTree commitTree) {
		// dumping is disabled
	}

	@Override
	public void recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState state, String initialDefaultBranchRootRevision) {
		// dumping is disabled
	}

	@Override
	public void recordCommitGraph(EGitRepositoryDumpState state, Map<String, CommitGraphNode> nodesByName) {
		// dumping is disabled
	}

	@Override
	public void recordRollbackException(RepositoryNeedsRollbackException rollbackException) {
		// dumping is disabled
	}

	@Override
	public void recordBranchHeadRefs(EGitRepositoryDumpState state, Collection<BranchHeadRef> branchHeadRefs) {
		// dumping is disabled
	}

	@Override
	public void performDump() {
		// dumping is disabled
	}
}
