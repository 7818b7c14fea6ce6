/*
 * Builds unassessed test gap data for a test query. The given test paths are resolved to tests
 * with coverage in the configured partitions. The methods those tests covered are collected, each
 * with the newest coverage timestamp. Depending on the flag, either only those methods or every
 * method under the code root is loaded. Methods in paths where test gap analysis is disabled are
 * filtered out before the DataRetrieverUtils conversion, and each method's last test time is then
 * raised to its execution timestamp when that is later.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapEnablementChecker;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves the methods executed by a set of tests (from their testwise coverage); a method counts as tested at the
 * time of the latest coverage of these tests that executed it. Depending on the options, only the executed methods or
 * all methods are returned; methods in code scopes without test gap analysis are left out.
 */
public class TestQueryDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;
	private final CrossAnnotator crossAnnotator;
	/**
	 * Restricts which partitions tests are resolved in.
	 */
	private final List<String> partitions;
	private final MethodIdIndex methodIdIndex;
	private final CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex;
	private final ExtendedResourceTypeIndex extendedResourceTypeIndex;
	/**
	 * When true, only methods with an execution timestamp are loaded; otherwise all methods under
	 * the code root are.
	 */
	private final boolean showOnlyExecutedMethods;
	/**
	 * The test paths whose coverage defines which methods count as executed.
	 */
	private final Set<UniformPath> testUniformPaths;
	private final CodeScopesMappingIndex codeScopesMappingIndex;
	/**
	 * Per-scope enablement handed to TestGapEnablementChecker to drop methods whose code scope has
	 * test gap analysis off.
	 */
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	/** Constructor. */
	public TestQueryDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator,
			List<String> partitions, MethodIdIndex methodIdIndex,
			CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex,
			ExtendedResourceTypeIndex extendedResourceTypeIndex, boolean showOnlyExecutedMethods,
			Set<UniformPath> testUniformPaths, CodeScopesMappingIndex codeScopesMappingIndex,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.methodInfoIndex = methodInfoIndex;
		this.crossAnnotator = crossAnnotator;
		this.partitions = partitions;
		this.methodIdIndex = methodIdIndex;
		this.coverageUnitToMethodsMapIndex = coverageUnitToMethodsMapIndex;
		this.extendedResourceTypeIndex = extendedResourceTypeIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
		this.testUniformPaths = testUniformPaths;
		this.codeScopesMappingIndex = codeScopesMappingIndex;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// Loaded first because, with showOnlyExecutedMethods, its keys decide which method infos
		// are fetched.
		Map<MethodLocation, Long> executionTimestamps = loadExecutionTimestamps();
		List<AssociatedMethodInfo> methodInfos;
		if (showOnlyExecutedMethods) {
			PairList<UniformPath, OffsetBasedRegion> pathsAndRegions = new PairList<>();
			// Each executed location becomes a path and region pair, so exactly those methods are
			// fetched.
			executionTimestamps.keySet().forEach(location -> pathsAndRegions.add(location.getUniformPath(),
					location.getRegion()));
			methodInfos = CollectionUtils.map(methodInfoIndex.getMethodInfoMapForExactPaths(pathsAndRegions).values(),
					AssociatedMethodInfo.class::cast);
		} else {
			// Without the flag, every method under the code root is loaded, and execution
			// timestamps only adjust test times.
			methodInfos = methodInfoIndex.getMethodInfosForPathPrefix(UniformPath.codeRoot());
		}

		// The checker is built once over the distinct paths, so each path's scope is resolved a
		// single time.
		TestGapEnablementChecker enablementChecker = new TestGapEnablementChecker(
				CollectionUtils.mapDistinct(methodInfos, AssociatedMethodInfo::getUniformPath), codeScopesMappingIndex,
				tgaEnablementPerCodeScope);
		List<AssociatedMethodInfo> enabledMethodInfos = new ArrayList<>();
		for (AssociatedMethodInfo info : methodInfos) {
			if (enablementChecker.isTgaEnabled(info.getUniformPath())) {
				enabledMethodInfos.add(info);
			}
		}

		UnassessedTestGapData data = new UnassessedTestGapData();
		// Only the enabled methods go through the conversion into unassessed method data.
		for (UnassessedMethodData method : DataRetrieverUtils.createUnassessedTestGapData(enabledMethodInfos,
				List.of(), crossAnnotator, extendedResourceTypeIndex).getMethods()) {
			// The later of the two times wins: a method with stored test time 100 and execution at
			// 250 gets 250. A method without an execution entry is compared with NOT_TESTED.
			data.addMethod(method.withLastTestTimestamp(Math.max(method.lastTestTimestamp(),
					executionTimestamps.getOrDefault(method.location(), UnassessedTestGapData.NOT_TESTED))));
		}
		return data;
	}

	/** Returns the timestamps of the latest coverage of the tests that executed each method. */
	private Map<MethodLocation, Long> loadExecutionTimestamps() throws StorageException {
		// Resolves the queried test paths to the tests that have coverage in the configured
		// partitions.
		List<PartitionAndPath> tests = coverageUnitToMethodsMapIndex.resolveTestsWithCoverage(
				CollectionUtils.mapToSet(testUniformPaths, UniformPath::toString), partitions);
		Map<MethodId, Long> timestampsById = new HashMap<>();
		// A test may have no method set, which is returned as null and skipped.
		for (@Nullable MethodSet methodSet : coverageUnitToMethodsMapIndex.getMethodSetsCoveredBy(tests)) {
			if (methodSet != null) {
				for (MethodId methodId : methodSet) {
					// A method covered by tests with coverage at 300 and 500 keeps 500.
					timestampsById.merge(methodId, methodSet.getTimestamp(), Math::max);
				}
			}
		}
		List<MethodId> methodIds = new ArrayList<>(timestampsById.keySet());
		// Locations come back aligned with methodIds by index; an id without a current location
		// yields null and is skipped below.
		List<MethodLocation> locations = methodIdIndex.getMethodLocations(methodIds);
		Map<MethodLocation, Long> result = new HashMap<>();
		for (int i = 0; i < methodIds.size(); i++) {
			if (locations.get(i) != null) {
				// Different ids can resolve to the same location, so merging again keeps the
				// latest timestamp.
				result.merge(locations.get(i), timestampsById.get(methodIds.get(i)), Math::max);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Names the queried tests and the cross annotator, for use in logs and messages.
		return "Methods executed by " + testUniformPaths + " (" + crossAnnotator + ")";
	}
}
