package com.melnevo.index.usage_data;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The feature part of the reported {@link UsageData}: how often each feature is used.
 *
 * @param usageCounts
 *            the number of uses by feature
 */
public record FeatureUsageCounts(@JsonProperty("usageCounts") Map<String, Integer> usageCounts) {
}
