/*
 * Builds a TgaSummary holding the request's assessment type and the number of methods in each test
 * gap state. The request is assembled and assessed the same way as for the percentage endpoint,
 * after the cross-annotation permission check. The exclude-unchanged-methods flag only filters the
 * assessed methods before counting, so it changes the counts but not which data is fetched.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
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

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/** Returns aggregated Test Gap summary data. */
@Path("api/projects/{project}/test-gaps/summary")
public class TgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * Returns aggregated TGA summary data.
	 *
	 * @response.404 Found no issue for the provided id.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap summary", description = "Returns aggregated Test Gap summary data.", tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TgaSummary getTgaSummary(@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TgaRequestAssessmentQueryOption assessmentQueryOptions,
			@Parameter(description = "Parameter determining if only changed methods should be returned") @QueryParam("exclude-unchanged-methods") boolean excludeUnchangedMethods)
			throws StorageException, RepositoryException {

		// Must precede createTgaRequest so cross-annotation data is fetched only after the
		// permission check returns.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalBasedParameters,
				tgaRequestParameters, issueTgaParameters, assessmentQueryOptions);
		// All assessed methods are fetched here regardless of the exclude-unchanged-methods flag.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// Read from the same request that produced the data, so the summary reports the type the
		// states were assessed with.
		ETgaAssessmentType assessmentType = request.getTgaAssessmentType();
		// The flag is passed straight to filterByGrayState; when false, the query default, the
		// filter receives false as well.
		List<AssessedTgaData.AssessedMethodData> methods = assessedData.filterByGrayState(excludeUnchangedMethods);
		// Each method adds one to the counter of its state, so the counts sum to the number of
		// methods kept by the filter.
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		return new TgaSummary(assessmentType, stateCounter);
	}
}
