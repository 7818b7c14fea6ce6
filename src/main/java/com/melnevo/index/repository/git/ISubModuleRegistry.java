package com.melnevo.index.repository.git;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryChangeSet;

import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Depth arguments count down per submodule level; implementations treat a depth of zero or less as
 * nothing to do.
 */
public interface ISubModuleRegistry {

	/**
	 * Crawls the submodules of the repository for files. The user must ensure that the path is valid only for the repository of this
	 * instance, but not for submodules.
	 *
	 * @param basePath The path of the parent repository.
	 * @return set of paths relative to this repository.
	 */
	Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException;

	/**
	 * Returns the content at the given commit for a given repository-relative path. The user must ensure that the path
	 * is valid only for the repository of this instance, but not for submodules.
	 *
	 * @param path An absolute path within this repository (i.e. not into a submodule).
	 */
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth) throws RepositoryException;

	/**
	 * Returns the list of per-file change entries (for multiple files) between two commits in the given repository
	 * considering all sub-modules recursively.
	 * <p>
	 * NOTE: For now, we don't support recording the old name in case of file moves.
	 *
	 * @param changeSet    The {@link RepositoryChangeSet} where the changes in submodules should be added to.
	 * @param basePath The path of the parent repository.
	 * @throws RepositoryException In case of non-recoverable problems.
	 */
	void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet, String branchName,
							 String basePath, int recursionDepth) throws RepositoryException;

	/**
	 * Synchronizes all submodules declared in this repository recursively.
	 */
	void initAndSynchronizeSubModules(int recursionDepth) throws RepositoryException;
}
