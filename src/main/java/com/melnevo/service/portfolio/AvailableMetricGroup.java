package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A named group of available metrics together with their origin.
 */

public record AvailableMetricGroup(
	@JsonProperty String groupName,
	@JsonProperty EAvailableMetricOrigin origin,
	@JsonProperty List<String> metricNames
) {

}
