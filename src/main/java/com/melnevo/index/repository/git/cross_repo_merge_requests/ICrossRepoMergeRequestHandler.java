package com.melnevo.index.repository.git.cross_repo_merge_requests;

/** A handler to detect and handle cross repository merge requests for a specific platform. */
public interface ICrossRepoMergeRequestHandler<PlatformSpecificMergeRequest> {

	/** Returns the source branch information for this merge request. */
	CrossRepoMergeRequestSourceBranch getSourceBranch(PlatformSpecificMergeRequest mergeRequest);

	/** Checks whether this merge request comes from a repository different from the target repository. */
	boolean isCrossRepositoryMergeRequest(PlatformSpecificMergeRequest mergeRequest);

}
