/*
 * Serves debug REST endpoints that show, for one project, which connector produced each report
 * partition and how that partition's reports are deleted. Each endpoint opens the project's report
 * partition origin index through the storage system inherited from ApiBase and loads the whole
 * name-to-origin map. It then turns the origins into the ReportPartitionOriginDto record for JSON
 * output. The first two endpoints choose the history point from the optional "t" query parameter
 * through a shared helper, while the third reads the head of a branch named in the path. Every
 * endpoint requires both the global administrative permission and the project view permission.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

/**
 * Provides a REST API endpoint to fetch the origin information for report partitions.
 * This is useful for debugging purposes, allowing developers to see which external analysis connector
 * produced a particular report partition.
 */
@Path("api/projects/{project}/report-partition-origins/debug")
public class ReportPartitionOriginDebugService extends ApiBase {

	/**
	 * Returns the origin information for a specific report partition.
	 */
	@GET
	@Path("partition/{partitionName}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Get report partition origin",
		description = "Returns the origin information for a specific report partition.",
		tags = "Debugging"
	)
	public ReportPartitionOriginDto getPartitionOrigin(
		@PathParam("partitionName") String partitionName,
		@io.swagger.v3.oas.annotations.Parameter(
			description = "This parameter can be used to pass a timestamp giving the time (in " +
				"milliseconds since 1970) for which the data should be provided. This can" +
				" optionally be prefixed by the name of the branch, followed by a colon."
		) @QueryParam("t") @Nullable UnresolvedCommitDescriptor commit
	) throws StorageException {
		// The helper turns the optional "t" descriptor into a history option, so this lookup and
		// the all-partitions endpoint resolve the same point in history.
		ReportPartitionOriginIndex index = openReportPartitionOriginIndex(commit);
		// The index is read only as a full map, so one lookup still loads every origin and its
		// cost grows with the number of partitions.
		Map<String, ReportPartitionOriginIndex.ReportPartitionOrigin> allOrigins = index.loadAllPartitionOrigins();
		ReportPartitionOriginIndex.ReportPartitionOrigin origin = allOrigins.get(partitionName);
		// An unknown name such as "foo" makes get return null, and the request ends here instead
		// of reaching the DTO conversion.
		if (origin == null) {
			// JAX-RS turns NotFoundException into an HTTP 404 response carrying this message.
			throw new NotFoundException("No partition origin found for partition: " + partitionName);
		}
		// Only the found origin is converted, and the rest of the loaded map is discarded.
		return ReportPartitionOriginDto.from(origin);
	}

	/**
	 * Returns origin information for all report partitions.
	 */
	@GET
	@Path("all-partitions")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Get all report partition origins",
		description = "Returns origin information for all report partitions.",
		tags = {"Debugging", "External Analysis"}
	)
	public Map<String, ReportPartitionOriginDto> getAllPartitionOrigins(
		@io.swagger.v3.oas.annotations.Parameter(
			description = "This parameter can be used to pass a timestamp giving the time (in " +
				"milliseconds since 1970) for which the data should be provided. This can" +
				" optionally be prefixed by the name of the branch, followed by a colon."
		) @QueryParam("t") @Nullable UnresolvedCommitDescriptor commit
	) throws StorageException {
		ReportPartitionOriginIndex index = openReportPartitionOriginIndex(commit);
		Map<String, ReportPartitionOriginIndex.ReportPartitionOrigin> allOrigins = index.loadAllPartitionOrigins();

		// Keys are copied unchanged and only the values are converted. The source map's keys are
		// unique, so toMap never hits its duplicate-key exception. toMap promises no particular
		// map type or key order, so clients should not rely on ordering.
		return allOrigins.entrySet().stream()
			.collect(Collectors.toMap(
				Map.Entry::getKey,
				entry -> ReportPartitionOriginDto.from(entry.getValue())
			));
	}

	/**
	 * Returns origin information for all report partitions on the head commit of the given branch.
	 */
	@GET
	@Path("all-partitions/{branch}/head")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Get all report partition origins on head commit",
		description = "Returns origin information for all report partitions on the current default branch head commit.",
		tags = {"Debugging", "External Analysis"}
	)
	public Map<String, ReportPartitionOriginDto> getAllPartitionOriginsOnHead(
		@PathParam("branch") String branchName
	) throws StorageException {
		// No "t" parameter is read here. The history option always points at the latest state of
		// the branch named in the path, so results can change as that branch moves.
		ReportPartitionOriginIndex index = getProjectStorageSystem().openProjectIndex(
			ReportPartitionOriginIndex.class,
			HistoryAccessOption.readHead(branchName)
		);
		Map<String, ReportPartitionOriginIndex.ReportPartitionOrigin> allOrigins = index.loadAllPartitionOrigins();

		// Same conversion as the all-partitions endpoint, repeated here because this endpoint
		// opens its index differently.
		return allOrigins.entrySet().stream()
			.collect(Collectors.toMap(
				Map.Entry::getKey,
				entry -> ReportPartitionOriginDto.from(entry.getValue())
			));
	}

	/**
	 * Helper method to open the report partition origin index with the appropriate history option.
	 */
	private ReportPartitionOriginIndex openReportPartitionOriginIndex(
		@Nullable UnresolvedCommitDescriptor commit
	) throws StorageException {
		// The history option comes from determineHistoryOption in ApiBase, so how a null or
		// branch-prefixed descriptor is handled is decided there.
		return getProjectStorageSystem().openProjectIndex(
			ReportPartitionOriginIndex.class,
			determineHistoryOption(commit)
		);
	}

	/**
	 * DTO for report partition origin information.
	 */
	public record ReportPartitionOriginDto(
		@com.fasterxml.jackson.annotation.JsonProperty("partitionName") String partitionName,
		@com.fasterxml.jackson.annotation.JsonProperty("originConnectorId") String originConnectorId,
		@com.fasterxml.jackson.annotation.JsonProperty("connectorType") ERepositoryConnector connectorType,
		@com.fasterxml.jackson.annotation.JsonProperty("reportDeletionBehavior") ReportPartitionOriginIndex.EReportDeletionBehavior reportDeletionBehavior
	) {
		/**
		 * Private, so only the enclosing service builds DTOs. It copies the four origin fields one
		 * to one, with no checks or defaults.
		 */
		private static ReportPartitionOriginDto from(ReportPartitionOriginIndex.ReportPartitionOrigin origin) {
			// The argument order must match the record's components, because the constructor is
			// positional.
			return new ReportPartitionOriginDto(
				origin.partitionName(),
				origin.originConnectorId(),
				origin.connectorType(),
				origin.reportDeletionBehavior()
			);
		}
	}
}
