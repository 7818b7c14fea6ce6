package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;

import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;

/** Aggregates assessed test gap data: counts of the states and ratios. */
public final class TgaAggregationUtils {

	private TgaAggregationUtils() {
		// utility class
	}

	/** Counts the states of the methods. */
	public static CounterSet<ETestGapState> countStates(List<AssessedTgaData.AssessedMethodData> methods) {
		CounterSet<ETestGapState> result = new CounterSet<>();
		for (AssessedTgaData.AssessedMethodData method : methods) {
			result.inc(method.getTestGapState());
		}
		return result;
	}

	/** Returns the ratio of the methods (see {@link #calculateRatio(ETgaAssessmentType, CounterSet)}). */
	public static double calculateRatio(ETgaAssessmentType assessmentType,
			List<AssessedTgaData.AssessedMethodData> methods) {
		return calculateRatio(assessmentType, countStates(methods));
	}

	/**
	 * Returns the share of problematic methods: for test gap assessments the test gaps among the added or changed
	 * methods, for execution-only assessments the not executed methods, for churn assessments the added or changed
	 * methods among all. The ratio is 0 if there is no method to relate to.
	 */
	public static double calculateRatio(ETgaAssessmentType assessmentType, CounterSet<ETestGapState> states) {
		return switch (assessmentType) {
		case TEST_GAP -> ratio(countTestGaps(states), countChurn(states));
		case EXECUTION_ONLY -> ratio(states.getValue(ETestGapState.NOT_EXECUTED),
				states.getValue(ETestGapState.NOT_EXECUTED) + states.getValue(ETestGapState.EXECUTED));
		case CHURN -> ratio(countTestGaps(states), countTestGaps(states) + states.getValue(ETestGapState.UNCHANGED));
		};
	}

	/** Returns the share of untested changes among the added or changed methods. */
	public static double calculateUntestedChangedMethodsRatio(CounterSet<ETestGapState> states) {
		return ratio(states.getValue(ETestGapState.UNTESTED_CHANGE), countChurn(states));
	}

	/** Returns the share of untested additions among the added or changed methods. */
	public static double calculateUntestedAddedMethodsRatio(CounterSet<ETestGapState> states) {
		return ratio(states.getValue(ETestGapState.UNTESTED_ADDITION), countChurn(states));
	}

	/** Returns the number of test gaps (untested additions and changes). */
	public static int countTestGaps(CounterSet<ETestGapState> states) {
		return states.getValue(ETestGapState.UNTESTED_ADDITION) + states.getValue(ETestGapState.UNTESTED_CHANGE);
	}

	/** Returns the number of added or changed methods. */
	private static int countChurn(CounterSet<ETestGapState> states) {
		return countTestGaps(states) + states.getValue(ETestGapState.TESTED_CHURN);
	}

	private static double ratio(int count, int total) {
		if (total == 0) {
			return 0;
		}
		return (double) count / total;
	}
}
