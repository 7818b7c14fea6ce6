package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;

/**
 * Encapsulates the query options needed for the metric distribution service.
 */
public class MetricDistributionServiceQueryOptions {

	// Static parameter constants.
	/** Parameter name for the principal metric index. */
	public static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";
	/** Parameter name for the metric indexes. */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";
	/** Parameter name for the boundaries. */
	public static final String BOUNDARIES_PARAMETER = "boundaries";

	/** The index (in the metric schema) of the principal metric. */
	@Parameter(description = "The index (in the metrics schema) of the principal metric delta.", required = true)
	@DefaultValue("-1")
	@QueryParam(PRINCIPAL_METRIC_INDEX_PARAMETER)
	private int principalMetricIndex;

	/** List of metric indexes (referring to the metric schema). */
	@Parameter(description = "A list of indexes (in the metrics schema) denoting the metric deltas "
			+ "for which to compute the metric delta distribution.")
	@QueryParam(METRIC_INDEXES_PARAMETER)
	private List<Integer> metricIndexes;

	/** List of boundaries for the ranges for the distribution. */
	@Parameter(description = "A list of boundaries for the desired distribution intervals.")
	@QueryParam(BOUNDARIES_PARAMETER)
	private List<Double> boundaries;

	/** Returns the principal metric index. */
	public int getPrincipalMetricIndex() {
		// Defaults to -1 when the parameter is absent. The services reject that through their
		// index check.
		return principalMetricIndex;
	}

	/** Returns the metric indexes list. */
	public List<Integer> getMetricIndexes() {
		// The order here does not fix the order of values in each entry, since the provider
		// collects them through a HashMap.
		return metricIndexes;
	}

	/** Returns the boundaries list. */
	public List<Double> getBoundaries() {
		// Must not be empty, because the provider takes the min and max of this list.
		return boundaries;
	}

}
