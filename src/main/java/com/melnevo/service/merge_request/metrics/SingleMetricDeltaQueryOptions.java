package com.melnevo.service.merge_request.metrics;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/**
 * Query parameter bean shared by the treemap and table endpoints. Missing boolean parameters
 * default to false. The string fields stay null when absent, and the service treats null and empty
 * as "not given".
 */
public class SingleMetricDeltaQueryOptions {
	private static final String COLOR_BLIND_MODE_PARAMETER = "color-blind-mode";
	private static final String COLOR_BLIND_MODE_PARAMETER_DESCRIPTION = "Whether color-blind mode is enabled.";
	private static final String HIDE_REFACTORED_ENTRIES_PARAMETER = "hide-refactored-entries";
	/**
	 * Only the "hide" wording is user-facing here; the description says refactored entries are
	 * resolved, not necessarily hidden.
	 */
	private static final String HIDE_REFACTORED_ENTRIES_DESCRIPTION =
			"Whether moved or renamed entries should be resolved (heuristically).";
	private static final String FILTER_UNCHANGED_ENTRIES_PARAMETER = "filter-unchanged-entries";
	private static final String FILTER_UNCHANGED_ENTRIES_DESCRIPTION = "Whether only changed entries should be displayed.";
	private static final String SHOW_DELETED_ENTRIES_PARAMETER = "show-deleted-entries";
	/**
	 * A deleted entry is detected by comparing its start value against the metric's default value,
	 * so an entry that already held the default at the start counts as not deleted.
	 */
	private static final String SHOW_DELETED_ENTRIES_DESCRIPTION = "Whether deleted entries should be displayed. "
			+ "Compares the absolute value at the start to the metric's default value.";
	/**
	 * When this is empty, the group is ignored and the metric name is matched directly against the
	 * schema.
	 */
	private static final String THRESHOLD_CONFIGURATION_PARAMETER = "threshold-configuration";
	private static final String THRESHOLD_CONFIGURATION_DESCRIPTION = "Threshold configuration of the metric.";
	private static final String METRIC_GROUP_PARAMETER = "metric-group";
	private static final String METRIC_GROUP_DESCRIPTION = "Metric group of the metric.";
	/**
	 * Marked required for the API docs only; the service itself rejects an empty or null value
	 * with 400.
	 */
	private static final String METRIC_NAME_PARAMETER = "metric-name";
	private static final String METRIC_NAME_DESCRIPTION = "Display name of the metric.";
	private static final String CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_PARAMETER = "calculate-entry-based-delta-percentage";
	/**
	 * The trailing newline is part of the published parameter description.
	 */
	private static final String CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_DESCRIPTION =
			"Whether the delta percentage calculation should be based on the maximum encountered delta (false) or on the old metric value of the entry (true)\n";

	/**
	 * Key that identifies the metric threshold configuration of the metric for which a delta was queried.
	 */
	@Parameter(description = THRESHOLD_CONFIGURATION_DESCRIPTION)
	@QueryParam(THRESHOLD_CONFIGURATION_PARAMETER)
	private String thresholdConfiguration;

	/**
	 * The metric group in which the metric for which the delta was queried is located.
	 * <p>
	 * This name is used to identify the metric inside the threshold configuration.
	 */
	@Parameter(description = METRIC_GROUP_DESCRIPTION)
	@QueryParam(METRIC_GROUP_PARAMETER)
	private String metricGroup;

	/**
	 * The display name of the metric for which the delta was queried.
	 * <p>
	 * This name is used to identify the metric inside the threshold configuration and the metric group.
	 */
	@Parameter(description = METRIC_NAME_DESCRIPTION, required = true)
	@QueryParam(METRIC_NAME_PARAMETER)
	private String metricName;

	/**
	 * Whether colors should be used that are also visible to colorblind people.
	 */
	@Parameter(description = COLOR_BLIND_MODE_PARAMETER_DESCRIPTION)
	@QueryParam(COLOR_BLIND_MODE_PARAMETER)
	private boolean colorBlindModeEnabled;

	/**
	 * Whether moved or renamed entries are resolved heuristically.
	 */
	@Parameter(description = HIDE_REFACTORED_ENTRIES_DESCRIPTION)
	@QueryParam(HIDE_REFACTORED_ENTRIES_PARAMETER)
	private boolean hideRefactoredEntries;

	/**
	 * Whether entries that did not change are hidden or not.
	 */
	@Parameter(description = FILTER_UNCHANGED_ENTRIES_DESCRIPTION)
	@QueryParam(FILTER_UNCHANGED_ENTRIES_PARAMETER)
	private boolean filterUnchangedEntries;

	/**
	 * Whether entries that existed at the start but were deleted are displayed.
	 */
	@Parameter(description = SHOW_DELETED_ENTRIES_DESCRIPTION)
	@QueryParam(SHOW_DELETED_ENTRIES_PARAMETER)
	private boolean showDeletedEntries;

	/**
	 * Whether the delta percentage calculation should be based on the maximum encountered delta (false) or on the old
	 * metric value of the entry (true).
	 */
	@Parameter(description = CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_DESCRIPTION)
	@QueryParam(CALCULATE_ENTRY_BASED_DELTA_PERCENTAGE_PARAMETER)
	private boolean calculateEntryBasedDeltaPercentage;

	public String getThresholdConfiguration() {
		return thresholdConfiguration;
	}

	public String getMetricGroup() {
		return metricGroup;
	}

	public String getMetricName() {
		return metricName;
	}

	public boolean isColorBlindModeEnabled() {
		return colorBlindModeEnabled;
	}

	public boolean isHideRefactoredEntries() {
		return hideRefactoredEntries;
	}

	public boolean isFilterUnchangedEntries() {
		return filterUnchangedEntries;
	}

	public boolean isShowDeletedEntries() {
		return showDeletedEntries;
	}

	public boolean isCalculateEntryBasedDeltaPercentage() {
		return calculateEntryBasedDeltaPercentage;
	}
}
