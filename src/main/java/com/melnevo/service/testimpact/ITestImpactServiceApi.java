package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;

/**
 * REST API of the test impact analysis: selects and prioritizes the tests impacted by the changes between a baseline
 * and an end commit.
 */
public interface ITestImpactServiceApi {

	/**
	 * Returns the tests impacted by the changes between the baseline and the end commit, ordered by the requested
	 * prioritization strategy. The returned tests are a subset of the tests known to Melnevo.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Operation(summary = "Get impacted tests", description = "Returns an ordered list of tests that are impacted by the "
			+ "given changes. The returned list of tests is a subset of all tests known to Melnevo. When the tests "
			+ "themselves have changed, new tests were added or tests have been deleted, this service cannot take that "
			+ "into account. Please use the PUT endpoint instead to provide a list of available tests. In particular, "
			+ "this endpoint may return tests that no longer exist. Callers must handle this case.", tags = "Test Intelligence", responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	List<PrioritizableTest> getImpactedTests(@BeanParam TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException;

	/**
	 * Returns clusters of the given available tests that are impacted by the changes between the baseline and the end
	 * commit. Added or changed tests among the available tests are always included.
	 */
	@PUT
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Operation(summary = "Get impacted tests from available tests", description = "Returns an ordered list of test "
			+ "clusters that are impacted by the given changes. The returned list of test clusters is a subset of the "
			+ "tests given in the request body. Clusters of selected and prioritized tests are formed based on the "
			+ "clustering information given in the request body. The tests from the request body are furthermore used "
			+ "to determine if any tests have changed or new tests were added. These are always included in the "
			+ "returned list of impacted tests.", tags = "Test Intelligence", responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
	List<PrioritizableTestCluster> getImpactedTestsFromAvailableTests(@BeanParam TiaRequestOptions tiaRequestOptions,
			@RequestBody(description = "The tests available for execution, with their cluster ids.") List<TestWithClusterId> availableTests)
			throws StorageException, InterruptedException;
}
