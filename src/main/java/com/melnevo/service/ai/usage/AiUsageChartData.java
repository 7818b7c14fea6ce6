/*
 * Response body pairing the per-day usage buckets with the distinct criteria values seen in the
 * requested time frame.
 */
package com.melnevo.service.ai.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiUsageChartData(@JsonProperty List<AiUsageDayEntry> days, @JsonProperty AiUsageFacets facets) {
}
