/*
 * Serves the deprecated minimized-tests GET endpoint by converting the legacy query options into
 * current options and handing them to TestMinimizationService, whose result is returned unchanged.
 * Access requires the permission to retrieve test suggestions. A 412 for an unprocessed end commit
 * is marked as uncritical, and responses carry an ETag built from the analysis state and the
 * request.
 */
package com.melnevo.service.testimpact.legacy;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.TestMinimizationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/** Legacy REST service endpoint for the test minimization API, delegating to {@link TestMinimizationService}. */
@Path("api/projects/{project}/minimized-tests")
public class LegacyTestMinimizationService {

	/**
	 * Injected by the JAX-RS runtime; getResource on it creates TestMinimizationService as a
	 * managed resource, so its own injected fields are filled, which constructing it with new
	 * would not do.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * The cache annotation sets a max age of 1 and derives the ETag from analysis state and
	 * request, so an identical request against an unchanged analysis can be answered from the
	 * cache.
	 */
	@PublicApi(since = EMelnevoVersion.VERSION_7_8_0, deprecatedSince = EMelnevoVersion.VERSION_2026_7_0)
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(
			summary = "Get minimized Test Set",
			description = """
					Returns a list of test clusters that have been determined to be the best tests to run in the amount of time \
					that was specified in the request. The clusters are formed according to\
					the clustering-regex that can be specified in the request options.""",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@GET
	public TestMinimizationResult getMinimizedTests(
			@BeanParam LegacyTestMinimizationRequestOptions testMinimizationRequestOptions)
			throws StorageException, InterruptedException {
		// The resource is obtained on each call instead of being kept in a field, so it is bound
		// to the context of the current request.
		TestMinimizationService testMinimizationService = resourceContext.getResource(TestMinimizationService.class);
		return testMinimizationService.getMinimizedTests(testMinimizationRequestOptions.toTestMinimizationRequestOptions());
	}
}
