package com.melnevo.index.usage_data;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error part of the reported {@link UsageData}: the number of errors by their kind.
 *
 * @param errorCounts
 *            the number of errors by kind
 */
public record ErrorStatistics(@JsonProperty("errorCounts") Map<String, Integer> errorCounts) {
}
