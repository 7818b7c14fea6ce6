package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Superclass of an {@link IRevisionInterpretation} that is generally dependent on a known branch name. If the revision
 * interpretation only requires the revision string, use {@link BranchNameIndependentRevisionInterpretationBase}
 * instead.
 */
@ThreadSafe
/*package*/ abstract non-sealed class BranchNameDependentRevisionInterpretationBase
        implements IRevisionInterpretation {

	private static final Logger LOGGER = LogManager.getLogger();

	// Final so that subclasses cannot bypass the null-branch check; a missing branch yields
	// NotYetAvailable rather than an exception, so callers may retry once a branch is known.
	@Override
	public final CommitResolutionResult interpretRevision(String revision, @Nullable String branchName) throws RepositoryException {
		if (branchName == null) {
			// This early bailout allows the concrete implementations to assume a non-null branchName.
			LOGGER.debug("Unable to interpret revision {} since it was not associated with a branch", revision);
			return new CommitResolutionResult.NotYetAvailable("Revision '%s' has no associated branch".formatted(revision));
		}
		// Only reached with a non-null branchName, which is the contract subclasses rely on.
		return interpretRevisionWithBranchName(revision, branchName);
	}

	/**
	 * Requires a branchName other than null.
	 */
	protected abstract CommitResolutionResult interpretRevisionWithBranchName(String revision,
																			  @NonNull String branchName) throws RepositoryException;
}
