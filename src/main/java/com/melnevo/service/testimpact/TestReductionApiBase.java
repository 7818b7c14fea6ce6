/*
 * Shared steps for test reduction endpoints: create a prioritization strategy from its enum value,
 * load into the tests the data that strategy needs, and turn tests grouped by cluster id into
 * clusters ordered within a time budget. initTestPrioritizationStrategy has to run before
 * getTestClusters, because the clusters are built from tests whose durations and covered methods
 * it fills in.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestBase;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.strategies.AdditionalChangeCoveragePerTimePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.AdditionalCoveragePerSqrtTimePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.AdditionalCoveragePerTimePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.AdditionalCoveragePrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.RandomButImpactedFirstPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.RandomPrioritizationStrategy;

import jakarta.ws.rs.InternalServerErrorException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public abstract class TestReductionApiBase extends ApiBase {

	protected static ITestPrioritizationStrategy initTestPrioritizationStrategy(TestDataRetriever dataRetriever,
																				TestPrioritizationData testPrioritizationData, JobProgressCallback callback,
																				ETestPrioritizationStrategy testPrioritizationStrategy) throws StorageException {

		// The strategy is created before loading because its coverage source decides which
		// covered-method data the loader fetches.
		ITestPrioritizationStrategy prioritizationStrategy =
				createPrioritizationStrategy(testPrioritizationStrategy, callback);

		// The loader changes the selected tests in place, so only the strategy is returned.
		new TestPrioritizationDataLoader(dataRetriever).load(testPrioritizationData.getSelectedTests(),
				testPrioritizationData.getMethodsToTestIndexer(),
				prioritizationStrategy.getCoverageSource());

		return prioritizationStrategy;
	}

	/**
	 * Selects {@link PrioritizableTest test clusters} according to the prioritization strategy within the time budget.
	 *
	 * @param clusteredTests   the tests grouped by cluster id
	 * @param maxTimeBudgetMs operation should return if time budget is exceeded
	 */
	protected static List<PrioritizableTestCluster> getTestClusters(
			SetMap<String, PrioritizableTest> clusteredTests, ITestPrioritizationStrategy prioritizationStrategy,
			JobProgressCallback callback, @Nullable Long maxTimeBudgetMs) throws InterruptedException, StorageException {
		List<PrioritizableTestCluster> testClusters = new ArrayList<>();

		try (JobProgressCallback subProcessCallback = callback.processStarts("Selecting Test Clusters")) {
			// Max steps equals the number of clusters, and progress is reported once per cluster.
			subProcessCallback.setProcessMaxSteps(clusteredTests.size());

			for (Map.Entry<String, Set<PrioritizableTest>> testEntry : clusteredTests) {
				// stream().toList() gives an unmodifiable list in the set's iteration order.
				List<PrioritizableTest> testsInCluster =
						testEntry.getValue().stream().toList();
				// Each test's additionally-covered-methods count is reset before its cluster is
				// created.
				testsInCluster.forEach(PrioritizableTestBase::resetCurrentAdditionallyCoveredMethodsCount);
				testClusters.add(PrioritizableTestCluster.create(testEntry.getKey(), testsInCluster));
				subProcessCallback.reportProgress();
			}
		}

		// Ordering and cutting off at the budget are left to the strategy. This happens after the
		// selection sub-process has closed.
		return prioritizationStrategy.orderMultipleTests(testClusters, maxTimeBudgetMs,
				prioritizationStrategy.budgetPrioritizationCallback());
	}

	@VisibleForTesting
	public static ITestPrioritizationStrategy createPrioritizationStrategy(
			ETestPrioritizationStrategy prioritizationStrategyType, JobProgressCallback progressCallback) {
		try {
			// The switch expression has no default, so the compiler requires every enum constant
			// to map to a class.
			Class<? extends ITestPrioritizationStrategy> strategy = switch (prioritizationStrategyType) {
				case RANDOM -> RandomPrioritizationStrategy.class;
				case RANDOM_BUT_IMPACTED_FIRST -> RandomButImpactedFirstPrioritizationStrategy.class;
				case ADDITIONAL_CHANGE_COVERAGE_PER_TIME ->
						AdditionalChangeCoveragePerTimePrioritizationStrategy.class;
				case ADDITIONAL_COVERAGE -> AdditionalCoveragePrioritizationStrategy.class;
				case ADDITIONAL_COVERAGE_PER_SQRT_TIME -> AdditionalCoveragePerSqrtTimePrioritizationStrategy.class;
				case ADDITIONAL_COVERAGE_PER_TIME -> AdditionalCoveragePerTimePrioritizationStrategy.class;
			};
			// Every strategy class needs a constructor taking exactly one JobProgressCallback. A
			// missing constructor, or a failure while creating or running it, surfaces as a
			// ReflectiveOperationException.
			Constructor<? extends ITestPrioritizationStrategy> constructor = strategy.getDeclaredConstructor(
					JobProgressCallback.class);
			return constructor.newInstance(progressCallback);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure becomes an HTTP 500, with the original exception as its
			// cause.
			throw new InternalServerErrorException("Test prioritization failed", e);
		}
	}
}
