package com.melnevo.index.findings.cppcheck;

/** SKELETON */
public class CppcheckSynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
