package com.melnevo.index.code_clones;

/** SKELETON */
public class CloneClassAndUnitCountUpdater extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
