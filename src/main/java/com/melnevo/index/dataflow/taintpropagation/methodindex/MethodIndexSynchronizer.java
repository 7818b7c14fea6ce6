package com.melnevo.index.dataflow.taintpropagation.methodindex;

/** SKELETON */
public class MethodIndexSynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
