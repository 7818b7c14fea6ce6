package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON container class that contains all mandatory attributes and some optional ones for the
 * Application Vulnerability Inbound Transform (AVIT) import feature of ServiceNow.
 * All field names directly correspond to aliases in ServiceNow.
 */
public record ServiceNowAvit(
		@JsonProperty("avit_number")
		String avitNumber,
		@JsonProperty
		String id,
		@JsonProperty
		String source,
		@JsonProperty("short_description")
		String shortDescription,
		@JsonProperty("type_id")
		String typeId,
		@JsonProperty("risk_rating")
		String riskRating,
		@JsonProperty
		String state,
		@JsonProperty
		String vulnerability,
		@JsonProperty("remediation_target_rule")
		String remediationTargetRule,
		@JsonProperty("remediation_target")
		String remediationTarget,
		@JsonProperty("remediation_status")
		String remediationStatus
) {
}
