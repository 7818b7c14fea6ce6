/*
 * Helpers for test impact analysis that map method locations to method ids, find the tests
 * covering methods, and find the changed methods that lie inside test implementations.
 * getAllTestsCovering first rejects unprocessed commits when asked to, then narrows the methods to
 * the request's covering path and queries the coverage index across every partition of the test
 * execution index. findTestImplementationsContainingMethods groups changed methods by file path
 * and reads test-element paths for those files in parallel batches. It then reads those test
 * implementations, also in batches, and keeps each changed method whose offset region lies inside
 * a test's region. Reads for a request use a history access option built from the request's end
 * commit.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.service.framework.IStorageQueryContext;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contains various utility functions for test impact analysis queries.
 */
public final class ImpactedTestUtils {

	/** Computes the tests covering the given methods. */
	public static Map<MethodId, PartitionedTestSet> computeMethodToTestsMapping(
			CoverageUnitToMethodsMapIndex testsToMethodsMapIndex, TiaPartitionsQueryParams partitionInfo,
			Collection<MethodId> methodIds) throws StorageException {
		// All-partition requests use the unrestricted overload, and otherwise only the listed
		// partitions are consulted.
		if (partitionInfo.isAllPartitions()) {
			return testsToMethodsMapIndex.getTestsCoveringMethods(methodIds);
		} else {
			return testsToMethodsMapIndex.getTestsCoveringMethods(methodIds, partitionInfo.getPartitions());
		}
	}

	/**
	 * Translates the {@link MethodLocation}s to {@link MethodId}s using the mappings of the
	 * {@link MethodIdIndex} for their uniform paths.
	 */
	public static List<MethodId> computeMethodIds(MethodIdIndex methodIdIndex, Collection<MethodLocation> methodLocations)
			throws StorageException {
		// Paths are de-duplicated so each file's mappings are fetched once; three locations in two
		// files cause a lookup for two paths.
		MethodIdMap allMappings = methodIdIndex.getAllMappingsFor(
				methodLocations.stream().map(MethodLocation::getUniformPath).distinct().collect(Collectors.toList()));
		// The result follows the input order with one entry per location, so it lines up position
		// by position with methodLocations.
		return CollectionUtils.map(methodLocations, allMappings::getMethodId);
	}

	/**
	 * Gets all tests covering the provided methods.
	 *
	 * @param methodsToTest The methods to get tests for
	 * @return The list of TIA impacted tests.
	 */
	public static List<PartitionAndPath> getAllTestsCovering(TiaRequestOptions tiaRequestOptions,
			IStorageQueryContext context, Set<MethodId> methodsToTest) throws StorageException {

		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				context.getInternalId(), context.getUser(), context.getIndexLayer());

		// This runs before any index is read, so with ensureProcessed an unprocessed end commit
		// fails with 412 instead of answering from incomplete data.
		ensureCommitIsProcessed(context.getProjectStorageSystem(), tiaDataRetrieverOptions);

		// The parameter is reassigned with the filtered set, and null ids are dropped here.
		methodsToTest = filterMethodsContainedInPath(tiaDataRetrieverOptions, context.getProjectStorageSystem(),
				methodsToTest);

		HistoryAccessOption historyAccessOptions = getEndCommitAccessOptions(tiaDataRetrieverOptions);

		// The partition set comes from the test execution index at the end commit, so the query
		// spans every partition known there.
		Set<String> allPartitions = new HashSet<>(context.getProjectStorageSystem()
				.openProjectIndex(TestExecutionIndex.class, historyAccessOptions).getPartitions());

		return context.getProjectStorageSystem().openProjectIndex(CoverageUnitToMethodsMapIndex.class,
						historyAccessOptions)
				.getAllCoveringTestsForMethodsMerged(allPartitions, methodsToTest)
				.stream().toList();
	}

	/**
	 * Returns the {@link UniformPath}s of test implementations whose implementation changed since baseline.
	 */
	public static Set<UniformPath> getTestImplementationsAddedOrChangedSinceBaseline(
			Map<UniformPath, TestImplementation> allTestImplementations, long baselineTimestamp) {
		// The comparison is strict, so a test whose hash changed exactly at the baseline timestamp
		// is not reported; changed at 1001 with baseline 1000 counts, at 1000 does not.
		return allTestImplementations.entrySet().stream()
				.filter(entry -> entry.getValue().getLastImplementationHashChangedTimestamp() > baselineTimestamp)
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	/**
	 * For each entry of the {@link TestImplementationIndex} that is mapped to a changed source file by the
	 * {@link CodeToTestPathsMapIndex}, detects the changed {@link MethodLocation}s it physically contains.
	 */
	public static Map<UniformPath, Set<MethodLocation>> findTestImplementationsContainingMethods(
			IStorageQueryContext context, HistoryAccessOption historyAccessOption, Set<MethodLocation> changedMethods,
			IParallelTaskExecutor parallelTaskExecutor) throws StorageException, InterruptedException {
		// Returning early avoids opening two indexes and submitting parallel work when there is
		// nothing to match.
		if (changedMethods.isEmpty()) {
			return Map.of();
		}
		// Methods are keyed by the string form of their file path, the form used both to query the
		// code-to-test index and for the per-file lookup in changedMethodsContainedIn.
		Map<String, List<MethodLocation>> changedMethodsBySourcePath = changedMethods.stream().collect(
				Collectors.groupingBy(changedMethod -> changedMethod.getUniformPath().toString()));
		CodeToTestPathsMapIndex codeToTestPaths = context.openProjectIndex(CodeToTestPathsMapIndex.class,
				historyAccessOption);
		TestImplementationIndex testImplementationIndex = context.openProjectIndex(TestImplementationIndex.class,
				historyAccessOption);

		// The batching executor takes a list, so the key set is copied into one; the keys are
		// unique.
		Map<String, Set<String>> testPathsBySourcePath = readTestPathsBySourcePath(parallelTaskExecutor,
				codeToTestPaths, List.copyOf(changedMethodsBySourcePath.keySet()));
		// testPathsOf removes duplicates, so a test mapped from several changed files is read and
		// reported only once.
		return findContainedChangedMethods(parallelTaskExecutor, testImplementationIndex,
				testPathsOf(testPathsBySourcePath), changedMethodsBySourcePath);
	}

	/** All distinct test-element paths of the given per-source-file test paths. */
	private static List<String> testPathsOf(Map<String, Set<String>> testPathsBySourcePath) {
		// For example, {A: {t1, t2}, B: {t2}} gives [t1, t2].
		return testPathsBySourcePath.values().stream().flatMap(Collection::stream).distinct().toList();
	}

	/** Reads, for each changed source file path, the paths of its test elements. */
	private static Map<String, Set<String>> readTestPathsBySourcePath(IParallelTaskExecutor parallelTaskExecutor,
			CodeToTestPathsMapIndex codeToTestPaths, List<String> sourcePaths)
			throws StorageException, InterruptedException {
		try {
			// Batch results are merged with toMap, which would throw on duplicate keys; none arise
			// because the source paths come from a map's key set.
			return parallelTaskExecutor.computeInParallelBatches(sourcePaths,
					sourcePathBatch -> readTestPathsForSourcePathBatch(codeToTestPaths, sourcePathBatch),
					Collectors.flatMapping(testPaths -> testPaths.entrySet().stream(),
							Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		} catch (ExecutionException e) {
			// A failure in any batch surfaces as ExecutionException and is rethrown as
			// StorageException, so callers handle a single storage error type.
			throw new StorageException("Failed to read the test paths of the changed source files.", e);
		}
	}

	/** Reads the test paths of a batch of source file paths, skipping those without any. */
	private static Map<String, Set<String>> readTestPathsForSourcePathBatch(CodeToTestPathsMapIndex codeToTestPaths,
			List<String> sourcePathBatch) throws StorageException {
		// Results are paired with the batch by position. Null or empty test-path sets are dropped,
		// so files without tests do not appear in the map.
		List<@Nullable Set<String>> testPathsPerSourcePath = codeToTestPaths.getTestPaths(sourcePathBatch);
		return CollectionUtils.zipAsStream(sourcePathBatch, testPathsPerSourcePath)
				.filter(sourcePathAndTestPaths -> !CollectionUtils.isNullOrEmpty(sourcePathAndTestPaths.getSecond()))
				.collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));
	}

	/** For each given test-element path, the changed methods it physically contains. */
	private static Map<UniformPath, Set<MethodLocation>> findContainedChangedMethods(
			IParallelTaskExecutor parallelTaskExecutor, TestImplementationIndex testImplementationIndex,
			List<String> testPaths, Map<String, List<MethodLocation>> changedMethodsBySourcePath)
			throws StorageException, InterruptedException {
		try {
			// Merging with toMap depends on the test paths being distinct, which testPathsOf
			// ensures.
			return parallelTaskExecutor.computeInParallelBatches(testPaths,
					testPathBatch -> findContainedChangedMethodsInBatch(testImplementationIndex, testPathBatch,
							changedMethodsBySourcePath),
					Collectors.flatMapping(batchResult -> batchResult.entrySet().stream(),
							Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		} catch (ExecutionException e) {
			throw new StorageException("Failed to read the test implementations of the changed source files.", e);
		}
	}

	/** For a batch of test-element paths, the changed methods each of them contains. */
	private static Map<UniformPath, Set<MethodLocation>> findContainedChangedMethodsInBatch(
			TestImplementationIndex testImplementationIndex, List<String> testPathBatch,
			Map<String, List<MethodLocation>> changedMethodsBySourcePath) throws StorageException {
		// Entries are paired with the batch by position, and a null entry means no stored
		// implementation exists for that path, so it is filtered out before being used.
		List<@Nullable TestImplementation> testImplementations = testImplementationIndex.getTestImplementations(
				testPathBatch);
		// Tests containing no changed method are dropped, so every value in the result is
		// non-empty.
		return CollectionUtils.zipAsStream(testPathBatch, testImplementations)
				.filter(pathAndImplementation -> pathAndImplementation.getSecond() != null)
				.map(pathAndImplementation -> Pair.createPair(
						UniformPathCompatibilityUtil.convert(pathAndImplementation.getFirst()),
						changedMethodsContainedIn(pathAndImplementation.getSecond(), changedMethodsBySourcePath)))
				.filter(testAndContainedMethods -> !testAndContainedMethods.getSecond().isEmpty())
				.collect(Collectors.toMap(ImmutablePair::getFirst, ImmutablePair::getSecond));
	}

	/** The changed methods physically contained within the given test implementation. */
	@VisibleForTesting
	static Set<MethodLocation> changedMethodsContainedIn(TestImplementation testImplementation,
			Map<String, List<MethodLocation>> changedMethodsBySourcePath) {
		// Only changed methods in the test's own file can lie inside it, so the per-file lookup
		// narrows the candidates before the region check; files without changes yield an empty
		// list.
		TextRegionLocation testLocation = testImplementation.getLocation();
		List<MethodLocation> changedMethodsOfSameFile = changedMethodsBySourcePath.getOrDefault(
				testLocation.getUniformPath(), List.of());
		OffsetBasedRegion testRegion = testLocation.toRawOffsetRegion();
		return changedMethodsOfSameFile.stream()
				.filter(changedMethod -> contains(testRegion, changedMethod.getRegion()))
				.collect(Collectors.toSet());
	}

	private static boolean contains(OffsetBasedRegion containing, OffsetBasedRegion contained) {
		// Both bounds are inclusive and partial overlaps do not count; a test at 100–200 contains
		// a method at 120–180 or 100–200, but not one at 90–150.
		return containing.getStart() <= contained.getStart() && containing.getEnd() >= contained.getEnd();
	}

	/**
	 * Keeps only the non-null methods that are contained in the covering path of the request at the end commit.
	 */
	static @NonNull Set<MethodId> filterMethodsContainedInPath(TiaDataRetrieverOptions tiaDataRetrieverOptions,
			CommitResolvingStorageSystem projectStorageSystem, Set<MethodId> methodsToTest) throws StorageException {
		// The covering path is resolved against the tree at the end commit, so methods in files
		// outside that path at that commit are removed.
		Predicate<UniformPath> containmentChecker = VirtualCodePathUtils.includedInResolvedTree(
				tiaDataRetrieverOptions.tiaRequestOptions().getCoveringPath(), projectStorageSystem,
				getEndCommitAccessOptions(tiaDataRetrieverOptions));
		// Null ids are dropped before the path check, which would otherwise dereference them.
		methodsToTest = methodsToTest.stream().filter(
				method -> method != null && containmentChecker.test(method.getUniformPath())
		).collect(Collectors.toSet());
		return methodsToTest;
	}

	private static HistoryAccessOption getEndCommitAccessOptions(TiaDataRetrieverOptions tiaDataRetrieverOptions) {
		return HistoryAccessOption.readCommit(tiaDataRetrieverOptions.getEndCommit());
	}

	/** Throws an exception if the TIA request asks to ensure that the current commit is already processed but it isn't. */
	static void ensureCommitIsProcessed(CommitResolvingStorageSystem projectStorageSystem,
			TiaDataRetrieverOptions tiaDataRetrieverOptions) throws StorageException {
		// This is enforced only when the request sets ensureProcessed; otherwise computation
		// proceeds on whatever is stored.
		if (tiaDataRetrieverOptions.tiaRequestOptions().isEnsureProcessed() &&
				!isRequestedCommitProcessed(projectStorageSystem, tiaDataRetrieverOptions.getEndCommit())) {
			// The error maps to HTTP 412 Precondition Failed and names the end commit.
			throw new WebApplicationException("The requested commit " + tiaDataRetrieverOptions.getEndCommit()
					+ " has not been processed yet!", Response.Status.PRECONDITION_FAILED);
		}
	}

	private static boolean isRequestedCommitProcessed(CommitResolvingStorageSystem projectStorageSystem,
			CommitDescriptor commit) throws StorageException {
		// Unlike the end-commit reads, this index is opened without a history access option.
		BranchAnalysisStateIndex branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(
				BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commit.getBranchName());

		// The commit counts as processed once its branch's analysis timestamp has reached the
		// commit timestamp; with analysis at 1000, a commit at 1000 passes and one at 1001 does
		// not. A branch with no analysis state is never processed.
		return analysisState != null && analysisState.getTimestamp() >= commit.getTimestamp();
	}

	/** Not instantiable (utils class). */
	private ImpactedTestUtils() {
		// Throwing here also blocks instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

}
