/*
 * Scores tests in coverage rounds by additionally covered methods per millisecond. It asks for
 * coverage limited to changed methods, so both counts reflect changes only. The inherited round
 * logic ranks tests by this score.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.ECoverageSource;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Coverage-based strategy iteratively returns the test with the highest additionally covered method to time ratio (weighted by relevant changes in methods).
 */
public class AdditionalChangeCoveragePerTimePrioritizationStrategy extends CoverageRoundBasedTestPrioritizationStrategyBase {

	/**
	 * Used when a test has no recorded duration; 5 additional methods then score 5 / 10000 =
	 * 0.0005.
	 */
	private static final long ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN = 10_000L;
	private static final int MIN_REALISTIC_TEST_DURATION_IN_MS = 1;

	public AdditionalChangeCoveragePerTimePrioritizationStrategy(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public ECoverageSource getCoverageSource() {
		return ECoverageSource.CHANGED_METHODS_ONLY;
	}

	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test) {
		return computeCoveragePerTimeUnit(
				test.getDurationInMs(ASSUMED_TEST_DURATION_IN_MS_IF_UNKNOWN),
				test.getNumberOfCurrentAdditionallyCoveredMethods(),
				test.getNumberOfCoveredMethods());
	}

	protected static double computeCoveragePerTimeUnit(double testDurationInMs, double currentAdditionalCoveredMethodsWeight, double allCoveredMethodsWeight) {
		// Additional methods are a subset of all covered methods, so a larger additional weight
		// means the input is inconsistent.
		CCSMAssert.isTrue(currentAdditionalCoveredMethodsWeight <= allCoveredMethodsWeight, "Invalid method weights");
		// Clamping to 1 ms avoids division by zero; 4 methods score 4 at 0 ms and 0.002 at 2000
		// ms.
		double durationInMs = Math.max(MIN_REALISTIC_TEST_DURATION_IN_MS, testDurationInMs);
		return currentAdditionalCoveredMethodsWeight / durationInMs;
	}
}
