package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.logging.UncriticalStatusCode;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * REST API of the test minimization: selects clusters of tests that cover as many methods as possible within a time
 * budget.
 */
public interface ITestMinimizationServiceApi {

	/**
	 * Returns the test clusters that have been determined to be the best tests to run in the time budget of the
	 * request, together with the share of methods they cover. The options are sent as JSON in the request body.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Operation(summary = "Get minimized test set", description = "Returns a list of test clusters that have been "
			+ "determined to be the best tests to run in the amount of time that was specified in the request. The "
			+ "clusters are formed according to the clustering-regex that can be specified in the request options.", tags = "Test Intelligence", responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	TestMinimizationResult getMinimizedTests(
			@RequestBody(description = "The minimization options.", required = true) TestMinimizationRequestOptions testMinimizationRequestOptions)
			throws StorageException, InterruptedException;
}
