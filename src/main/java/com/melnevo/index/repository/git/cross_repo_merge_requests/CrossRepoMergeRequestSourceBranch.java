package com.melnevo.index.repository.git.cross_repo_merge_requests;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.eclipse.jgit.lib.Repository;

/**
 * Encapsulates a source branch of a cross repository merge request. This is a branch in a repository foreign to the
 * repository corresponding to the {@link GitRepositoryIndex} this class is stored in.
 */
@IndexValueClass
public record CrossRepoMergeRequestSourceBranch(String remoteRef, String sourceIdentifier, String remoteSourceBranch)
		implements Serializable {

	/**
	 * Keep this unchanged while stored values must still deserialize; changing it makes previously
	 * serialized branches unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** A local branch name referencing the merge request source branch so it does not get garbage collected */
	public String localBranchName() {
		// The key joins the source identifier and the remote branch, e.g. "fork" and "feature"
		// give a name derived from "fork/feature".
		return asGitRef(sourceIdentifier + "/" + remoteSourceBranch);
	}

	/**
	 * Normalizes the given branch name so it cannot be used as a path or input in a handmade ref specification.
	 */
	private String asGitRef(String branchName) {
		// JGit normalization turns characters not allowed in a ref name into legal ones, so the
		// result can differ from the joined input.
		return Repository.normalizeBranchName(branchName);
	}
}
