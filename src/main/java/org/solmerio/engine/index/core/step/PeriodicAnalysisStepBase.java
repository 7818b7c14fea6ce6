package org.solmerio.engine.index.core.step;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Base class for steps that return the commit they produced. The returned
 * commit is passed on to the context as output commit.
 */
public abstract class PeriodicAnalysisStepBase extends AnalysisStepBase {

	/** {@inheritDoc} */
	@Override
	public final void execute() throws Exception {
		// Subclasses cannot override execute, so every run hands its returned commit, possibly
		// null, to the context.
		getContext().consumeOutputCommit(executeWithCommitResult());
	}

	/**
	 * Runs the step and returns the commit result.
	 */
	protected abstract CommitDescriptor executeWithCommitResult() throws Exception;

}
