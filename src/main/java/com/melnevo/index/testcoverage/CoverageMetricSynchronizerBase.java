package com.melnevo.index.testcoverage;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.testgap.TestGapEnablementChecker;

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
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the steps that compute a coverage metric (the coverable and the covered amount per file) for groups
 * of coverage partitions and store it in the metrics index. Files whose coverage or content changed are updated;
 * files that are test code (if excluded), lie in a code scope without the metric or no longer exist get no entries.
 */
public abstract class CoverageMetricSynchronizerBase extends ChangeProcessorAnalysisStep {

	/** The covered metric partition of each group. */
	@StepParameter("coverage-partition-group")
	private List<String> coveredPartitions;

	/** The coverable metric partition of each group. */
	@StepParameter("coverable-partition")
	private List<String> coverablePartitions;

	/** The pattern of the coverage partitions of each group. */
	@StepParameter("coverage-partition-pattern")
	private List<String> partitionPatterns;

	/** Whether test code is excluded from the metric. */
	@StepParameter("exclude-test-code")
	private boolean excludeTestCode;

	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta lineCoverageDelta;

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/** The line coverage. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected LineCoverageIndex lineCoverageIndex;

	/** The content of the files. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	protected TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExtendedResourceTypeIndex extendedResourceTypeIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws Exception {
		List<String> paths = new ArrayList<>(getUniformPathsToUpdate());
		if (paths.isEmpty()) {
			return;
		}
		for (CoveragePartitionGroup group : getPartitionGroups()) {
			metricsIndex.removeEntries(paths, group.getCoverablePartition(), group.getCoveredPartition());
			updateCoverageMetrics(group, paths);
		}
	}

	/** Returns the partition groups; without configured groups one group of all partitions. */
	private List<CoveragePartitionGroup> getPartitionGroups() {
		List<CoveragePartitionGroup> groups = new ArrayList<>();
		if (coveredPartitions == null || coveredPartitions.isEmpty()) {
			groups.add(new CoveragePartitionGroup(".*", getDefaultCoveredPartitionName(),
					getDefaultCoverablePartitionName()));
			return groups;
		}
		for (int i = 0; i < coveredPartitions.size(); i++) {
			groups.add(new CoveragePartitionGroup(partitionPatterns.get(i), coveredPartitions.get(i),
					coverablePartitions.get(i)));
		}
		return groups;
	}

	/** Returns the files whose metrics are updated: those whose coverage or content changed. */
	protected Set<String> getUniformPathsToUpdate() {
		Set<String> paths = new HashSet<>(PartitionIndexBase.getUniformPaths(lineCoverageDelta.getAllKeysAsStrings()));
		paths.addAll(contentDelta.getAllKeysAsStrings());
		return paths;
	}

	/**
	 * Returns the files that count for the metric: existing files in code scopes with the metric enabled, and no test
	 * code if test code is excluded.
	 */
	protected List<String> loadPathsIncludedInCoverage(List<String> uniformPaths) throws StorageException {
		List<String> existing = new ArrayList<>(contentIndex.getAllUniformPaths());
		existing.retainAll(new HashSet<>(uniformPaths));
		// the code scope comes from the file itself: the code scopes mapping is written from the metrics (a cycle)
		List<TokenElementInfo> elements = contentIndex.getTokenElements(existing);
		CodeScopeAware<Boolean> enablement = getCodeScopeAwareCoverageEnablement();
		List<Boolean> testCode = extendedResourceTypeIndex.isTestCode(existing);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < existing.size(); i++) {
			if ((!excludeTestCode || !Boolean.TRUE.equals(testCode.get(i))) && TestGapEnablementChecker.isEnabled(
					enablement, CodeScopeDetail.getCodeScopeNameFromTokenElement(elements.get(i)))) {
				result.add(existing.get(i));
			}
		}
		return result;
	}

	/** Returns the line coverage of the files, merged over the partitions of the group. */
	protected Map<String, LineCoverageInfo> loadMergedLineCoverage(CoveragePartitionGroup group,
			List<String> uniformPaths) throws StorageException {
		Map<String, LineCoverageInfo> result = new HashMap<>();
		List<String> partitions = group.filterPartitions(lineCoverageIndex.getPartitions());
		for (Map<String, LineCoverageInfo> coverageByPath : lineCoverageIndex.getCoverageInfos(partitions, uniformPaths)
				.values()) {
			coverageByPath.forEach((path, coverage) -> result.merge(path, coverage, LineCoverageInfo::mergeInfos));
		}
		return result;
	}

	/** Stores the coverable and covered amounts of the files in the metric partitions of the group. */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData,
			CoveragePartitionGroup partitionGroup) throws StorageException {
		metricsIndex.setMetricValues(coverableData, partitionGroup.getCoverablePartition());
		metricsIndex.setMetricValues(coveredData, partitionGroup.getCoveredPartition());
	}

	/** Computes and stores the metric of the files for the partition group. */
	protected abstract void updateCoverageMetrics(CoveragePartitionGroup partitionGroup,
			List<String> uniformPathsToUpdate) throws StorageException;

	/** Returns the coverable metric partition used without configured groups. */
	protected abstract String getDefaultCoverablePartitionName();

	/** Returns the covered metric partition used without configured groups. */
	protected abstract String getDefaultCoveredPartitionName();

	/** Returns per code scope whether the metric is enabled. */
	protected abstract CodeScopeAware<Boolean> getCodeScopeAwareCoverageEnablement();
}
