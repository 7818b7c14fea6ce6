/*
 * Keeps the older "tests/related-to" GET endpoint working while hiding it from generated API docs
 * and marking it deprecated. Each request first runs the ensure-processed check against the legacy
 * end commit. The legacy options are then converted into the current RelatedTestsRequestOptions
 * layout. The actual search is delegated to a RelatedTestSearchService instance obtained from the
 * JAX-RS resource context.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * API to find tests that may be relevant when working on an issue or other
 * aspect of the repository. See {@link IRelatedTestSearchService} for details.
 */
@Hidden
@Path("api/projects/{project}/tests/related-to")
public class LegacyRelatedTestSearchService extends ApiBase {

	/**
	 * Injected by the JAX-RS runtime and used to obtain RelatedTestSearchService as a
	 * runtime-managed resource rather than constructing it directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Returns the tests related to the code delta described by the given options.
	 *
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_2026_5_0, deprecatedSince = EMelnevoVersion.VERSION_2026_6_0)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = IRelatedTestSearchService.TEST_SELECTION_IR_SUMMARY, description = IRelatedTestSearchService.TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	public RelatedTestsResult getRelatedTests(@BeanParam LegacyRelatedTestsRequestOptions relatedTestsRequestOptions)
			throws StorageException, InterruptedException {
		// Runs before conversion and delegation, so an unprocessed end commit fails the request
		// early. Per the option's description, when ensureProcessed is true that failure is a 412
		// response.
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed, relatedTestsRequestOptions.getEndCommit());

		// Conversion needs the project storage system so a given baseline commit can be resolved
		// to a timestamp.
		return resourceContext.getResource(RelatedTestSearchService.class)
				.getRelatedTests(relatedTestsRequestOptions.toRelatedTestsRequestOptions(getProjectStorageSystem()));
	}
}
