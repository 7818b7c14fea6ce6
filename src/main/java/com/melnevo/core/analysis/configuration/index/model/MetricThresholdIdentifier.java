package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.io.Serializable;

/**
 * Identifies a metric threshold within a threshold configuration by the name of its group and its display name.
 *
 * @param groupName            the name of the threshold group
 * @param thresholdDisplayName the display name of the threshold
 */
public record MetricThresholdIdentifier(String groupName, String thresholdDisplayName) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for the given threshold of the given group. */
	public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThresholdBase threshold) {
		this(group.getName(), threshold.getDisplayName());
	}

	/** Returns the name of the threshold group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the display name of the threshold. */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}
}
