/*
 * Builds the test-to-methods and method-to-tests entries of a new index that has several parent
 * indices. The inherited single-parent update runs first, against the first parent. Then, for the
 * tests still in the delta, each further parent's entries are loaded and translated to new method
 * ids through the shared MethodIdMapper. They are merged into the first parent's entries chunk by
 * chunk. Only entries that gained methods are stored, and their gained methods are gathered in one
 * MethodToTestsMappingUpdater, applied after all chunks.
 */
package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.IndexDelta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A {@link SingleParentUpdateStrategy} which additionally merges the test-to-method entries of all parent indices.
 */
public class MultipleParentUpdateStrategy extends SingleParentUpdateStrategy {

	/**
	 * Parents in the given order; position 0 is the parent the superclass also uses, and each
	 * position is the parent index passed to the mapper.
	 */
	private final List<CoverageUnitToMethodsMapIndex> parentTestsToMethodsMapIndices;
	private final MethodIdMapper methodIdUpdateMaps;
	private final List<PartitionAndPath> testDelta;

	MultipleParentUpdateStrategy(IndexDelta<UniformPath> methodInfoIndexDelta,
								 List<CoverageUnitToMethodsMapIndex> parentTestsToMethodsMapIndices,
								 MethodIdMapper methodIdUpdateMaps, Set<PartitionAndPath> updatedTests,
								 Set<PartitionAndPath> testDelta) {
		// The first parent index is the main one: this is what generates the new method-to-test mapping.
		super(methodInfoIndexDelta, parentTestsToMethodsMapIndices.getFirst(), methodIdUpdateMaps, updatedTests);
		this.parentTestsToMethodsMapIndices = parentTestsToMethodsMapIndices;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
		// Tests already passed to the superclass as updated are removed here; a list is kept so
		// Lists.partition can split it into chunks.
		this.testDelta = new ArrayList<>(CollectionUtils.differenceSet(testDelta, updatedTests));
	}

	@Override
	public Set<PartitionAndPath> calculateUpdateAndStore(CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex)
			throws StorageException {
		Set<PartitionAndPath> updatedTests = super.calculateUpdateAndStore(coverageUnitToMethodsMapIndex);

		// The mapping of the first parent was already handled by the super call. Now we only need to
		// add the tests from the other parent indices to get the full mapping.
		MethodToTestsMappingUpdater methodToTestAdditions = new MethodToTestsMappingUpdater();

		// Each chunk holds at most MAX_TEST_CHUNKS tests, so the entries are loaded and stored
		// piecewise, while method additions accumulate across all chunks.
		for (List<PartitionAndPath> testDeltaChunk : Lists.partition(testDelta, MAX_TEST_CHUNKS)) {

			Map<PartitionAndPath, MethodSet> changedTestEntries =
					mergeTestEntries(testDeltaChunk, methodToTestAdditions);

			// store test entry changes per chunk
			coverageUnitToMethodsMapIndex.storeTestEntries(changedTestEntries);
			updatedTests.addAll(changedTestEntries.keySet());
		}

		// The method-to-tests additions are applied once, after every chunk's test entries were
		// stored.
		logMethodEntriesThatAreDeleted(methodToTestAdditions.getAffectedMethods());
		coverageUnitToMethodsMapIndex.applyOperationsToMethodsToCoverageUnitMappings(methodToTestAdditions);

		return updatedTests;
	}

	/**
	 * Merges the test entries of all parent indices and returns only the entries that changed.
	 */
	private Map<PartitionAndPath, MethodSet> mergeTestEntries(List<PartitionAndPath> tests,
															  MethodToTestsMappingUpdater methodToTestAdditions)
			throws StorageException {
		Map<PartitionAndPath, MethodSet> mergedTestEntries = getTranslatedTestEntries(0, tests);
		Set<PartitionAndPath> changedTests = new HashSet<>();

		// Starts at 1 because the translated entries of parent 0 form the base that other parents
		// are merged into.
		for (int parentIndex = 1; parentIndex < this.parentTestsToMethodsMapIndices.size(); parentIndex++) {
			getTranslatedTestEntries(parentIndex, tests).forEach((test, methods) -> {
				if (mergeTestEntry(mergedTestEntries, test, methods, methodToTestAdditions)) {
					changedTests.add(test);
				}
			});
		}
		// Keeps only tests that a further parent changed, so entries equal to parent 0's alone are
		// not stored again.
		mergedTestEntries.keySet().retainAll(changedTests);
		return mergedTestEntries;
	}

	private Map<PartitionAndPath, MethodSet> getTranslatedTestEntries(int parentIndex,
																	  List<PartitionAndPath> tests)
			throws StorageException {
		Map<PartitionAndPath, MethodSet> testEntries =
				this.parentTestsToMethodsMapIndices.get(parentIndex).getTestEntries(tests);
		// The mapper must be loaded for the paths of these entries before any id is translated.
		methodIdUpdateMaps.ensureLoaded(parentIndex, getUniformPaths(testEntries.values()));
		for (MethodSet methods : testEntries.values()) {
			// Rewrites each set in place; a method whose translation is empty is dropped from the
			// set.
			methods.transform(parentMethodId -> methodIdUpdateMaps.translateToNewMethodId(parentIndex, parentMethodId));
		}
		return testEntries;
	}

	/**
	 * Returns true when the test's entry changed. For example, if the base holds {m1, m2} and this
	 * parent {m2, m3}, only m3 is marked as newly covered and the entry becomes {m1, m2, m3} with
	 * the older timestamp; {m2} alone would return false. A test absent from the base takes this
	 * parent's whole set.
	 */
	private static boolean mergeTestEntry(Map<PartitionAndPath, MethodSet> mergedTestEntries, PartitionAndPath test,
										  MethodSet methods,
										  MethodToTestsMappingUpdater methodToTestAdditions) {
		MethodSet mergedMethods = mergedTestEntries.get(test);
		if (mergedMethods == null) {
			mergedTestEntries.put(test, methods);
			markAsCoveredByTest(methodToTestAdditions, test, methods);
			return true;
		}
		MethodSet addedMethods = MethodSet.getRelativeComplement(methods, mergedMethods);
		if (addedMethods.isEmpty()) {
			return false;
		}
		markAsCoveredByTest(methodToTestAdditions, test, addedMethods);
		mergedTestEntries.put(test, MethodSet.merge(mergedMethods, methods));
		return true;
	}

	private static void markAsCoveredByTest(MethodToTestsMappingUpdater methodToTestAdditions, PartitionAndPath test,
											MethodSet methods) {
		for (MethodId method : methods) {
			methodToTestAdditions.markAsNewlyCoveredByTest(method, test);
		}
	}
}
