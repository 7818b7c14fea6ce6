package com.melnevo.index.findings.cross_file_analysis;

/** SKELETON */
public class CrossFileFindingsSynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
