package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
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
public interface IChangeIndependentTestSuggestionServiceApi {

	/**
	 * Returns the currently selected list of test (possibly Pareto ranked).
	 */
	@GET
	@Path("jobs/{jobId}/tests")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the currently selected list of test (possibly Pareto ranked).", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	List<SelectedTest> getSelectedTests(@PathParam("jobId") String jobId, @BeanParam PaginationOptions paginationOptions)
			throws StorageException;

	/**
	 * Returns the currently selected list of test (possibly Pareto ranked).
	 */
	@GET
	@Path("jobs/{jobId}/tests/executions-at-rank")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns the currently selected list of test (possibly Pareto ranked).", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	List<AdditionallyCoveredUtils.TestExecutionAtRank> getExecutionsAtRank(@PathParam("jobId") String jobId,
														 @BeanParam PaginationOptions paginationOptions) throws StorageException;

	/** CSV download of the (possibly ranked) tests, optionally truncated by a time budget. */
	@GET
	@Path("jobs/{jobId}/tests/csv")
	@Operation(summary = "Returns the (possibly ranked) list of tests that have been selected for this job as CSV.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Produces("text/csv")
	Response downloadTestSelectionCsv(
			@PathParam("jobId") String jobId,
			@QueryParam("time-budget-millis") long timeBudgetMillis) throws StorageException;

	/**
	 * Returns a list of sets of additionally covered methods. The set on position i denotes that
	 * executing the test corresponding to position i covers (additionally, relative to all tests at positions 0, ..., i-1) the methods described in the set.
	 */
	@GET
	@Path("jobs/{jobId}/tests/additional-coverage")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Returns a list of sets of additionally covered methods. ",
			description = "The set on position i denotes that executing the test corresponding to position i covers additionally (relative to the methods covered by tests 0 to i-1) the methods described in the set.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "200",
					description = "A list of lists of additionally covered method IDs (element on position i: additional coverage after executing tests 0 to i-1)",
					content = @Content(mediaType = "application/json",
							schema = @Schema(implementation = IAsyncTestSuggestionServiceApi.CoverageAfterTestExecutionInfo[].class))),
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	Response getAdditionallyCoveredMethods(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Contains the tests covering risks and the distance output.
	 *
	 * @param testsCoveringRisks        List of tests covering risks
	 * @param testsWithSimilarityToRisks List of tests with similarity to risks
	 */
	record ChangeBasedTestSuggestions(List<SelectedTest> testsCoveringRisks, RelatedTestsResult testsWithSimilarityToRisks) {
	}
}
