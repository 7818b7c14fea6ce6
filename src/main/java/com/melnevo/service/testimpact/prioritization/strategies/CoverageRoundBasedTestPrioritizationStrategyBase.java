package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.ECoverageSource;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Basis class for prioritization strategies that use multiple rounds and covered code information.
 */
public abstract class CoverageRoundBasedTestPrioritizationStrategyBase extends RoundBasedTestPrioritizationStrategyBase {

	/**
	 * Covered since the last scoring-cycle reset; this drives the score refresh.
	 * methodsCoveredInTotal is never reset within an ordering.
	 */
	private BitSet methodsCoveredSinceCoverageReset = new BitSet();
	private BitSet methodsCoveredInTotal = new BitSet();

	protected CoverageRoundBasedTestPrioritizationStrategyBase(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public ECoverageSource getCoverageSource() {
		return ECoverageSource.ALL_COVERED_METHODS;
	}

	@Override
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests,
																		  ERoundState roundState) {
		// Keeps only tests carrying the round's selection reason, and preserves their iteration
		// order.
		Set<T> filteredTests = CollectionUtils.filterToSet(availableTests,
				ETestSelectionReason.containsAnyFilter(roundState.getRelevantTestSelectionReason()),
				LinkedHashSet::new);
		// In the final round, tests without a matching reason are still appended, so no test is
		// lost.
		if (filteredTests.isEmpty() && roundState.isEndState()) {
			return availableTests;
		}
		return filteredTests;
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(Set<T> availableTests,
																						  ERoundState roundState) {
		if (roundState.isCoverageBasedPrioritizationRound()) {
			// since at least one test will be selected in this round, make sure there still are some.
			// otherwise, moving to the next round (next selection reason) does not really make sense
			boolean testsCoveringChangesRemain =
					availableTests.stream().anyMatch(ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_RELEVANT_METHODS));
			// Reset only when tests covering changes remain; otherwise the round selects nothing
			// and a reset is pointless.
			if (testsCoveringChangesRemain) {
				// use a new refresh cycle, since we have new available tests
				methodsCoveredSinceCoverageReset = new BitSet();
			}
		}
		super.updateTestInfosBeforePrioritizationRound(availableTests, roundState);
	}

	@Override
	protected <T extends IPrioritizableTests> void refreshTestScore(T test) {
		// An empty set means nothing has been covered yet, so the full additional count applies.
		if (methodsCoveredSinceCoverageReset.isEmpty()) {
			test.resetCurrentAdditionallyCoveredMethodsCount();
		} else {
			test.updateCurrentAdditionallyCoveredMethodsCount(methodsCoveredSinceCoverageReset);
		}

		super.refreshTestScore(test);
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests,
																					 T selectedTest,
																					 ERoundState roundState) {
		// Order matters: the cycle set is extended before the total is recorded against the test.
		methodsCoveredSinceCoverageReset.or(selectedTest.getCoveredMethodsBits());
		selectedTest.recordAdditionallyCoveredMethods(methodsCoveredInTotal);
	}

	@Override
	protected <T extends IPrioritizableTests> ERoundContinuation decideRoundContinuation(T polledTest,
																						 ERoundState roundState) {
		// When coverage is exhausted, the outcome depends on the round and on whether the cycle
		// has already covered something.
		if (!roundState.isCoverageBasedPrioritizationRound() || !isCoverageExhausted(polledTest)) {
			// selected test still provides new info or is not relevant for score adjustment
			return ERoundContinuation.SELECT_TEST;
		} else if (roundState == ERoundState.ROUND_COVER_RELEVANT_METHODS_ONCE) {
			// a non-informative test will not become more informative in this local selection context
			return ERoundContinuation.END_ROUND;
		} else if (methodsCoveredSinceCoverageReset.isEmpty()) {
			// not being able to select another test means that the available tests do not differ from each other
			return ERoundContinuation.SELECT_TEST;
		} else {
			// selection of non-informative test indicates that all available tests are non-informative
			// restart all tests with methods selectable again
			return ERoundContinuation.START_NEW_SCORING_CYCLE;
		}
	}

	@Override
	protected void startNewScoringCycle() {
		methodsCoveredSinceCoverageReset = new BitSet();
	}

	private static <T extends IPrioritizableTests> boolean isCoverageExhausted(T polledTest) {
		return polledTest.getNumberOfCurrentAdditionallyCoveredMethods() == 0;
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderTests(Collection<T> relevantTests,
															  @Nullable Long maxTestSuiteRuntimeMs) throws InterruptedException, StorageException {
		// when used for a cluster, the test-ordering happens within that cluster.
		// This ordering needs to start with fresh ITestPrioritizationStrategy-stats
		var savedMethodsCoveredSinceCoverageReset = methodsCoveredSinceCoverageReset;
		var savedMethodsCoveredInTotal = methodsCoveredInTotal;
		try {
			methodsCoveredSinceCoverageReset = new BitSet();
			methodsCoveredInTotal = new BitSet();
			return super.orderTests(relevantTests, maxTestSuiteRuntimeMs);
		} finally {
			methodsCoveredSinceCoverageReset = savedMethodsCoveredSinceCoverageReset;
			methodsCoveredInTotal = savedMethodsCoveredInTotal;
		}
	}
}
