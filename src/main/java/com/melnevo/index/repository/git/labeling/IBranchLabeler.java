package com.melnevo.index.repository.git.labeling;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interface for classes that are responsible setting Melnevo branch names to commits. How branches are discovered is
 * not the concern of the implementing class.
 */
@FunctionalInterface
public interface IBranchLabeler {

	/**
	 * Label all commits that are part of a branch known to the branch labeler.
	 */
	void setBranchLabelsForCommits() throws RepositoryException;

	/**
	 * Sometimes repositories are not using uniform naming for branches or tags. This method can be used to declare
	 * aliases for known branches of the versioning system.
	 *
	 * @param branchName The raw branch name as it is used by the versioning system.
	 * @return the normalized branch name. The default implementation returns the given name unchanged.
	 */
	default String lookupBranchName(String branchName) {
		return branchName;
	}

	/** Returns a branch labeler that does nothing. */
	static IBranchLabeler noOpBranchLabeler() {
		// Returns a labeler whose labeling step does nothing and which keeps the default identity
		// branch name lookup.
		return () -> {
		};
	}
}
