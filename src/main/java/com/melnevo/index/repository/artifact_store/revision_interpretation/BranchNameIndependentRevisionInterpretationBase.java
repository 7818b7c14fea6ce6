/*
 * Adapts the revision-interpretation contract for subclasses that ignore the branch. The public
 * entry point drops the branch name and forwards only the revision string to a single abstract
 * hook.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;

import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Superclass of an {@link IRevisionInterpretation} that does not care about the build/branch/context-name of the
 * revision.
 */
@VisibleForTesting
@ThreadSafe
public abstract non-sealed class BranchNameIndependentRevisionInterpretationBase
        implements IRevisionInterpretation {

	@Override
	public final CommitResolutionResult interpretRevision(String revision, @Nullable String branchName) throws RepositoryException {
		// The branch name is discarded here, so a null branch never leads to a NotYetAvailable
		// result as it does in the branch-dependent base.
		return interpretRevisionBranchNameIndependent(revision);
	}

	// Implementations receive only the revision string, and the final entry point above is the
	// only way in.
	protected abstract CommitResolutionResult interpretRevisionBranchNameIndependent(String revision) throws RepositoryException;

}
