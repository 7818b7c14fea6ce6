/*
 * One day's usage: the date as text plus the buckets for that day, one per group label.
 */
package com.melnevo.service.ai.usage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiUsageDayEntry(@JsonProperty String date, @JsonProperty List<AiUsageBucket> buckets) {
}
