package com.melnevo.core.analysis.trigger;

import java.util.Collection;

/**
 * Base class of the analysis steps that synchronize a connector's local copy of external data (e.g. a repository
 * clone) and request the follow-up jobs, such as a {@link ChangeRetrieverAnalysisStep}, through post-trigger actions.
 */
public abstract non-sealed class ChangeSynchronizerAnalysisStep extends AnalysisStepBase
		implements IConnectorSpecificAnalysisStep {

	@Override
	public final void execute() throws Exception {
		executeChangeSynchronizer().forEach(action -> getContext().addPostTriggerAction(action));
	}

	/** Synchronizes the external data and returns the actions the scheduler performs afterwards. */
	protected abstract Collection<? extends IPostTriggerAction.IChangeSynchronizerPostTriggerAction> executeChangeSynchronizer()
			throws Exception;
}
