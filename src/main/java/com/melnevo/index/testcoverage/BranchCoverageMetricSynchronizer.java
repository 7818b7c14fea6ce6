/*
 * Counts per file the branches of its conditional statements and how many of them the merged line
 * coverage shows as covered, and stores both counts as metric values. The base class clears the
 * old entries of each partition group and then calls updateCoverageMetrics once per group with the
 * changed paths. This class supplies the default metric partition names and the per-scope
 * enablement parameter.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes the branch coverage metric: the branches of the conditional statements and the branches the line coverage
 * shows as taken, per file with coverage.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class BranchCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Whether the metric is enabled, per code scope. */
	@StepParameter("enable-branch-coverage")
	private CodeScopeAware<Boolean> enableBranchCoverage;

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup, List<String> uniformPathsToUpdate)
			throws StorageException {
		List<String> includedPaths = loadPathsIncludedInCoverage(uniformPathsToUpdate);
		Map<String, LineCoverageInfo> coverageByPath = loadMergedLineCoverage(partitionGroup, includedPaths);
		// The token elements are read by index alongside includedPaths, so elements.get(i) belongs
		// to includedPaths.get(i), and an entry may be null.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(includedPaths);
		PairList<String, Double> coverable = new PairList<>();
		PairList<String, Double> covered = new PairList<>();
		for (int i = 0; i < includedPaths.size(); i++) {
			String path = includedPaths.get(i);
			LineCoverageInfo coverage = coverageByPath.get(path);
			// A file without coverage in this group's partitions, or without content, is skipped;
			// because the base class already removed its entries, it ends up with no branch metric
			// at all.
			if (coverage == null || elements.get(i) == null) {
				continue;
			}
			List<CodeBranch> branches = CoverableBranchAnalyzer.extractBranchInfo(elements.get(i)).getCodeBranches();
			// For files where the C++ filter applies, branches with no coverable line are dropped
			// before counting, so the coverable count does not include branches the coverage
			// report cannot measure.
			if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(path)) {
				branches = BranchCoverageToCoverableLinesAdjuster.filterCoverableBranches(branches, coverage);
			}
			LineCoverageToBranchCoverageConverter converter = new LineCoverageToBranchCoverageConverter(coverage,
					branches);
			// For example, a single if without else yields two branches, so coverable is 2; if the
			// converter finds only the true branch covered, covered is 1.
			coverable.add(path, (double) branches.size());
			covered.add(path, (double) branches.stream().filter(converter::isBranchCovered).count());
		}
		// Both lists are stored even when they are empty.
		storeData(coverable, covered, partitionGroup);
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		return "test-coverable-branches";
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return "test-covered-branches";
	}

	@Override
	protected CodeScopeAware<Boolean> getCodeScopeAwareCoverageEnablement() {
		return enableBranchCoverage;
	}
}
