package com.melnevo.index.testgap;

import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.runtime.impl.scheduling.CommitDescriptorMerger;
import org.solmerio.engine.index.core.trigger.MergeCommitAnalysisStepBase;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testimpact.TestDeltaCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Merges the test information of a commit with semantically equivalent successors. For every method M in a commit C,
 * we can transfer the test of M in C to all semantically equivalent successors of C (i.e., successors that contain the
 * method in exactly the same state). During these merges, we also evaluate, whether methods were newly covered by
 * merged tests and store that information in the corresponding coverage index.
 * <p>
 * The actual copying of the test information is done by updating the timestamp in the LastTestedIndex, to avoid storage
 * overwhead and instead only compute the test information on demand.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestGapInfoMerger extends MergeCommitAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final TestInfoProcessorParameters parameters = new TestInfoProcessorParameters();

	@Override
	protected void processMergeCommit() throws Exception {
		// The feature toggle disables the whole step, including newly covered method tracking.
		if (EFeatureToggle.DISABLE_COVERAGE_MERGING.isEnabled()) {
			return;
		}

		// We have to merge if ANY parent partition exists.
		if (!parameters.anyParentPartitionExists()) {
			return;
		}

		ParentedCommitDescriptor schedulingCommit = getParentedSchedulingCommit();
		List<CommitDescriptor> parentCommits = schedulingCommit.getParentCommits();
		List<String> branches = CollectionUtils.mapDistinct(parentCommits, CommitDescriptor::getBranchName);
		Map<String, Long> parentCommitTimestampsPerBranch = getParentCommitTimestampsPerBranch(parentCommits);

		Set<UniformPath> uniformPathsToMerge = getUniformPathsToMerge(schedulingCommit.getCommit(), parameters);

		MergedTestInfos mergedTestInfos = mergeTestInfosInBatches(uniformPathsToMerge, schedulingCommit.getCommit(), branches,
				parentCommitTimestampsPerBranch);

		// An empty origin map is not written, so commits without transfers leave the merged-info
		// index untouched; newly covered methods are stored regardless, even when empty.
		if (!mergedTestInfos.testOriginsByMethodKey.isEmpty()) {
			parameters.getMergedTestInfoIndex().setTestOriginsForCommit(schedulingCommit.getCommit(),
					mergedTestInfos.testOriginsByMethodKey);
		}
		storeNewlyCoveredMethods(schedulingCommit.getCommit(), parameters.getNewlyCoveredMethodsIndex(),
				mergedTestInfos.newlyCoveredMethodsByPartition);
	}

	private MergedTestInfos mergeTestInfosInBatches(Set<UniformPath> uniformPaths, CommitDescriptor schedulingCommit,
			List<String> branches, Map<String, Long> parentCommitTimestampsPerBranch) throws Exception {
		Map<String, CommitDescriptor> testOriginsByMethodKey = new HashMap<>();
		Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = new HashMap<>();
		// Files are processed in batches of 500 so that method infos and predecessor test infos of
		// only one batch are held in memory at a time; the result maps are shared and filled
		// across all batches.
		for (List<UniformPath> uniformPathBatch : Iterables.partition(uniformPaths, 500)) {
			mergeTestInfosOfFiles(uniformPathBatch, schedulingCommit, branches, parentCommitTimestampsPerBranch,
					testOriginsByMethodKey, newlyCoveredMethodsByPartition);
		}
		return new MergedTestInfos(testOriginsByMethodKey, newlyCoveredMethodsByPartition);
	}

	private void mergeTestInfosOfFiles(List<UniformPath> uniformPaths, CommitDescriptor schedulingCommit,
			List<String> branches, Map<String, Long> parentCommitTimestampsPerBranch,
			Map<String, CommitDescriptor> testOriginsByMethodKey,
			Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition) throws Exception {

		List<AssociatedMethodInfo> methodInfos = parameters.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPaths);

		// Branch order matters: the index i of a branch in this list selects the i-th old
		// last-tested index and the i-th semantically equivalent predecessor, so both lists must
		// follow the parent commit order.
		Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch = getTestInfosOfPredecessors(
				parameters.getOldLastTestedIndexes(), methodInfos, branches, schedulingCommit,
				this::executeInParallelBatches);
		List<AssociatedMethodTestInfo> updatedTestInfos = transferCoverageAlongSemanticallyEquivalentEdges(
				schedulingCommit, branches, testInfosPerBranch, methodInfos, parameters.getMergedTestInfoIndex(),
				parentCommitTimestampsPerBranch, testOriginsByMethodKey);
		storeUpdatedTestInfos(parameters.getNewLastTestedIndex(), updatedTestInfos);
		collectNewlyCoveredMethods(schedulingCommit, parameters.getExtendedResourceTypeIndex(), updatedTestInfos,
				parameters.getMethodInfoIndex(), parameters.getCodeScopesMappingIndex(),
				parameters.getTgaEnablementPerCodeScope(), newlyCoveredMethodsByPartition);
	}

	private static Map<String, Long> getParentCommitTimestampsPerBranch(List<CommitDescriptor> parentCommits) {
		// Collectors.toMap throws IllegalStateException if two parent commits share a branch name;
		// the branch list is derived from the same parents and assumes one parent per branch.
		return parentCommits.stream()
				.collect(Collectors.toMap(CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp));
	}

	private static List<AssociatedMethodTestInfo> transferCoverageAlongSemanticallyEquivalentEdges(
			CommitDescriptor schedulingCommit, List<String> branches,
			Map<String, List<AssociatedMethodTestInfo>> testInfosPerBranch, List<AssociatedMethodInfo> methodInfos,
			MergedTestInfoIndex mergedTestInfoIndex,
			Map<String, Long> parentCommitTimestampsPerBranch, Map<String, CommitDescriptor> testOriginsByMethodKey)
			throws StorageException {
		List<AssociatedMethodTestInfo> allTestInfos = new ArrayList<>();
		for (List<AssociatedMethodTestInfo> testInfos : testInfosPerBranch.values()) {
			allTestInfos.addAll(testInfos);
		}

		for (int branchIndex = 0; branchIndex < branches.size(); branchIndex++) {
			String branch = branches.get(branchIndex);
			// Only branches the scheduling commit is not on need transferring; test infos of its
			// own branch are already part of allTestInfos.
			if (!schedulingCommit.isOnBranch(branch)) {
				// testInfosPerBranch holds an entry for every branch, so this get never returns
				// null here.
				Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation = getLatestTestInfoByLocation(
						testInfosPerBranch.get(branch));
				Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = getTestOriginCommitToMethodInfoMap(
						branchIndex, methodInfos, mergedTestInfoIndex, parentCommitTimestampsPerBranch.get(branch),
						latestTestInfoByLocation);
				allTestInfos.addAll(createNewTestInfosFromBranch(schedulingCommit, testOriginCommitToMethodInfo,
						latestTestInfoByLocation, testOriginsByMethodKey));
			}
		}
		return allTestInfos;
	}

	@NonNull
	private static Map<MethodLocation, AssociatedMethodTestInfo> getLatestTestInfoByLocation(
			List<AssociatedMethodTestInfo> testInfos) {
		Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation = new HashMap<>();
		for (AssociatedMethodTestInfo info : testInfos) {
			// When several test infos share a location, the larger by natural ordering wins, which
			// keeps the most recent one and avoids reducing coverage.
			latestTestInfoByLocation.merge(info.getLocation(), info,
					(existing, incoming) -> ObjectUtils.max(existing, incoming));
		}
		return latestTestInfoByLocation;
	}

	private static Map<CommitDescriptor, List<AssociatedMethodInfo>> getTestOriginCommitToMethodInfoMap(
			int branchIndex, List<AssociatedMethodInfo> methodInfos,
			MergedTestInfoIndex mergedTestInfoIndex,
			long parentCommitTimestamp, Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation)
			throws StorageException {
		// A predecessor can be serveral direct semantically equivalent predecessors of the current methods
		// with different semantically equivalent predecessors and thus have several different test origin commits.
		// Currently, however, we do not support storing several origins for a single methodInfo
		// we therefore currently ALWAYS take the most recent predecessor, to avoid reducing coverage.
		Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo = new HashMap<>();
		// Methods are grouped by the commit of their latest test info so the merged-origin mapping
		// is read once per commit instead of once per method.
		Map<CommitDescriptor, List<AssociatedMethodInfo>> relevantMethodInfos = methodInfos.stream()
				.filter(MethodInfo::hadARealChangeSinceItsPredecessor)
				.filter(methodInfo -> latestTestInfoByLocation.containsKey(methodInfo.getLocation()))
				.collect(Collectors.groupingBy(
						methodInfo -> latestTestInfoByLocation.get(methodInfo.getLocation()).getCommit()));
		for (var associatedMethodInfosByLatestTestInfoCommit : relevantMethodInfos.entrySet()) {
			Map<String, CommitDescriptor> currentMethodKeyToOriginCommitLookup = mergedTestInfoIndex
					.getMethodKeyToTestOriginCommitMapping(associatedMethodInfosByLatestTestInfoCommit.getKey());

			for (AssociatedMethodInfo methodInfo : associatedMethodInfosByLatestTestInfoCommit.getValue()) {
				AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
				Optional<CommitDescriptor> optionalTestOriginCommit = retrieveTestOriginCommitOnBranch(branchIndex,
						latestTestInfo, methodInfo, parentCommitTimestamp,
						currentMethodKeyToOriginCommitLookup);
				if (optionalTestOriginCommit.isEmpty()) {
					continue;
				}
				CommitDescriptor testOriginCommit = optionalTestOriginCommit.get();
				// A method may end up listed under only one origin commit per branch, since each
				// method is visited once in this loop.
				testOriginCommitToMethodInfo.computeIfAbsent(testOriginCommit, x -> new ArrayList<>());
				testOriginCommitToMethodInfo.get(testOriginCommit).add(methodInfo);
			}
		}

		return testOriginCommitToMethodInfo;
	}

	private static List<AssociatedMethodTestInfo> createNewTestInfosFromBranch(
			CommitDescriptor schedulingCommit,
			Map<CommitDescriptor, List<AssociatedMethodInfo>> testOriginCommitToMethodInfo,
			Map<MethodLocation, AssociatedMethodTestInfo> latestTestInfoByLocation,
			Map<String, CommitDescriptor> testOriginsByMethodKey) {
		List<AssociatedMethodTestInfo> updatedTestInfos = new ArrayList<>();
		for (CommitDescriptor testOriginCommit : testOriginCommitToMethodInfo.keySet()) {
			List<AssociatedMethodInfo> methodInfosForTestOriginCommit = testOriginCommitToMethodInfo
					.get(testOriginCommit);
			for (AssociatedMethodInfo methodInfo : methodInfosForTestOriginCommit) {
				AssociatedMethodTestInfo latestTestInfo = latestTestInfoByLocation.get(methodInfo.getLocation());
				// The copied test info is re-targeted to the scheduling commit; the origin
				// recorded below keeps pointing at where the test actually ran. If several
				// branches yield an origin for the same method key, the branch processed last
				// overwrites it.
				updatedTestInfos.add(latestTestInfo.withAssociatedMethodAndCommit(methodInfo, schedulingCommit));
				testOriginsByMethodKey.put(methodInfo.getKey(), testOriginCommit);
			}
		}
		return updatedTestInfos;
	}

	private static Set<UniformPath> getUniformPathsToMerge(CommitDescriptor schedulingCommit,
			TestInfoProcessorParameters parameters) throws StorageException, CommitResolutionException {
		// All unmodified methods in a changed file need to get their merged test information updated since their previous
		// coverage may not have been inherited from all relevant semantically equivalent predecessors. Hence we need to
		// load all method infos and check if they have changed.
		Set<UniformPath> uniformPathsToLoadMethodInfosFrom = CollectionUtils.unionSet(
				parameters.getMethodInfoDelta().getAddedOrChangedKeys(),
				parameters.getMethodInfoDelta().getDeletedKeys());
		// Commits not yet merged may have recorded newly executed methods; their files are added
		// so those tests reach this commit too.
		List<CommitDescriptor> commitsToBeMerged = TestDeltaCalculator.getUnmergedCommits(schedulingCommit,
				parameters.getCommitDescriptorIndex());
		// If new methods added to the treemap since last merge, we have to transfer tests of that method to all descendants.
		Set<UniformPath> filesWithNewlyCoveredMethods = parameters.getNewlyCoveredMethodsIndex()
				.getUniformPathsWithNewlyCoveredMethodsInCommits(commitsToBeMerged, NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);
		// The union set is mutable here; deleted paths are included so their predecessors'
		// information is reconsidered as well.
		uniformPathsToLoadMethodInfosFrom.addAll(filesWithNewlyCoveredMethods);
		return uniformPathsToLoadMethodInfosFrom;
	}

	private static Map<String, List<AssociatedMethodTestInfo>> getTestInfosOfPredecessors(
			List<MethodLastTestedIndex> oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods,
			List<String> branches, CommitDescriptor schedulingCommit, ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor)
			throws StorageException, ExecutionException {
		Map<String, List<AssociatedMethodTestInfo>> timestampsForMethodKeys = new HashMap<>();
		// oldMethodLastTestedIndexes.get(i) assumes one old index per distinct branch in the same
		// order; two parents on one branch would shift this pairing.
		for (int i = 0; i < branches.size(); i++) {
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods,
					branches.get(i), schedulingCommit);
			List<AssociatedMethodTestInfo> predecessorTimestampsAndUpdateKey = getPredecessorTimestampsAndUpdateKey(
					predecessorsToMethodsMap, oldMethodLastTestedIndexes.get(i), executeInParallelBatchesExecutor);
			timestampsForMethodKeys.put(branches.get(i), predecessorTimestampsAndUpdateKey);
		}
		return timestampsForMethodKeys;
	}

	private static List<AssociatedMethodTestInfo> getPredecessorTimestampsAndUpdateKey(
			Map<MethodLocation, AssociatedMethodInfo> predecessorsToMethodsMap,
			MethodLastTestedIndex oldMethodLastTestedIndex,
			ExecuteInParallelBatchesFunction executeInParallelBatchesExecutor) throws StorageException, ExecutionException {
		// The list is synchronized because the batch consumer below may run on several threads and
		// append concurrently; the resulting order is therefore not deterministic.
		List<AssociatedMethodTestInfo> timestampsForMethodKeys = Collections.synchronizedList(new ArrayList<>());
		// Locations are looked up in batches of 100; each returned timestamp is re-associated with
		// the current method so that later steps work with the method in the scheduling commit
		// rather than its predecessor.
		executeInParallelBatchesExecutor.executeParallelBatches(new ArrayList<>(predecessorsToMethodsMap.keySet()), methodLocations -> {
			for (AssociatedMethodTestInfo timestamp : oldMethodLastTestedIndex
					.getTimestampsForMethodKeys(methodLocations)) {
				AssociatedMethodInfo method = predecessorsToMethodsMap.get(timestamp.getLocation());
				AssociatedMethodTestInfo updatedMethodTimestamp = timestamp.withAssociatedMethod(method);
				timestampsForMethodKeys.add(updatedMethodTimestamp);
			}
		}, 100);

		return timestampsForMethodKeys;
	}

	/** Maps the locations of the predecessors on the given branch to their {@link AssociatedMethodInfo}s. */
	private static Map<MethodLocation, AssociatedMethodInfo> getPredecessorsOnBranch(List<AssociatedMethodInfo> methods,
			String branch, CommitDescriptor schedulingCommit) {
		Map<MethodLocation, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);

			// Falls back to the method's own key when there is no predecessor on this branch or
			// the method info was not updated in the scheduling commit, so such methods are still
			// looked up, just at their current location.
			if (predecessorInBranch == null || !method.getLastInfoUpdateCommit().equals(schedulingCommit)) {
				// We currently have no consistent way of transferring test information over edges when the method has slightly
				// different support declarations between commits. That is because the index's do not store the support region
				// for each MethodInfo. And transferring over multiple edges can lead to even more unclear support regions.
				// But the method would not change any test information anyway, since the previous test information has already
				// been merged along the unmodified method in its last generation.
				predecessors.put(MethodLocation.fromIndexKey(method.getKey()), method);
				continue;
			}

			// The predecessor's key on this branch is used as lookup location, while the value
			// stays the current method, so test info of the predecessor can be mapped onto it.
			predecessors.put(MethodLocation.fromIndexKey(predecessorInBranch.getSecond()), method);
		}
		return predecessors;
	}

	private static void storeUpdatedTestInfos(MethodLastTestedIndex newMethodLastTestedIndex,
			List<AssociatedMethodTestInfo> updatedTestInfos) throws StorageException {
		// If one method has multiple predecessors with test information, we might get multiple test infos for the same
		// method and partition, with different commit times
		// Wer always have to keep the latest commit time so we do not issue multiple requests to the same last tested
		// index entry with overwriting ones.
		Map<MethodLastTestedIndex.AccessKey, CommitDescriptor> maxima = updatedTestInfos.stream().collect(
				Collectors.toMap(info -> new MethodLastTestedIndex.AccessKey(info.getPartition(), info.getUniformPath(), info.getAssociatedRegion()),
						AssociatedMethodTestInfo::getCommit,
						(first, second) -> ComparableUtils.max(first, second)));
		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> lastTestedTimestamps = new PairList<>(maxima);
		newMethodLastTestedIndex.setLastMergedTimestamps(lastTestedTimestamps);
	}

	private static void collectNewlyCoveredMethods(CommitDescriptor schedulingCommit,
			ExtendedResourceTypeIndex extendedResourceTypeIndex, List<AssociatedMethodTestInfo> updatedTestInfos,
			MethodInfoIndex methodInfoIndex, CodeScopesMappingIndex codeScopeMappingIndex,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope,
			Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition) throws StorageException {
		// Remember methods that are newly covered by test information (i.e., test info timestamp > method info last change timestamp).
		// We record all methods that have at least one associated test info
		PairList<UniformPath, OffsetBasedRegion> uniformPathsAndRegions = new PairList<>(updatedTestInfos.size());
		for (AssociatedMethodTestInfo testInfo : updatedTestInfos) {
			uniformPathsAndRegions.add(testInfo.getUniformPath(), testInfo.getAssociatedRegion());
		}
		// Method infos are loaded in one bulk lookup for all updated test infos instead of one
		// query per method.
		Map<MethodLocation, MethodInfo> result = methodInfoIndex.getMethodInfoMapForExactPaths(uniformPathsAndRegions);
		List<UniformPath> uniformPaths = updatedTestInfos.stream().map(AssociatedMethodTestInfo::getUniformPath)
				.distinct().toList();
		Set<UniformPath> testCodePaths = extendedResourceTypeIndex.getTestCodePaths(uniformPaths);
		TestGapEnablementChecker tgaEnablementChecker = new TestGapEnablementChecker(uniformPaths, codeScopeMappingIndex,
				tgaEnablementPerCodeScope);

		for (AssociatedMethodTestInfo testInfo : updatedTestInfos) {
			MethodLocation methodLocation = testInfo.getLocation();
			MethodInfo methodInfo = result.get(methodLocation);
			// A missing method info is logged and skipped rather than failing the whole merge.
			if (methodInfo == null) {
				// We could store a delta the newly covered information and thus depend on having all method infos of a commit
				// available. In this case we would still have to support the case that some method infos might be missing
				// because corresponding AnalyzedResource could not be load and thus have to log an error here.
				LOGGER.error("Could not find method info for region " + methodLocation + " at " + schedulingCommit);
				continue;
			}

			// Newly covered means the test ran after the method's last change; e.g. test at 500
			// and change at 400 counts, while equal timestamps do not.
			if (testInfo.getTimestamp() > methodInfo.getLastChangedTimestamp()
					&& methodInfo.isRelevantForTgaTreemap(testCodePaths.contains(methodLocation.getUniformPath()),
					tgaEnablementChecker.isTgaEnabled(methodLocation.getUniformPath())))
				{


				String partition = testInfo.getPartition();
				// Lists are grouped by partition; putIfAbsent allocates a list each call,
				// computeIfAbsent would not.
				newlyCoveredMethodsByPartition.putIfAbsent(partition, new ArrayList<>());
				newlyCoveredMethodsByPartition.get(partition).add(methodLocation);
			}

		}
	}

	private static void storeNewlyCoveredMethods(CommitDescriptor schedulingCommit,
			NewlyCoveredMethodsIndex newlyCoveredMethodsIndex, Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition)
			throws StorageException {
		// The same set is stored under both types, so every merged newly covered method also
		// counts as executed after its change.
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition, NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(schedulingCommit, newlyCoveredMethodsByPartition, NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
	}

	/**
	 * Computes the test origin commit for the given test information based on the given predecessor. In case there is
	 * no valid test origin or valid test relation within this commit graph, because the test timestamps violates its
	 * valid time interval, this method will return an empty optional.
	 */
	private static Optional<CommitDescriptor> retrieveTestOriginCommitOnBranch(int branchIndex,
			AssociatedMethodTestInfo testInfo, AssociatedMethodInfo methodInfo, long parentCommitTimestamp,
			Map<String, CommitDescriptor> currentMethodKeyToOriginCommitLookup) {
		// We need the last change of the predecessor along the edge used for the merge (to check it the timestamp is large enough)
		// Also, we can only transfer along edges for which the method is semantically equivalent (i.e. go back to last change timestamp)
		Optional<Pair<String, Long>> lastChangeTimestampAndBranchOfPredecessor = getLastChangeTimestampForPredecessorOnBranch(
				branchIndex, methodInfo);
		// Empty means no semantically equivalent edge for this branch, so the method changed along
		// it and nothing may be transferred.
		if (lastChangeTimestampAndBranchOfPredecessor.isEmpty()) {
			return Optional.empty();
		}

		long lastChangeTimestampOfPredecessorOnBranch = lastChangeTimestampAndBranchOfPredecessor.get().getSecond();
		long testTimestamp = testInfo.getTimestamp();
		// A test older than the predecessor's last change tested a different version of the method
		// and must not be carried over.
		if (testTimestamp < lastChangeTimestampOfPredecessorOnBranch) {
			return Optional.empty();
		}

		// Without this check, white box tests might produce invalid TGA URIs pointing to commit that did not
		// actually reference the method but whose commit just happened to lie before the merge commit in the commit graph.
		// We do NOT perform this check on the last generation (i.e. partition) of TIs since the associated methods are
		// always up-to-date in that generation (i.e. all TGAs are valid)
		if (testTimestamp > parentCommitTimestamp && !CommitDescriptorMerger.isInMergeWindow(testTimestamp - parentCommitTimestamp)) {
			return Optional.empty();
		}

		String lastChangeBranch = lastChangeTimestampAndBranchOfPredecessor.get().getFirst();
		Pair<CommitDescriptor, String> predecessorInBranchWithKey = methodInfo.extractPredecessorInBranch(lastChangeBranch);
		if (predecessorInBranchWithKey == null) {
			LOGGER.error("Could not find a predecessor for " + methodInfo + " on branch " + lastChangeBranch + " for commit "
					+ methodInfo.getLastInfoUpdateCommit());
			return Optional.empty();
		}

		String methodKeyOfPredecessorInBranch = predecessorInBranchWithKey.getSecond();

		CommitDescriptor testTargetCommit = testInfo.getCommit();
		// If the predecessor's coverage was itself merged, the original origin is reused so chains
		// of merges keep pointing at the commit where the test ran.
		CommitDescriptor testOriginCommit = currentMethodKeyToOriginCommitLookup.get(methodKeyOfPredecessorInBranch);
		if (testOriginCommit != null) {
			return Optional.of(testOriginCommit);
		}

		// Without a recorded merged origin, the commit of the test info itself is the origin.
		return Optional.of(testTargetCommit);
	}

	/**
	 * Retrieves the branch and the last change timestamp of the semantically equivalent predecessor of the
	 * {@link AssociatedMethodInfo} for the given branch index.
	 */
	private static Optional<Pair<String, Long>> getLastChangeTimestampForPredecessorOnBranch(int branchIndex,
			AssociatedMethodInfo methodInfo) {

		Optional<CommitDescriptor> parentOnSemanticallyEquivalentEdge = methodInfo
				.getSemanticallyEquivalentPredecessorCommitForBranchIndex(branchIndex);

		// The timestamp is the predecessor's last change as seen from that parent commit, paired
		// with the parent's branch for the later predecessor lookup.
		return parentOnSemanticallyEquivalentEdge.map(commit -> new Pair<String, Long>(commit.getBranchName(),
				methodInfo.getLastChangeTimestampForPredecessorCommit(commit)));
	}

	private record MergedTestInfos(Map<String, CommitDescriptor> testOriginsByMethodKey,
								   Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition) {
	}
}
