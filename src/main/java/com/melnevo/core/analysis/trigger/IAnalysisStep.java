package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.core.cancel.ICancelable;
import org.atteo.classindex.IndexSubclasses;

/**
 * Interface for analysis steps.
 */
@IndexSubclasses
public sealed interface IAnalysisStep extends ICancelable
		permits AnalysisStepBase, PrivilegedTriggerBase, IPostRevisionAnalysisTrigger {

	/**
	 * Executes the {@link IAnalysisStep}.
	 *
	 * @throws Exception when a non-persisted exception escapes the {@link IAnalysisStep}, e.g. RuntimeExceptions or
	 *                   other Errors
	 */
	void execute() throws Exception;

	/**
	 * Whether the {@link IAnalysisStep} should be rescheduled when an error occurred. This should only be set to
	 * true if the {@link IAnalysisStep} can recover from faulty runs even when it has already persisted partial results.
	 */
	default boolean shouldRescheduleOnError() {
		// Off by default because a rerun after partial persistence may meet inconsistent data
		// unless the step is written to recover from it.
		return false;
	}
}
