/*
 * Serves a GET endpoint that splits the span from the baseline commit's timestamp to the end
 * commit's timestamp into fixed-size buckets and counts impacted tests for each bucket. For every
 * bucket it opens the impacted-tests index as of that bucket's end on the end commit's branch. It
 * then counts the tests whose code-change reason falls after the bucket's start. The rows are
 * built into a semicolon-separated CSV string that is returned as a file download, and the
 * endpoint requires VIEW permission on the project.
 */
package com.melnevo.service.testimpact.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * API to obtain statistics about the number of impacted tests in Melnevo.
 *
 */
@Path("api/projects/{project}/impacted-tests/debug/count")
public class TestImpactCountDebugService extends ApiBase {

	/**
	 * Used as the OpenAPI description of the single operation below.
	 */
	private static final String DESCRIPTION = "Returns the number of impacted tests for the given time-range. " +
			"The test are grouped into buckets of the given interval size.";

	/**
	 * Separates columns within a row, while every row, including the header, ends with a newline.
	 */
	private static final char CSV_SEPARATOR_CHAR = ';';

	@Operation(summary = "Get impacted tests statistics", description = DESCRIPTION, tags = "Test Intelligence")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	@GET
	public Response getImpactedTestsStatistics(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalOptions, @QueryParam("interval") @Parameter(description = "The interval in which impacted tests should be retrieved (in milliseconds)", required = true) int interval) throws StorageException {
		// Zero or negative intervals are refused because the loop below advances by the interval,
		// so zero would never move past the baseline.
		if (interval <= 0) {
			throw new BadRequestException("The interval must be a positive number of milliseconds.");
		}
		// Only the baseline's timestamp is needed, while the end commit is kept whole because its
		// branch name selects the history to read.
		long baselineTimestamp = timeIntervalOptions.resolveBaselineCommit(getProjectStorageSystem()).getTimestamp();
		CommitDescriptor end = timeIntervalOptions.resolveEndCommit(getProjectStorageSystem());

		StringBuilder result = new StringBuilder();
		result.append("Start Timestamp").append(CSV_SEPARATOR_CHAR);
		result.append("End Timestamp").append(CSV_SEPARATOR_CHAR);
		result.append("Number of impacted tests").append("\n");
		// With baseline 1000, end 3500 and interval 1000 this produces the buckets 1000–2000,
		// 2000–3000 and 3000–3500. If the baseline is not before the end, the CSV holds only the
		// header row.
		for (long intervalStartTimestamp = baselineTimestamp; intervalStartTimestamp < end.getTimestamp();
			 intervalStartTimestamp += interval) {
			// Clamps the last bucket so it never reaches past the end commit, giving 3500 rather
			// than 4000 in the example above.
			long intervalEndTimestamp = Math.min(intervalStartTimestamp + interval, end.getTimestamp());
			// Each bucket reads the index state at its own end timestamp, so later buckets can see
			// tests that earlier buckets could not.
			HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(end.getBranchName(), intervalEndTimestamp);
			ImpactedTestsIndex impactedTestsIndex = openProjectIndex(ImpactedTestsIndex.class, historyAccessOption);

			// Copies the loop variable into an effectively final local so the lambda below can
			// capture it.
			long finalIntervalStartTimestamp = intervalStartTimestamp;
			// Counts only the tests whose code-change reason lies after this bucket's start, so
			// older changes still in the index are excluded.
			long numberOfImpactedTests = impactedTestsIndex.getAllImpactedTests().values().stream().
					filter(impactedTest -> impactedTest.isCodeChangeReasonAfter(finalIntervalStartTimestamp)).
					count();

			result.append(intervalStartTimestamp).append(CSV_SEPARATOR_CHAR);
			result.append(intervalEndTimestamp).append(CSV_SEPARATOR_CHAR);
			result.append(numberOfImpactedTests).append("\n");
		}

		// Encodes the requested range and step in the file name, for example
		// impacted_tests_1000_3500_1000.csv.
		String fileName = "impacted_tests_" + baselineTimestamp + "_" + end.getTimestamp() + "_" + interval + ".csv";

		return ResponseUtils.getFileDownloadResponse(result.toString(), MoreMediaTypes.TEXT_CSV_TYPE, fileName);
	}

}
