/*
 * Fills each test with the data a prioritization strategy needs, writing results onto the test
 * objects rather than returning them. load always fetches durations first. It groups tests by
 * uniform-path type so that test executions and execution units are each fetched in one batch per
 * type. Covered methods are then skipped, derived from changed methods, or fetched in chunks,
 * depending on the coverage source.
 */
package com.melnevo.service.testimpact;

import com.google.common.collect.Iterables;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MultipleParentUpdateStrategy;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.melnevo.service.testimpact.prioritization.ECoverageSource;
import com.melnevo.service.testimpact.prioritization.MethodsToTestIndexer;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Loads all the data needed by a {@link ITestPrioritizationStrategy} in the bulk-loaded and efficient way.
 */
public class TestPrioritizationDataLoader {

	/**
	 * All storage reads in this class go through this retriever.
	 */
	private final TestDataRetriever dataRetriever;

	public TestPrioritizationDataLoader(TestDataRetriever dataRetriever) {
		this.dataRetriever = dataRetriever;
	}

	/** Loads all data needed to run a {@link ITestPrioritizationStrategy} in an efficient batch way. */
	public void load(Set<PrioritizableTest> tests, MethodsToTestIndexer methodsToTestIndexer,
					 ECoverageSource coverageSource) throws StorageException {
		loadDurations(tests);

		// The coverage source decides how much extra work happens: no covered methods, covered
		// methods derived locally without storage access, or covered methods loaded from storage.
		switch (coverageSource) {
			case NONE -> {
				// nothing to do
			}
			case CHANGED_METHODS_ONLY ->
				tests.forEach(PrioritizableTest::initCoveredMethodsFromChangedMethods);
			case ALL_COVERED_METHODS ->
				loadAllCoveredMethods(tests, methodsToTestIndexer);
			// Any coverage source other than the three listed raises an AssertionError instead of
			// being silently skipped.
			default -> throw new AssertionError("Unhandled coverage source: " + coverageSource);
		}
	}

	private void loadAllCoveredMethods(Set<PrioritizableTest> tests, MethodsToTestIndexer methodsToTestIndexer)
			throws StorageException {
		// Iterables.partition yields consecutive lists of at most MAX_TEST_CHUNKS tests each, with
		// the last list possibly shorter. Storage is therefore queried once per chunk rather than
		// once per test.
		for (List<PrioritizableTest> chunk : Iterables.partition(tests,
				MultipleParentUpdateStrategy.MAX_TEST_CHUNKS)) {
			Collection<Set<MethodId>> coveredMethodsPerTest = dataRetriever.getCoveredMethodsPerTest(chunk);
			// Results are paired with the chunk's tests by position, so the retriever's collection
			// must follow the chunk's order.
			CollectionUtils.forEach(chunk, coveredMethodsPerTest,
					(test, coveredMethods) -> test.initCoveredMethods(coveredMethods, methodsToTestIndexer));
		}
	}

	private void loadDurations(Set<PrioritizableTest> tests) throws StorageException {
		// Grouping by path type lets each type be fetched in one batch from the matching store.
		Map<UniformPath.EType, List<PrioritizableTest>> testsByPathType =
				tests.stream().collect(Collectors.groupingBy(PrioritizableTest::getUniformPathType));
		for (Map.Entry<UniformPath.EType, List<PrioritizableTest>> testsOfPathType : testsByPathType.entrySet()) {
			List<PrioritizableTest> testsOfType = testsOfPathType.getValue();
			List<PartitionAndPath> partitionAndPaths = CollectionUtils.map(testsOfType,
					TestPrioritizationDataLoader::toPartitionAndPath);

			// Only TEST_EXECUTION paths read test executions. Every other path type is treated as
			// an execution unit.
			if (testsOfPathType.getKey() == UniformPath.EType.TEST_EXECUTION) {
				loadTestExecutionDurations(testsOfType, partitionAndPaths);
			}
			else {
				loadExecutionUnitDurations(testsOfType, partitionAndPaths);
			}
		}
	}

	private void loadTestExecutionDurations(List<PrioritizableTest> testExecutions,
											List<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<TestExecutionWithPartition> testExecutionValues = dataRetriever.getTestExecutions(partitionAndPaths);
		CollectionUtils.forEach(testExecutions, testExecutionValues, (test, testExecutionWithPartition) -> {
			// A missing test execution leaves the test's duration as it was.
			if (testExecutionWithPartition != null) {
				test.setDurationInMs((long) testExecutionWithPartition.getTestExecution().getDurationMillis());
			}
		});
	}

	private void loadExecutionUnitDurations(List<PrioritizableTest> executionUnits,
											List<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<ExecutionUnit> executionUnitValues = dataRetriever.getExecutionUnits(partitionAndPaths);
		CollectionUtils.forEach(executionUnits, executionUnitValues, (test, executionUnit) -> {
			// A missing execution unit or an execution unit with no duration leaves the test's
			// duration unchanged.
			if (executionUnit != null && executionUnit.getDuration() != null) {
				test.setDurationInMs(executionUnit.getDuration().toMillis());
			}
		});
	}

	/**
	 * Storage lookups are keyed by partition plus uniform path, so the same path in two partitions
	 * gives two separate keys.
	 */
	private static PartitionAndPath toPartitionAndPath(PrioritizableTest test) {
		return new PartitionAndPath(test.getPartition(), test.getUniformPath());
	}
}
