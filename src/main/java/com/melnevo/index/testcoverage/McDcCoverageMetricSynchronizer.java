/*
 * Computes MC/DC counts per file, one coverable and one covered number each, and hands both lists
 * to the inherited storeData. The inherited set of paths to update is widened with the probe
 * coverage delta. For each included path, probe coverage from all partitions that the partition
 * group keeps is merged into one ProbeCoverageInfo, and its coverable and covered counts are
 * stored. A path without any probe coverage is stored with the coverable count from analyzing its
 * token element and a covered count of 0. A path with neither probe coverage nor a count from the
 * analyzer is left out of both lists.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * This analyzer calculates the MCDC coverage metrics, i.e. the number of coverable and covered MCDC items per file,
 * and stores these counts.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class McDcCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Caps the paths named in the unsafe-merge warning. For example, 53 such paths print as 50
	 * sorted paths followed by "and 3 more".
	 */
	private static final int MAX_LOGGED_PATHS = 50;

	/** See {@link #enableMcDcCoverage}. */
	public static final String ENABLE_MCDC_COVERAGE_PARAMETER_NAME = "enable-mcdc-coverage";

	/** Partition containing coverable MCDC items per file. */
	public static final String COVERABLE_PARTITION = "test-coverable-mcdc";

	/** Partition containing the covered MCDC items per file. */
	public static final String COVERED_PARTITION = "test-covered-mcdc";

	/**
	 * Its added or changed keys are read in getUniformPathsToUpdate, so a file is recomputed when
	 * its probe coverage was added or changed.
	 */
	@DeltaSource(ProbeCoverageIndex.class)
	private KeyDelta probeCoverageDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProbeCoverageIndex probeCoverageIndex;

	/** If true, enables MC/DC coverage integration for the given scopes. */
	@StepParameter(ENABLE_MCDC_COVERAGE_PARAMETER_NAME)
	private CodeScopeAware<Boolean> enableMcDcCoverage;

	@Override
	protected Set<String> getUniformPathsToUpdate() {
		// Takes the union of the inherited paths and the probe delta's keys, so a path found in
		// both sources appears only once.
		return CollectionUtils.unionSet(super.getUniformPathsToUpdate(), probeCoverageDelta
				.getAddedOrChangedKeysAsStrings());
	}

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup, List<String> uniformPathsToUpdate)
			throws StorageException {
		List<String> includedPaths = loadPathsIncludedInCoverage(uniformPathsToUpdate);
		PairList<String, Double> coveredMcDcData = new PairList<>();
		PairList<String, Double> coverableMcDcData = new PairList<>();

		// Coverage is looked up by path, so a path missing from this map falls into the fallback
		// branch below.
		Map<String, ProbeCoverageInfo> coverageInfosByPath = getCoverageInfosByPath(includedPaths, partitionGroup);
		// The token elements are matched to the paths by position, so this list must keep the
		// order of includedPaths. Its entries may be null, and getCoverableCount handles that
		// case.
		List<TokenElementInfo> elementInfos = contentIndex.getTokenElements(includedPaths);
		for (int i = 0; i < includedPaths.size(); i++) {
			String uniformPath = includedPaths.get(i);
			ProbeCoverageInfo coverageInfo = coverageInfosByPath.get(uniformPath);
			TokenElementInfo elementInfo = elementInfos.get(i);

			// No partition held probe coverage for this path.
			if (coverageInfo == null) {
				// No coverage for this file, but if it is coverable, it is stored as coverable with nothing covered.
				getCoverableCount(elementInfo).ifPresent(coverableCount -> {
					coverableMcDcData.add(uniformPath, coverableCount);
					coveredMcDcData.add(uniformPath, 0.0);
				});
			} else {
				// The counts are widened to double because both pair lists hold Double values.
				coverableMcDcData.add(uniformPath, (double) coverageInfo.getCoverableCount());
				coveredMcDcData.add(uniformPath, (double) coverageInfo.getCoveredCount());
			}
		}

		// Both lists carry the same paths in the same order, because each branch adds to both or
		// to neither.
		storeData(coverableMcDcData, coveredMcDcData, partitionGroup);
	}

	/**
	 * Returns empty when the element is null or when the analyzer yields no result. In either case
	 * the caller stores nothing for the path.
	 */
	private static Optional<Double> getCoverableCount(@Nullable TokenElementInfo elementInfo) {
		if (elementInfo == null) {
			// We can only calculate coverable counts for existing elements.
			return Optional.empty();
		}
		return McDcCoverableAnalyzer.analyze(elementInfo).map(t -> (double) t.getCoverableCount());
	}

	private Map<String, ProbeCoverageInfo> getCoverageInfosByPath(List<String> uniformPathsToUpdate,
																  CoveragePartitionGroup partitionGroup) throws StorageException {
		Map<String, ProbeCoverageInfo> coverageInfosByPath = new HashMap<>();
		// Only partitions of the line coverage index that the group keeps are queried. When none
		// remain, an empty map comes back and every path goes to the fallback branch.
		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			return coverageInfosByPath;
		}

		// The result is keyed by partition first, then by uniform path.
		Map<String, Map<String, ProbeCoverageInfo>> partitionsToPathsAndCoverage =
				probeCoverageIndex.getCoverageInfos(partitions, uniformPathsToUpdate);
		Set<String> uniformPathsWithUnsafeMerge = new HashSet<>();
		for (Map<String, ProbeCoverageInfo> coverageInfos : partitionsToPathsAndCoverage.values()) {
			for (String uniformPathToUpdate : uniformPathsToUpdate) {
				ProbeCoverageInfo coverageInfo = coverageInfos.get(uniformPathToUpdate);
				if (coverageInfo == null) {
					continue;
				}
				// The first partition with coverage for a path is merged into a fresh info. Each
				// later partition is merged on top. A false result from mergeWith marks the path,
				// and the set records it only once however many partitions fail.
				if (!coverageInfosByPath
						.computeIfAbsent(uniformPathToUpdate, x -> new ProbeCoverageInfo(true))
						.mergeWith(coverageInfo)) {
					uniformPathsWithUnsafeMerge.add(uniformPathToUpdate);
				}
			}
		}
		logPathsWithUnsafeMerge(uniformPathsWithUnsafeMerge);
		return coverageInfosByPath;
	}

	private static void logPathsWithUnsafeMerge(Set<String> uniformPathsWithUnsafeMerge) {
		if (uniformPathsWithUnsafeMerge.isEmpty()) {
			return;
		}

		// Sorting keeps the listed paths the same from run to run for the same set.
		String pathsForMessage = uniformPathsWithUnsafeMerge.stream().sorted().limit(MAX_LOGGED_PATHS)
				.collect(Collectors.joining(", "));
		if (uniformPathsWithUnsafeMerge.size() > MAX_LOGGED_PATHS) {
			pathsForMessage += " and " + (uniformPathsWithUnsafeMerge.size() - MAX_LOGGED_PATHS) + " more";
		}

		LOGGER.warn("For the following paths more than one partition contained probe coverage (e.g. MC/DC), " +
				"which did not merge trivially. The result might not be accurate: " + pathsForMessage);
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		return COVERABLE_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_PARTITION;
	}

	@Override
	protected CodeScopeAware<Boolean> getCodeScopeAwareCoverageEnablement() {
		return enableMcDcCoverage;
	}

}
