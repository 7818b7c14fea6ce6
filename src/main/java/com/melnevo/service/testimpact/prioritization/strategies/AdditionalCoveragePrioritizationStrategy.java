package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

/**
 * Coverage-based strategy iteratively returns the test with the highest additional number of covered method.
 */
public class AdditionalCoveragePrioritizationStrategy extends CoverageRoundBasedTestPrioritizationStrategyBase {
	public AdditionalCoveragePrioritizationStrategy(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test) {
		// Ignores duration; the raw count of methods not yet covered is the score.
		return test.getNumberOfCurrentAdditionallyCoveredMethods();
	}
}
