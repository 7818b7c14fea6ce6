package com.melnevo.service.issues;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.TestSuggestions;
import com.melnevo.service.testimpact.TgaBasedTestSuggestionsServiceBase;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides endpoints to query for tests correlated with the methods changed in the context of an issue (they have been
 * worked on).
 */
@Path("api/projects/{project}/issues/{issueId}/test-suggestions")
public class IssueTestSuggestionsService extends TgaBasedTestSuggestionsServiceBase {

	/**
	 * Fetches all tests that are expected to execute the changed methods assigned to the passed issue.
	 * 
	 * @param issueId the issue id
	 * @param issueTgaParameters parameters of the test gap analysis for the issue
	 * @param partitionsQueryParams request parameters for fetching the correct TIA partitions
	 * @param includeExecuted whether already executed tests are included
	 * @return test suggestions
	 */
	@GET
	@Operation(summary = "Get test suggestions by issue", description = "Retrieves the test suggestions for a given issue. This are all tests that are expected to execute the methods that have been changed in the context of the given ticket.", responses = @ApiResponse(responseCode = "404", description = "The issue identified by given ID could not be found."), tags = {
			"Issues", "Test Intelligence" })
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestions getIssueTestSuggestions(
			@Parameter(description = "ID of the issue to retrieve impacted tests for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TiaPartitionsQueryParams partitionsQueryParams,
			@QueryParam("include-executed-tests") boolean includeExecuted)
			throws StorageException, InterruptedException, RepositoryException, BranchPointNotFoundException {
		// Only the issue ID is passed into the test gap request options; the three literal
		// arguments keep their fixed values for every request. The time interval options are
		// created with their defaults, so the issue parameters alone determine which changes
		// count.
		return getTestSuggestions(partitionsQueryParams, issueTgaParameters, new TimeIntervalBasedServiceQueryOptions(),
				new TgaRequestQueryOptions(
						false, issueId.toString(), false, null, null),
				includeExecuted);
	}

}
