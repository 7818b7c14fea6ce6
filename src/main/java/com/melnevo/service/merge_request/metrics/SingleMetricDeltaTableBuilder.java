/*
 * Builds one table row per file showing how a single metric changed between the start and end
 * commits of a time range. build reads the metric directory entries under the configured path at
 * both commits and loads non-code link content for each side. It keeps only leaf paths and passes
 * everything to the shared delta computation, which also applies the refactored, unchanged and
 * deleted filters. createRows turns each computed delta into a row with a trend color and a
 * relative change. Rows are keyed by path, so end-commit entries are placed first and start-commit
 * entries only fill paths still missing.
 */
package com.melnevo.service.merge_request.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.index.findings.calculation.NonCodeBinarySizeElementFindingsRetriever;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.base.TimeRange;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

public class SingleMetricDeltaTableBuilder {

	/**
	 * Fallback color, used for quality-neutral metrics and whenever no trend color can be
	 * determined.
	 */
	private static final EMetricTrendColor BASE_COLOR = EMetricTrendColor.NEUTRAL_TEXT;
	private final UniformPath uniformPath;
	private final TimeRange range;
	private final IMetricRetrievalStrategy metricRetrievalStrategy;
	private final int metricIndex;
	private final BasicTokenElementIndex startBasicContentIndex;
	private final BasicTokenElementIndex endBasicContentIndex;
	private final boolean colorBlindModeEnabled;
	private final boolean hideRefactoredEntries;
	private final boolean filterUnchangedEntries;
	private final boolean showDeletedEntries;
	private final boolean calculateEntryBasedDeltaPercentage;
	private final PartitionUpdateType partitionUpdateType;

	public SingleMetricDeltaTableBuilder(SingleMetricDeltaParams params) {
		this.uniformPath = params.uniformPath();
		this.range = params.timeRange();
		this.metricRetrievalStrategy = params.metricRetrievalStrategy();
		this.metricIndex = params.metricIndex();
		this.startBasicContentIndex = params.startBasicContentIndex();
		this.endBasicContentIndex = params.endBasicContentIndex();
		this.colorBlindModeEnabled = params.isColorBlindModeEnabled();
		this.hideRefactoredEntries = params.isHideRefactoredEntries();
		this.filterUnchangedEntries = params.isFilteredUnchangedEntries();
		this.showDeletedEntries = params.isShowDeletedEntries();
		this.calculateEntryBasedDeltaPercentage = params.isCalculateEntryBasedDeltaPercentage();
		this.partitionUpdateType = params.partitionUpdateType();
	}

	public List<SingleMetricDeltaTableRowData> build() throws StorageException {

		// An outdated branch head or a partition without updates yields an empty table before any
		// history is read.
		if (partitionUpdateType == PartitionUpdateType.BRANCH_HEAD_OUTDATED
				|| partitionUpdateType == PartitionUpdateType.NO_UPDATES) {
			return Collections.emptyList();
		}

		List<MetricDirectoryEntry> startEntries = getEntriesAt(range.start());
		// With an incomplete baseline, every end entry is compared against nothing. The
		// replacement list must stay mutable because filterNonLeafEntries later removes from it in
		// place.
		if (partitionUpdateType == PartitionUpdateType.BASELINE_INCOMPLETE) {
			startEntries = new ArrayList<>();
		}
		var startPathToContent = MergeRequestSingleMetricDetailsBinarySizeUtils
				.getNonCodeLinkContent(startEntries, startBasicContentIndex);
		List<MetricDirectoryEntry> endEntries = getEntriesAt(range.end());
		var endPathToContent = MergeRequestSingleMetricDetailsBinarySizeUtils
				.getNonCodeLinkContent(endEntries, endBasicContentIndex);
		// The content maps above are built from the unfiltered lists, so they may still hold paths
		// that are not leaves.
		filterNonLeafEntries(startEntries, endEntries);

		return createRows(startEntries, endEntries, startPathToContent, endPathToContent,
				metricRetrievalStrategy.getMetricDirectorySchema());
	}

	private List<SingleMetricDeltaTableRowData> createRows(List<MetricDirectoryEntry> startEntries,
			List<MetricDirectoryEntry> endEntries,
			Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> startPathToContent,
			Map<String, NonCodeBinarySizeElementFindingsRetriever.NonCodeLinkContent> endPathToContent,
			MetricDirectorySchema schema) {
		UnmodifiableMap<String, DeltaEntry> deltasByUniformPath = MergeRequestSingleMetricDetailsUtils
				.computeDeltasByUniformPath(startEntries, endEntries, startPathToContent, endPathToContent, metricIndex,
						schema, hideRefactoredEntries, filterUnchangedEntries, showDeletedEntries,
						partitionUpdateType);

		// Largest absolute delta over all paths, for example 8 for deltas 3, -8 and 5. With no
		// deltas it is 0, which createRow treats as having no base.
		double maxDelta = deltasByUniformPath.values().stream().mapToDouble(DeltaEntry::delta).map(Math::abs).max()
				.orElse(0.0);
		// Quality-neutral metrics skip trend coloring entirely; see getTrendColor.
		boolean isQualityNeutral = schema.getEntry(metricIndex).getProperties()
				.contains(EMetricProperty.QUALITY_NEUTRAL);

		Map<String, SingleMetricDeltaTableRowData> rows = new HashMap<>();
		// End entries go first, so a path present at both commits gets its row and absolute value
		// from the end commit.
		createRowsForEntries(endEntries.stream(), deltasByUniformPath, schema, isQualityNeutral, rows, maxDelta);

		if (showDeletedEntries) {
			// This pass adds only paths that have no end-commit row and do have a start value,
			// which leaves the paths that exist only at the start.
			createRowsForEntries(
					startEntries.stream()
							.filter(entry -> !rows.containsKey(entry.getUniformPath()))
							.filter(entry -> entry.getValueWithoutNullAssert(metricIndex) != null),
					deltasByUniformPath,
					schema,
					isQualityNeutral,
					rows, maxDelta
			);
		}

		// Row order follows the hash map and is not sorted here.
		return new ArrayList<>(rows.values());
	}

	private void createRowsForEntries(Stream<MetricDirectoryEntry> endEntriesStream,
			UnmodifiableMap<String, DeltaEntry> deltasByUniformPath, MetricDirectorySchema schema,
			boolean isQualityNeutral, Map<String, SingleMetricDeltaTableRowData> rows, double maxDelta) {
		// Entries whose path has no delta produce null and are dropped. A later row for the same
		// path would replace an earlier one.
		endEntriesStream.map(endEntry -> createRow(endEntry, deltasByUniformPath, schema, isQualityNeutral, maxDelta))
				.filter(Objects::nonNull).forEach(row -> rows.put(row.path, row));
	}

	private @Nullable SingleMetricDeltaTableRowData createRow(MetricDirectoryEntry entry,
			UnmodifiableMap<String, DeltaEntry> deltasByUniformPath, MetricDirectorySchema schema,
			boolean isQualityNeutral, double maxDelta) {

		String path = entry.getUniformPath();
		DeltaEntry changeValue = deltasByUniformPath.get(path);
		// A path with no computed delta, for instance one removed by the delta computation's
		// filters, gets no row.
		if (changeValue == null) {
			return null;
		}

		Color trendColor = getTrendColor(changeValue, schema, isQualityNeutral);

		double absoluteValue;
		// A deleted path has no end value, so its absolute value falls back to the schema's
		// default for the metric.
		if (changeValue.change() != EChangeType.DELETE) {
			absoluteValue = MergeRequestSingleMetricDetailsUtils.getAsDouble(entry, metricIndex, schema);
		} else {
			absoluteValue = MergeRequestSingleMetricDetailsUtils.getDefaultValue(schema, metricIndex);
		}

		double deltaChangePercentage;
		// A zero delta always gives 0, whatever the base would have been.
		if (MergeRequestSingleMetricDetailsUtils.isZero(changeValue.delta())) {
			deltaChangePercentage = 0d;
		} else {
			// In entry-based mode the delta is relative to the path's own start value, for example
			// 5 over 20 gives 0.25. Otherwise it is relative to the largest absolute delta, so
			// values fall in [-1, 1]. A start value of 0 gives no base, so the change counts as 100%
			// in its direction.
			double factor = calculateEntryBasedDeltaPercentage ? changeValue.startValue() : maxDelta;
			// Example: in max-delta mode, a delta of -4 with a maxDelta of 8 gives -0.5. A delta
			// of -4 against a zero factor gives signum -1.
			deltaChangePercentage = MergeRequestSingleMetricDetailsUtils.isZero(factor)
					? Math.signum(changeValue.delta()) : changeValue.delta() / factor;
		}

		return new SingleMetricDeltaTableRowData(
				path,
				changeValue.delta(),
				absoluteValue,
				trendColor,
				changeValue.change(),
				deltaChangePercentage
		);
	}

	/**
	 * Quality-neutral metrics always get the neutral color. Otherwise the determined color is
	 * used, or the neutral one when the helper returns null. colorBlindModeEnabled picks the
	 * palette variant.
	 */
	private Color getTrendColor(DeltaEntry changeValue, MetricDirectorySchema schema, boolean isQualityNeutral) {
		if (isQualityNeutral) {
			return BASE_COLOR.getColor(colorBlindModeEnabled);
		}
		return Objects
				.requireNonNullElse(
						MergeRequestSingleMetricDetailsUtils.determineTrendColor(changeValue, schema, metricIndex),
						BASE_COLOR).getColor(colorBlindModeEnabled);
	}

	/**
	 * JSON row: changeValue is the raw delta; absoluteValue is the end value, or the schema
	 * default for deletions; deltaChangePercentage is a fraction such as 0.25, not multiplied by
	 * 100.
	 */
	public record SingleMetricDeltaTableRowData(
			@JsonProperty String path,
			@JsonProperty
			double changeValue,
			@JsonProperty
			double absoluteValue,
			@JsonProperty
			Color trendColor,
			@JsonProperty
			EChangeType changeType,
			@JsonProperty
			double deltaChangePercentage
	) {
	}

	/**
	 * Despite its name, the parameter is a single commit. Entries are requested for the one
	 * configured path at that commit.
	 */
	private List<MetricDirectoryEntry> getEntriesAt(CommitDescriptor range) throws StorageException {
		return metricRetrievalStrategy
				.getMetricDirectoryEntries(Collections.singletonList(uniformPath.toString()),
						HistoryAccessOption.readCommit(range));
	}

	/**
	 * Filters out non-leaf entries from the given entries.
	 */
	private static void filterNonLeafEntries(List<MetricDirectoryEntry> startEntries,
			List<MetricDirectoryEntry> endEntries) {
		// Leaf paths are computed from both lists together, then both lists are pruned in place,
		// so callers must pass mutable lists.
		Set<String> leafPaths = MergeRequestSingleMetricDetailsUtils.getLeafPaths(startEntries, endEntries);
		startEntries.removeIf(entry -> !leafPaths.contains(entry.getUniformPath()));
		endEntries.removeIf(entry -> !leafPaths.contains(entry.getUniformPath()));
	}

}
