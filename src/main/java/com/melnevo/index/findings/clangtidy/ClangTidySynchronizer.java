package com.melnevo.index.findings.clangtidy;

/** SKELETON */
public class ClangTidySynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
