package com.melnevo.service.metrics.treemap.builder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.RelatedIssuesTreeMapNode;
import com.melnevo.service.metrics.treemap.TreemapSummaryQueryOptions;
import com.melnevo.wia.MelnevoIssueId;

/**
 * Builds a metric treemap whose file nodes know the issues referencing them, optionally leaving out the files no issue
 * references. The summary metric is summed over all files and over the referenced ones.
 */
public class RelatedIssuesMetricTreemapBuilder extends MetricTreemapBuilderBase<RelatedIssuesTreeMapNode>
		implements IRelatedIssuesMetricTreemapBuilder {

	/** The issues referencing each file. */
	private final SetMap<UniformPath, MelnevoIssueId> issuesByPath;

	/** Whether files that no issue references are left out. */
	private final boolean excludeNonReferencedFiles;

	/** The index of the summary metric. */
	private final int summaryMetricIndex;

	/** The summary metric over all files. */
	private double metricOverAll;

	/** The summary metric over the files that issues reference. */
	private double metricOverIssueReferenced;

	/** Constructor. */
	public RelatedIssuesMetricTreemapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, MetricTreemapBuilderParameters parameters,
			SetMap<UniformPath, MelnevoIssueId> issuesByPath, boolean excludeNonReferencedFiles,
			TreemapSummaryQueryOptions summaryOptions) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, parameters);
		this.issuesByPath = issuesByPath;
		this.excludeNonReferencedFiles = excludeNonReferencedFiles;
		if (summaryOptions.summaryMetricIndex < 0) {
			this.summaryMetricIndex = areaMetricIndex;
		} else {
			this.summaryMetricIndex = summaryOptions.summaryMetricIndex;
		}
	}

	/** Returns the issues referencing the file. */
	private Set<MelnevoIssueId> getIssues(String uniformPath) {
		return new HashSet<>(issuesByPath.getCollectionOrEmpty(UniformPathCompatibilityUtil.convert(uniformPath)));
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) {
		metricOverAll = 0;
		metricOverIssueReferenced = 0;
		for (MetricDirectoryEntry entry : entries) {
			double value = entry.getDoubleValue(summaryMetricIndex);
			metricOverAll += value;
			if (!getIssues(entry.getUniformPath()).isEmpty()) {
				metricOverIssueReferenced += value;
			}
		}
		if (excludeNonReferencedFiles) {
			entries.removeIf(entry -> getIssues(entry.getUniformPath()).isEmpty());
		}
	}

	@Override
	protected RelatedIssuesTreeMapNode createNode(MetricDirectoryEntry entry) {
		return new RelatedIssuesTreeMapNode(entry.getUniformPath(), getIssues(entry.getUniformPath()),
				entry.getDoubleValue(areaMetricIndex), String.valueOf(getColorMetricValue(entry)),
				determineColor(entry));
	}

	@Override
	protected RelatedIssuesTreeMapNode createInnerNode(String uniformPath) {
		return new RelatedIssuesTreeMapNode(uniformPath, new HashSet<>(), 0, StringUtils.EMPTY_STRING, null);
	}

	@Override
	public @Nullable RelatedIssuesTreeMapNode buildTreemap(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		return buildTreeMap(uniformPath);
	}

	@Override
	public double getMetricOverAll() {
		return metricOverAll;
	}

	@Override
	public double getMetricOverIssueReferenced() {
		return metricOverIssueReferenced;
	}
}
