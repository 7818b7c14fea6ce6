/*
 * Declares one GET endpoint that reports the projects which currently have export to ServiceNow
 * enabled, returning them together with the instance information in one JSON response record. The
 * endpoint demands no permission up front, so keeping the list to projects the caller may see is
 * left to the implementation. Callers must handle both declared checked exceptions.
 */
package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public interface IServiceNowExportInfoService {

	/** Returns the IDs of the projects for which ServiceNow export is currently enabled. */
	@GET
	@RequiresNoPermission(description = "Only information for projects visible to the user are returned.")
	@Operation(summary = "Get projects subject to ServiceNow export ", tags = "Miscellaneous",
		description = "Returns the IDs of the project for which the export to ServiceNow's Application Vulnerability Response" +
				" (AVR) feature is currently enabled.")
	ServiceNowExportInfoResponse getProjectsWithServiceNowExportEnabled()
		throws StorageException, ServiceNowConfigurationException;

	/** Response for the export info. */
	record ServiceNowExportInfoResponse(
		@JsonProperty MelnevoInfoForServiceNow instanceInfo,
		@JsonProperty List<PublicProjectId> projectIds) {
	}

}
