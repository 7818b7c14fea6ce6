/*
 * Serves the test gap percentage for one request built from issue, time interval, request,
 * coverage source and assessment parameters. After the cross-annotation permission check,
 * createTgaRequest combines the five parameter beans into an ITgaRequest, the request fetches and
 * assesses method data, and TgaAggregationUtils turns the assessed data into a ratio for the
 * request's assessment type. When no method is in scope the endpoint returns null instead of a
 * ratio.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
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

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * createTgaRequest and checkCrossAnnotationPermissions come from CrossAnnotationServiceBase,
 * shared with the summary and overview endpoints.
 */
@Path("api/projects/{project}/test-gaps/percentage")
public class TgaPercentageService extends CrossAnnotationServiceBase {
	/**
	 * Calculates the TGA percentage for the given uniform path or the given issue ID.
	 *
	 * @response.204 TGA is not configured or no methods are in scope.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Get test gap percentage",
			description = "Calculates the TGA percentage for the given uniform path or the given issue ID.",
			tags = "Test Gap Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400",
							description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
					@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
					@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id."),
					@ApiResponse(responseCode = "204", description = "TGA is not configured or no methods are in scope.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_2_0)
	public @Nullable Double getTgaPercentage(
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOption assessmentQueryOptions
	) throws StorageException, RepositoryException {
		// Runs before the request is built, so no data is fetched until this check has returned.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters, issueTgaParameters, assessmentQueryOptions);
		// Fetching and assessing happen in one call; the assessment type used below comes from the
		// same request, so the ratio matches how the data was assessed.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// No ratio is computed without methods; the null result is what the documented 204
		// response stands for, so it is never reported as a percentage of zero.
		if (assessedData.getMethods().isEmpty()) {
			return null;
		}
		// The ratio is derived from the assessed data for the request's assessment type.
		return TgaAggregationUtils.calculateRatio(request.getTgaAssessmentType(), assessedData);
	}
}
