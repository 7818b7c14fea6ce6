package com.melnevo.index.findings.powershellscriptanalyzer;

/** SKELETON */
public class PowerShellScriptAnalyzerSynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
