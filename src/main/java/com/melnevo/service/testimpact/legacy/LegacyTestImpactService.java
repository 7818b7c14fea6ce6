/*
 * Legacy test-impact endpoints that turn old request options into current ones with
 * toTiaRequestOptions and delegate to LegacyImpactedTestsService. GET returns a flat list of tests
 * built only from what the server already knows, so it cannot reflect tests added, changed or
 * deleted since. PUT takes the caller's clustered test list as its body and returns clusters,
 * which lets new or changed tests be included. Both methods mark 412 Precondition Failed with
 * UncriticalStatusCode, and the class does not extend ApiBase, unlike the other legacy services.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Hidden keeps all of these operations out of the generated OpenAPI document, so the Operation
 * texts below serve only as in-code documentation.
 */
@Hidden
@LegacyApi
@Path("p/{project}/test-impact")
public class LegacyTestImpactService {

	/**
	 * Used on each call to get LegacyImpactedTestsService from the container for the current
	 * request instead of keeping an instance.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns a flat list of selected and prioritized tests for the given request options. See
	 * {@link LegacyImpactedTestsService#getImpactedTests(TiaRequestOptions)} for details.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@GET
	@Operation(summary = "Get impacted tests", description = "Returns an ordered list of test clusters that are impacted by the given changes. "
																		+ "The returned flat list of tests is a subset of all tests known to Melnevo. When the tests themselves have changed, "
																		+ "new tests were added or tests have been deleted, this service cannot take that into account. " +
																		"Please use the PUT endpoint instead to provide a list" +
																		" of available tests. In particular, this endpoint may return tests that no longer exist. " +
																		"Callers must handle this case.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	public List<PrioritizableTestPre80> getImpactedTests(@BeanParam LegacyTiaRequestOptionsPre57 requestOptions)
			throws StorageException, InterruptedException {
		// Fresh TiaRequestOptions are built from the bean-bound legacy options on every call, and
		// the delegate's list is returned unchanged. That list may name tests that no longer
		// exist, so callers must handle such entries, as the operation description states. The
		// Cache annotation lists analysis state and request as the ETag contributors for this
		// response.
		return resourceContext.getResource(LegacyImpactedTestsService.class).getImpactedTests(requestOptions.toTiaRequestOptions());
	}

	/**
	 * See {@link LegacyImpactedTestsService#getImpactedTests(TiaRequestOptions, List)} for details.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PUT
	@Operation(summary = "Get impacted tests", description = "Returns an ordered list of test clusters that are impacted by the given changes. "
																		+ "The returned list of test clusters is a subset of the tests given in the request body. Clusters of "
																		+ "selected and prioritized tests are formed based on the clustering information given in the request body. "
																		+ "The tests from the request body are furthermore used to determine if any tests have changed or new tests "
																		+ "were added. These are always included in the returned list of impacted tests.", tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	public List<PrioritizableTestClusterPre80> getImpactedTests(
			@BeanParam LegacyTiaRequestOptionsPre57 requestOptions,
			@RequestBody List<ClusteredTestDetailsPre80> tests)
			throws StorageException, InterruptedException {
		// Performs the same options conversion as the GET, and also passes the body list, which
		// supplies both the available tests and their clustering. The result is a list of
		// PrioritizableTestClusterPre80 rather than flat tests, and per the description, tests
		// that changed or were newly added are always included.
		return resourceContext.getResource(LegacyImpactedTestsService.class)
				.getImpactedTests(requestOptions.toTiaRequestOptions(), tests);
	}
}
