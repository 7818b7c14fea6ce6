package com.melnevo.service.testimpact.prioritization;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * A command pattern that accepts a set of {@link IPrioritizableTests} that contain an unordered set of relevant test
 * cases and returns a prioritized list of leaf testIDs without duplicates.
 */
public interface ITestPrioritizationStrategy {

	/** Entry point for test prioritization. */
	<T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
			@Nullable Long maxTestSuiteRuntimeMs, PrioritizeUnderBudgetCallback<T> budgetCallback)
			throws InterruptedException, StorageException;

	/**
	 * Recurring entry point used by {@link ITestPrioritizationStrategy#orderMultipleTests}'s default budget
	 * implementation. Override only if that implementation does not fit your PrioritizableTests
	 * implementation.
	 */
	default <T extends IPrioritizableTests> List<T> orderTests(Collection<T> relevantTests,
			@Nullable Long maxTestSuiteRuntimeMs) throws InterruptedException, StorageException {
		// Passes the default budget callback, so nested clusters are ordered with the same
		// strategy and the remaining budget.
		return orderMultipleTests(relevantTests, maxTestSuiteRuntimeMs, budgetPrioritizationCallback());
	}

	/** The default used fallback duration to compute test durations. */
	long DEFAULT_TEST_DURATION = 10_000L;

	/** Unless you know that your prioritization strategies require coverage rounds to consider Test Clusters, use this. */
	default <T extends IPrioritizableTests> PrioritizeUnderBudgetCallback<T> budgetPrioritizationCallback() {
		// The callback returns the same instance; for a cluster it only reorders its member tests
		// in place, other tests pass through untouched.
		return (test, remainingBudget) -> {
			if (test instanceof PrioritizableTestCluster testCluster) {
				// Orders the cluster's members against the remaining budget, so members that no
				// longer fit are dropped from the cluster.
				List<PrioritizableTest> prioritizedTestsInCluster = orderTests(testCluster.getTests(),
						remainingBudget);
				// Clears the additional-coverage counts left by the inner ordering so they do not
				// leak into the outer round's scores.
				prioritizedTestsInCluster
						.forEach(PrioritizableTestBase::resetCurrentAdditionallyCoveredMethodsCount);
				// Replaces the members, which resets the cached duration and recomputes the
				// covered-methods union.
				testCluster.updateTestsInCluster(prioritizedTestsInCluster);
			}
			return test;
		};
	}

	/** Returns the coverage source the test prioritization requires. */
	default ECoverageSource getCoverageSource() {
		return ECoverageSource.NONE;
	}
}
