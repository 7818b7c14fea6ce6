package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.MelnevoProjectInfoForServiceNow;

import java.util.List;

/**
 * Contains the information about the Melnevo project and some of its vulnerabilities serialized as JSON, such that
 * it can be picked up by a ServiceNow flow.
 */
public record ServiceNowExportInfo(
	@JsonProperty
	MelnevoInfoForServiceNow instanceInfo,
	@JsonProperty
	MelnevoProjectInfoForServiceNow projectInfo,
	@JsonProperty
	List<ServiceNowExportItem> results
) {
}
