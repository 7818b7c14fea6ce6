/*
 * Serves the test gap badge as SVG for a path, an issue or a timespan. The handler first checks
 * cross-annotation permissions and then rejects a request for one issue whose id is not found.
 * Otherwise it builds a TGA request from all parameter groups, assesses the data, computes the
 * ratio and state counts, and renders them with TgaBadgeCreator in non-compact form.
 * LegacyTgaBadgeService reaches this handler after putting its issue id into the request options.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaCoverageSourceParameter;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.framework.authentication.Badge;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Create a TGA badge depending on a specified sub-tree in the data model, an
 * issue and a timespan.
 */
@Path("api/projects/{project}/test-gaps/badge")
public class TgaBadgeService extends CrossAnnotationServiceBase {

	/**
	 * Returns the test gap badge as SVG. Fails with a not-found error if a single
	 * issue is requested that is unknown.
	 */
	@GET
	@Badge
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class, RequestContributor.class
	})
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge.", tags = {
			"Test Gap Analysis", "Badge"
	}, responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve "
					+ "execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getTestGapBadge(
			@Parameter(description = "Allows to specify badge format") @QueryParam("format")
			String format,
			@BeanParam
			TgaCoverageSourceQueryParameters coverageParameters,
			@BeanParam
			IssueTgaParameters issueTgaParameters,
			@BeanParam
			TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam
			TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam
			TgaRequestAssessmentQueryOption assessmentOptions
	) throws StorageException, RepositoryException {
		// The permission check runs before any issue lookup or data access.
		checkCrossAnnotationPermissions(coverageParameters);

		if (isUnknownIssue(tgaRequestParameters)) {
			// JAX-RS turns NotFoundException into a 404 response, which matches the documented
			// "issue ID could not be found" case.
			throw new NotFoundException("Unknown issue with ID '" + tgaRequestParameters.getIssueId() + "'.");
		}
		return createTgaBadge(format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters, assessmentOptions);
	}

	/**
	 * A null id, or either form of the NO_ISSUE marker id, is not a single-issue request and
	 * yields false without opening any index. For any other id, the issue counts as unknown when
	 * no single issue history is found for it in the issue history and issue indexes.
	 */
	private boolean isUnknownIssue(TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		String issueId = tgaRequestParameters.getIssueId();
		boolean isSingleIssueRequest = issueId != null && !issueId.equals(MethodIssueIndex.NO_ISSUE.getExternalId())
				&& !issueId.equals(MethodIssueIndex.NO_ISSUE.getInternalId());
		if (isSingleIssueRequest) {
			IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
			IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
			return IssueUtils
					.getSingleIssueHistoryForId(issueHistoryIndex, issueIndex, issueId, true)
					.isEmpty();
		}

		return false;
	}

	/**
	 * The request's toString becomes the tooltip of the badge title, and the format string is
	 * passed through unchanged to the creator.
	 */
	private byte[] createTgaBadge(String format,
								  ITgaCoverageSourceParameter coverageSourceParameters,
								  IssueTgaParameters issueTgaParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
								  TgaRequestQueryOptions tgaRequestParameters, TgaRequestAssessmentQueryOption assessmentOptions)
			throws StorageException, RepositoryException {
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters, assessmentOptions);
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// The ratio depends on the request's assessment type, so the same assessed data can give
		// different percentages.
		double tgaRatio = TgaAggregationUtils.calculateRatio(request.getTgaAssessmentType(), assessedData);
		CounterSet<ETestGapState> tgaStates = TgaAggregationUtils.countStates(assessedData);

		// Only the tested-churn, untested-change and untested-addition counts reach the badge;
		// other states are not shown. The six-argument constructor leaves the build-jobs text
		// empty.
		return new TgaBadgeCreator(tgaRatio, tgaStates.getValue(ETestGapState.TESTED_CHURN),
				tgaStates.getValue(ETestGapState.UNTESTED_CHANGE), tgaStates.getValue(ETestGapState.UNTESTED_ADDITION),
				format, request.toString()).createBadge(false);
	}
}
