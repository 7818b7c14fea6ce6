package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.MetricDistributionDelta;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains a metric distribution plus the metric distribution delta.
 */
@ExportToTypeScript
public class MetricDistributionWithDelta {

	/** List of specified metric distributions. */
	@JsonProperty("metricDistribution")
	private List<MetricDistributionEntry> metricDistribution;

	/** List of the specified metric distribution deltas. */
	@JsonProperty("metricDistributionDeltas")
	private List<MetricDistributionDelta> metricDistributionDeltas;

	/**
	 * Deltas come first in the parameter list, so the argument order differs from the field order.
	 */
	public MetricDistributionWithDelta(List<MetricDistributionDelta> metricDistributionDeltas,
			List<MetricDistributionEntry> metricDistribution) {
		this.metricDistribution = metricDistribution;
		this.metricDistributionDeltas = metricDistributionDeltas;
	}

	/** Returns a list of {@link MetricDistributionEntry MetricDistributionEntries}. */
	public List<MetricDistributionEntry> getMetricDistribution() {
		return metricDistribution;
	}

	/** Returns a list of {@link MetricDistributionDelta MetricDistributionDeltas}. */
	public List<MetricDistributionDelta> getMetricDistributionDelta() {
		return metricDistributionDeltas;
	}
}
