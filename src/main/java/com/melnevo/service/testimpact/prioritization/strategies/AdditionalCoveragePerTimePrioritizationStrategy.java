/*
 * Scores tests in coverage rounds by additionally covered methods per millisecond of duration. The
 * inherited round logic ranks tests by this score.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

/**
 * Coverage-based strategy iteratively returns the test with the highest additionally covered method to time ratio.
 */
public class AdditionalCoveragePerTimePrioritizationStrategy extends CoverageRoundBasedTestPrioritizationStrategyBase {

	/**
	 * Fallback for tests without a recorded duration; 3 additional methods then score 3 / 10000 =
	 * 0.0003.
	 */
	private static final long ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN = 10_000L;
	private static final int MIN_REALISTIC_TEST_DURATION_IN_MS = 1;

	public AdditionalCoveragePerTimePrioritizationStrategy(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test) {
		return computeAdditionalCoveragePerTime(
				test.getDurationInMs(ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN),
				test.getNumberOfCurrentAdditionallyCoveredMethods());
	}

	protected static double computeAdditionalCoveragePerTime(double testDurationInMs, double currentAdditionalCoveredMethodsWeight) {
		// Raising durations under 1 ms to 1 prevents division by zero; 3 methods at 1500 ms score
		// 0.002.
		double durationInMs = Math.max(MIN_REALISTIC_TEST_DURATION_IN_MS, testDurationInMs);
		return currentAdditionalCoveredMethodsWeight / durationInMs;
	}
}
