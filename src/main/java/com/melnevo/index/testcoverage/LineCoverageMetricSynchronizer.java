/*
 * Turns merged line coverage into two numbers per file for a coverage partition group: how many
 * lines are coverable and how many are covered. updateCoverageMetrics fills both lists in the same
 * path order and hands them to storeData together. The overrides below give the base class the
 * enablement flag and the default partition names.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Computes the line coverage metric: the coverable and the (fully or partially) covered lines per file. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Whether the metric is enabled, per code scope. */
	@StepParameter("enable-line-coverage")
	private CodeScopeAware<Boolean> enableLineCoverage;

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup, List<String> uniformPathsToUpdate)
			throws StorageException {
		List<String> includedPaths = loadPathsIncludedInCoverage(uniformPathsToUpdate);
		Map<String, LineCoverageInfo> coverageByPath = loadMergedLineCoverage(partitionGroup, includedPaths);
		PairList<String, Double> coverable = new PairList<>();
		PairList<String, Double> covered = new PairList<>();
		for (String path : includedPaths) {
			LineCoverageInfo coverage = coverageByPath.get(path);
			// Paths without merged coverage are skipped in both lists, so they get no value at all
			// rather than 0 of 0, and the two lists stay aligned pair by pair.
			if (coverage != null) {
				// Sizes are widened to double because the metric lists hold Double values; for
				// example, 40 coverable and 25 covered lines are stored as 40.0 and 25.0.
				coverable.add(path, (double) coverage.getAllCoverableLines().size());
				covered.add(path, (double) coverage.getCoveredLines().size());
			}
		}
		storeData(coverable, covered, partitionGroup);
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		return "test-coverable-lines";
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return "test-covered-lines";
	}

	@Override
	protected CodeScopeAware<Boolean> getCodeScopeAwareCoverageEnablement() {
		return enableLineCoverage;
	}
}
