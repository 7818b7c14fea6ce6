package com.melnevo.core.analysis.trigger;

import java.util.Collection;

/**
 * Base class of the analysis steps that determine the commits to analyze next from the synchronized external data
 * and schedule them (e.g. for a {@link ChangePersisterAnalysisStep}) through post-trigger actions.
 */
public abstract non-sealed class ChangeRetrieverAnalysisStep extends AnalysisStepBase
		implements IConnectorSpecificAnalysisStep {

	@Override
	public void execute() throws Exception {
		executeChangeRetriever().forEach(action -> getContext().addPostTriggerAction(action));
	}

	/** Determines the next commits and returns the actions the scheduler performs afterwards. */
	protected abstract Collection<? extends IPostTriggerAction.IChangeRetrieverPostTriggerAction> executeChangeRetriever()
			throws Exception;
}
