package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/**
 * Abstract base class for {@link ITestPrioritizationStrategy}.
 */
public abstract class TestPrioritizationStrategyBase implements ITestPrioritizationStrategy {

	/**
	 * The progress callback associated to the ranking job of this test prioritization strategy.
	 */
	protected final JobProgressCallback progressCallback;

	/**
	 * Constructor method.
	 */
	protected TestPrioritizationStrategyBase(JobProgressCallback progressCallback) {
		// Shared by all strategies so that progress of the ranking job is reported through one
		// callback.
		this.progressCallback = progressCallback;
	}
}
