package com.melnevo.service.merge_request.metrics;

import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;
import com.melnevo.service.base.TimeRange;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds a treemap of the changes of one metric below a path between the start and end commits of a time range. Each
 * changed element is a leaf whose area is the larger of its absolute start and end value, whose color shows whether
 * the change improves or worsens the quality and whose text is the signed delta. The treemap is laid out in
 * {@link #DIMENSION}, like the other metric treemaps without a requested size.
 */
public class SingleMetricDeltaTreemapBuilder {

	/** The rectangle the treemap is laid out in. */
	private static final Rectangle DIMENSION = new Rectangle(4000, 3000);

	private final TimeRange range;
	private final IMetricRetrievalStrategy metricRetrievalStrategy;
	private final int metricIndex;
	private final BasicTokenElementIndex startBasicContentIndex;
	private final BasicTokenElementIndex endBasicContentIndex;
	private final boolean colorBlindModeEnabled;
	private final boolean hideRefactoredEntries;
	private final boolean filterUnchangedEntries;
	private final boolean showDeletedEntries;
	private final PartitionUpdateType partitionUpdateType;

	public SingleMetricDeltaTreemapBuilder(SingleMetricDeltaParams params) {
		this.range = params.timeRange();
		this.metricRetrievalStrategy = params.metricRetrievalStrategy();
		this.metricIndex = params.metricIndex();
		this.startBasicContentIndex = params.startBasicContentIndex();
		this.endBasicContentIndex = params.endBasicContentIndex();
		this.colorBlindModeEnabled = params.isColorBlindModeEnabled();
		this.hideRefactoredEntries = params.isHideRefactoredEntries();
		this.filterUnchangedEntries = params.isFilteredUnchangedEntries();
		this.showDeletedEntries = params.isShowDeletedEntries();
		this.partitionUpdateType = params.partitionUpdateType();
	}

	/**
	 * Builds the treemap below the given path.
	 *
	 * @return the laid-out root node, or {@code null} if there is nothing to compare (outdated or not updated
	 * partition) or no element with a non-zero value.
	 */
	public @Nullable SingleMetricDeltaTreemapNode buildTreeMap(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		if (partitionUpdateType == PartitionUpdateType.BRANCH_HEAD_OUTDATED
				|| partitionUpdateType == PartitionUpdateType.NO_UPDATES) {
			return null;
		}

		String rootPath = uniformPath.toString();
		List<MetricDirectoryEntry> startEntries = getEntriesAt(rootPath, range.start());
		if (partitionUpdateType == PartitionUpdateType.BASELINE_INCOMPLETE) {
			startEntries = new ArrayList<>();
		}
		Map<String, NonCodeLinkContent> startPathToContent = MergeRequestSingleMetricDetailsBinarySizeUtils
				.getNonCodeLinkContent(startEntries, startBasicContentIndex);
		List<MetricDirectoryEntry> endEntries = getEntriesAt(rootPath, range.end());
		Map<String, NonCodeLinkContent> endPathToContent = MergeRequestSingleMetricDetailsBinarySizeUtils
				.getNonCodeLinkContent(endEntries, endBasicContentIndex);
		Set<String> leafPaths = MergeRequestSingleMetricDetailsUtils.getLeafPaths(startEntries, endEntries);
		startEntries.removeIf(entry -> !leafPaths.contains(entry.getUniformPath()));
		endEntries.removeIf(entry -> !leafPaths.contains(entry.getUniformPath()));

		MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema();
		UnmodifiableMap<String, DeltaEntry> deltas = MergeRequestSingleMetricDetailsUtils.computeDeltasByUniformPath(
				startEntries, endEntries, startPathToContent, endPathToContent, metricIndex, schema,
				hideRefactoredEntries, filterUnchangedEntries, showDeletedEntries, partitionUpdateType);
		boolean isQualityNeutral = schema.getEntry(metricIndex).hasProperty(EMetricProperty.QUALITY_NEUTRAL);

		SingleMetricDeltaTreemapNode root = createInnerNode(rootPath);
		for (Map.Entry<String, DeltaEntry> delta : deltas.entrySet()) {
			DeltaEntry change = delta.getValue();
			double area = Math.max(Math.abs(change.startValue()), Math.abs(change.endValue()));
			if (MergeRequestSingleMetricDetailsUtils.isZero(area)) {
				continue;
			}
			SingleMetricDeltaTreemapNode leaf = new SingleMetricDeltaTreemapNode(delta.getKey(), area,
					formatDelta(change.delta()), determineColor(change, schema, isQualityNeutral), change.change());
			insertLeaf(root, rootPath, leaf);
		}

		root.recalculateAreaAggregates();
		if (root.getArea() <= 0) {
			return null;
		}
		new MixedTreeMapAlgorithm().layout((ITreeMapNode<?>) root, DIMENSION);
		return root;
	}

	/** Inserts the leaf below the root, creating the intermediate directory nodes. */
	private static void insertLeaf(SingleMetricDeltaTreemapNode root, String rootPath,
			SingleMetricDeltaTreemapNode leaf) {
		String relativePath = StringUtils.stripPrefix(leaf.getUniformPath(), rootPath);
		relativePath = StringUtils.stripPrefix(StringUtils.stripSuffix(relativePath, "/"), "/");
		TreeMapNodeBase<MetricDirectoryEntry> parent = root;
		int lastSlash = relativePath.lastIndexOf('/');
		if (lastSlash > 0) {
			parent = root.getOrCreateChild(relativePath.substring(0, lastSlash),
					SingleMetricDeltaTreemapBuilder::createInnerNode);
		}
		parent.addChild(leaf);
	}

	private static SingleMetricDeltaTreemapNode createInnerNode(String path) {
		return new SingleMetricDeltaTreemapNode(path, 0, StringUtils.EMPTY_STRING, null, EChangeType.UNCHANGED);
	}

	/** Returns the trend color of the change, or {@code null} (gray) for unchanged and quality-neutral values. */
	private @Nullable Color determineColor(DeltaEntry change, MetricDirectorySchema schema, boolean isQualityNeutral) {
		if (isQualityNeutral) {
			return null;
		}
		EMetricTrendColor trendColor = MergeRequestSingleMetricDetailsUtils.determineTrendColor(change, schema,
				metricIndex);
		if (trendColor == null) {
			return null;
		}
		return trendColor.getColor(colorBlindModeEnabled);
	}

	/** Formats the delta with sign, e.g. "+3", "-1.5" or "0". */
	static String formatDelta(double delta) {
		if (MergeRequestSingleMetricDetailsUtils.isZero(delta)) {
			return "0";
		}
		String sign = delta > 0 ? "+" : "-";
		double absolute = Math.abs(delta);
		if (MergeRequestSingleMetricDetailsUtils.isZero(absolute - Math.rint(absolute))) {
			return sign + String.format(Locale.ENGLISH, "%.0f", absolute);
		}
		return sign + String.format(Locale.ENGLISH, "%.2f", absolute);
	}

	private List<MetricDirectoryEntry> getEntriesAt(String rootPath, CommitDescriptor commit) throws StorageException {
		return new ArrayList<>(metricRetrievalStrategy.getMetricDirectoryEntries(Collections.singletonList(rootPath),
				HistoryAccessOption.readCommit(commit)));
	}
}
