package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

/** The indexes a git connection works with, for connections created outside of analysis steps. */
public record GitIndices(GitRepositoryInfoIndex gitInfoIndex, ServerOptionIndex serverOptionIndex,
		AccessTokenIndex accessTokenIndex, PostponedRollbackIndex postponedRollbackIndex,
		RepositoryRevisionIndex repositoryRevisionIndex,
		PendingGarbageCollectionIndex pendingGarbageCollectionIndex,
		CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex) {
}
