package com.melnevo.index.findings.flake8;

/** SKELETON */
public class Flake8Synchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
