package com.melnevo.service.merge_request.metrics;

import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.base.TimeRange;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The resolved parameters of a single metric delta query, shared by {@link SingleMetricDeltaTableBuilder} and
 * {@link SingleMetricDeltaTreemapBuilder}.
 *
 * @param uniformPath                         The path below which the metric entries are compared.
 * @param timeRange                           The start and end commits of the comparison.
 * @param metricRetrievalStrategy             Reads the metric entries and schema for the kind of path.
 * @param metricIndex                         The position of the metric in the metric directory schema.
 * @param startBasicContentIndex              Element contents at the start (to resolve non-code links).
 * @param endBasicContentIndex                Element contents at the end (to resolve non-code links).
 * @param partitionUpdateType                 Whether the partition of non-code metrics was updated on both sides.
 * @param isColorBlindModeEnabled             Whether color-blind colors are used.
 * @param isHideRefactoredEntries             Whether moved or renamed entries are resolved heuristically.
 * @param isFilteredUnchangedEntries          Whether only changed entries are reported.
 * @param isShowDeletedEntries                Whether deleted entries are reported.
 * @param isCalculateEntryBasedDeltaPercentage Whether percentages are relative to the entry's start value (instead
 *                                            of the largest delta).
 */
public record SingleMetricDeltaParams(UniformPath uniformPath, TimeRange timeRange,
									  IMetricRetrievalStrategy metricRetrievalStrategy, int metricIndex,
									  BasicTokenElementIndex startBasicContentIndex,
									  BasicTokenElementIndex endBasicContentIndex,
									  PartitionUpdateType partitionUpdateType, boolean isColorBlindModeEnabled,
									  boolean isHideRefactoredEntries, boolean isFilteredUnchangedEntries,
									  boolean isShowDeletedEntries, boolean isCalculateEntryBasedDeltaPercentage) {
}
