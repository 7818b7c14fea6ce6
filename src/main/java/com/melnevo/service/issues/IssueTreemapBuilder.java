package com.melnevo.service.issues;

import java.awt.Color;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.metrics.treemap.TreemapSummaryQueryOptions;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.RelatedIssuesMetricTreemapBuilder;
import com.melnevo.wia.MelnevoIssueId;

/**
 * Builds an issue treemap colored by the number of issues referencing each file: files referenced by more issues get
 * a color closer to the base color.
 */
public class IssueTreemapBuilder extends RelatedIssuesMetricTreemapBuilder {

	/** The issues referencing each path. */
	private final SetMap<UniformPath, MelnevoIssueId> issuesByPath;

	/** The paths that issues reference. */
	private final Set<UniformPath> referencedPaths;

	/** Constructor. */
	public IssueTreemapBuilder(@Nullable Pattern includePattern, @Nullable Pattern excludePattern,
			IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, @Nullable Object colorMetricDefaultValue, Color baseColor,
			SetMap<UniformPath, MelnevoIssueId> issuesByPath, Set<UniformPath> referencedPaths,
			boolean excludeNonReferencedFiles, TreemapSummaryQueryOptions summaryOptions) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, -1, colorMetricDefaultValue,
						baseColor),
				issuesByPath, excludeNonReferencedFiles, summaryOptions);
		this.issuesByPath = issuesByPath;
		this.referencedPaths = referencedPaths;
	}

	/** Returns the number of issues referencing the file (0 if it is not among the referenced paths). */
	@Override
	protected Object getColorMetricValue(MetricDirectoryEntry entry) {
		UniformPath path = UniformPathCompatibilityUtil.convert(entry.getUniformPath());
		if (!referencedPaths.contains(path)) {
			return 0;
		}
		return issuesByPath.getCollectionOrEmpty(path).size();
	}
}
