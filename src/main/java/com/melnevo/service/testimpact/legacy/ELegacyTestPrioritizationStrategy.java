/*
 * Maps each legacy prioritization strategy name accepted by older request parameters to a current
 * ETestPrioritizationStrategy, which the legacy request option classes obtain through
 * toCurrentStrategy when they build current options.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.index.testimpact.ETestPrioritizationStrategy;

/** Provides the legacy test prioritization strategy names and maps them to the current strategies. */
public enum ELegacyTestPrioritizationStrategy {
	RANDOM_BUT_IMPACTED_FIRST(ETestPrioritizationStrategy.RANDOM_BUT_IMPACTED_FIRST),
	ADDITIONAL_COVERAGE_PER_TIME(ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_TIME),
	/**
	 * The cheap variant maps to the change-coverage strategy, not to plain additional coverage.
	 */
	CHEAP_ADDITIONAL_COVERAGE_PER_TIME(ETestPrioritizationStrategy.ADDITIONAL_CHANGE_COVERAGE_PER_TIME),
	/**
	 * NONE and FULLY_RANDOM both map to RANDOM, so the mapping cannot be reversed.
	 */
	NONE(ETestPrioritizationStrategy.RANDOM),
	FULLY_RANDOM(ETestPrioritizationStrategy.RANDOM);

	private final ETestPrioritizationStrategy currentStrategy;

	ELegacyTestPrioritizationStrategy(ETestPrioritizationStrategy currentStrategy) {
		this.currentStrategy = currentStrategy;
	}

	public ETestPrioritizationStrategy toCurrentStrategy() {
		return currentStrategy;
	}
}
