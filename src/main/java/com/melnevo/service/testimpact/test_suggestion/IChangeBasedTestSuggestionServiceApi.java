package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.suggestion.ChangeBasedJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.MethodAtRisk;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelection;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * REST API specification for managing jobs and retrieving test suggestions.
 */
public interface IChangeBasedTestSuggestionServiceApi extends IAsyncTestSuggestionServiceApi<ChangeBasedSuggestionJobOptions, ChangeBasedJobResultSummary> {

	/**
	 * Retrieve the list of tests that are similar to the defined risk areas.
	 */
	@GET
	@Path("jobs/{jobId}/result")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Retrieve the list of tests that are similar to the defined risk areas.", tags = "Test Intelligence", responses = {})
	ChangeBasedTestSelection getChangeRelatedTestsJobResult(@PathParam("jobId") String jobId) throws StorageException, InterruptedException, ExecutionException;

	/**
	 * Returns all methods that are considered a risk and should therefore be covered with tests.
	 * These are either risks because there were changes to the methods in the given time range, or because these
	 * methods were changed in context of the given issues.
	 */
	@GET
	@Path("risks")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(summary = "Get risk methods along with an origin of the risk", description =
			"Returns all methods that are considered a risk and should therefore be covered with tests. " +
					"These are either risks because there were changes to the methods in the given time range, or these methods were changed in context " +
					"of the given issues (defined by an issue query). Along with each method, we provide the timestamps of the changes that put it at risk, " +
					"oldest first, and the issue ids in context of that these changes were made.", tags = "Test Intelligence", responses = {@ApiResponse(responseCode = "404", description = "The requested job has not been found.")
		})
	List<MethodAtRisk> getRisks(@BeanParam RisksDefinition risksDefinition, @QueryParam("end") @Parameter(description = "The end commit (inclusive).") UnresolvedCommitDescriptor endCommit) throws StorageException, ExecutionException, InterruptedException;
}
