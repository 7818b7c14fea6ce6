package com.melnevo.index.findings.abaplint;

/** SKELETON */
public class ABAPLintFindingsSynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
