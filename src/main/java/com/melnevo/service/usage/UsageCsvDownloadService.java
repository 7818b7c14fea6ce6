/*
 * Serves a GET endpoint that turns per-method usage data for a path prefix into a downloadable CSV
 * file. It resolves a baseline and an end commit from the query options and passes them to the
 * inherited createRelevantUsageInfos, which computes each method's execution count as the
 * difference between those commits. The resulting list is captured by a callback given to
 * CsvServiceUtils. When that callback runs, it writes the header, sorts the list in place and
 * writes one row per method.
 */
package com.melnevo.service.usage;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.MethodInfoBase;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.io.CsvListWriter;

/**
 * Returns usage information in csv format.
 */
@Path("api/projects/{project}/code-usage/csv")
public class UsageCsvDownloadService extends UsageServiceBase {

	/**
	 * Column order in the file is set by the writeHeader call below, not by the order these
	 * constants are declared in.
	 */
	private static final String CSV_HEADER_EXECUTION_COUNT = "Execution Count";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";

	/** Returns the usage information. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get code usage data as csv", description = "Returns code usage information in a CSV file with the format 'Uniform Path;Method Name;Method Region;Execution Count'.", tags = {
			"Code Usage" })
	@Produces("text/csv")
	public Response getUsageDataAsCsv(@BeanParam TimeIntervalBasedServiceQueryOptions queryOptions,
			@Parameter(required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath pathPrefix)
			throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();
		// Both commits are resolved from the same storage system, so the baseline and end counts
		// come from one project history.
		CommitDescriptor baselineCommit = queryOptions.resolveBaselineCommit(projectStorageSystem);
		CommitDescriptor endCommit = queryOptions.resolveEndCommit(projectStorageSystem);
		// Rejects architecture paths with a BadRequestException before any CSV is produced.
		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);
		return CsvServiceUtils.createCsvResponse("code-usage",
				csvWriter -> createUsageCsvWriter(usageInfos, csvWriter));
	}

	/**
	 * Writes into the writer it is given rather than creating one; the list is sorted in place, so
	 * it must be mutable, which the ArrayList from the base class is.
	 */
	private static void createUsageCsvWriter(List<UsageInfo> usageInfos, CsvListWriter csvListWriter)
			throws IOException {
		csvListWriter.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION,
				CSV_HEADER_EXECUTION_COUNT);
		// Rows are ordered by uniform path, then by method name; List.sort is stable, so entries
		// equal on both keys keep the order they were computed in.
		usageInfos.sort(Comparator.comparing(MethodInfoBase::getUniformPath)
				.thenComparing(info -> info.getMethodInfo().getMethodName()));

		for (UsageInfo entry : usageInfos) {
			// Values follow the header order; the region is written as its toString form.
			csvListWriter.write(entry.getUniformPath(), entry.getMethodInfo().getMethodName(),
					entry.getAssociatedRegion().toString(), entry.getExecutionCount());
		}
	}
}
