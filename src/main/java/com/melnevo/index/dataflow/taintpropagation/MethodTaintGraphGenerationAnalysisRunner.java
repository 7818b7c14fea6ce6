package com.melnevo.index.dataflow.taintpropagation;

/** SKELETON */
public class MethodTaintGraphGenerationAnalysisRunner extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
