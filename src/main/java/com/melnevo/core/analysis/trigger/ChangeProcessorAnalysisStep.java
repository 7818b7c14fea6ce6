package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.jspecify.annotations.NonNull;

/**
 * Abstract base class for {@link IAnalysisStep}s that process changed data coming from
 * {@link ChangeSynchronizerAnalysisStep}s.
 */
public abstract non-sealed class ChangeProcessorAnalysisStep extends AnalysisStepBase {

	/**
	 * The commit descriptor of the commit for which {@link ChangeSynchronizerAnalysisStep#retrieveUpdates} produced the
	 * update schedule of this {@link ChangeProcessorAnalysisStep}.
	 */
	protected @NonNull CommitDescriptor getSchedulingCommit() {
		// Shortcut for the commit part of the parented scheduling commit. It throws
		// IllegalStateException under the same condition.
		return getParentedSchedulingCommit().getCommit();
	}

	/**
	 * The commit descriptor including the parent commit descriptor of the commit for which
	 * {@link ChangeSynchronizerAnalysisStep#retrieveUpdates} produced the update schedule of this
	 * {@link ChangeProcessorAnalysisStep}.
	 */
	protected final @NonNull ParentedCommitDescriptor getParentedSchedulingCommit() {
		// Throws IllegalStateException if the step was not scheduled with a parented commit, so
		// callers may assume a non-null result.
		return requireParentedSchedulingCommit();
	}

}
