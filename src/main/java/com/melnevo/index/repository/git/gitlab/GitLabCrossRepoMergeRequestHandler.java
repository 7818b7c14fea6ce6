package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepoMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepoMergeRequestHandler;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

/** Provides logic for detecting cross repository merge requests and extracting the head reference. */
public class GitLabCrossRepoMergeRequestHandler implements ICrossRepoMergeRequestHandler<GitLabMergeRequest> {

	@Override
	public CrossRepoMergeRequestSourceBranch getSourceBranch(GitLabMergeRequest mergeRequest) {
		// The source branch name is kept next to the remote ref so that the fork branch can be
		// named even though its commits come from the merge request ref.
		return new CrossRepoMergeRequestSourceBranch(getRemoteRef(mergeRequest), getSourceIdentifier(mergeRequest),
				mergeRequest.sourceBranch());
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(GitLabMergeRequest mergeRequest) {
		return isCrossRepoMergeRequest(mergeRequest);
	}

	/** Gitlab adds the 'refs/merge-requests/<id>/head' reference to merge request repositories. */
	private static String getRemoteRef(GitLabMergeRequest mergeRequest) {
		// For a merge request with id 42 this yields "refs/merge-requests/42/head", which is
		// fetched from the target repository instead of the source branch name.
		return "refs/merge-requests/" + mergeRequest.id() + "/head";
	}

	/**
	 * Returns an identifier for the source project of the given merge request. Important: This is *not* the authority
	 * part of the repository URL of the GitLab instance. It is more like a user name, except that (a) it is not the
	 * user name, but the user's full name, and (b) that it is actually specific to one particular project.
	 */
	private static String getSourceIdentifier(GitLabMergeRequest mergeRequest) {
		// For an author named "Jane Doe" and a source project 17 this gives "Jane Doe/17".
		return mergeRequest.author().name() + "/" + mergeRequest.sourceProjectId();
	}

	/** Returns whether the given GitLab merge request identifies a cross-repository merge request. */
	public static boolean isCrossRepoMergeRequest(GitLabMergeRequest mergeRequest) {
		// The project ids are compared with != and not equals, which suits numeric ids; the merge
		// request counts as cross-repository whenever source and target projects differ.
		return mergeRequest.sourceProjectId() != mergeRequest.targetProjectId();
	}
}
