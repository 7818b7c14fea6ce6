/*
 * Declares hooks for capturing repository data for debugging: each record method tags what it
 * receives with an EGitRepositoryDumpState, and performDump takes the
 * RepositoryNeedsRollbackException that the dump concerns.
 */
package com.melnevo.index.repository.git.debug_dump;

import com.melnevo.index.repository.git.GitMainRepository;

import java.util.Map;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;

/** "Debug dumps" parts of a GitMainRepository. */
public interface IGitRepositoryDebugDumper {

	/**
	 * This is the only recording method allowed to throw RepositoryException, so its callers must
	 * handle repository failures.
	 */
	void recordRepositoryState(EGitRepositoryDumpState dumpState, GitMainRepository mainRepository)
			throws RepositoryException;

	void recordBranchNamesByCommitName(
			EGitRepositoryDumpState dumpState, Map<String, String> branchNamesByCommitName);

	void recordStartTimestampsByBranch(EGitRepositoryDumpState dumpState, Map<String, Long> startTimestampsByBranch);

	void recordCommitTree(EGitRepositoryDumpState dumpState, ICommitTree commitTree);

	void performDump(RepositoryNeedsRollbackException exception);
}
