package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Base class for analysis steps that execute periodically and passes the generated {@link CommitDescriptor} from its
 * output to the next step.
 */
public abstract non-sealed class PeriodicAnalysisStepBase extends AnalysisStepBase {

	/**
	 * Executes the analysis and posts its result to the {@link #context}.
	 */
	@Override
	public final void execute() throws Exception {
		// The descriptor returned by the subclass is handed to the context as this step's output
		// commit; execute is final so every periodic step passes its commit on this way.
		context.consumeOutputCommit(executeAndReturnCommitResult());
	}

	/**
	 * Method to implement in inheritors. {@link #execute()} will forward its return value onto {@link #context} to pass
	 * to the next analysis step.
	 */
	protected abstract CommitDescriptor executeAndReturnCommitResult() throws Exception;
}
