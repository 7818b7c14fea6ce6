package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves data for a set of methods executed by a single test case.
 * All methods are assessed with coverage information for the given test case.
 * If only executed methods are shown, just the methods covered by the test case are included,
 * otherwise all known methods are included.
 */
public class SingleTestDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;
	/** Cross annotator providing the data. */
	private final CrossAnnotator crossAnnotator;
	private final UniformPath pathToTest;
	private final List<String> partitions;
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;
	private final boolean showOnlyExecutedMethods;

	/** Creates a data retriever with the given parameters. */
	public SingleTestDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator, UniformPath pathToTest, List<String> partitions, TestsToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods) {
		this.methodInfoIndex = methodInfoIndex;
		this.crossAnnotator = crossAnnotator;
		this.pathToTest = pathToTest;
		this.partitions = partitions;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// Covered methods and the test timestamp both come from the same partitions, so they
		// describe the same test runs.
		Set<String> methodsCoveredByTest = testsToMethodsMapIndex.getMethodsCoveredBy(pathToTest, partitions);
		long testTimestamp = testsToMethodsMapIndex.getLastTimestampOf(pathToTest, partitions);

		PairList<String, OffsetBasedRegion> methodKeys = methodsCoveredByTest.stream()
				.map(MethodInfoIndex::getUniformPathAndRegion)
				.collect(PairList.toPairList());
		// A set is used so the covered methods can be matched against the full method set by
		// membership.
		Set<AssociatedMethodInfo> methodInfosCoveredByTest = new HashSet<>(
				methodInfoIndex.getMethodInfosForExactPathsAndRegions(methodKeys));

		// With only executed methods shown, the covered set serves both as the methods to display
		// and as the covered ones.
		if (showOnlyExecutedMethods) {
			return DataRetrieverUtils.createUnassessedTestExecutionData(methodInfosCoveredByTest,
					methodInfosCoveredByTest, testTimestamp, crossAnnotator);
		}
		Set<AssociatedMethodInfo> allMethodInfos =
				new HashSet<>(methodInfoIndex.getMethodInfosForPathPrefix(""));
		return DataRetrieverUtils.createUnassessedTestExecutionData(allMethodInfos,
				methodInfosCoveredByTest, testTimestamp, crossAnnotator);
	}
}
