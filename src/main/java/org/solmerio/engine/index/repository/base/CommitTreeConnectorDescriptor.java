package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.core.pattern.StringTransformation;

/**
 * Describes the commit tree a connector writes to and how its branch names are mapped.
 */
public interface CommitTreeConnectorDescriptor {

	/** Get the name of the commit tree to commit to. */
	String getCommitTreeName();

	/** Get the name of the default branch. */
	String getDefaultBranchName();

	/**
	 * Get the default branch name with the branch transformation applied.
	 */
	String getTransformedDefaultBranchName();

	/**
	 * Get the transformation that is applied to branch names.
	 */
	StringTransformation getBranchTransformation();

}
