/*
 * Implements the submodule registry as a no-op: crawling reports no submodule paths, content
 * lookups find nothing, and creating change entries or initializing submodules does nothing,
 * whatever commit, path or recursion depth is passed.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.repository.RepositoryChangeSet;

import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A {@link ISubModuleRegistry} that should be used when submodule resolution is disabled.
 */
public class DisabledSubModuleRegistry implements ISubModuleRegistry {

    @Override
    public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) {
        // The result is empty for every commit, base path and depth, so no path is ever reported.
        return CollectionUtils.emptySet();
    }

    @Override
    public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth) {
        // Always empty, so no path resolves to submodule content.
        return Optional.empty();
    }

    /**
     * Leaves the given change set untouched.
     */
    @Override
    public void createChangeEntries(
            RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet, String branchName,
            String basePath,
            int recursionDepth
    ) {
    }

    @Override
    public void initAndSynchronizeSubModules(int recursionDepth) {
    }
}
