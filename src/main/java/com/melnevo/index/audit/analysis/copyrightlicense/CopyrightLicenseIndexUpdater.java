package com.melnevo.index.audit.analysis.copyrightlicense;

/** SKELETON */
public class CopyrightLicenseIndexUpdater extends com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep {

	@Override
	public void execute() throws Exception {
		// SKELETON
	}

}
