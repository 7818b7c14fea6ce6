package com.melnevo.index.monitoring;

import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.usage_data.InstanceInformationCollectionUtils;

/** The monitoring data an instance reports: its id, the time of collection and named metric values. */
public class MonitoringInfo {

	/** The id of the instance. */
	@JsonProperty
	private final String instanceId;

	/** The time of collection (ms since 1970). */
	@JsonProperty
	private final long timestamp = System.currentTimeMillis();

	/** The metric values by name. */
	@JsonProperty
	private final Map<String, Double> metrics = new TreeMap<>();

	/** The placeholder of the checksum of the payload. */
	@JsonProperty
	private final String checkSum = InstanceInformationCollectionUtils.CHECKSUM_PLACEHOLDER;

	/** Constructor. */
	public MonitoringInfo(String instanceId) {
		this.instanceId = instanceId;
	}

	/** Sets the value of the metric with the given name. */
	public void addMetric(String name, double value) {
		metrics.put(name, value);
	}

	/** Returns the metric values by name. */
	public Map<String, Double> getMetrics() {
		return metrics;
	}
}
