package com.melnevo.index.findings.sonarlint.analysis_step;

/** SKELETON */
public class SonarLintAnalysisStep extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
