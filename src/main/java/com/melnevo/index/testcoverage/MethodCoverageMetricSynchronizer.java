/*
 * Computes, for each file, how many methods it has and how many of them have a covered line. It
 * uses the method regions from the method info index and the merged line coverage of the partition
 * group. Each path is queried on its own against the index, and its methods are counted against
 * that file's covered lines. Both lists are then passed to storeData in matching order.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Computes the method coverage metric: the methods and the methods with a covered line per file. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class MethodCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Whether the metric is enabled, per code scope. */
	@StepParameter("enable-method-coverage")
	private CodeScopeAware<Boolean> enableMethodCoverage;

	/**
	 * The index is only read here: methods are looked up per path and never written.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@Override
	protected void updateCoverageMetrics(CoveragePartitionGroup partitionGroup, List<String> uniformPathsToUpdate)
			throws StorageException {
		List<String> includedPaths = loadPathsIncludedInCoverage(uniformPathsToUpdate);
		Map<String, LineCoverageInfo> coverageByPath = loadMergedLineCoverage(partitionGroup, includedPaths);
		PairList<String, Double> coverable = new PairList<>();
		PairList<String, Double> covered = new PairList<>();
		for (String path : includedPaths) {
			List<AssociatedMethodInfo> methods = methodInfoIndex
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(List.of(UniformPath.parse(path)));
			// Files without methods are left out of both lists entirely, so they produce no 0 of 0
			// entry.
			if (methods.isEmpty()) {
				continue;
			}
			// This is null when the file has no merged coverage. The file is then still recorded,
			// with all its methods counted as coverable and none as covered.
			LineCoverageInfo coverage = coverageByPath.get(path);
			int coveredMethods = 0;
			for (AssociatedMethodInfo method : methods) {
				LineBasedRegion lines = method.getLineBasedRegion();
				if (coverage != null && coverage.getCoveredLines().containsAny(lines.getStart(), lines.getEnd())) {
					coveredMethods++;
				}
			}
			coverable.add(path, (double) methods.size());
			covered.add(path, (double) coveredMethods);
		}
		storeData(coverable, covered, partitionGroup);
	}

	@Override
	protected String getDefaultCoverablePartitionName() {
		return "test-coverable-methods";
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return "test-covered-methods";
	}

	@Override
	protected CodeScopeAware<Boolean> getCodeScopeAwareCoverageEnablement() {
		return enableMethodCoverage;
	}
}
