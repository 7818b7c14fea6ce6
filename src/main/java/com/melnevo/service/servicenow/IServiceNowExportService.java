package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.MelnevoProjectInfoForServiceNow;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Every endpoint here requires VIEW permission on the project.
 */
public interface IServiceNowExportService {

	/**
	 * Request export of findings and violations for ServiceNow import.
	 * Returns an export ID that can be used to retrieve the data in parts.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
		summary = "Request export of findings and violations for ServiceNow import",
		tags = "Miscellaneous",
		description = "Initiates an export of security-relevant findings and composition violations. " +
		              "The export is split into multiple parts to comply with ServiceNow's payload size limits. " +
		              "Returns an export ID and the number of parts the export is split into."
	)
	IServiceNowExportService.VulnerabilitiesExportRequestResponse requestExport()
		throws StorageException, ServiceNowConfigurationException;

	/**
	 * Get the next part of the exported findings and violations.
	 * Each part contains a subset of the total vulnerabilities.
	 */
	@GET
	@Path("{exportId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
		summary = "Get one part of the exported findings and violations",
		tags = "Miscellaneous",
		description = "Retrieves the next batch of vulnerability items for the specified export ID. " +
		              "Each response contains a subset of the total vulnerabilities and will not exceed 10 MiB in size. " +
		              "The response includes a 'remaining' field indicating how many more parts are available. " +
		              "Once retrieved, each part is cannot be accessed again. " +
		              "The response data formatted to be directly imported into ServiceNow's Application Vulnerability Response (AVR) feature."
	)
	IServiceNowExportService.VulnerabilityItemsResponse getVulnerabilities(
		@PathParam("exportId") String exportId
	) throws StorageException;

	/**
	 * Export the findings and violations for the provided branch as a Markdown file download.
	 * The report contains the missing partition information followed by a table of vulnerability items.
	 */
	@GET
	@Path("markdown")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/markdown")
	@Operation(
		summary = "Export findings and violations as Markdown",
		tags = "Findings",
		description = "Exports all vulnerability items as a Markdown report. " +
		              "The report includes code connector upload status with missing partition information, followed by a table " +
		              "of vulnerabilities with columns for ID, Type ID, Message, Description, Severity, Due Date, and any " +
		              "additional properties configured for the vulnerabilities."
	)
	Response getVulnerabilitiesMarkdown(
		@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor unresolvedCommit
	) throws StorageException, ProjectConfigurationException;

	/** Response for the export initiation. */
	record VulnerabilitiesExportRequestResponse(
		@JsonProperty MelnevoInfoForServiceNow instanceInfo,
		@JsonProperty MelnevoProjectInfoForServiceNow projectInfo,
		@JsonProperty String exportId,
		@JsonProperty int numberOfParts) {
	}

	/** Response containing a page of vulnerability items. */
	record VulnerabilityItemsResponse(
		@JsonProperty MelnevoInfoForServiceNow instanceInfo,
		@JsonProperty MelnevoProjectInfoForServiceNow projectInfo,
		@JsonProperty List<ServiceNowExportItem> results,
		@JsonProperty int remaining) {
	}
}
