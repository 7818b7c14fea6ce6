package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.IndexDelta;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Handles the case where the changed commit has no more parents or only a single
 * parent (i.e. no merge commit).
 * <p>
 * Moves the parent methods to their locations of the current commit and stores the updated
 * coverage unit to methods and method to coverage units mappings.
 */
class SingleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CoverageUnitToMethodsMapIndex parentTestsToMethodsMapIndex;
	private final MethodIdMapper methodIdUpdateMaps;

	private final Set<PartitionAndPath> updatedCoverageUnits;

	SingleParentUpdateStrategy(IndexDelta<UniformPath> methodInfoIndexDelta,
			CoverageUnitToMethodsMapIndex parentTestsToMethodsMapIndex, MethodIdMapper methodIdUpdateMaps,
			Set<PartitionAndPath> updatedCoverageUnits) {
		super(methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndex;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
		this.updatedCoverageUnits = updatedCoverageUnits;
	}

	@Override
	public Set<PartitionAndPath> calculateUpdateAndStore(
			CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex) throws StorageException {
		// Index 0 selects the first (and only) parent; the same index is used for every mapper
		// call in this class.
		List<MethodId> affectedParentMethodIds = methodIdUpdateMaps
				.getUpdatedAndDeletedParentMethodIds(0);
		Map<MethodId, PartitionedTestSet> testsCoveringAffectedMethods = parentTestsToMethodsMapIndex
				.getTestsCoveringMethods(affectedParentMethodIds);

		// Tests covering affected methods that were not already recalculated
		List<PartitionAndPath> affectedTests = testsCoveringAffectedMethods.values().stream()
				.flatMap(PartitionedTestSet::stream)
				.filter(Predicate.not(updatedCoverageUnits::contains)) // Exclude updated tests from re-calculation
				.distinct().collect(Collectors.toList()); // Distinct, because a test may cover more than one affected method

		Set<PartitionAndPath> updatedTests = new HashSet<>();

		// Work is split into chunks of MAX_TEST_CHUNKS tests so each read and store holds only one
		// chunk of method sets in memory.
		for (List<PartitionAndPath> affectedTestsChunk : Lists.partition(affectedTests, MAX_TEST_CHUNKS)) {
			Map<PartitionAndPath, MethodSet> updatedTestEntries = getUpdatedTestToMethodsMapping(methodIdUpdateMaps,
					affectedTestsChunk);
			coverageUnitToMethodsMapIndex.storeTestEntries(updatedTestEntries);
			// Only tests whose method set actually changed are reported, because
			// getUpdatedTestToMethodsMapping skips unchanged ones.
			updatedTests.addAll(updatedTestEntries.keySet());
		}

		// Removes the entries of all affected parent method IDs before the moved entries are stored, so a
		// method moved to the ID of another affected parent method keeps its entry
		coverageUnitToMethodsMapIndex.removeMethodLocations(affectedParentMethodIds);

		// When every affected test was excluded or none exist, the method-to-tests entries are not
		// rewritten; the old locations are still removed above.
		if (!affectedTests.isEmpty()) {
			Map<MethodId, PartitionedTestSet> movedMethodEntries = getUpdatedMethodToTestsMapping(
					testsCoveringAffectedMethods,
					methodIdUpdateMaps);
			logMethodEntriesThatAreDeleted(movedMethodEntries.keySet());
			coverageUnitToMethodsMapIndex.storeMethodEntries(movedMethodEntries);
		}

		return updatedTests;
	}

	/**
	 * Logs an error if any of the mapped method IDs are also deleted.
	 */
	protected void logMethodEntriesThatAreDeleted(Set<MethodId> methodIds) {
		// A moved method ID that is also reported as deleted means the location history
		// contradicts itself; this only logs and never alters the map.
		Set<MethodId> overlappingMethodIds = CollectionUtils.intersectionSet(methodIds,
				methodIdUpdateMaps.getDeletedMethodIds(
					0));
		if (!overlappingMethodIds.isEmpty()) {
			LOGGER.error(
					"The updated method location to tests mapping should not contain method location keys which are also deleted. "
							+
							"This hints to a fault in the method location history. "
							+ "Overlapping method location keys are: " + overlappingMethodIds);
		}
	}

	/**
	 * Updates the entries in the coverage unit -> methods mapping index to use the method IDs of the actual commit.
	 */
	private Map<PartitionAndPath, MethodSet> getUpdatedTestToMethodsMapping(
			MethodIdMapper methodLocationMapper,
			List<PartitionAndPath> affectedTestsPartition) throws StorageException {
		Map<PartitionAndPath, MethodSet> updatedTestToMethods = new HashMap<>();

		// The returned list is read in parallel with affectedTestsPartition, so it must have the
		// same length and order; a null element stands for a test without stored coverage.
		List<MethodSet> affectedMethodsCoveredByTests = parentTestsToMethodsMapIndex
				.getMethodSetsCoveredBy(affectedTestsPartition);
		// Loading all paths of the chunk up front lets the per-method translations below run
		// without one lookup per file.
		methodLocationMapper.ensureLoaded(0, getUniformPaths(affectedMethodsCoveredByTests));

		CollectionUtils.forEachWithException(affectedTestsPartition, affectedMethodsCoveredByTests,
				(test, coveredMethods) -> updateTestToMethods(methodLocationMapper, updatedTestToMethods, test,
						coveredMethods));
		return updatedTestToMethods;
	}

	/**
	 * Computes the set of uniform paths for all methods in the given collection of
	 * method sets.
	 */
	static Set<UniformPath> getUniformPaths(Collection<MethodSet> methodSets) {
		Set<UniformPath> uniformPaths = new HashSet<>();
		for (MethodSet methodSet : methodSets) {
			if (methodSet == null) {
				continue;
			}
			for (MethodId method : methodSet) {
				uniformPaths.add(method.getUniformPath());
			}
		}
		return uniformPaths;
	}

	/**
	 * Updates the coverage for a given test, by mapping all methods in the given
	 * method set to the current commit. The mapped coverage unit is only put into
	 * the updatedTestToMethods map, if its coverage changed.
	 */
	private static void updateTestToMethods(MethodIdMapper methodLocationMapper,
			Map<PartitionAndPath, MethodSet> updatedTestToMethods, PartitionAndPath test,
			MethodSet coveredMethods) throws StorageException {
		if (coveredMethods == null) {
			return;
		}
		// transform rewrites coveredMethods in place, so the stored set is the same object that
		// was read from the parent index.
		boolean hadChanges = coveredMethods
				.transform(method -> methodLocationMapper.translateToNewMethodId(0,
						method));
		if (hadChanges) {
			updatedTestToMethods.put(test, coveredMethods);
		}
	}

	/**
	 * Several parent methods may move to one new ID, e.g. two entries A and B both mapping to C;
	 * their test sets are merged under C.
	 */
	private static Map<MethodId, PartitionedTestSet> getUpdatedMethodToTestsMapping(
			Map<MethodId, PartitionedTestSet> testsCoveringAffectedMethods,
			MethodIdMapper methodLocationKeysToMove) throws StorageException {
		Map<MethodId, PartitionedTestSet> updatedMethodsToTests = new HashMap<>();
		for (Map.Entry<MethodId, PartitionedTestSet> methodToCoveringTests : testsCoveringAffectedMethods
				.entrySet()) {
			MethodId affectedParentMethod = methodToCoveringTests.getKey();
			Optional<MethodId> newMethodId = methodLocationKeysToMove
					.translateToNewMethodId(0, affectedParentMethod);
			// Only write to this map, if there was a change to the method ID
			if (newMethodId.isPresent() && !affectedParentMethod.equals(newMethodId.get())) {
				PartitionedTestSet testList = updatedMethodsToTests
						.computeIfAbsent(newMethodId.get(), key -> new PartitionedTestSet());
				testList.addAll(methodToCoveringTests.getValue());
			}
		}
		return updatedMethodsToTests;
	}
}
