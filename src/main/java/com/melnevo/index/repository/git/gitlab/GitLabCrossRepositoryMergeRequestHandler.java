package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

/**
 * {@link ICrossRepositoryMergeRequestHandler} for GitLab merge requests from forks. The source is identified by the
 * name of the author, as in the merge request webhook events.
 */
public class GitLabCrossRepositoryMergeRequestHandler implements ICrossRepositoryMergeRequestHandler<GitLabMergeRequest> {

	@Override
	public CrossRepositoryMergeRequestSourceBranch getSourceBranch(GitLabMergeRequest mergeRequest) {
		return new CrossRepositoryMergeRequestSourceBranch(mergeRequest.id(), mergeRequest.author().name(),
				mergeRequest.sourceBranch());
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(GitLabMergeRequest mergeRequest) {
		return isCrossRepoMergeRequest(mergeRequest);
	}

	/** Returns whether source and target project of the merge request differ. */
	public static boolean isCrossRepoMergeRequest(GitLabMergeRequest mergeRequest) {
		return mergeRequest.sourceProjectId() != mergeRequest.targetProjectId();
	}
}
