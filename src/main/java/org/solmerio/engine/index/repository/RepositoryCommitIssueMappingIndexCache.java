package org.solmerio.engine.index.repository;

import com.melnevo.core.index.IndexCache;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches the first and last commit of issues, read from a {@link RepositoryCommitIssueMappingIndex}. The values for
 * the issues given on creation are loaded at once; the cache answers null for issues without commits.
 */
public class RepositoryCommitIssueMappingIndexCache extends IndexCache<String, FirstLastCommit, FirstLastCommit> {

	/** Creates the cache and loads the first and last commits of the given issues. */
	public RepositoryCommitIssueMappingIndexCache(RepositoryCommitIssueMappingIndex index, List<String> issueIds)
			throws StorageException {
		super(issueIds, firstLastCommit -> firstLastCommit,
				issueId -> index.getFirstAndLastCommitForIssue(issueId).orElse(null),
				index::getFirstAndLastCommitsForIssues);
	}

	/** Returns the first and last commit of the issue, or null if it has no commits. */
	public FirstLastCommit getValue(MelnevoIssueId issueId) throws StorageException {
		return getValue(issueId.getInternalId());
	}
}
