/*
 * Declares a POST endpoint under the "requirement" sub-path that searches for tests related to
 * free requirement text rather than a code delta. The text is sent as a plain-text request body,
 * and the remaining parameters are bound from RequirementRelatedTestsRequestOptions. It reuses the
 * permission and ETag caching of the code-delta search but documents only a 400 response.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

import retrofit2.http.Body;
import retrofit2.http.Headers;

/**
 * {@link IRelatedTestSearchService}, but for searching with requirement text.
 */
public interface IRequirementRelatedTestSearchService {
	/**
	 * Summary and description are separate from the code-delta search's constants and describe
	 * only the text-based selection.
	 */
	String TEST_SELECTION_IR_SUMMARY = "Get the set of tests that are related to the given requirement text.";

	String TEST_SELECTION_IR_DESCRIPTION = "Tests are selected based on information retrieval techniques. The scoring operator to use can be configured by a "
			+ "corresponding parameter. ";

	/**
	 * JAX-RS annotations describe the server endpoint, while Retrofit's Headers and Body
	 * annotations fix the plain-text content type and mark the requirement text as the body for a
	 * client built from this interface.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = TEST_SELECTION_IR_SUMMARY, description = TEST_SELECTION_IR_DESCRIPTION, tags = "Test Intelligence", responses = {@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	@Headers("Content-Type: text/plain")
	@Path("requirement")
	RelatedTestsResult getRequirementRelatedTests(@BeanParam RequirementRelatedTestsRequestOptions requestOptions, @Body String requirementText) throws StorageException;

}
