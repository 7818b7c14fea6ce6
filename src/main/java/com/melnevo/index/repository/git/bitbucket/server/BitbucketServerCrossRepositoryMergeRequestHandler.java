package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerBranch;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;

/**
 * {@link ICrossRepositoryMergeRequestHandler} for Bitbucket Server pull requests from forks. The source is identified
 * by the project key and slug of the source repository.
 */
public class BitbucketServerCrossRepositoryMergeRequestHandler
		implements ICrossRepositoryMergeRequestHandler<BitbucketServerPullRequest> {

	@Override
	public CrossRepositoryMergeRequestSourceBranch getSourceBranch(BitbucketServerPullRequest pullRequest) {
		BitbucketServerBranch source = pullRequest.sourceBranch();
		return new CrossRepositoryMergeRequestSourceBranch(pullRequest.id(),
				source.repository().getProjectKey() + "/" + source.repository().getSlug(), source.displayId());
	}

	/** Returns whether source and target repository (project key and slug) of the pull request differ. */
	@Override
	public boolean isCrossRepositoryMergeRequest(BitbucketServerPullRequest pullRequest) {
		BitbucketServerBranch source = pullRequest.sourceBranch();
		BitbucketServerBranch target = pullRequest.targetBranch();
		return !source.repository().getProjectKey().equals(target.repository().getProjectKey())
				|| !source.repository().getSlug().equals(target.repository().getSlug());
	}
}
