package com.melnevo.service.testimpact.prioritization;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Called by a {@link ITestPrioritizationStrategy} for each test it is about to select. Allows to prioritize the
 * contents of the test (e.g. the tests of a {@link PrioritizableTestCluster}) under the remaining budget before the
 * test is added to the result.
 *
 * @param <T>
 *            the type of the prioritized tests.
 */
@FunctionalInterface
public interface PrioritizeUnderBudgetCallback<T extends IPrioritizableTests> {

	/**
	 * Prioritizes the contents of the given test under the given remaining budget and returns the test to add to the
	 * result. If the returned test {@link IPrioritizableTests#isEmpty() is empty}, it is skipped.
	 *
	 * @param remainingBudget
	 *            the remaining budget in milliseconds or {@code null} if the budget is unlimited.
	 */
	T prioritizeTests(T test, @Nullable Long remainingBudget) throws InterruptedException, StorageException;
}
