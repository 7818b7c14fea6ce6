package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;

/**
 * Describes the order of round-based test prioritization for a list of {@link IPrioritizableTests} grouped by test
 * selection reason.
 * Use {@link #startState()} to identify the first round. Use {@link #nextState()} to go to the next round and {@link #isEndState()}
 * to stop.
 *
 * @see RoundBasedTestPrioritizationStrategyBase
 * @see CoverageRoundBasedTestPrioritizationStrategyBase The mainly used implementation of {@link RoundBasedTestPrioritizationStrategyBase} for coverage-based strategies.
 */
public enum ERoundState {

	/** Select tests that were relevant for prioritization, but failed. */
	ROUND_FAILED_TESTS(ETestSelectionReason.PREVIOUSLY_FAILED),

	/** Select tests that were relevant for prioritization, but were not executed. */
	ROUND_SKIPPED_TESTS(ETestSelectionReason.PREVIOUSLY_SKIPPED),

	/** Select tests with information about changed/relevant methods once. */
	ROUND_COVER_RELEVANT_METHODS_ONCE(ETestSelectionReason.COVERS_RELEVANT_METHODS),

	/** Select tests that were changed since last execution. */
	ROUND_CHANGED_TESTS(ETestSelectionReason.ADDED_OR_MODIFIED_TEST),

	/** Select test with information to deleted methods in source code. */
	ROUND_DELETED_FUNCTIONALITY_TESTS(ETestSelectionReason.COVERS_DELETED),

	/** Continue prioritization with information about changed/relevant methods, to additionally cover all relevant methods at least once. */
	ROUND_COVER_RELEVANT_METHODS_TO_EXHAUSTION(ETestSelectionReason.COVERS_RELEVANT_METHODS),

	/** Append remaining tests (without information about changed/relevant methods) after all other tests. */
	ROUND_APPEND_REST(ETestSelectionReason.COVERS_OTHER);

	private final ETestSelectionReason testSelectionReason;

	ERoundState(ETestSelectionReason testSelectionReason) {
		this.testSelectionReason = testSelectionReason;
	}

	/**
	 * Returns the state of the next round of prioritization. If already in an end state, returns the same state.
	 *
	 * @return The next round state.
	 */
	public ERoundState nextState() {
		ERoundState[] values = ERoundState.values();
		// Clamped at the last value, so calling nextState in the end state returns the end state.
		// Reordering the constants changes the round order.
		return values[Math.min(ordinal() + 1, values.length - 1)];
	}

	/**
	 * The first round state to start the round-based test selection.
	 *
	 * @return The state representing the first round.
	 */
	public static ERoundState startState() {
		return ROUND_FAILED_TESTS;
	}

	/**
	 * Determines whether this is an end state.
	 *
	 * @return true if this state is an end state, otherwise false.
	 */
	public boolean isEndState() {
		// The last constant must stay the end state, or the nextState clamping and this check
		// disagree.
		return this == ROUND_APPEND_REST;
	}

	/**
	 * Determines whether this round is directed towards (changed) coverage information.
	 */
	public boolean isCoverageBasedPrioritizationRound() {
		// Both coverage rounds share the COVERS_RELEVANT_METHODS reason but differ in how
		// exhaustion is handled.
		return this == ROUND_COVER_RELEVANT_METHODS_ONCE ||
				this == ROUND_COVER_RELEVANT_METHODS_TO_EXHAUSTION;
	}

	/**
	 * Decides which test selection reason is used by {@link ETestSelectionReason#containsAnyFilter(ETestSelectionReason)}
	 * to choose test suite that should be prioritized next.
	 */
	public ETestSelectionReason getRelevantTestSelectionReason() {
		return testSelectionReason;
	}
}
