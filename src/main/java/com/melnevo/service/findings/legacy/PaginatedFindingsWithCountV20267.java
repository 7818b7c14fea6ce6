/*
 * Holds the legacy response for a paginated findings list. `from` builds it from the current
 * result: it passes every field through and rebuilds only the summary through
 * `FindingsSummaryMapperV20267`. `@JsonUnwrapped` writes the fields of the excluded-findings count
 * directly into the top-level JSON object rather than as a nested object.
 */
package com.melnevo.service.findings.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.index.findings.calculation.ExcludedFindingsCount;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.findings.PaginatedFindingsWithCount;
import com.melnevo.wia.SpecItem;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

/**
 * Legacy paginated findings list with count (schema 20267).
 * <p>
 * Structurally identical to {@link PaginatedFindingsWithCount} except for
 * {@link #summary()}, which uses the legacy summary schema.
 */
public record PaginatedFindingsWithCountV20267(
		@JsonProperty List<ExtendedTrackedFinding> findings,
		@JsonProperty FindingsSummaryInfoV20267 summary,
		@JsonUnwrapped ExcludedFindingsCount excludedFindingsCount,
		@JsonProperty Map<String, SpecItem> referencedSpecItems,
		@JsonProperty @Nullable Integer nextStartIndex,
		@JsonProperty int resultSize,
		@JsonProperty boolean hasFindingsWithTasks,
		@JsonProperty List<String> commonProperties
) {

	/** Converts the current-schema result to the legacy (schema 20267) format. */
	public static PaginatedFindingsWithCountV20267 from(PaginatedFindingsWithCount findingsWithCount,
			CounterSet<String> availableChecksPerRuleId) {
		// The per-rule-id check counter is used only to build the legacy summary, and the
		// remaining values are taken directly from the matching accessors of the current result.
		return new PaginatedFindingsWithCountV20267(
				findingsWithCount.findings(),
				FindingsSummaryMapperV20267.toLegacySummary(findingsWithCount.summary(), availableChecksPerRuleId),
				findingsWithCount.excludedFindingsCount(),
				findingsWithCount.referencedSpecItems(),
				findingsWithCount.nextStartIndex(),
				findingsWithCount.resultSize(),
				findingsWithCount.hasFindingsWithTasks(),
				findingsWithCount.commonProperties()
		);
	}
}
