/*
 * Holds the query parameters of the static badge of a metric group, each field filled by JAX-RS
 * from the query parameter of the same name, with its default when the parameter is absent. Only
 * getters read them, and there are no setters, so the values come only from injection.
 */
package com.melnevo.service.badge;

import org.jspecify.annotations.Nullable;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * The query parameters of the static badge of a metric group in a merge request: the numbers of the metrics of the
 * group by how they changed.
 */
public class MetricGroupBadgeQueryParams {

	/**
	 * Has no default value, so it stays null when the parameter is missing; the required flag of
	 * the description only documents it.
	 */
	@Parameter(description = "The name of the metric group (the title of the badge).", required = true)
	@QueryParam("metricGroupName")
	private String metricGroupName;

	/**
	 * JAX-RS reads a boolean through Boolean.valueOf, so any value other than a case-insensitive
	 * "true" counts as false.
	 */
	@Parameter(description = "Whether increasing values of the metrics of the group indicate an improvement.")
	@QueryParam("increasingValuesIndicateImprovement")
	@DefaultValue("false")
	private boolean increasingValuesIndicateImprovement;

	/**
	 * The counts default to 0, so a badge request may leave out any category that has no metrics.
	 */
	@Parameter(description = "The number of metrics of the group without data.")
	@QueryParam("metricsWithoutData")
	@DefaultValue("0")
	private int metricsWithoutData;

	@Parameter(description = "The number of metrics of the group that deteriorated.")
	@QueryParam("deterioratedMetrics")
	@DefaultValue("0")
	private int deterioratedMetrics;

	@Parameter(description = "The number of metrics of the group that stayed the same.")
	@QueryParam("stableMetrics")
	@DefaultValue("0")
	private int stableMetrics;

	@Parameter(description = "The number of metrics of the group that improved.")
	@QueryParam("improvedMetrics")
	@DefaultValue("0")
	private int improvedMetrics;

	@Parameter(description = "The number of new threshold violations of the metrics of the group.")
	@QueryParam("newThresholdViolations")
	@DefaultValue("0")
	private int newThresholdViolations;

	/**
	 * The empty default makes an absent parameter arrive as an empty string, for which
	 * StaticBadgeUtils.appendBuildJobsSegment appends no warning segment.
	 */
	@Parameter(description = "The warning that the build jobs of the merge request are not complete (if any).")
	@QueryParam("incompleteBuildText")
	@DefaultValue("")
	private @Nullable String incompleteBuildText;

	@Parameter(description = "Whether the compact form of the badge is created.")
	@QueryParam("compact")
	@DefaultValue("false")
	private boolean compact;

	/** @see #metricGroupName */
	public String getMetricGroupName() {
		// Null if the request omits the parameter.
		return metricGroupName;
	}

	/** @see #increasingValuesIndicateImprovement */
	public boolean isIncreasingValuesIndicateImprovement() {
		return increasingValuesIndicateImprovement;
	}

	/** @see #metricsWithoutData */
	public int getMetricsWithoutData() {
		return metricsWithoutData;
	}

	/** @see #deterioratedMetrics */
	public int getDeterioratedMetrics() {
		return deterioratedMetrics;
	}

	/** @see #stableMetrics */
	public int getStableMetrics() {
		return stableMetrics;
	}

	/** @see #improvedMetrics */
	public int getImprovedMetrics() {
		return improvedMetrics;
	}

	/** @see #newThresholdViolations */
	public int getNewThresholdViolations() {
		return newThresholdViolations;
	}

	/** @see #incompleteBuildText */
	public @Nullable String getIncompleteBuildText() {
		return incompleteBuildText;
	}

	/** @see #compact */
	public boolean isCompact() {
		return compact;
	}
}
