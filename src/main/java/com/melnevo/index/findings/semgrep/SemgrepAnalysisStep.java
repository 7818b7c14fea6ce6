package com.melnevo.index.findings.semgrep;

/** SKELETON */
public class SemgrepAnalysisStep extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
