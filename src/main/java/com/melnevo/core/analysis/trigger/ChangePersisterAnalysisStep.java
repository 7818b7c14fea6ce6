package com.melnevo.core.analysis.trigger;

import java.util.Collection;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.jspecify.annotations.NullMarked;

/**
 * Abstract base class for {@link IAnalysisStep}s that persist changed data coming from
 * {@link ChangeRetrieverAnalysisStep}s after the results of the analysis have been persisted.
 *
 * Needs to be subclassed for one specific connector type since it can only be scheduled by {@link ChangeRetrieverAnalysisStep}s of the
 * same connecter type.
 */
@NullMarked
public abstract non-sealed class ChangePersisterAnalysisStep extends AnalysisStepBase
		implements IConnectorSpecificAnalysisStep {

	// Final so that subclasses implement only executeChangePersister and cannot skip registering
	// the returned actions.
	@Override
	public final void execute() throws Exception {
		// The actions are only added to the context here, not run, so they run after the analysis
		// results are persisted. An empty collection registers nothing.
		executeChangePersister().forEach(this::addPostTriggerAction);
	}

	/**
	 * Persist changed data coming from a {@link ChangeRetrieverAnalysisStep} after the analysis has been persisted.
	 *
	 * @see IPostTriggerAction.IChangePersisterPostTriggerAction
	 */
	protected abstract Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister()
			throws Exception;

	// Narrows the parameter to change-persister actions, so a method reference can pass only that
	// kind to the context.
	private void addPostTriggerAction(IPostTriggerAction.IChangePersisterPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}

	/**
	 * The commit descriptor of the commit for which {@link ChangeRetrieverAnalysisStep#retrieveUpdates}
	 * produced the update schedule of this {@link ChangePersisterAnalysisStep}.
	 */
	protected final CommitDescriptor getSchedulingCommit() {
		return getParentedSchedulingCommit().getCommit();
	}

	/**
	 * The commit descriptor including the parent commit descriptor of the commit for which
	 * {@link ChangeRetrieverAnalysisStep#retrieveUpdates} produced the update schedule of this
	 * {@link ChangePersisterAnalysisStep}.
	 */
	protected final ParentedCommitDescriptor getParentedSchedulingCommit() {
		// Throws IllegalStateException if the step was not scheduled with a parented commit.
		return requireParentedSchedulingCommit();
	}
}
