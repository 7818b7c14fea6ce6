package com.melnevo.index.dataflow.taintpropagation.methodindex;

/** SKELETON */
public class MethodCallIndexSynchronizer extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
