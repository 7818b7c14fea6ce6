package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.solmerio.lib.commons.test.RequireThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * Resolves timestamps for revisions.
 */
@RequireThreadSafe
sealed public interface IRevisionInterpretation extends AutoCloseable
		permits BranchNameDependentRevisionInterpretationBase, BranchNameIndependentRevisionInterpretationBase {

	/**
	 * Resolves the timestamp of the revision contained in the given path or repository item using artifact store
	 * configured strategy. Some implementations may need to restrict themselves to the given branch.
	 */
	CommitResolutionResult interpretRevision(String match, @Nullable String branchName) throws RepositoryException;

	/**
	 * Closes the {@link IRevisionInterpretation} if it has allocated resources.
	 */
	@Override
	default void close() {
		// nothing to close by default
	}

	/**
	 * Returns the type of revision this interpretation resolves.
	 */
	ERevisionType getRevisionType();

}
