package com.melnevo.core.analysis.trigger;

/**
 * Base class of the analysis steps that update the analyzed content (e.g. the files of a repository) for the
 * scheduling commit from the changes a {@link ChangePersisterAnalysisStep} persisted.
 */
public abstract class ContentUpdaterAnalysisStep extends ChangeProcessorAnalysisStep {

	/** Requests an action the scheduler performs after this step. */
	protected final void addPostTriggerAction(IPostTriggerAction.IChangePersisterPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}
}
