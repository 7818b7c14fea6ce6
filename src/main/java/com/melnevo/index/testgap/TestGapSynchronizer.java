/*
 * Runs once per processed commit, in two phases. First, last-tested entries of methods that moved
 * unchanged are copied to their new locations. Then each coverage partition is handled only if its
 * recorded last upload is this commit. For those partitions, the methods overlapping covered lines
 * of the changed files are marked as tested at this commit and as executed at its timestamp. The
 * covered methods not tested since their last change are stored as newly covered, and the uploaded
 * partitions are logged in the coverage delta index.
 */
package com.melnevo.index.testgap;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodInfo.MethodPredecessor;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Derives the test information of the methods from the line coverage: a method with a covered line in a coverage
 * partition counts as tested in that partition at the processed commit if it is the partition's upload (a code commit
 * that moves coverage with its file is no test run). Methods that moved without a real change keep the test
 * information of their predecessor. Besides, the executed methods (for cross-annotation), the methods newly covered
 * after their last change and the partitions the commit updated are recorded.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestGapSynchronizer extends ChangeProcessorAnalysisStep {

	/** Whether test gap analysis is enabled, per code scope. */
	@StepParameter("enable-tga")
	private CodeScopeAware<Boolean> enableTga = CodeScopeAware.defaultCodeScopeWithValue(true);

	/**
	 * Its added or changed keys carry the partition and are split into partition and paths by
	 * PartitionIndexBase.splitKeys in execute.
	 */
	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/**
	 * Supplies the paths whose method infos were added or changed, which are checked for moved
	 * methods.
	 */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageIndex lineCoverageIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExtendedResourceTypeIndex extendedResourceTypeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	/**
	 * Read for each partition's last upload and for earlier test infos, and written with the new
	 * and transferred test infos.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex methodLastTestedIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutedMethodIndex executedMethodIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestCoverageDeltaIndex testCoverageDeltaIndex;

	@Override
	public void execute() throws Exception {
		// Runs before the upload check, so moved methods keep their test info even on commits that
		// bring no coverage upload.
		transferTestInfosOfMovedMethods();

		ListMap<String, String> changedPathsByPartition = PartitionIndexBase
				.splitKeys(coverageDelta.getAddedOrChangedKeysAsStrings());
		CommitDescriptor commit = getSchedulingCommit();
		List<String> uploadedPartitions = new ArrayList<>();
		for (String partition : changedPathsByPartition.getKeys()) {
			// A partition with changed coverage keys but an older last upload is skipped. For
			// example, if partition "unit" was last uploaded at C1, processing the code-only
			// commit C2 leaves it out.
			if (methodLastTestedIndex.getPartitionLastUpload(partition).filter(commit::equals).isPresent()) {
				uploadedPartitions.add(partition);
			}
		}
		if (uploadedPartitions.isEmpty()) {
			return;
		}
		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> testInfos = new PairList<>();
		Map<String, Long> executedMethods = new HashMap<>();
		Map<String, List<MethodLocation>> newlyCoveredByPartition = new HashMap<>();
		for (String partition : uploadedPartitions) {
			// Copied into a list because getCoverageInfos answers by index in the same order as
			// paths.
			List<String> paths = new ArrayList<>(changedPathsByPartition.getCollection(partition));
			List<AssociatedMethodInfo> coveredMethods = findCoveredMethods(partition, paths);
			for (AssociatedMethodInfo method : coveredMethods) {
				testInfos.add(new MethodLastTestedIndex.AccessKey(partition, method.getUniformPath(),
						method.getAssociatedRegion()), commit);
				// A method covered in several partitions is put again with the same timestamp, so
				// the map holds one entry per method key.
				executedMethods.put(method.getKey(), commit.getTimestamp());
			}
			List<MethodLocation> newlyCovered = findNewlyCoveredMethods(partition, coveredMethods, commit);
			if (!newlyCovered.isEmpty()) {
				newlyCoveredByPartition.put(partition, newlyCovered);
			}
		}
		// The writes happen only after all uploaded partitions are processed, so each index
		// receives one batch.
		methodLastTestedIndex.setLastMergedTimestamps(testInfos);
		executedMethodIndex.setExecuted(executedMethods);
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(commit, newlyCoveredByPartition,
				NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);
		newlyCoveredMethodsIndex.storeMethodsAsNewlyCovered(commit, newlyCoveredByPartition,
				NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
		testCoverageDeltaIndex.addEntry(commit, uploadedPartitions);
	}

	/**
	 * Returns the methods of the files that have a (fully or partially) covered line in the partition.
	 */
	private List<AssociatedMethodInfo> findCoveredMethods(String partition, List<String> paths)
			throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		List<LineCoverageInfo> coverageInfos = lineCoverageIndex.getCoverageInfos(partition, paths);
		// coverageInfos is aligned with paths by index; a null entry means the partition has no
		// coverage for that file.
		for (int i = 0; i < paths.size(); i++) {
			LineCoverageInfo coverage = coverageInfos.get(i);
			if (coverage == null) {
				continue;
			}
			for (AssociatedMethodInfo method : methodInfoIndex.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
					List.of(UniformPath.parse(paths.get(i))))) {
				LineBasedRegion lines = method.getLineBasedRegion();
				if (coverage.getCoveredLines().containsAny(lines.getStart(), lines.getEnd())) {
					result.add(method);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the covered methods that are relevant for the test gap treemap and were not tested in the partition
	 * since their last change before this commit.
	 */
	private List<MethodLocation> findNewlyCoveredMethods(String partition, List<AssociatedMethodInfo> coveredMethods,
			CommitDescriptor commit) throws StorageException {
		Map<MethodLocation, Long> previousTests = new HashMap<>();
		for (AssociatedMethodTestInfo testInfo : methodLastTestedIndex.getTestInfos(List.of(partition),
				CollectionUtils.map(coveredMethods, AssociatedMethodInfo::getLocation))) {
			// Several test infos may share a location, so the latest timestamp is kept.
			previousTests.merge(testInfo.getLocation(), testInfo.getTimestamp(), Math::max);
		}
		List<UniformPath> paths = CollectionUtils.mapDistinct(coveredMethods, AssociatedMethodInfo::getUniformPath);
		Set<UniformPath> testCodePaths = new HashSet<>();
		// The answers are aligned with paths by index; only an explicit TRUE marks test code, and
		// null counts as not test code.
		List<Boolean> testCode = extendedResourceTypeIndex.isTestCode(CollectionUtils.map(paths, UniformPath::toString));
		for (int i = 0; i < paths.size(); i++) {
			if (Boolean.TRUE.equals(testCode.get(i))) {
				testCodePaths.add(paths.get(i));
			}
		}
		TestGapEnablementChecker enablementChecker = new TestGapEnablementChecker(paths, codeScopesMappingIndex,
				enableTga);
		List<MethodLocation> result = new ArrayList<>();
		for (AssociatedMethodInfo method : coveredMethods) {
			// Long.MIN_VALUE stands for never tested, so the comparison with the last change
			// always holds for such methods.
			long previousTest = previousTests.getOrDefault(method.getLocation(), Long.MIN_VALUE);
			// Take a method last changed at 500. It is newly covered if it was last tested at 400
			// and the commit is at 600. It is not newly covered if it was last tested at 550, or
			// if the commit is at 500, because then the commit itself changed the method.
			if (previousTest < method.getLastChangedTimestamp()
					&& commit.getTimestamp() > method.getLastChangedTimestamp()
					&& method.isRelevantForTgaTreemap(testCodePaths.contains(method.getUniformPath()),
							enablementChecker.isTgaEnabled(method.getUniformPath()))) {
				result.add(method.getLocation());
			}
		}
		return result;
	}

	/**
	 * Methods updated in this commit that are semantically equivalent to their predecessor (in the first parent) but
	 * lie at another location keep the test information of the predecessor.
	 */
	private void transferTestInfosOfMovedMethods() throws StorageException {
		List<UniformPath> changedPaths = CollectionUtils.map(methodInfoDelta.getAddedOrChangedKeysAsStrings(),
				UniformPath::parse);
		Map<MethodLocation, AssociatedMethodInfo> movedMethodsByPredecessor = new HashMap<>();
		for (AssociatedMethodInfo method : methodInfoIndex
				.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(changedPaths)) {
			// Only methods whose info this commit updated and that have a predecessor can have
			// moved here.
			if (!method.getLastInfoUpdateCommit().equals(getSchedulingCommit()) || method.getPredecessors().isEmpty()) {
				continue;
			}
			// Only the first predecessor is taken as the source of the test info.
			MethodPredecessor predecessor = method.getPredecessors().get(0);
			// An equal key means the location did not change, so there is nothing to copy.
			if (predecessor.semanticallyEquivalent() && !predecessor.methodKey().equals(method.getKey())) {
				movedMethodsByPredecessor.put(MethodLocation.fromIndexKey(predecessor.methodKey()), method);
			}
		}
		if (movedMethodsByPredecessor.isEmpty()) {
			return;
		}
		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> transferred = new PairList<>();
		for (AssociatedMethodTestInfo testInfo : methodLastTestedIndex
				.getTimestampsForMethodKeys(new ArrayList<>(movedMethodsByPredecessor.keySet()))) {
			AssociatedMethodInfo method = movedMethodsByPredecessor.get(testInfo.getLocation());
			transferred.add(new MethodLastTestedIndex.AccessKey(testInfo.getPartition(), method.getUniformPath(),
					method.getAssociatedRegion()), testInfo.getCommit());
		}
		// Written as the test commit of the new locations; the predecessor entries are not removed
		// here.
		methodLastTestedIndex.setLastMergedTimestamps(transferred);
	}
}
