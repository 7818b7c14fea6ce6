package com.melnevo.index.repository.git.cross_repo_merge_requests;

/**
 * Detects merge requests whose source branch is in a repository foreign to the target repository (e.g. a fork) and
 * describes their source branch, for a specific platform.
 *
 * @param <PlatformSpecificMergeRequest> the platform's merge request type
 */
public interface ICrossRepositoryMergeRequestHandler<PlatformSpecificMergeRequest> {

	/** Returns the source branch of the cross-repository merge request. */
	CrossRepositoryMergeRequestSourceBranch getSourceBranch(PlatformSpecificMergeRequest mergeRequest);

	/** Returns whether the merge request comes from a repository different from the target repository. */
	boolean isCrossRepositoryMergeRequest(PlatformSpecificMergeRequest mergeRequest);
}
