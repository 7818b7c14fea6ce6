/*
 * Declares the REST contract for finding tests related to a code delta given by a baseline and/or
 * an issue id. One method returns a RelatedTestsResult, and the other returns the same result as a
 * CSV download under the "csv" sub-path. Both take the same RelatedTestsRequestOptions bean and
 * require the RETRIEVE_TEST_SUGGESTIONS permission. Both are cached for one unit of max age with
 * an ETag derived from the analysis state and the request, and both document 412 and 400
 * responses.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to compute the set of tests that may be related to some code change.
 */
public interface IRelatedTestSearchService {

	/**
	 * The summary and description below are shared by both methods here and by the operation in
	 * LegacyRelatedTestSearchService, so edits change all three documented endpoints.
	 */
	String TEST_SELECTION_IR_SUMMARY = "Get the set of tests that are related to the given code delta. "
			+ "The code delta is defined by a baseline and an issue id.";

	/**
	 * States that when both a baseline and an issue id are given, the union of the two deltas is
	 * searched.
	 */
	String TEST_SELECTION_IR_DESCRIPTION = "Tests are selected based on information retrieval techniques. The scoring operator to use can be configured by a "
			+ "corresponding parameter. If an issue id is provided, all code modified or added in context of the issue is considered. "
			+ "If both a baseline and an issue id are provided, the union of the deltas is considered.";

	/**
	 * The ETag contributors make the cached response change when either the analysis state or the
	 * request parameters change. This is the only method here marked as public API.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_2026_6_0)
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	RelatedTestsResult getRelatedTests(@BeanParam RelatedTestsRequestOptions requestOptions) throws StorageException;

	/**
	 * Returns the same result as {@link #getRelatedTests} as a CSV file.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "As CSV: " + TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {
			@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	@Path("csv")
	@Produces("text/csv")
	Response getRelatedTestsCsv(@BeanParam RelatedTestsRequestOptions requestOptions) throws StorageException;

}
