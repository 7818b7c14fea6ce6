package com.melnevo.index.repository.git.github;


import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.data.GitHubPullRequestRef;

/** {@link ICrossRepositoryMergeRequestHandler} for GitHub pull requests from forks. */
public class GitHubCrossRepositoryMergeRequestHandler implements ICrossRepositoryMergeRequestHandler<GitHubPullRequest> {

	/** The source is identified by the owner of the fork, taken from the head label "owner:branch". */
	@Override
	public CrossRepositoryMergeRequestSourceBranch getSourceBranch(GitHubPullRequest pullRequest) {
		String label = pullRequest.head().label();
		String owner = label.contains(":") ? label.substring(0, label.indexOf(':')) : label;
		return new CrossRepositoryMergeRequestSourceBranch(pullRequest.number(), owner,
				pullRequest.head().branchName());
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(GitHubPullRequest pullRequest) {
		return isCrossRepoMergeRequest(pullRequest);
	}

	/**
	 * Returns whether head and base of the pull request are in different repositories. A missing repository (e.g. of
	 * a deleted fork) counts as the same repository.
	 */
	public static boolean isCrossRepoMergeRequest(GitHubPullRequest pullRequest) {
		GitHubPullRequestRef head = pullRequest.head();
		GitHubPullRequestRef base = pullRequest.base();
		if (head.repo() == null || base.repo() == null) {
			return false;
		}
		return !head.repo().isSameRepository(base.repo());
	}
}
