/*
 * Finds the test history entries that match a test query at a resolved commit and narrows them
 * with a candidate filter. queryTests reads the commit's test history, optionally through a
 * per-partition view, and runs the query, or takes every entry when the query is empty. It then
 * keeps either all matches, those whose coverage unit has testwise coverage in one of their own
 * partitions, or those with a code location or a covered coverage unit path. A test's coverage
 * unit path is its execution unit path when set and its own uniform path otherwise. The result
 * pairs the kept entries with how many the filter removed.
 */
package com.melnevo.service.tests;

import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.tests.IQueryableTestHistoryIndex;
import com.melnevo.index.tests.TestHistoryByPartitionDelegateIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.issues.QueryServiceBase;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class TestQueryUtils {
	/**
	 * @return matching tests
	 * @param onPartitionLevel whether to show one entry per uniform-path+partition combination or collapsed to one entry per uniform-path
	 */
	public static TestQueryMatches queryTests(@Nullable String query, ETestCandidateFilter candidateFilter,
			boolean onPartitionLevel, CommitDescriptor resolvedCommit, IStorageQueryContext serviceInfo)
			throws StorageException {

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		List<TestHistoryEntry> matchingTests = queryMatchingTests(query, onPartitionLevel, historyAccessOption,
				serviceInfo);

		List<TestHistoryEntry> candidates = retainCandidates(matchingTests, candidateFilter, historyAccessOption,
				serviceInfo);

		// Each filter only removes entries, so the difference is never negative: 12 matches of
		// which 9 are kept give 3 excluded, and ALL_TESTS always gives 0.
		return new TestQueryMatches(candidates, matchingTests.size() - candidates.size());
	}

	private static List<TestHistoryEntry> retainCandidates(List<TestHistoryEntry> matchingTests,
			ETestCandidateFilter candidateFilter, HistoryAccessOption historyAccessOption,
			IStorageQueryContext serviceInfo) throws StorageException {
		return switch (candidateFilter) {
			case ALL_TESTS -> matchingTests;
			case TESTS_WITH_COVERAGE -> retainTestsCoveredInTheirPartition(matchingTests, historyAccessOption, serviceInfo);
			case TESTS_WITH_IMPLEMENTATION_OR_COVERAGE ->
					retainTestsWithImplementationOrCoverage(matchingTests, historyAccessOption, serviceInfo);
		};
	}

	/**
	 * Entries that have a code location are kept without any coverage lookup, which keeps the
	 * coverage index query limited to the remaining tests.
	 */
	private static List<TestHistoryEntry> retainTestsWithImplementationOrCoverage(List<TestHistoryEntry> tests,
			HistoryAccessOption historyAccessOption, IStorageQueryContext serviceInfo) throws StorageException {
		// we don't need to query coverage for tests that have implementation, but for other tests, we do
		List<TestHistoryEntry> testsWithoutImplementation = tests.stream().filter(test -> !hasTestImplementation(test))
				.toList();

		Set<PartitionAndPath> coveredCoverageUnits = findCoverageUnitsWithTestwiseCoverage(testsWithoutImplementation,
				historyAccessOption, serviceInfo);
		// Partitions are dropped here, so a test without a code location is kept when its coverage
		// unit path is covered in any partition, not only in its own.
		Set<String> coveredPaths = CollectionUtils.mapToSet(coveredCoverageUnits, PartitionAndPath::getUniformPath);

		return tests.stream().filter(test -> hasTestImplementation(test) || coveredPaths.contains(coverageUnitPathOf(test)))
				.toList();
	}

	private static List<TestHistoryEntry> retainTestsCoveredInTheirPartition(List<TestHistoryEntry> tests,
			HistoryAccessOption historyAccessOption, IStorageQueryContext serviceInfo) throws StorageException {
		Set<PartitionAndPath> coveredCoverageUnits = findCoverageUnitsWithTestwiseCoverage(tests, historyAccessOption,
				serviceInfo);
		// Unlike the implementation-or-coverage filter, the partition is part of the check: a test
		// in partitions p1 and p2 is kept only if (p1, path) or (p2, path) is covered.
		return tests.stream()
				.filter(test -> test.getPartitions().stream()
						.anyMatch(partition -> coveredCoverageUnits.contains(coverageUnitOf(test, partition))))
				.toList();
	}

	private static List<TestHistoryEntry> queryMatchingTests(@Nullable String query, boolean onPartitionLevel,
			HistoryAccessOption historyAccessOption, IStorageQueryContext serviceInfo)
			throws StorageException {
		TestHistoryIndex testHistoryIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(TestHistoryIndex.class, historyAccessOption);

		IQueryableTestHistoryIndex queryableIndex;
		// The partition delegate lets the same query and lookup calls yield one entry per uniform
		// path and partition instead of one per uniform path.
		if (onPartitionLevel) {
			queryableIndex = new TestHistoryByPartitionDelegateIndex(testHistoryIndex);
		} else {
			queryableIndex = testHistoryIndex;
		}

		// An empty query skips parsing and returns every entry of the chosen index view.
		if (StringUtils.isEmpty(query)) {
			return queryableIndex.getAllObjects();
		}
		List<String> tests = QueryServiceBase.performQueryWithErrorHandling(query, queryableIndex, historyAccessOption,
				StoredQueryIndex.EStoredQueryType.TEST, serviceInfo);

		// Identifiers returned by the query that getByIds cannot resolve come back as null and are
		// dropped rather than passed on to the filters and the client.
		return queryableIndex.getByIds(tests).stream().filter(Objects::nonNull).toList();
	}

	/**
	 * Look for coverage info for the coverage units of the given {@link TestHistoryEntry}s. While there are usually
	 * multiple tests per coverage unit (one per partition), we only check for coverage on the partition where the test
	 * was executed.
	 */
	private static Set<PartitionAndPath> findCoverageUnitsWithTestwiseCoverage(List<TestHistoryEntry> tests,
			HistoryAccessOption historyAccessOption, IStorageQueryContext contextInfo) throws StorageException {
		List<PartitionAndPath> coverageUnits = coverageUnitsOf(tests);
		// With no coverage units, the coverage index is never opened and nothing counts as
		// covered.
		if (coverageUnits.isEmpty()) {
			return Set.of();
		}
		CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex = contextInfo.getProjectStorageSystem()
				.openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		return coverageUnitToMethodsMapIndex.resolveTestsWithCoverage(coverageUnits);
	}

	private static List<PartitionAndPath> coverageUnitsOf(List<TestHistoryEntry> tests) {
		// Each test yields one unit per partition it ran in, e.g. path u in partitions p1 and p2
		// gives (p1, u) and (p2, u); distinct removes repeats when several tests share a path and
		// partition.
		return tests.stream()
				.flatMap(test -> test.getPartitions().stream().map(partition -> coverageUnitOf(test, partition))).distinct()
				.toList();
	}

	private static PartitionAndPath coverageUnitOf(TestHistoryEntry test, String partition) {
		return new PartitionAndPath(partition, coverageUnitPathOf(test));
	}

	private static String coverageUnitPathOf(TestHistoryEntry test) {
		// The execution unit path takes precedence; the test's own uniform path is the fallback
		// when no execution unit is recorded.
		return Objects.requireNonNullElse(test.getExecutionUnitUniformPath(), test.getUniformPath());
	}

	private static boolean hasTestImplementation(TestHistoryEntry test) {
		// A test counts as implemented exactly when its history entry carries a code location.
		return test.getCodeLocation() != null;
	}

	private TestQueryUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * tests holds the entries left after candidate filtering; excludedBasedOnCandidateFilter is
	 * how many query matches the filter removed.
	 */
	public record TestQueryMatches(List<TestHistoryEntry> tests, int excludedBasedOnCandidateFilter) {
	}
}
