/*
 * Implements every method of the dumper interface with an empty body, so recording and dumping
 * keep no state and produce no output.
 */
package com.melnevo.index.repository.git.debug_dump;

import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Map;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.ICommitTree;

public class NoOpGitRepositoryDebugDumper implements IGitRepositoryDebugDumper {

	/**
	 * Unlike the interface declaration, this override throws no RepositoryException, since it
	 * never reads the repository.
	 */
	@Override
	public void recordRepositoryState(EGitRepositoryDumpState dumpState, GitMainRepository mainRepository) {
		// noop
	}

	@Override
	public void recordBranchNamesByCommitName(
			EGitRepositoryDumpState dumpState, Map<String, String> branchNamesByCommitName) {
		// noop
	}

	@Override
	public void recordStartTimestampsByBranch(EGitRepositoryDumpState dumpState,
									   Map<String, Long> startTimestampsByBranch) {
		// noop
	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState dumpState, ICommitTree commitTree) {
		// noop
	}

	/**
	 * The exception is ignored and nothing is written.
	 */
	@Override
	public void performDump(RepositoryNeedsRollbackException exception) {
		// noop
	}
}
