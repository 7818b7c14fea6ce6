package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Query options for the summary of a treemap: the metric summed over all files and over the highlighted ones. */
public class TreemapSummaryQueryOptions {

	/** Query parameter for the index of the summary metric. */
	public static final String SUMMARY_METRIC_PARAMETER = "summary-metric";

	/** The index of the metric summed in the summary, -1 for the area metric. */
	@QueryParam(SUMMARY_METRIC_PARAMETER)
	@Parameter(description = "The index of the metric summed over all and over the highlighted files "
			+ "(-1 for the area metric).")
	@DefaultValue("-1")
	public int summaryMetricIndex;
}
