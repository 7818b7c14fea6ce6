package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container for storing Melnevo information required by the ServiceNow API.
 */
public record MelnevoInfoForServiceNow(
		@JsonProperty String instanceName,
		@JsonProperty String url) {
}
