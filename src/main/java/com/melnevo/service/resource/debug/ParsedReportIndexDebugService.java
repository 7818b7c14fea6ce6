/*
 * Two read-only debug endpoints serve a project's parsed report index: one looks up a single
 * report by path, the other lists the report paths recorded for a partition. Both open the index
 * through the same helper, so the optional "t" parameter selects the commit or time for either
 * endpoint in the same way. A found report is turned into a compact record for JSON output.
 */
package com.melnevo.service.resource.debug;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Debug API for {@link ParsedReportIndex}.
 */
@Path("api/projects/{project}/parsed-reports/debug")
public class ParsedReportIndexDebugService extends ApiBase {

	/**
	 * Returns the parsed report for a specific report path.
	 */
	@GET
	@Path("report")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get parsed report by path", description = "Returns the parsed report for a specific report path at the given commit.", tags = "Debugging")
	public ParsedReportDto getReportByPath(@QueryParam("path") String reportPath,
										   @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
										   @QueryParam("t") @Nullable UnresolvedCommitDescriptor commit) throws StorageException {
		// The index is opened fresh for each request at the history point chosen by the optional
		// commit descriptor.
		ParsedReportIndex index = openParsedReportIndex(commit);
		// The lookup takes a list of paths, so the single requested path is wrapped in a
		// one-element list.
		List<ParsedReportIndex.ParsedReport> reports = index.getReports(List.of(reportPath));
		// With one path requested, the first entry is the result for reportPath.
		ParsedReportIndex.ParsedReport report = reports.getFirst();
		// A null entry becomes an HTTP 404 rather than a response body with empty fields.
		if (report == null) {
			throw new NotFoundException("Report not found at path: " + reportPath);
		}
		return ParsedReportDto.from(reportPath, report);
	}

	/**
	 * Returns all report paths for a specific partition.
	 */
	@GET
	@Path("partition/{partitionName}/paths")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get report paths for partition", description = "Returns all report paths for a specific partition at the given commit.", tags = "Debugging")
	public Set<String> getReportPathsForPartition(@PathParam("partitionName") String partitionName,
												  @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
												  @QueryParam("t") @Nullable UnresolvedCommitDescriptor commit) throws StorageException {
		// This uses the same history resolution as the single-report lookup.
		ParsedReportIndex index = openParsedReportIndex(commit);
		// An absent result, for example an unknown partition name, yields an empty set instead of
		// a 404.
		return index.getAllReportsForPartition(partitionName).orElse(Collections.emptySet());
	}

	/**
	 * Both endpoints use this helper, so they open the index the same way and at the same history
	 * point for the same "t" value.
	 */
	private ParsedReportIndex openParsedReportIndex(@Nullable UnresolvedCommitDescriptor commit) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(ParsedReportIndex.class, determineHistoryOption(commit));
	}

	/**
	 * DTO representing a parsed report for debugging.
	 */
	public record ParsedReportDto(
			@JsonProperty("reportPath") String reportPath,
			@JsonProperty("connectorId") String connectorId,
			@JsonProperty("partitions") Set<String> partitions,
			@JsonProperty("importInfoCount") int importInfoCount) {

		/**
		 * Only the connector, the distinct partitions and the number of import infos are copied
		 * from the report, not the infos themselves.
		 */
		static ParsedReportDto from(String reportPath, ParsedReportIndex.ParsedReport report) {
			// Collecting into a set removes repeated partitions, so infos in partitions A, A and B
			// give {A, B}.
			Set<String> partitions = report.importInfos().getInfos().stream()
					.map(ExternalAnalysisImportInfo::getPartition)
					.collect(Collectors.toSet());
			// The count covers every import info, so the A, A, B example gives importInfoCount 3
			// beside two partitions.
			return new ParsedReportDto(
					reportPath,
					report.connectorId(),
					partitions,
					report.importInfos().getInfos().size());
		}
	}
}
