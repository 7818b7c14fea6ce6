package com.melnevo.index.findings.golangcilint;

/** SKELETON */
public class GoLangCILintSynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
