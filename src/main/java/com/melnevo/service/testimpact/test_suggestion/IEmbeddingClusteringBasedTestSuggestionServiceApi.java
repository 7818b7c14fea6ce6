package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * REST API specification for managing jobs and retrieving test suggestions.
 */
public interface IEmbeddingClusteringBasedTestSuggestionServiceApi {
	/**
	 * Returns the ranked test suggestions, optionally truncated by
	 * max-number-of-tests and/or max-test-suite-duration.
	 * <p>
	 * If {@code max-suite-duration-millis} is set,
	 * the duration budget is enforced as a hard
	 * cutoff. If the execution-time map cannot produce a duration for a given test,
	 * the API responds with HTTP 400 rather than silently ignoring the budget.
	 */
	@GET
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(operationId = "getEmbeddingClusteringTestSuggestionSelectedTests", summary = "Returns the ranked test suggestions of the embedding-clustering job, truncated by the supplied budget.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "Duration budget is set but at least one selected test lacks execution-time data in the requested partitions."),
		})
	List<SelectedTest> getSelectedTests(
		@PathParam("jobId") String jobId,
		@BeanParam PaginationOptions paginationOptions,
		@QueryParam("max-num-tests") @Parameter(description = "Maximum number of tests to return. 0 or unset = no limit.") int maxNumTests,
		@QueryParam("max-suite-duration-millis") @Parameter(description = "Maximum total suite duration in ms. 0 or unset = no limit.") long maxSuiteDurationMillis,
		@QueryParam("partition") @Parameter(description = "Partitions whose execution times count for the duration budget. Empty = all partitions.") List<String> partitions,
		@QueryParam("exclude-tests-with-coverage") @Parameter(description = "If true, tests with known testwise coverage are left out of the ranking. Ranks and cumulative durations are recomputed for the remaining tests.") boolean excludeTestsWithCoverage) throws StorageException;

	/** CSV download of the ranked test suggestions, optionally truncated. */
	@GET
	@Path("jobs/{jobId}/tests/csv")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Produces("text/csv")
	@Operation(operationId = "downloadEmbeddingClusteringTestSuggestionSelectionCsv", summary = "CSV download of the ranked test suggestions with fields: Test Implementation Path, Max. Duration, Additional Coverage.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "Duration budget is set but at least one selected test lacks execution-time data in the requested partitions."),
		})
	Response downloadTestSelectionCsv(
		@PathParam("jobId") String jobId,
		@QueryParam("max-num-tests") @Parameter(description = "Maximum number of tests to export. 0 or unset = no limit.") int maxNumTests,
		@QueryParam("max-suite-duration-millis") @Parameter(description = "Maximum total suite duration in ms. 0 or unset = no limit.") long maxSuiteDurationMillis,
		@QueryParam("partition") @Parameter(description = "Partitions whose execution times count for the duration budget. Empty = all partitions.") List<String> partitions,
		@QueryParam("exclude-tests-with-coverage") @Parameter(description = "If true, tests with known testwise coverage are left out of the ranking. Ranks and cumulative durations are recomputed for the remaining tests.") boolean excludeTestsWithCoverage) throws StorageException;

}
