package com.melnevo.index.audit.analysis.redundantliterals;

/** SKELETON */
public class RedundantLiteralIndexUpdater extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
