package com.melnevo.index.findings.sonarlint.independent_analysis;

/** SKELETON */
public class SonarLintIndependentAnalysisPull extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
