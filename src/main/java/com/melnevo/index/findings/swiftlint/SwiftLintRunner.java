package com.melnevo.index.findings.swiftlint;

/** SKELETON */
public class SwiftLintRunner extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
