/*
 * Minimizes a test suite by grouping tests into clusters through the first capture group of a
 * regex, letting a prioritization strategy order and pick whole clusters, and reporting how much
 * of the methods to test the picked clusters cover. The REST entry passes the per-request service
 * info to the static minimizeTestSuite, which callers may also run with their own progress
 * callback. The stages run in a fixed order: build retriever options, make sure the end commit is
 * processed and load the tests, create the strategy and load durations and covered methods into
 * those tests, cluster and order them, then compute coverage. Later stages read values that
 * earlier stages wrote onto the same test objects.
 */
package com.melnevo.service.testimpact;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.strategies.RoundBasedTestPrioritizationStrategyBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * REST endpoint for minimizing test suites. Tests are clustered according to a clustering regex and the clusters
 * are selected from the test suite according to the selected test prioritization strategy.
 */
@Path("api/projects/{project}/minimized-tests")
public class TestMinimizationService extends TestReductionApiBase implements ITestMinimizationServiceApi {

	@Override
	public TestMinimizationResult getMinimizedTests(TestMinimizationRequestOptions testMinimizationRequestOptions)
			throws StorageException, InterruptedException {
		// The dummy callback discards all progress reports, so the REST call runs the same
		// pipeline as other callers but without visible progress.
		return minimizeTestSuite(testMinimizationRequestOptions, JobProgressCallback.dummy(),
				serviceInfo.getInternalId(), serviceInfo.getUser(), serviceInfo.getGlobalStorageSystem(),
				serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
	}

	/**
	 * Minimizes the given test suite
	 */
	public static TestMinimizationResult minimizeTestSuite(TestMinimizationRequestOptions testMinimizationRequestOptions,
			JobProgressCallback callback, InternalProjectId projectId, User user,
			GlobalStorageSystem globalStorageSystem, CommitResolvingStorageSystem projectStorageSystem,
			IndexLayer indexLayer)
			throws StorageException, InterruptedException {
		// The converted options supply the strategy type used below and feed the retriever options
		// that hold the end commit and covering path.
		TiaRequestOptions tiaRequestOptions = testMinimizationRequestOptions.toTiaRequestOptions();

		TiaDataRetrieverOptions tiaDataRetrieverOptions;
		PrioritizableTestsRetriever prioritizableTestsRetriever;
		// try-with-resources closes each progress sub-process when its block ends, including on
		// exceptions. The variables are declared outside so the later stages can use them.
		try (JobProgressCallback ignored = callback.processStarts("Initializing")) {
			tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions, projectId, user, indexLayer);
			prioritizableTestsRetriever = new PrioritizableTestsRetriever(tiaDataRetrieverOptions, globalStorageSystem,
					projectStorageSystem, user);
		}
		callback.reportProgress();

		TestPrioritizationData queriedTestsToMinimize;
		try (JobProgressCallback ignored = callback.processStarts("Loading Coverage Data")) {
			// This runs in the same stage as the data query and before it, so the query only
			// starts once this check on the end commit has returned.
			ImpactedTestUtils.ensureCommitIsProcessed(projectStorageSystem, tiaDataRetrieverOptions);
			queriedTestsToMinimize = getTestPrioritizationData(testMinimizationRequestOptions, tiaDataRetrieverOptions,
					prioritizableTestsRetriever);
		}
		callback.reportProgress();

		ITestPrioritizationStrategy prioritizationStrategy;
		try (JobProgressCallback ignored = callback.processStarts("Initializing Test Minimization Strategy")) {
			// This retriever reads at the end commit, limited to the covering path. It is only
			// passed on to the loader inside initTestPrioritizationStrategy.
			TestDataRetriever dataRetriever = new TestDataRetriever(projectStorageSystem,
					tiaDataRetrieverOptions.getEndCommit(), tiaDataRetrieverOptions.tiaRequestOptions()
					.getCoveringPath());
			// Besides creating the strategy, this writes durations and covered methods onto the
			// selected tests of queriedTestsToMinimize. It therefore has to come after
			// getTestPrioritizationData and before clustering.
			prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever, queriedTestsToMinimize, callback,
					tiaRequestOptions.getPrioritizationStrategy());
			// Only round-based strategies receive the stop-at-full-coverage flag. For every other
			// strategy the request's flag has no effect.
			if (prioritizationStrategy instanceof RoundBasedTestPrioritizationStrategyBase roundBased) {
				roundBased.setStopAtFullCoverage(testMinimizationRequestOptions.isStopAtFullCoverage());
			}
		}
		callback.reportProgress();

		// This stage has no sub-process block here because getTestClusters opens its own
		// "Selecting Test Clusters" sub-process.
		List<PrioritizableTestCluster> prioritizationTestClusters = getTestClustersMatchingPattern(testMinimizationRequestOptions,
				queriedTestsToMinimize, prioritizationStrategy, callback);

		// The denominator is every method to test in the loaded data, not only the methods reached
		// by the picked clusters.
		double testCoveragePercentage = getTestCoveragePercentage(queriedTestsToMinimize, prioritizationTestClusters);
		callback.reportProgress();

		return new TestMinimizationResult(prioritizationTestClusters, testCoveragePercentage);
	}

	private static TestPrioritizationData getTestPrioritizationData(
			TestMinimizationRequestOptions testMinimizationRequestOptions, TiaDataRetrieverOptions tiaDataRetrieverOptions,
			PrioritizableTestsRetriever dataRetriever) throws StorageException {
		try {
			// A null test list selects query mode over the partitions. A non-null list, even an
			// empty one, takes the explicit-tests branch.
			if (testMinimizationRequestOptions.getTests() == null) {
				return dataRetriever.getTestPrioritizationDataForMinimization(
						testMinimizationRequestOptions.getQuery(),
						tiaDataRetrieverOptions.getPartitions());
			}
			return dataRetriever.getTestPrioritizationDataForMinimization(testMinimizationRequestOptions.getTests());
		} catch (QueryCompilationException | QueryParsingException e) {
			// Errors while compiling or parsing the query come from user input, so they become
			// HTTP 400 rather than a server error.
			throw new BadRequestException(e);
		}
	}

	private static double getTestCoveragePercentage(TestPrioritizationData testPrioritizationData,
			List<PrioritizableTestCluster> selectedClusters) {
		// OR-ing the bit sets counts a method covered by several clusters only once. For example,
		// clusters with bits {0,2} and {2,5} give cardinality 3; with 10 methods to test, 7 are
		// uncovered and the result is 30.
		BitSet coveredMethodsToTest = new BitSet();
		for (PrioritizableTestCluster cluster : selectedClusters) {
			coveredMethodsToTest.or(cluster.getCoveredMethodsBits());
		}
		int numberOfMethodsToTest = testPrioritizationData.getMethodsToTestIndexer().getNumberOfMethodsToTest();
		int numberOfUncoveredMethods = numberOfMethodsToTest - coveredMethodsToTest.cardinality();
		return getCoveragePercentage(numberOfMethodsToTest, numberOfUncoveredMethods);
	}

	private static List<PrioritizableTestCluster> getTestClustersMatchingPattern(
			TestMinimizationRequestOptions testMinimizationRequestOptions,
			TestPrioritizationData allTests, ITestPrioritizationStrategy prioritizationStrategy,
			JobProgressCallback callback) throws InterruptedException, StorageException {
		// Only the selected tests are clustered, so tests outside that set never appear in any
		// returned cluster.
		SetMap<String, PrioritizableTest> testByClusterId = clusterTests(allTests.getSelectedTests(),
				testMinimizationRequestOptions.getClusteringRegex());
		callback.reportProgress();

		// The request's maximum suite runtime is passed as the time budget in milliseconds and may
		// be null.
		List<PrioritizableTestCluster> testClusters = getTestClusters(testByClusterId, prioritizationStrategy, callback,
				testMinimizationRequestOptions.getMaxTestSuiteRuntime());
		callback.reportProgress();
		return testClusters;
	}

	private static SetMap<String, PrioritizableTest> clusterTests(Set<PrioritizableTest> tests,
			Pattern clusteringRegex) {
		SetMap<String, PrioritizableTest> testByClusterId = new SetMap<>();
		tests.forEach(selectedTest -> {
			// find() searches anywhere in the uniform path rather than matching it whole. For
			// example, "^(.*)/[^/]+$" applied to "a/b/TestX" yields cluster id "a/b".
			Matcher matcher = clusteringRegex.matcher(selectedTest.getUniformPathString());
			// A single test that does not match aborts the whole request with 400, and no partial
			// clustering is returned. With an empty test set, no check runs and an empty map comes
			// back.
			if (!matcher.find()) {
				throw new BadRequestException(
						"The given clustering-regex did not match the test " + selectedTest.getUniformPathString() +
								"!");
			}
			// The group count depends only on the pattern, so a pattern without groups fails on
			// the first matching test. Only group 1 is used and any further groups are ignored.
			if (matcher.groupCount() < 1) {
				throw new BadRequestException("The given clustering-regex does not contain a valid capture group!");
			}
			String clusterId = matcher.group(1);
			testByClusterId.add(clusterId, selectedTest);
		});
		return testByClusterId;
	}

	/**
	 * Calculates the coverage percentage according to the given non-covered and all methods produced by the tests.
	 */
	@VisibleForTesting
	static double getCoveragePercentage(int allMethods, int uncoveredMethods) {
		// With no methods to test, coverage counts as complete, which also avoids dividing by
		// zero.
		if (allMethods == 0) {
			return 100D;
		}
		// 100D makes the division floating-point. For example, 10 methods with 3 uncovered give
		// 100 - 30 = 70.
		return 100D - 100D * uncoveredMethods / allMethods;
	}
}
