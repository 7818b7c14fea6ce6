package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.tests.PartitionAndTestExecutionResult;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexDelta;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestDetailPathToExecutionPathIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Maintains the {@link TestLinksIndex}, the {@link TestImplementationPathToExecutionPathIndex} and the
 * {@link TestDetailPathToExecutionPathIndex} based on the changes of the test executions and test implementations.
 * <p>
 * Each test execution path gets a {@link TestLinks} entry listing the partitions it was executed in and the test
 * implementation it is linked with (if any). A test execution is linked with a test implementation if
 * <ul>
 * <li>one of the test locations reported with the execution is the (code) path of a test implementation, or</li>
 * <li>the test implementation has the same path segments as the test execution.</li>
 * </ul>
 * Test implementations that are not linked with any test execution get an entry of their own (with no partitions), so
 * that not executed tests are known, too.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestLinksSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(TestExecutionIndex.class)
	private TestExecutionIndexDelta testExecutionDelta;

	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta testImplementationDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestLinksIndex testLinksIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestImplementationPathToExecutionPathIndex implementationToExecutionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestDetailPathToExecutionPathIndex detailPathToExecutionIndex;

	@Override
	public void execute() throws StorageException {
		if (testExecutionDelta.isEmpty() && testImplementationDelta.isEmpty()) {
			return;
		}

		Set<String> affectedExecutions = determineAffectedExecutionPaths();
		Set<String> affectedImplementations = new HashSet<>(testImplementationDelta.getAllKeysAsStrings());

		PairList<String, TestLinks> linksToSet = new PairList<>();
		List<String> linksToRemove = new ArrayList<>();
		PairList<String, String> addedImplementationLinks = new PairList<>();
		PairList<String, String> removedImplementationLinks = new PairList<>();
		PairList<PartitionAndPath, String> addedDetailPathEntries = new PairList<>();
		PairList<PartitionAndPath, String> removedDetailPathEntries = new PairList<>();

		List<String> executionPaths = new ArrayList<>(affectedExecutions);
		List<@Nullable TestLinks> oldLinks = testLinksIndex.getTestLinks(executionPaths);
		Map<String, TestLinks> newLinks = computeExecutionLinks(executionPaths);
		for (int i = 0; i < executionPaths.size(); i++) {
			String executionPath = executionPaths.get(i);
			TestLinks old = oldLinks.get(i);
			TestLinks links = newLinks.get(executionPath);
			String oldImplementation = implementationOf(old);
			String newImplementation = implementationOf(links);
			if (links == null) {
				if (old != null) {
					linksToRemove.add(executionPath);
				}
			} else if (!links.equals(old)) {
				linksToSet.add(executionPath, links);
			}
			if (!Objects.equals(old, links)) {
				addDetailPathEntries(removedDetailPathEntries, old, executionPath);
				addDetailPathEntries(addedDetailPathEntries, links, executionPath);
			}
			if (!Objects.equals(oldImplementation, newImplementation)) {
				if (oldImplementation != null) {
					removedImplementationLinks.add(oldImplementation, executionPath);
					affectedImplementations.add(oldImplementation);
				}
				if (newImplementation != null) {
					addedImplementationLinks.add(newImplementation, executionPath);
					affectedImplementations.add(newImplementation);
				}
			}
		}
		implementationToExecutionIndex.updateLinks(addedImplementationLinks, removedImplementationLinks);
		detailPathToExecutionIndex.updateExecutionPaths(addedDetailPathEntries, removedDetailPathEntries);

		updateImplementationEntries(affectedImplementations, linksToSet, linksToRemove);

		if (!linksToRemove.isEmpty()) {
			testLinksIndex.removeTestLinks(linksToRemove);
		}
		if (!linksToSet.isEmpty()) {
			testLinksIndex.setTestLinks(linksToSet);
		}
	}

	/**
	 * Returns the paths of all test executions whose links may have changed: the changed and deleted executions, the
	 * executions linked with changed or deleted implementations and the executions that may now be linked with added
	 * implementations.
	 */
	private Set<String> determineAffectedExecutionPaths() throws StorageException {
		Set<String> result = new LinkedHashSet<>();
		for (PartitionAndPath execution : testExecutionDelta.getAddedOrChangedPartitionsAndPaths()) {
			result.add(execution.getUniformPath());
		}
		for (PartitionAndPath execution : testExecutionDelta.getDeletedPartitionsAndPaths()) {
			result.add(execution.getUniformPath());
		}
		List<String> changedImplementations = testImplementationDelta.getAllKeysAsStrings();
		result.addAll(implementationToExecutionIndex.getExecutionPathsForImplementationPathsFlat(changedImplementations));

		// executions with the same segments as an added implementation may get linked with it
		List<HashSet<String>> candidates = new ArrayList<>();
		for (String implementation : testImplementationDelta.getAddedOrChangedKeysAsStrings()) {
			String candidate = toPathOfType(implementation, UniformPath.EType.TEST_EXECUTION);
			if (candidate != null) {
				candidates.add(new HashSet<>(List.of(candidate)));
			}
		}
		if (!candidates.isEmpty()) {
			result.addAll(testExecutionIndex.getTestExecutionsFromAllPartitions(candidates).getKeys());
		}
		return result;
	}

	/**
	 * Computes the links of the given test executions. Executions that do not exist (in any partition) have no entry
	 * in the result.
	 */
	private Map<String, TestLinks> computeExecutionLinks(List<String> executionPaths) throws StorageException {
		List<HashSet<String>> pathSets = CollectionUtils.map(executionPaths, path -> new HashSet<>(List.of(path)));
		SetMap<String, PartitionAndTestExecutionResult> executionsByPath = testExecutionIndex
				.getTestExecutionsFromAllPartitions(pathSets);

		List<PartitionAndPath> existingExecutions = new ArrayList<>();
		for (String path : executionPaths) {
			Set<PartitionAndTestExecutionResult> executions = executionsByPath.getCollection(path);
			if (executions != null) {
				for (PartitionAndTestExecutionResult execution : executions) {
					existingExecutions.add(new PartitionAndPath(execution.partition(), path));
				}
			}
		}
		Map<String, Set<String>> testLocationsByPath = new HashMap<>();
		Map<String, Set<String>> partitionsByPath = new HashMap<>();
		List<@Nullable TestExecutionWithPartition> executions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(existingExecutions);
		for (int i = 0; i < existingExecutions.size(); i++) {
			PartitionAndPath key = existingExecutions.get(i);
			TestExecutionWithPartition execution = executions.get(i);
			if (execution == null) {
				continue;
			}
			partitionsByPath.computeIfAbsent(key.getUniformPath(), ignored -> new TreeSet<>()).add(key.getPartition());
			Set<String> locations = testLocationsByPath.computeIfAbsent(key.getUniformPath(),
					ignored -> new LinkedHashSet<>());
			List<String> testLocations = execution.getTestExecution().getTestLocations();
			if (testLocations != null) {
				locations.addAll(testLocations);
			}
		}

		Map<String, String> implementations = resolveImplementations(partitionsByPath.keySet(), testLocationsByPath);
		Map<String, TestLinks> result = new HashMap<>();
		partitionsByPath.forEach((path, partitions) -> result.put(path,
				new TestLinks(implementations.get(path), partitions)));
		return result;
	}

	/**
	 * Determines the implementation linked with each of the given executions (executions without implementation are
	 * not contained in the result). Candidates are the test locations (in their order) and the implementation path
	 * with the same segments as the execution; the first existing candidate is used.
	 */
	private Map<String, String> resolveImplementations(Set<String> executionPaths,
			Map<String, Set<String>> testLocationsByPath) throws StorageException {
		Map<String, List<String>> candidatesByExecution = new HashMap<>();
		Set<String> allCandidates = new LinkedHashSet<>();
		for (String executionPath : executionPaths) {
			List<String> candidates = new ArrayList<>();
			for (String location : testLocationsByPath.getOrDefault(executionPath, Set.of())) {
				String candidate = toImplementationPath(location);
				if (candidate != null) {
					candidates.add(candidate);
				}
			}
			String sameSegments = toPathOfType(executionPath, UniformPath.EType.TEST_IMPLEMENTATION);
			if (sameSegments != null) {
				candidates.add(sameSegments);
			}
			candidatesByExecution.put(executionPath, candidates);
			allCandidates.addAll(candidates);
		}

		List<String> candidateList = new ArrayList<>(allCandidates);
		Set<String> existingImplementations = new HashSet<>();
		List<@Nullable TestImplementation> implementations = testImplementationIndex.getTestImplementations(candidateList);
		for (int i = 0; i < candidateList.size(); i++) {
			if (implementations.get(i) != null) {
				existingImplementations.add(candidateList.get(i));
			}
		}

		Map<String, String> result = new HashMap<>();
		candidatesByExecution.forEach((execution, candidates) -> candidates.stream()
				.filter(existingImplementations::contains).findFirst()
				.ifPresent(implementation -> result.put(execution, implementation)));
		return result;
	}

	/**
	 * Updates the entries of the given implementations: an existing implementation without linked executions gets an
	 * entry of its own, all other implementations lose their entry.
	 */
	private void updateImplementationEntries(Set<String> implementations, PairList<String, TestLinks> linksToSet,
			List<String> linksToRemove) throws StorageException {
		List<String> implementationList = new ArrayList<>(implementations);
		List<@Nullable TestImplementation> existing = testImplementationIndex.getTestImplementations(implementationList);
		List<HashSet<String>> linkedExecutions = implementationToExecutionIndex
				.getExecutionPathsForImplementationPaths(implementationList);
		List<@Nullable TestLinks> oldLinks = testLinksIndex.getTestLinks(implementationList);
		for (int i = 0; i < implementationList.size(); i++) {
			String implementation = implementationList.get(i);
			boolean needsOwnEntry = existing.get(i) != null && linkedExecutions.get(i).isEmpty();
			if (needsOwnEntry) {
				TestLinks links = new TestLinks(implementation, List.of());
				if (!links.equals(oldLinks.get(i))) {
					linksToSet.add(implementation, links);
				}
			} else if (oldLinks.get(i) != null) {
				linksToRemove.add(implementation);
			}
		}
	}

	/** Adds an entry of the execution under the implementation of the links for each of their partitions. */
	private static void addDetailPathEntries(PairList<PartitionAndPath, String> entries, @Nullable TestLinks links,
			String executionPath) {
		String implementation = implementationOf(links);
		if (links != null && implementation != null) {
			links.getPartitions().forEach(
					partition -> entries.add(new PartitionAndPath(partition, implementation), executionPath));
		}
	}

	/** Returns the implementation of the given links or {@code null}. */
	private static @Nullable String implementationOf(@Nullable TestLinks links) {
		if (links == null) {
			return null;
		}
		return links.getTestImplementation();
	}

	/**
	 * Converts a test location (a code path, possibly followed by a line number after a colon) into the path of the
	 * corresponding test implementation. Returns {@code null} if the location is no valid path.
	 */
	private static @Nullable String toImplementationPath(String location) {
		String path = location.strip();
		int colon = path.lastIndexOf(':');
		if (colon > 0 && path.substring(colon + 1).chars().allMatch(Character::isDigit)) {
			path = path.substring(0, colon);
		}
		if (path.isEmpty()) {
			return null;
		}
		try {
			return TestCaseExtractionUtils.convertToTestImplementationUniformPath(path).toString();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Returns the path with the same segments as the given (test) path but of the given type, or {@code null}. */
	private static @Nullable String toPathOfType(String path, UniformPath.EType type) {
		try {
			UniformPath parsed = UniformPath.parse(path);
			if (parsed.getType() == type) {
				return parsed.toString();
			}
			return UniformPath.ofSegments(type, parsed.getPathSegments().toArray(String[]::new)).toString();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
