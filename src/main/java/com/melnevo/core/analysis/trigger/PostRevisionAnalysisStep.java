package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NonNull;

/**
 * Abstract base class for {@link IAnalysisStep}s that are run after every revision update (same updates that trigger
 * {@link ChangeSynchronizerAnalysisStep}s).
 */
public abstract non-sealed class PostRevisionAnalysisStep extends AnalysisStepBase implements IPostRevisionAnalysisTrigger {

	/**
	 * The commit descriptor of the commit for which this {@link PostRevisionAnalysisStep} was scheduled.
	 */
	protected final @NonNull CommitDescriptor getSchedulingCommit() {
		// Drops the parent information, but still requires that the step was scheduled with a
		// parented commit, else it throws IllegalStateException.
		return requireParentedSchedulingCommit().getCommit();
	}

}
