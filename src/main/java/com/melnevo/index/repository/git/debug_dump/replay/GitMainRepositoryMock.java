package com.melnevo.index.repository.git.debug_dump.replay;

import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;

import org.eclipse.jgit.lib.Repository;

/**
 * Stands in for the main repository during replay, so code that asks for a JGit repository gets a
 * stub instead of opening one on disk.
 */
public class GitMainRepositoryMock extends GitMainRepository {
	public GitMainRepositoryMock(GitRepositoryConnection connection) {
		super(connection);
	}

	@Override
	public Repository getRepository() {
		// A new stub is returned on every call; state set on one instance is not seen through the
		// next call.
		return new RepositoryMock();
	}

	@Override
	public boolean hasRemoteConfiguration() {
		// the replayed repository is always treated as having a remote configuration
		return true;
	}

	@Override
	public void initAndSynchronizeSubModules(int recursionDepth) {
		// there are no submodules to initialize when replaying a debug dump
	}
}
