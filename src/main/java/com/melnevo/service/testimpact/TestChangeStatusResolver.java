package com.melnevo.service.testimpact;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.suggestion.change_based.ETestChangeStatus;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Determines the change status of test implementations relative to the analyzed change. A test is either <i>new</i>
 * or <i>changed</i>, decided by whether it exists at its comparison points:
 *
 * <ul>
 *     <li>tests whose implementation hash changed after the baseline are compared against the baseline;</li>
 *     <li>tests whose implementation hash changed exactly at a commit of one of the analyzed issues are compared
 *     against the moment right before that commit;</li>
 *     <li>tests containing a method changed by one of the analyzed issues are compared against the issue's reachable
 *     commits up to the known change of that method.</li>
 * </ul>
 *
 * <p>All probes targeting the same timestamp share a single index lookup. Probes are processed in order of ascending
 * timestamp.
 */
public class TestChangeStatusResolver {

	private final IStorageQueryContext context;
	private final IParallelTaskExecutor parallelTaskExecutor;

	public TestChangeStatusResolver(IStorageQueryContext context, IParallelTaskExecutor parallelTaskExecutor) {
		this.context = context;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/**
	 * Determines the change status of every test implementation that was touched by the analyzed change.
	 *
	 * @param endCommit         the end of the analyzed change.
	 * @param baselineTimestamp the beginning of the analyzed change, or {@code null} if the change has no defined
	 *                          beginning.
	 */
	public Map<UniformPath, ETestChangeStatus> changeStatusByTestImplementation(CommitDescriptor endCommit,
																			   @Nullable Long baselineTimestamp, Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedBySelectedIssues) throws StorageException, InterruptedException {
		// Issues with an empty method map are dropped first, so they never trigger commit lookups
		// or add timestamps to the implementation-change check.
		var methodsChangedByIssue = issuesWithChangedMethods(methodsChangedBySelectedIssues);
		var reachableCommitTimestampsByIssue = reachableCommitTimestampsByIssue(endCommit, methodsChangedByIssue.keySet());

		List<PendingClassification> classifications = new ArrayList<>(
				classificationsFromChangedImplementations(
				endCommit,resolvedBaselineTimestamp(endCommit,baselineTimestamp), commitTimestampsOf(reachableCommitTimestampsByIssue)));
		classifications.addAll(classificationsFromChangedMethods(endCommit,methodsChangedByIssue,reachableCommitTimestampsByIssue));
		return classifyAgainstTheirComparisonPoints(endCommit, classifications);
	}

	/** Removes the issues without changed methods, as no test can be classified for them. */
	private static Map<MelnevoIssueId, Map<MethodLocation, Long>> issuesWithChangedMethods(
			Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedByIssue) {
		return methodsChangedByIssue.entrySet().stream()
				.filter(issueAndChangedMethods -> !issueAndChangedMethods.getValue().isEmpty())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Resolves the baseline timestamp to the timestamp of the exact commit on the branch of the end commit, or returns
	 * {@code null} if there is no baseline.
	 */
	private @Nullable Long resolvedBaselineTimestamp(CommitDescriptor endCommit, @Nullable Long baselineTimestamp) throws StorageException {
		if (baselineTimestamp == null) {
			return null;
		}
		var baselineCommit = UnresolvedCommitDescriptorUtils.resolveExact(
				new UnresolvedCommitDescriptor(endCommit.getBranchName(), baselineTimestamp), context.getProjectStorageSystem());
		return baselineCommit.getTimestamp();
	}

	private static Set<Long> commitTimestampsOf(Map<MelnevoIssueId, List<Long>> timestampsByIssue) {
		return timestampsByIssue.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
	}

	/**
	 * Selects the test implementations that were themselves changed during the analyzed change and creates a
	 * classification against each matching comparison point. The hash change of a test implementation belongs to the
	 * analyzed change if it happened after the baseline, or exactly at a commit of one of the analyzed issues.
	 */
	private List<PendingClassification> classificationsFromChangedImplementations(CommitDescriptor endCommit,
			@Nullable Long baselineTimestamp,
																				  Set<Long> issueCommitTimestamps) throws StorageException, InterruptedException {
		// Without a baseline and without issue commits, no implementation change can belong to the
		// analyzed change, so the full index scan is skipped.
		if (baselineTimestamp == null && issueCommitTimestamps.isEmpty()) {
			return List.of();
		}

		Map<UniformPath, Long> implementationChanges = implementationChangesOfTheAnalyzedChange(endCommit,
				baselineTimestamp, issueCommitTimestamps);
		List<PendingClassification> classifications = new ArrayList<>();
		implementationChanges.forEach((test, implementationChange) -> {
			// Both branches can apply to the same test, which then gets two independent
			// classifications that are merged later.
			if (baselineTimestamp != null && implementationChange > baselineTimestamp) {
				// the test changed after the baseline, the baseline is its comparison point
				classifications.add(classificationAgainst(test, baselineTimestamp));
			}
			if (issueCommitTimestamps.contains(implementationChange)) {
				// the test changed exactly in a commit of an analyzed issue, the moment before it is its comparison point
				classifications.add(classificationAgainst(test, implementationChange - 1));
			}
		});
		return classifications;
	}

	/**
	 * Loads, in parallel batches, the implementation change timestamp of every test implementation that changed within
	 * the analyzed change, mapped to its test implementation path.
	 */
	private Map<UniformPath, Long> implementationChangesOfTheAnalyzedChange(CommitDescriptor endCommit,
			@Nullable Long baselineTimestamp, Set<Long> issueCommitTimestamps) throws StorageException, InterruptedException {
		var testImplementationsAtEnd = context.openProjectIndex(TestImplementationIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		var allTestImplementations = List.copyOf(testImplementationsAtEnd.getAllTestUniformPaths());
		try {
			return parallelTaskExecutor.computeInParallelBatches(allTestImplementations,
					batch -> implementationChangesAmong(testImplementationsAtEnd.getExistingTestImplementations(batch),
							baselineTimestamp, issueCommitTimestamps),
					Collectors.flatMapping(batchResult -> batchResult.entrySet().stream(),
							Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		} catch (ExecutionException e) {
			// ExecutionException from a batch is wrapped so callers only handle StorageException
			// and InterruptedException.
			throw new StorageException("Failed to read the test implementations of the project.", e);
		}
	}

	/** Selects the test implementations that changed inside the analyzed change out of a batch. */
	private static Map<UniformPath, Long> implementationChangesAmong(
			Map<UniformPath, TestImplementation> testImplementations, @Nullable Long baselineTimestamp,
			Set<Long> issueCommitTimestamps) {
		return testImplementations.entrySet().stream()
				.filter(testAndImplementation -> isPartOfTheAnalyzedChange(testAndImplementation.getValue()
						.getLastImplementationHashChangedTimestamp(), baselineTimestamp, issueCommitTimestamps))
				.collect(Collectors.toMap(Map.Entry::getKey, testAndImplementation -> testAndImplementation.getValue()
						.getLastImplementationHashChangedTimestamp()));
	}

	/**
	 * A timestamp at which a test implementation was changed belongs to the analyzed change if it lies after the
	 * baseline, or exactly at a commit of one of the analyzed issues.
	 */
	private static boolean isPartOfTheAnalyzedChange(long implementationChange, @Nullable Long baselineTimestamp,
													 Set<Long> issueCommitTimestamps) {
		return (baselineTimestamp != null && implementationChange > baselineTimestamp)
				|| issueCommitTimestamps.contains(implementationChange);
	}

	/**
	 * Finds the tests at the end commit that contain a changed method of one of the analyzed issues and creates their
	 * classifications from the earliest known change per issue.
	 */
	private List<PendingClassification> classificationsFromChangedMethods(CommitDescriptor endCommit, Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedByIssue,
																		  Map<MelnevoIssueId, List<Long>> reachableCommitTimestampsByIssue) throws StorageException, InterruptedException {
		var allChangedMethods = methodsChangedByIssue.values().stream()
				.flatMap(changedMethods -> changedMethods.keySet().stream()).collect(Collectors.toSet());
		var changedMethodsByTest = ImpactedTestUtils.findTestImplementationsContainingMethods(context, HistoryAccessOption.readCommit(endCommit),
				allChangedMethods, parallelTaskExecutor);
		return pendingClassifications(changedMethodsByTest, methodsChangedByIssue, reachableCommitTimestampsByIssue);
	}

	private static List<PendingClassification> pendingClassifications(Map<UniformPath, Set<MethodLocation>> changedMethodsByTest,
																	  Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedByIssue,
																	  Map<MelnevoIssueId, List<Long>> reachableCommitTimestampsByIssue) {
		var issueChangesByMethod = issueChangesByMethod(methodsChangedByIssue);
		List<PendingClassification> classifications = new ArrayList<>();
		for (var testAndChangedMethods : changedMethodsByTest.entrySet()) {
			var knownChangeByIssue = knownChangeByIssue(testAndChangedMethods.getValue(), issueChangesByMethod);
			for (var issueAndKnownChange : knownChangeByIssue.entrySet()) {
				// Every key of knownChangeByIssue comes from methodsChangedByIssue, whose key set
				// was used to build reachableCommitTimestampsByIssue, so the entry exists,
				// possibly as an empty list.
				var issueCommitTimestamps = CollectionUtils.getExisting(reachableCommitTimestampsByIssue, issueAndKnownChange.getKey());
				var probes = existenceProbes(issueAndKnownChange.getValue(), issueCommitTimestamps);
				classifications.add(new PendingClassification(testAndChangedMethods.getKey(), probes, 0));
			}
		}
		return classifications;
	}

	/** Inverts the issues' changed methods, so that each method maps to the issues that modified it and when. */
	private static Map<MethodLocation, Map<MelnevoIssueId, Long>> issueChangesByMethod(
			Map<MelnevoIssueId, Map<MethodLocation, Long>> methodsChangedByIssue) {
		Map<MethodLocation, Map<MelnevoIssueId, Long>> issueChangesByMethod = new HashMap<>();
		methodsChangedByIssue.forEach((issueId, changedMethods) -> changedMethods
				.forEach((changedMethod, changeTimestamp) -> issueChangesByMethod
						.computeIfAbsent(changedMethod, method -> new HashMap<>())
						.put(issueId, changeTimestamp)));
		return issueChangesByMethod;
	}

	/**
	 * For each issue whose changed methods are contained in the test, returns the earliest known change among those
	 * methods.
	 */
	private static Map<MelnevoIssueId, Long> knownChangeByIssue(Set<MethodLocation> changedMethodsInTest,
																  Map<MethodLocation, Map<MelnevoIssueId, Long>> issueChangesByMethod) {
		var knownChangeByIssue = new HashMap<MelnevoIssueId, Long>();
		for (var changedMethod : changedMethodsInTest) {
			// getExisting relies on every method found in a test having come from
			// allChangedMethods, so the inverted map always holds it.
			CollectionUtils.getExisting(issueChangesByMethod, changedMethod)
					.forEach((issueId, changeTimestamp) -> knownChangeByIssue.merge(issueId, changeTimestamp, Math::min));
		}
		return knownChangeByIssue;
	}

	/**
	 * For each of the given issues, returns the sorted, distinct timestamps of its commits that are reachable backwards
	 * from the given end commit.
	 */
	private Map<MelnevoIssueId, List<Long>> reachableCommitTimestampsByIssue(CommitDescriptor endCommit, Set<MelnevoIssueId> issueIds) throws StorageException {
		// Returns early with no issues and skips opening both indexes.
		if (issueIds.isEmpty()) {
			return Map.of();
		}
		var commitsByIssue = context.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.getCommitsForIssues(List.copyOf(issueIds));
		var reachableCommits = context.openProjectIndex(CommitDescriptorIndex.class, null)
				.reachableCommitsBackwardsFrom(endCommit, Set.copyOf(commitsByIssue.getValues()));
		return issueIds.stream().collect(Collectors.toMap(Function.identity(),
				issueId -> reachableTimestampsOf(commitsByIssue.getCollectionOrEmpty(issueId), reachableCommits)));
	}

	private static List<Long> reachableTimestampsOf(Collection<CommitDescriptor> commits, Set<CommitDescriptor> reachableCommits) {
		return commits.stream()
				.filter(reachableCommits::contains)
				.map(CommitDescriptor::getTimestamp)
				.distinct()
				.sorted()
				.toList();
	}

	/**
	 * Classifies all given candidates against their comparison points, grouping the pending checks by the point in time
	 * at which they need to be answered. The most significant status of all answered checks becomes the status of the
	 * test.
	 */
	private Map<UniformPath, ETestChangeStatus> classifyAgainstTheirComparisonPoints(CommitDescriptor endCommit,
																					 List<PendingClassification> classifications) throws StorageException, InterruptedException {
		NavigableMap<Long, List<PendingClassification>> classificationsByProbeTimestamp = new TreeMap<>();
		classifications.forEach(classification -> enqueue(classificationsByProbeTimestamp, classification));

		var changeStatusByTest = new HashMap<UniformPath, ETestChangeStatus>();
		while (!classificationsByProbeTimestamp.isEmpty()) {
			// Polling the smallest key processes probes in ascending time. Postponed
			// classifications are re-enqueued at a strictly later timestamp, because probes are
			// sorted and distinct, so the loop ends once every probe list is used up.
			var nextProbe = classificationsByProbeTimestamp.pollFirstEntry();
			var postponed = decideClassificationsAt(endCommit.getBranchName(), nextProbe.getKey(), nextProbe.getValue(),
					changeStatusByTest);
			postponed.forEach(classification -> enqueue(classificationsByProbeTimestamp, classification));
		}
		return changeStatusByTest;
	}

	private static void enqueue(Map<Long, List<PendingClassification>> classificationsByProbeTimestamp,
								PendingClassification classification) {
		classificationsByProbeTimestamp.computeIfAbsent(classification.probeTimestamp(), probe -> new ArrayList<>())
				.add(classification);
	}

	/**
	 * Answers all pending checks of the given point in time with a single lookup of the test implementations and
	 * records their results into the change status map. Tests already classified as {@link ETestChangeStatus#NEW} are
	 * skipped. Checks of tests that do not exist at the probe are returned if they have a later probe left.
	 */
	private List<PendingClassification> decideClassificationsAt(String branchName, long probeTimestamp,
																List<PendingClassification> classifications,
																Map<UniformPath, ETestChangeStatus> changeStatusByTest) throws StorageException, InterruptedException {
		// NEW is treated as final here and skips further lookups. Any other recorded status can
		// still be raised by putMostSignificant.
		var undecidedClassifications = classifications.stream()
				.filter(classification -> changeStatusByTest.get(classification.test()) != ETestChangeStatus.NEW)
				.toList();
		// Returning early avoids resolving a commit and opening an index for a timestamp whose
		// classifications were all decided earlier.
		if (undecidedClassifications.isEmpty()) {
			return List.of();
		}

		var probeCommit = UnresolvedCommitDescriptorUtils.resolveExact(
				new UnresolvedCommitDescriptor(branchName, probeTimestamp), context.getProjectStorageSystem());
		var existingTests = testsExistingAt(probeCommit,
				CollectionUtils.mapToSet(undecidedClassifications, PendingClassification::test));

		List<PendingClassification> postponed = new ArrayList<>();
		for (var classification : undecidedClassifications) {
			if (existingTests.contains(classification.test())) {
				putMostSignificant(changeStatusByTest, classification.test(), classification.statusIfTestExists());
			} else if (classification.hasLaterProbe()) {
				postponed.add(classification.withLaterProbe());
			} else {
				// the test existed at none of its probes
				putMostSignificant(changeStatusByTest, classification.test(), ETestChangeStatus.NEW);
			}
		}
		return postponed;
	}

	private static void putMostSignificant(Map<UniformPath, ETestChangeStatus> changeStatusByTest, UniformPath test,
										   ETestChangeStatus changeStatus) {
		// A test can have several classifications, from the baseline, from issue commits and from
		// each issue's changed methods. Merging keeps the most significant status rather than the
		// last one written.
		changeStatusByTest.merge(test, changeStatus, ETestChangeStatus::mostSignificant);
	}

	/**
	 * Creates the existence probes in ascending order of timestamp. For each issue commit up to the known change, and
	 * for the known change itself, a test existing right before the commit is changed, while a test that first exists
	 * at the commit is new.
	 */
	private static List<ExistenceProbe> existenceProbes(long knownChangeTimestamp, List<Long> issueCommitTimestamps) {
		// The known change is appended even if it is not a reachable issue commit, so every
		// classification has at least one probe. A duplicate of a commit timestamp collapses in
		// the TreeMap.
		var issueChanges = Stream.concat(
				issueCommitTimestamps.stream().filter(timestamp -> timestamp <= knownChangeTimestamp),
				Stream.of(knownChangeTimestamp));
		NavigableMap<Long, ETestChangeStatus> statusByTimestamp = new TreeMap<>();
		issueChanges.forEach(issueChange -> {
			// putIfAbsent keeps a NEW already stored at this timestamp. With commits at 100 and
			// 101, the probe at 100 stays NEW instead of being overwritten by CHANGED for the
			// moment before 101.
			statusByTimestamp.putIfAbsent(issueChange - 1, ETestChangeStatus.CHANGED);
			// put overwrites a CHANGED left at this timestamp by an earlier commit, so the commit
			// timestamp itself always decides NEW. Example: known change 105 with commits 100 and
			// 105 gives probes 99 CHANGED, 100 NEW, 104 CHANGED, 105 NEW.
			statusByTimestamp.put(issueChange, ETestChangeStatus.NEW);
		});
		return statusByTimestamp.entrySet().stream()
				.map(timestampAndStatus -> new ExistenceProbe(timestampAndStatus.getKey(), timestampAndStatus.getValue()))
				.toList();
	}

	private static PendingClassification classificationAgainst(UniformPath test, long comparisonTimestamp) {
		return new PendingClassification(test, List.of(new ExistenceProbe(comparisonTimestamp, ETestChangeStatus.CHANGED)), 0);
	}

	private Set<UniformPath> testsExistingAt(CommitDescriptor commit, Set<UniformPath> tests) throws StorageException, InterruptedException {
		var testImplementations = context.openProjectIndex(TestImplementationIndex.class,
				HistoryAccessOption.readCommit(commit));
		try {
			return parallelTaskExecutor.computeInParallelBatches(List.copyOf(tests),
					testPathBatch -> testImplementations.getContainedTestUniformPaths(testPathBatch),
					Collectors.flatMapping(Collection::stream, Collectors.toSet()));
		} catch (ExecutionException e) {
			throw new StorageException("Failed to read the test implementations from before the change.", e);
		}
	}

	private record ExistenceProbe(long timestamp, ETestChangeStatus statusIfTestExists) {
	}

	/**
	 * Immutable cursor over a probe list. Advancing creates a new instance that shares the same
	 * list.
	 */
	private record PendingClassification(UniformPath test, List<ExistenceProbe> probes, int probeIndex) {

		private long probeTimestamp() {
			return probes.get(probeIndex).timestamp();
		}

		private ETestChangeStatus statusIfTestExists() {
			return probes.get(probeIndex).statusIfTestExists();
		}

		private boolean hasLaterProbe() {
			// True while probes remain after the current index. probeIndex starts at 0 and only
			// grows through withLaterProbe.
			return probeIndex + 1 < probes.size();
		}

		private PendingClassification withLaterProbe() {
			return new PendingClassification(test, probes, probeIndex + 1);
		}
	}

}
