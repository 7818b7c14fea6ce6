package com.melnevo.index.repository.git.cross_repo_merge_requests;

import java.io.Serializable;

import org.eclipse.jgit.lib.Repository;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The source branch of a merge request that lives in a repository foreign to the target repository (e.g. a fork).
 * Its commits are fetched into the target repository and analyzed on a local branch of their own.
 *
 * @param mergeRequestId     the id of the merge request in the target repository
 * @param sourceIdentifier   identifies the foreign repository, e.g. its owner
 * @param remoteSourceBranch the name of the source branch in the foreign repository
 */
@IndexValueClass
public record CrossRepositoryMergeRequestSourceBranch(long mergeRequestId, String sourceIdentifier,
		String remoteSourceBranch) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Prefix of the names of the local branches of cross-repository source branches. */
	private static final String LOCAL_BRANCH_PREFIX = "_cross_repository_/";

	/**
	 * The name of the local branch that references the source branch, so that its commits are analyzed and not
	 * garbage collected.
	 */
	public String localBranchName() {
		return LOCAL_BRANCH_PREFIX
				+ Repository.normalizeBranchName(mergeRequestId + "/" + sourceIdentifier + "/" + remoteSourceBranch);
	}

	/** Returns whether the given branch name is the local branch of a cross-repository source branch. */
	public static boolean isCrossRepositorySourceBranch(String branchName) {
		return branchName.startsWith(LOCAL_BRANCH_PREFIX);
	}
}
