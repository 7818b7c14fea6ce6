package com.melnevo.service.testimpact.test_suggestion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.testimpact.SelectedTest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utilities for test suggestion jobs.
 */
public final class AdditionallyCoveredUtils {

	/**
	 * Record that stores the information about a test and its additionally and risk covered methods.
	 */
	public record TestWithAdditionalCoverage(SelectedTest test, Set<MethodLocation> additionallyCoveredMethods,
											 Set<MethodLocation> additionallyCoveredRiskMethods) {
	}

	/**
	 * Record that stores the rank, durations and accumulated coverage counts of a selected test.
	 */
	public record TestExecutionAtRank(
			@JsonProperty int rank,
			@JsonProperty long durationInMs,
			@JsonProperty Long suiteDurationInMsUntilAfter,
			@JsonProperty @Nullable Integer coveredMethodsAfter,
			@JsonProperty @Nullable Integer additionallyCoveredMethods,
			@JsonProperty @Nullable Integer coveredRiskMethodsAfter,
			@JsonProperty @Nullable Integer additionallyCoveredRiskMethods
	) implements Serializable {
	}

	/**
	 * Computes the coverage information per test.
	 *
	 * @param coverageIndex Index mapping coverage units to the methods they cover.
	 * @param coverageUnitsPerTest List of Sets of coverage units of each test.
	 * @return List of {@link TestCoverage}.
	 */
	public static List<TestCoverage> resolveCoveragePerTest(CoverageUnitToMethodsMapIndex coverageIndex,
															List<Set<PartitionAndPath>> coverageUnitsPerTest)
			throws StorageException {
		// Units are flattened in the order of each test's set, and the loop below consumes
		// methodSetPerUnit in the same order, so each set must iterate identically both times and
		// the index must return one entry per unit.
		List<PartitionAndPath> allCoverageUnits = coverageUnitsPerTest.stream().flatMap(Set::stream).toList();
		List<MethodSet> methodSetPerUnit = coverageIndex.getMethodSetsCoveredBy(allCoverageUnits);
		List<TestCoverage> coveragePerTest = new ArrayList<>(coverageUnitsPerTest.size());

		// Shared across all tests, so a method counts only for the first test in list order that
		// covers it.
		Set<MethodId> methodsAlreadyCovered = new HashSet<>();

		int nextUnitIndex = 0;
		for (Set<PartitionAndPath> coverageUnits : coverageUnitsPerTest) {
			int additionallyCovered = 0;
			boolean hasTestwiseCoverage = false;

			for (int consumed = 0; consumed < coverageUnits.size(); consumed++) {
				MethodSet methodSet = methodSetPerUnit.get(nextUnitIndex);
				nextUnitIndex++;

				// A null entry means the unit has no known method set; a test counts as having
				// testwise coverage if any of its units has one, even when that set is empty.
				if (methodSet != null) {
					hasTestwiseCoverage = true;
					for (MethodId method : methodSet) {
						// Set.add returns false for methods covered by an earlier test or an
						// earlier unit of the same test, so each method is counted once overall.
						if (methodsAlreadyCovered.add(method)) {
							additionallyCovered++;
						}
					}
				}
			}
			coveragePerTest.add(new TestCoverage(additionallyCovered, hasTestwiseCoverage));
		}

		return coveragePerTest;
	}

	/**
	 * Extends the input stream with the additionally and risk covered methods for each test. A method counts as
	 * additionally covered if no earlier test in the stream covered it. Only methods within the covering path are
	 * considered.
	 *
	 * @param historyAccessOption  The history access option used to open the indexes.
	 * @param testsStream          input stream with {@link SelectedTest}s. Note that this can be a lazy stream.
	 * @param coveringPath         The path that restricts the methods taken into account.
	 * @param projectStorageSystem The project storage system to use.
	 * @param riskLocations        The locations of the risks to use.
	 * @return stream of {@link TestWithAdditionalCoverage} entries.
	 */
	public static @NonNull IStreamWithException<TestWithAdditionalCoverage, StorageException> buildAdditionallyCoveredStream(
			HistoryAccessOption historyAccessOption,
			IStreamWithException<SelectedTest, StorageException> testsStream, UniformPath coveringPath,
			ProjectStorageSystem projectStorageSystem, Set<MethodLocation> riskLocations) throws StorageException {
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = projectStorageSystem
				.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		MethodIdIndex methodIdIndex = projectStorageSystem.openProjectIndex(MethodIdIndex.class, historyAccessOption);

		Predicate<UniformPath> pathContainmentChecker = VirtualCodePathUtils.includedInResolvedTree(coveringPath,
				projectStorageSystem, historyAccessOption);
		MethodIdMap allMappings = methodIdIndex.getMappingsForAllPaths();

		// These sets live as long as the returned stream and are updated as elements are consumed,
		// so additional coverage depends on stream order and the stream should be consumed once,
		// in order.
		Set<MethodId> methodsAlreadyCovered = new HashSet<>();
		Set<MethodId> riskMethodsAlreadyCovered = new HashSet<>();

		return testsStream.map(test -> {
			Set<MethodLocation> testCoversAdditionally = new HashSet<>();
			Set<MethodLocation> risksCoveredAdditionally = new HashSet<>();
			// A single coverage unit is requested, so getFirst is that test's method set; methods
			// outside the covering path are dropped before counting.
			Set<MethodId> methodsCoveredBy = testsToMethodsMapIndex
					.getMethodsCoveredBy(Collections.singletonList(test.toPartitionAndPath())).getFirst()
					.stream()
					.filter(methodId -> pathContainmentChecker.test(methodId.getUniformPath()))
					.collect(Collectors.toSet());
			for (MethodId method : methodsCoveredBy) {
				MethodLocation methodLocation = allMappings.getMethodLocation(method);
				if (methodsAlreadyCovered.add(method)) {
					testCoversAdditionally.add(methodLocation);
				}
				// A risk method is counted once across the stream, independently of whether it was
				// already counted as an ordinary additionally covered method.
				if (riskLocations.contains(methodLocation) && riskMethodsAlreadyCovered.add(method)) {
					risksCoveredAdditionally.add(methodLocation);
				}
			}

			return new TestWithAdditionalCoverage(
					SelectedTest.withAdditionallyCoveredMethods(test, testCoversAdditionally.size()),
					testCoversAdditionally, risksCoveredAdditionally);
		});
	}

	/**
	 * Maps the input stream into a stream that includes the rank, execution duration, total duration and additionally cover
	 * information
	 */
	public static IStreamWithException<TestExecutionAtRank, StorageException> toTestExecutionAtRankStream(
			IStreamWithException<SelectedTest, StorageException> inputStream) throws StorageException {
		IIteratorWithException<SelectedTest, StorageException> inputIterator = inputStream.toIterator();
		var intermediateIterator = new IIteratorWithException<TestExecutionAtRank, StorageException>() {

			// Running totals over all elements returned so far; the value for each rank is the sum
			// of the additional counts of all earlier and current ranks, e.g. additional counts 4,
			// 0 and 3 give totals 4, 4 and 7.
			private int coveredMethodsAfter = 0;
			private int coveredRiskMethodsAfter = 0;

			@Override
			public boolean hasNext() throws StorageException {
				return inputIterator.hasNext();
			}

			@Override
			public TestExecutionAtRank next() throws StorageException {
				SelectedTest nextElement = inputIterator.next();

				int additionallyCoveredMethods = nextElement.additionallyCoveredMethods();
				int additionallyCoveredRiskMethods = nextElement.additionallyCoveredRiskMethods();
				coveredMethodsAfter += additionallyCoveredMethods;
				coveredRiskMethodsAfter += additionallyCoveredRiskMethods;

				return new TestExecutionAtRank(
						nextElement.rank(),
						nextElement.durationInMs(),
						nextElement.suiteDurationInMsUntilAfter(),
						coveredMethodsAfter,
						additionallyCoveredMethods,
						coveredRiskMethodsAfter,
						additionallyCoveredRiskMethods
				);
			}

			@Override
			public void close() throws StorageException {
				inputIterator.close();
			}
		};

		// The close hook is passed so that closing the resulting stream also closes the underlying
		// input iterator.
		return IStreamWithException.of(IStreamSource.ofIterator(intermediateIterator, intermediateIterator::close, StorageException.class));
	}

	/**
	 * Records the number of additionally covered methods by test and whether a test has testwise coverage.
	 */
	public record TestCoverage(int additionallyCoveredMethods, boolean hasTestwiseCoverage) {
	}

	private AdditionallyCoveredUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
