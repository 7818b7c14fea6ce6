package com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric;

import java.io.Serial;
import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A badge showing the assessment of a metric (or metric threshold group) on merge requests.
 *
 * @param title      the title of the badge
 * @param metricName the name of the metric or threshold group
 */
public record MetricBadgesConfigurationEntry(@JsonProperty("title") String title,
		@JsonProperty("metricName") String metricName) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
