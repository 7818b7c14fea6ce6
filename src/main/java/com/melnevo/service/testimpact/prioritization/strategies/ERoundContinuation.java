package com.melnevo.service.testimpact.prioritization.strategies;

/**
 * Describes potential continuation strategies for round-based test selection of {@link RoundBasedTestPrioritizationStrategyBase}.
 *
 * @see RoundBasedTestPrioritizationStrategyBase
 * @see CoverageRoundBasedTestPrioritizationStrategyBase The mainly used implementation of {@link RoundBasedTestPrioritizationStrategyBase} for coverage-based strategies.
 */
public enum ERoundContinuation {

	/** Continue the round with another selection of tests (with same score). */
	SELECT_TEST,

	/** To skip remaining tests with the same score. */
	END_ROUND,

	/**
	 * The current scoring cycle is outdated. Time to start a new one, with updated coverage information.
	 * <p>
	 * Example: A test T1 with covered methods (m1, m2, m3) is selected in the current cycle. In order to correctly
	 * prioritize other tests, m1, m2 and m3 should not be counted in the update of the test scores for the current round.
	 */
	START_NEW_SCORING_CYCLE
}
