package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizeUnderBudgetCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Implements the basic logic for non-coverage-based prioritization tests using test selection reasons in order to rerun
 * impacted tests first.
 */
public abstract class NonRoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	protected NonRoundBasedTestPrioritizationStrategyBase(JobProgressCallback progressCallback) {
		super(progressCallback);
	}

	/**
	 * Orders relevant tests cases that are passed as Set of {@link IPrioritizableTests} by the given prioritization strategy.
	 *
	 * @param relevantTests a set with all relevant test cases we must run at next.
	 */
	abstract <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests);

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
																	  @Nullable Long maxTestSuiteRuntimeMs,
																	  PrioritizeUnderBudgetCallback<T> budgetCallback) throws InterruptedException, StorageException {
		// The full order is computed first; the budget only truncates it afterwards.
		List<T> orderedTests = orderMultipleTests(relevantTests);
		return getOrderedTestsUntilBudgetExceeded(orderedTests, maxTestSuiteRuntimeMs, budgetCallback);
	}

	private static <T extends IPrioritizableTests> List<T> getOrderedTestsUntilBudgetExceeded(List<T> orderedTests,
																							  Long maxTestSuiteRuntimeMs, PrioritizeUnderBudgetCallback<T> budgetCallback)
			throws InterruptedException, StorageException {
		if (maxTestSuiteRuntimeMs == null) {
			// Without a budget every test is returned in order, as an unmodifiable copy.
			return orderedTests.stream().toList();
		}
		List<T> timeBoxedOrderedTests = new ArrayList<>();
		long remainingBudget = maxTestSuiteRuntimeMs;
		for (T element : orderedTests) {
			// Runs before the duration check so a cluster can shrink to fit the remaining budget.
			element = budgetCallback.prioritizeTests(element, remainingBudget);
			if (element.isEmpty()) {
				continue;
			}
			long testDuration = element.getDurationInMs(DEFAULT_TEST_DURATION);
			// A test that does not fit is skipped rather than stopping, so later shorter tests can
			// still fill the budget. E.g. with 15000 ms left, a 20000 ms test is skipped and a
			// 10000 ms test is taken.
			if (remainingBudget < testDuration) {
				continue;
			}
			remainingBudget -= testDuration;
			timeBoxedOrderedTests.add(element);

			// Stops early only when the budget is spent exactly; otherwise the loop goes through
			// every test.
			if (remainingBudget == 0) {
				// no time left in budget exiting
				break;
			}
		}
		return timeBoxedOrderedTests;
	}
}
