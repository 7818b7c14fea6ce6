/*
 * Carries a threshold profile name and its metric names for the metrics and thresholds page.
 * Jackson builds it through the annotated constructor from the "name" and "metrics" keys and
 * writes both fields back under those keys.
 */
package com.melnevo.service.project.metric_thresholds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A POJO class for the metrics and thresholds frontend page.
 */
public class MetricsForThresholdProfile {

	private static final String THRESHOLD_PROFILE_NAME_PROPERTY = "name";
	private static final String METRICS_LIST_PROPERTY = "metrics";

	@JsonProperty
	private String name;

	@JsonProperty
	private ArrayList<String> metrics;

	@JsonCreator
	public MetricsForThresholdProfile(@JsonProperty(THRESHOLD_PROFILE_NAME_PROPERTY) String profileName,
									  @JsonProperty(METRICS_LIST_PROPERTY) ArrayList<String> metricsList) {
		name = profileName;
		// The list is stored as passed, and Jackson passes null for a missing key.
		metrics = metricsList;
	}
}
