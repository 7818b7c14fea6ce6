package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfo.MethodPredecessor;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexDelta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Keeps the testwise coverage and the impacted tests up to date when code changes:
 * <ol>
 * <li>The method IDs of the changed files are updated (following the predecessors of the methods in the parent
 * commits, see {@link MethodIdMapper}) and the coverage unit/method mappings of the
 * {@link CoverageUnitToMethodsMapIndex} are moved to the new method IDs (see {@link SingleParentUpdateStrategy} and
 * {@link MultipleParentUpdateStrategy}).</li>
 * <li>Tests covering methods whose body changed, or covering methods that were deleted, are recorded as impacted in
 * the {@link ImpactedTestsIndex}.</li>
 * <li>The results of new test executions are recorded for the impacted tests, so that failed and skipped tests can be
 * selected.</li>
 * </ol>
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestImpactSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	@DeltaSource(TestExecutionIndex.class)
	private TestExecutionIndexDelta testExecutionDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<@Nullable MethodInfoIndex> parentMethodInfoIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<@Nullable MethodIdIndex> parentMethodIdIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<@Nullable CoverageUnitToMethodsMapIndex> parentCoverageUnitToMethodsMapIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CoverageUnitChangeIndex coverageUnitChangeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	public void execute() throws StorageException {
		if (!methodInfoDelta.isEmpty()) {
			processCodeChanges();
		}
		if (!testExecutionDelta.isEmpty()) {
			processTestExecutions();
		}
	}

	/** Updates method IDs and coverage mappings for the changed files and records the impacted tests. */
	private void processCodeChanges() throws StorageException {
		int parentCount = countLeadingParents();
		if (parentCount == 0) {
			// without parent there is no coverage yet whose methods could have changed
			return;
		}
		List<MethodIdIndex> parentIdIndexes = new ArrayList<>(parentMethodIdIndexes.subList(0, parentCount));
		List<CoverageUnitToMethodsMapIndex> parentCoverageIndexes = new ArrayList<>(
				parentCoverageUnitToMethodsMapIndexes.subList(0, parentCount));

		List<UniformPath> changedPaths = CollectionUtils.map(methodInfoDelta.getAllKeysAsStrings(), UniformPath::parse);
		List<AssociatedMethodInfo> currentMethods = methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(changedPaths);

		MethodIdMapper mapper = new MethodIdMapper(methodIdIndex, parentIdIndexes, methodInfoIndex);
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			Set<UniformPath> pathsToLoad = new LinkedHashSet<>(changedPaths);
			for (AssociatedMethodInfo method : currentMethods) {
				MethodLocation predecessor = predecessorLocation(method, parentIndex);
				if (predecessor != null) {
					pathsToLoad.add(predecessor.getUniformPath());
				}
			}
			mapper.preload(parentIndex, new ArrayList<>(pathsToLoad));
			registerMethodChanges(mapper, parentIndex, currentMethods, changedPaths);
		}

		List<MethodId> affectedParentMethods = mapper.getUpdatedAndDeletedParentMethodIds(0);
		Set<MethodId> deletedParentMethods = new HashSet<>(mapper.getDeletedMethodIds(0));

		TestsToMethodsMappingUpdateStrategyBase strategy = createUpdateStrategy(changedPaths, parentCoverageIndexes,
				mapper);
		strategy.calculateUpdateAndStore(coverageUnitToMethodsMapIndex);

		updateExistingImpactReasons(parentCoverageIndexes.get(0), affectedParentMethods, mapper);
		recordImpactedTests(mapper.getMethodIdsInChildRevisionWithChangedMethodBody(), deletedParentMethods,
				parentCoverageIndexes.get(0));
		mapper.persist();
	}

	/** Returns the number of parents (from the first one on) for which all required indexes exist. */
	private int countLeadingParents() {
		int count = 0;
		while (count < parentMethodIdIndexes.size() && count < parentCoverageUnitToMethodsMapIndexes.size()
				&& count < parentMethodInfoIndexes.size() && parentMethodIdIndexes.get(count) != null
				&& parentCoverageUnitToMethodsMapIndexes.get(count) != null
				&& parentMethodInfoIndexes.get(count) != null) {
			count++;
		}
		return count;
	}

	/**
	 * Registers the moves and real changes of the current methods relative to the given parent and the deletion of the
	 * parent methods (of the changed files) that are no predecessor of any current method.
	 */
	private void registerMethodChanges(MethodIdMapper mapper, int parentIndex,
			List<AssociatedMethodInfo> currentMethods, List<UniformPath> changedPaths) throws StorageException {
		Set<MethodLocation> predecessors = new HashSet<>();
		for (AssociatedMethodInfo method : currentMethods) {
			MethodLocation predecessor = predecessorLocation(method, parentIndex);
			if (predecessor != null) {
				predecessors.add(predecessor);
				mapper.registerChange(parentIndex, predecessor, method.getLocation());
			}
			if (parentIndex == 0 && (predecessor == null || method.hadARealChangeSinceItsPredecessor())) {
				mapper.registerRealChange(method.getLocation());
			}
		}

		MethodInfoIndex parentMethodInfoIndex = Objects.requireNonNull(parentMethodInfoIndexes.get(parentIndex));
		for (AssociatedMethodInfo parentMethod : parentMethodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(changedPaths)) {
			if (!predecessors.contains(parentMethod.getLocation())) {
				mapper.registerDeletedMethod(parentIndex, parentMethod.getLocation());
			}
		}
	}

	/** Returns the location of the predecessor of the method in the given parent, if known. */
	private static @Nullable MethodLocation predecessorLocation(AssociatedMethodInfo method, int parentIndex) {
		List<MethodPredecessor> predecessors = method.getPredecessors();
		if (parentIndex >= predecessors.size() || predecessors.get(parentIndex) == null) {
			return null;
		}
		return MethodLocation.fromIndexKey(predecessors.get(parentIndex).methodKey());
	}

	/** Creates the strategy for updating the coverage mappings, depending on the number of parents. */
	private TestsToMethodsMappingUpdateStrategyBase createUpdateStrategy(List<UniformPath> changedPaths,
			List<CoverageUnitToMethodsMapIndex> parentCoverageIndexes, MethodIdMapper mapper) throws StorageException {
		IndexDelta<UniformPath> pathDelta = new IndexDelta<>(
				CollectionUtils.map(methodInfoDelta.getAddedOrChangedKeysAsStrings(), UniformPath::parse),
				CollectionUtils.map(methodInfoDelta.getDeletedKeysAsStrings(), UniformPath::parse));
		Set<PartitionAndPath> updatedCoverageUnits = getCoverageUnitsUpdatedInThisCommit();
		if (parentCoverageIndexes.size() == 1) {
			return new SingleParentUpdateStrategy(pathDelta, parentCoverageIndexes.get(0), mapper,
					updatedCoverageUnits);
		}
		Set<PartitionAndPath> testDelta;
		try {
			testDelta = TestDeltaCalculator.getTestDelta(getSchedulingCommit(), commitDescriptorIndex,
					coverageUnitChangeIndex);
		} catch (CommitResolutionException e) {
			throw new StorageException("Could not determine the merged commits of " + getSchedulingCommit(), e);
		}
		return new MultipleParentUpdateStrategy(pathDelta, parentCoverageIndexes, mapper, updatedCoverageUnits,
				testDelta);
	}

	/** Returns the coverage units whose coverage was uploaded in the commit of this step. */
	private Set<PartitionAndPath> getCoverageUnitsUpdatedInThisCommit() throws StorageException {
		CoverageUnitChangeEntry entry = coverageUnitChangeIndex.getEntries(List.of(getSchedulingCommit())).get(0);
		if (entry == null) {
			return new HashSet<>();
		}
		return new HashSet<>(entry.getChangedTests());
	}

	/**
	 * Moves the method IDs in the impact reasons of the tests covering the affected parent methods to the IDs of the
	 * current commit.
	 */
	private void updateExistingImpactReasons(CoverageUnitToMethodsMapIndex parentCoverageIndex,
			List<MethodId> affectedParentMethods, MethodIdMapper mapper) throws StorageException {
		if (affectedParentMethods.isEmpty()) {
			return;
		}
		List<PartitionAndPath> tests = new ArrayList<>(coveringTests(parentCoverageIndex, affectedParentMethods));
		List<@Nullable ImpactReason> reasons = impactedTestsIndex.getImpactReasons(tests);
		Map<PartitionAndPath, ImpactReason> changedReasons = new HashMap<>();
		for (int i = 0; i < tests.size(); i++) {
			ImpactReason reason = reasons.get(i);
			if (reason != null && reason.transform(method -> mapper.translateToNewMethodId(0, method))) {
				changedReasons.put(tests.get(i), reason);
			}
		}
		if (!changedReasons.isEmpty()) {
			impactedTestsIndex.setImpactReasons(changedReasons);
		}
	}

	/**
	 * Records the tests covering methods whose body changed as impacted by a code change and the tests that covered
	 * deleted methods as impacted by a code deletion.
	 */
	private void recordImpactedTests(Set<MethodId> changedMethods, Set<MethodId> deletedParentMethods,
			CoverageUnitToMethodsMapIndex parentCoverageIndex) throws StorageException {
		long timestamp = getSchedulingCommit().getTimestamp();
		Map<PartitionAndPath, Set<MethodId>> changedMethodsByTest = new HashMap<>();
		if (!changedMethods.isEmpty()) {
			coverageUnitToMethodsMapIndex.getTestsCoveringMethods(changedMethods).forEach((method, tests) -> {
				for (PartitionAndPath test : tests) {
					changedMethodsByTest.computeIfAbsent(test, ignored -> new HashSet<>()).add(method);
				}
			});
		}

		Map<PartitionAndPath, ImpactReason> reasons = new HashMap<>();
		changedMethodsByTest.forEach(
				(test, methods) -> reasons.put(test, ImpactReason.codeChangeAt(timestamp, methods)));
		if (!deletedParentMethods.isEmpty()) {
			for (PartitionAndPath test : coveringTests(parentCoverageIndex, deletedParentMethods)) {
				reasons.merge(test, ImpactReason.codeDeletionAt(timestamp), ImpactReason::merge);
			}
		}
		if (!reasons.isEmpty()) {
			impactedTestsIndex.addImpactReasons(reasons);
		}
	}

	/** Returns the tests covering any of the given methods. */
	private static Set<PartitionAndPath> coveringTests(CoverageUnitToMethodsMapIndex coverageIndex,
			Iterable<MethodId> methods) throws StorageException {
		List<MethodId> methodList = new ArrayList<>();
		methods.forEach(methodList::add);
		Set<PartitionAndPath> tests = new HashSet<>();
		for (PartitionedTestSet testSet : coverageIndex.getTestsCoveringMethods(methodList).values()) {
			testSet.forEach(tests::add);
		}
		return tests;
	}

	/**
	 * Records the results of the added or changed test executions in the impact reasons (replacing earlier results)
	 * and removes the deleted test executions from the impacted tests.
	 */
	private void processTestExecutions() throws StorageException {
		List<PartitionAndPath> executed = testExecutionDelta.getAddedOrChangedPartitionsAndPaths();
		if (!executed.isEmpty()) {
			List<@Nullable TestExecutionWithPartition> executions = testExecutionIndex
					.getTestExecutionsForPartitionAndPaths(executed);
			List<@Nullable ImpactReason> oldReasons = impactedTestsIndex.getImpactReasons(executed);
			Map<PartitionAndPath, ImpactReason> newReasons = new HashMap<>();
			for (int i = 0; i < executed.size(); i++) {
				TestExecutionWithPartition execution = executions.get(i);
				if (execution == null) {
					continue;
				}
				ImpactReason old = oldReasons.get(i);
				HashMap<MethodId, Long> changedMethods = new HashMap<>();
				Long lastChange = null;
				if (old != null) {
					changedMethods.putAll(old.getChangedMethods());
					lastChange = old.getTimestampOfLastChange();
				}
				ImpactReason reason = new ImpactReason(lastChange, changedMethods,
						execution.getTestExecution().getResult());
				if (!reason.equals(old)) {
					newReasons.put(executed.get(i), reason);
				}
			}
			if (!newReasons.isEmpty()) {
				impactedTestsIndex.setImpactReasons(newReasons);
			}
		}
		List<PartitionAndPath> deleted = testExecutionDelta.getDeletedPartitionsAndPaths();
		if (!deleted.isEmpty()) {
			impactedTestsIndex.removeImpactedTests(deleted);
		}
	}
}
