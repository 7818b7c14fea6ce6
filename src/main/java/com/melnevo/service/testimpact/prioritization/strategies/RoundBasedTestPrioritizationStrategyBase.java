package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizeUnderBudgetCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The common base of all {@link ITestPrioritizationStrategy}s that prioritize tests as a sequence of steps of the same
 * type which are referred to as "rounds". Within each round, the set of tests available for prioritization may be
 * filtered. All available tests are kept in a queue where they are ordered by a score. From this queue, the test with
 * the highest score is selected and removed, i.e. the selection happens in a "greedy" way. The maximum runtime of the
 * whole test suite is tracked as a budget. If a selected test has a higher runtime than the remaining budget, the test
 * is discarded and the next test in line is selected.
 * <p>
 * Subclasses decide via {@link #decideRoundContinuation(IPrioritizableTests, ERoundState)} whether a round continues,
 * ends, or whether a new scoring cycle starts. Rounds are executed until an {@link ERoundState#isEndState() end state}
 * is reached and no tests remain, until the budget is used up, or, if {@link #setStopAtFullCoverage(boolean)} is set,
 * after the round {@link ERoundState#ROUND_COVER_RELEVANT_METHODS_ONCE}.
 */
public abstract class RoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	/**
	 * The comparison function that decides the order in which available tests are selected.
	 */
	private static final Comparator<IPrioritizableTests> SELECTION_ORDER = Comparator
			.comparingDouble(IPrioritizableTests::getCurrentScore).reversed()
			// We want to select the test with the lowest runtime if the scores are equal
			.thenComparing(test -> test.getDurationInMs(DEFAULT_TEST_DURATION))
			// as tie breaker take alpha num order identifier
			.thenComparing(IPrioritizableTests::getIdentifier);

	/**
	 * Mode flag. If set to {@code true}, the ranking process stops once the round
	 * {@link ERoundState#ROUND_COVER_RELEVANT_METHODS_ONCE} has been performed.
	 */
	private boolean stopAtFullCoverage = false;

	/**
	 * Constructor method.
	 */
	protected RoundBasedTestPrioritizationStrategyBase(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	/**
	 * Sets whether the ranking process should stop once the round
	 * {@link ERoundState#ROUND_COVER_RELEVANT_METHODS_ONCE} has been performed.
	 */
	public void setStopAtFullCoverage(boolean stopAtFullCoverage) {
		this.stopAtFullCoverage = stopAtFullCoverage;
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
			@Nullable Long maxTestSuiteRuntimeMs, PrioritizeUnderBudgetCallback<T> budgetCallback)
			throws InterruptedException, StorageException {
		List<T> result = new ArrayList<>();
		// Sorting by identifier first makes the iteration order of the set, and so the queue
		// contents, independent of the input collection's order; the LinkedHashSet keeps that
		// order and drops duplicate tests.
		Set<T> remainingTests = new LinkedHashSet<>(
				relevantTests.stream().sorted(Comparator.comparing(IPrioritizableTests::getIdentifier)).toList());

		// A null budget means unlimited; it stays null through all rounds because
		// performPrioritizationRound hands it back unchanged.
		Long remainingBudget = maxTestSuiteRuntimeMs;

		ERoundState roundState = ERoundState.startState();
		try (JobProgressCallback ignore = progressCallback.processStarts("Prioritizing Tests")) {
			int initialNumberOfTests = remainingTests.size();
			progressCallback.setProcessMaxSteps(initialNumberOfTests);

			// Non-end rounds run even when no tests remain, so every round state is visited; once
			// an end state is reached, rounds repeat until the remaining tests are used up or a
			// round selects nothing.
			while (!roundState.isEndState() || !remainingTests.isEmpty()) {
				Pair<List<T>, Long> prioritizedTestsOfThisRound = performPrioritizationRound(remainingTests,
						roundState, result.size(), remainingBudget, budgetCallback);

				List<T> testsInCurrentPrioritizationRound = prioritizedTestsOfThisRound.getFirst();
				remainingBudget = prioritizedTestsOfThisRound.getSecond();

				result.addAll(testsInCurrentPrioritizationRound);
				// Removal uses the tests returned by the round, so tests dropped by the budget
				// callback or skipped for exceeding the budget remain available to later rounds.
				testsInCurrentPrioritizationRound.forEach(remainingTests::remove);

				// A budget of exactly 0 ends the loop; a positive leftover smaller than every
				// remaining test keeps rounds going until an end round selects nothing.
				if ((remainingBudget != null && remainingBudget == 0) ||
						shouldAbortTestPrioritization(roundState, testsInCurrentPrioritizationRound) ||
						(stopAtFullCoverage && roundState == ERoundState.ROUND_COVER_RELEVANT_METHODS_ONCE)) {
					break;
				}
				roundState = roundState.nextState();
			}

			return result;
		}
	}

	/**
	 * Determines whether the prioritization process for the new tests should be aborted based on the current round
	 * state and the prioritized tests from the current round.
	 */
	private static <T extends IPrioritizableTests> boolean shouldAbortTestPrioritization(ERoundState roundState,
			List<T> prioritizedTestsOfThisRound) {
		// An empty round before the end state is not a reason to stop, since a later round may
		// filter or score tests differently.
		return prioritizedTestsOfThisRound.isEmpty() && roundState.isEndState();
	}

	private <T extends IPrioritizableTests> Pair<List<T>, Long> performPrioritizationRound(Set<T> availableTests,
			ERoundState roundState, int rankOffset, @Nullable Long remainingBudget,
			PrioritizeUnderBudgetCallback<T> budgetCallback) throws InterruptedException, StorageException {
		List<T> result = new ArrayList<>();
		// The filtered set may be a new set; tests removed from it here stay in the caller's
		// remaining set.
		availableTests = filterAvailableTests(availableTests, roundState);

		updateTestInfosBeforePrioritizationRound(availableTests, roundState);
		PriorityQueue<T> testsOrderedByScore = createQueueOrderedByScore(availableTests);

		// Every pass either removes a test or starts a new scoring cycle, so a subclass that keeps
		// asking for new cycles without selecting would loop here forever.
		while (!availableTests.isEmpty() && (remainingBudget == null || remainingBudget > 0)) {
			T polledTest = pollTestWithHighestScore(testsOrderedByScore);

			// The continuation is decided on the refreshed head of the queue before it is removed,
			// so END_ROUND leaves that test available.
			ERoundContinuation continuation = decideRoundContinuation(polledTest, roundState);
			if (continuation == ERoundContinuation.END_ROUND) {
				break;
			}
			if (continuation == ERoundContinuation.START_NEW_SCORING_CYCLE) {
				startNewScoringCycle();
				updateTestScores(availableTests);
				// The queue is rebuilt because PriorityQueue does not reorder entries whose scores
				// changed in place.
				testsOrderedByScore = createQueueOrderedByScore(availableTests);
				continue;
			}

			availableTests.remove(polledTest);
			// The callback may return a different test object; an empty result means nothing from
			// the polled test is selected, and the polled test is still consumed for this round.
			T selectedTest = budgetCallback.prioritizeTests(polledTest, remainingBudget);
			if (selectedTest.isEmpty()) {
				continue;
			}
			if (remainingBudget != null) {
				// Tests without a known duration are charged 10000 ms, the same default the
				// selection order uses.
				long selectedTestDuration = selectedTest.getDurationInMs(DEFAULT_TEST_DURATION);
				if (remainingBudget < selectedTestDuration) {
					// test does not fit into the remaining budget, so it is skipped
					continue;
				} else {
					// Example: a budget of 30000 ms and a 12000 ms test leave 18000 ms; a
					// following 20000 ms test is skipped but stays in the caller's remaining set.
					remainingBudget -= selectedTestDuration;
				}
			}
			result.add(selectedTest);
			// Ranks are 1-based and continue across rounds: with 5 tests selected in earlier
			// rounds, the first test of this round gets rank 6.
			selectedTest.setRank(rankOffset + result.size());
			updateTestInfosAfterTestSelection(availableTests, selectedTest, roundState);
			progressCallback.reportProgress();
		}
		return new Pair<>(result, remainingBudget);
	}

	private static <T extends IPrioritizableTests> PriorityQueue<T> createQueueOrderedByScore(Set<T> availableTests) {
		// PriorityQueue rejects an initial capacity below 1, which would happen for an empty set.
		PriorityQueue<T> testsByScore = new PriorityQueue<>(Math.max(1, availableTests.size()), SELECTION_ORDER);
		testsByScore.addAll(availableTests);
		return testsByScore;
	}

	/**
	 * Polls the test with the highest score. Scores in the queue may be stale, so the polled test's score is refreshed
	 * and the test is put back if it no longer ranks before the next test in the queue.
	 */
	private <T extends IPrioritizableTests> @NonNull T pollTestWithHighestScore(PriorityQueue<T> testsByScore) {
		while (true) {
			T candidate = testsByScore.poll();
			// Scores may have dropped since insertion because of
			// updateTestInfosAfterTestSelection; only the polled test is refreshed, which relies
			// on scores never rising after a selection.
			refreshTestScore(candidate);
			// A comparison result of 0 or less means the candidate still ranks at or before the
			// next head, so it can be returned without refreshing the others.
			if (testsByScore.isEmpty() || SELECTION_ORDER.compare(candidate, testsByScore.peek()) <= 0) {
				return candidate;
			}
			testsByScore.add(candidate);
		}
	}

	/**
	 * Filters the set of tests that are available for prioritization at the beginning of the next round.
	 */
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests, ERoundState roundState) {
		// no-op by default
		return availableTests;
	}

	/**
	 * Updates the information associated to the individual tests after a test has been selected.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests, T selectedTest, ERoundState roundState) {
		// no-op by default
	}

	/**
	 * Recomputes the score of all given tests.
	 */
	private <T extends IPrioritizableTests> void updateTestScores(Set<T> availableTests) {
		availableTests.forEach(this::refreshTestScore);
	}

	/**
	 * Recomputes the score of the given test.
	 */
	protected <T extends IPrioritizableTests> void refreshTestScore(T test) {
		test.setCurrentScore(computeCurrentTestScore(test));
	}

	/**
	 * Updates the information associated to the individual tests prior to a new prioritization round.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(Set<T> availableTests, ERoundState roundState) {
		updateTestScores(availableTests);
	}

	/**
	 * Computes the up-to-date score for the given test.
	 */
	protected abstract <T extends IPrioritizableTests> double computeCurrentTestScore(T test);

	/**
	 * Checks whether a new round should be started.
	 */
	protected abstract <T extends IPrioritizableTests> ERoundContinuation decideRoundContinuation(T test, ERoundState roundState);

	/**
	 * Action that takes place when a new scoring cycle should be started.
	 */
	protected void startNewScoringCycle() {
		// no-op by default
	}
}
