/*
 * Serves a TGA summary aggregated over all issues matched by an issue query. The endpoint first
 * checks read access to the cross-annotation projects. processIssueQuery then resolves the issue
 * branch, runs the query against issue history at that branch's head, and converts the matches to
 * issue ids. getAssessedTgaData runs one TGA request per issue, sharing a preloaded
 * commit-to-issue mapping cache. Per-issue state counts are filtered by TGA state and summed into
 * one summary; query parse or compile errors become 400 responses.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.ITgaCoverageSourceParameter;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.EIssueTgaFilterOption;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;

@Path("api/projects/{project}/issue-query/tga-summary")
public class IssueQueryTgaSummaryService extends CrossAnnotationServiceBase {

	/** Retrieve the summary for the TGA states over a set of issues defined by an issue query. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get Issue Query TGA Summary",
			description = "Retrieves the TGA summary for a set of issues matched by the given query.",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not process provided query")
			},
			tags = {"Test Gap Analysis", "Issues"}
	)
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class, IssueContributor.IssuesLastUpdatedContributor.class})
	public TgaSummary getIssueQueryTgaSummary(
			@QueryParam("query") @Parameter(description = "The issue query", required = true, allowEmptyValue = true) String query,
			@QueryParam("tga-filter") @DefaultValue("ALL_ISSUES")
			@Parameter(description = "Filters issues by TGA state")
			EIssueTgaFilterOption tgaFilter,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOption assessmentOptions
	) throws StorageException {
		// Runs before any query or TGA work, so a caller lacking read rights on a cross-annotated
		// project fails before data is fetched.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		ETgaAssessmentType assessmentType = assessmentOptions.getAssessmentType();
		Collection<AssessedTgaData> dataPerIssue =
				processIssueQuery(serviceInfo, query, coverageSourceParameters,
						issueTgaParameters, assessmentType);
		// Starts empty. If no issue matches, or the filter drops them all, the returned summary is
		// built from an empty counter.
		CounterSet<ETestGapState> totalStateCount = new CounterSet<>();
		for (AssessedTgaData assessedData : dataPerIssue) {
			CounterSet<ETestGapState> issueStates = TgaAggregationUtils.countStates(assessedData);
			// This per-issue summary only serves to ask the filter whether to keep the issue; it
			// is never returned.
			var summary = new TgaSummary(assessmentType, issueStates);
			if (!tgaFilter.isFilteredOut(summary)) {
				// Counts are added state by state. Two kept issues with 3 and 2 methods in the
				// same state give 5 for that state.
				totalStateCount.add(issueStates);
			}
		}
		return new TgaSummary(assessmentType, totalStateCount);
	}

	/** Processes the given issue query */
	private static Collection<AssessedTgaData> processIssueQuery(IMelnevoServiceInfo serviceInfo, String issueQuery,
			ITgaCoverageSourceParameter coverageSourceParameters, IssueTgaParameters issueTgaParameters,
			ETgaAssessmentType assessmentType) throws StorageException {
		// The same branch feeds both the history access and the query context, so the query and
		// the issue data it reads refer to one branch.
		String branch = TgaIssueRequest.determineIssueBranch(issueTgaParameters, null,
				serviceInfo.getProjectStorageSystem());
		// Reads issue history at the head of the branch, with Long.MAX_VALUE as the time bound.
		WorkItemHistoryIndexAggregation<MelnevoIssue> indexAggregation =
				WorkItemHistoryIndexAggregation.forIssues(serviceInfo.getProjectStorageSystem(),
                        HistoryAccessOption.readHead(branch), Long.MAX_VALUE);
		ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		// The stored-query context is evaluated at the current wall-clock time on the resolved
		// branch.
		QueryableEntityUtils.QueryContext queryContext =
				QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem, serviceInfo.getGlobalStorageSystem(),
						serviceInfo.getUser(), StoredQueryIndex.EStoredQueryType.ISSUE, System.currentTimeMillis(),
						branch);
		List<MelnevoIssueId> issueIds;
		try {
			// Query matches come back as internal ids and are converted to public issue ids before
			// the TGA requests are built.
			issueIds = QueryableEntityUtils.performQueryWithEmptyHandling(issueQuery, indexAggregation, queryContext).stream()
					.map(MelnevoIssueId::fromInternalId)
					.toList();
		} catch (QueryParsingException | QueryCompilationException e) {
			// The parser's message is kept in the 400 response, so the client sees why its query
			// was rejected.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
		return getAssessedTgaData(issueIds, serviceInfo, coverageSourceParameters, issueTgaParameters, assessmentType);
	}

	private static Collection<AssessedTgaData> getAssessedTgaData(List<MelnevoIssueId> issueIds,
 IMelnevoServiceInfo serviceInfo, ITgaCoverageSourceParameter coverageSourceParameters,
 IssueTgaParameters issueTgaParameters, ETgaAssessmentType assessmentType) throws StorageException {
		// Built once from all matched ids and preloaded, then shared by every per-issue request in
		// the loop below.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache =
				TgaRequestUtils.createAndPreloadIssueMappingCache(issueIds, serviceInfo.getProjectStorageSystem());
		Collection<AssessedTgaData> data = new ArrayList<>();
		for (MelnevoIssueId issueId : issueIds) {
			TgaIssueRequest request = TgaIssueRequest.createRequest(issueId, coverageSourceParameters,
                    issueTgaParameters, assessmentType, mappingIndexCache,
					serviceInfo.getIndexLayer(), serviceInfo.getPrimaryPublicId());
			// Requests run one after another, each fetching and assessing its own data; results
			// are appended in issue-id order.
			AssessedTgaData assessedData = request.fetchAndAssessData();
            data.add(assessedData);
		}
		return data;
	}
}
