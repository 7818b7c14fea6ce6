/*
 * Serves the legacy, hidden test-impact endpoints under p/{project}/test-impact by delegating
 * every request to ImpactedTestsService. Both handlers convert the legacy query options with
 * toTiaRequestOptions, which always switches on failed and skipped tests and, through the full
 * TiaRequestOptions constructor, added tests as well. GET answers from the options alone and is
 * cached. Its ETag is built from the analysis state and the request. PUT also takes the caller's
 * known tests and returns clusters instead of a flat list. Both treat 412, an unprocessed commit,
 * as an uncritical status.
 */
package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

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
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.logging.UncriticalStatusCode;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;

/** Resolved test impacts that a given change has. */
@Path("p/{project}/test-impact")
@LegacyApi
@Hidden
public class LegacyTestImpactService extends ApiBase {

	/**
	 * Injected by JAX-RS. getResource hands back an ImpactedTestsService with its own context
	 * fields injected, so the delegate can resolve the project and storage just as if it had been
	 * called directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Gets the tests that are impacted by the given changes. */
	@Operation(summary = "Get impacted tests", tags = "Test Impact Analysis", //
			description = "Returns an ordered list of test clusters that are impacted by the given changes. " +
					"The returned flat list of tests is a subset of all tests known to Melnevo. " +
					"When the tests themselves have changed, new tests were added or tests have been deleted, this service cannot take that into account. " +
					"Please use the PUT endpoint instead to provide a list of available tests. " +
					"In particular, this endpoint may return tests that no longer exist. " +
					"Callers must handle this case.", //
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@UncriticalStatusCode({Response.Status.PRECONDITION_FAILED})
	@GET
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PrioritizableTest> getImpactedTests(@BeanParam LegacyTiaRequestOptions tiaRequestOptions)
			throws StorageException {
		// The bean-param options come in with their query defaults already applied, for example
		// baseline "1" and strategy ADDITIONAL_COVERAGE_PER_TIME. The converted options carry
		// includeFailedAndSkippedTests=true and includeAddedTests=true whatever the caller sent.
		// The result is only the impacted tests the server already knows about, so deleted tests
		// can appear.
		return resourceContext.getResource(ImpactedTestsService.class)
				.getImpactedTests(tiaRequestOptions.toTiaRequestOptions());
	}

	/** Gets the tests that are impacted by the given changes. */
	@Operation(summary = "Get impacted tests", tags = "Test Impact Analysis", //
			description = "Returns an ordered list of test clusters that are impacted by the given changes. " +
					"The returned list of test clusters is a subset of the tests given in the request body. " +
					"Clusters of selected and prioritized tests are formed based on the clustering information given in the request body. " +
					"The tests from the request body are furthermore used to determine if any tests have changed or new tests were added. " +
					"These are always included in the returned list of impacted tests.", //
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@UncriticalStatusCode({Response.Status.PRECONDITION_FAILED})
	@PUT
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PrioritizableTestCluster> getImpactedTests(@BeanParam LegacyTiaRequestOptions tiaRequestOptions,
														   @RequestBody List<ClusteredTestDetails> availableTests) throws StorageException {
		// Shares its Java name with the GET handler; JAX-RS tells them apart by HTTP verb. The
		// request body of ClusteredTestDetails is passed through unchanged, and the delegate uses
		// it to form clusters and to spot changed or new tests. This handler has no cache
		// annotation.
		return resourceContext.getResource(ImpactedTestsService.class)
				.getImpactedTests(tiaRequestOptions.toTiaRequestOptions(), availableTests);
	}

}
