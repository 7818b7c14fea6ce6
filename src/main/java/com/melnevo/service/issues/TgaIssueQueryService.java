/*
 * Runs an issue query against the head of the issue branch and attaches a Test Gap Analysis
 * summary to each issue, then optionally filters and sorts by that summary. The query endpoint
 * resolves user aliases before returning a page, while the export endpoint hands the issues to the
 * chosen export format. Both endpoints build the branch, history access option and index
 * aggregation the same way. TGA data for a list is produced by preloading one commit-issue mapping
 * cache for all issue ids and then computing each issue's summary in parallel against that shared
 * cache.
 */
package com.melnevo.service.issues;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.NonNull;

/** To use when performing issue queries that should include TGA-related data */
@Path("api/projects/{project}/issue-query/with-tga")
public class TgaIssueQueryService extends QueryServiceBase {

	/**
	 * Computing TGA data for every match is costly, so it is done only when the result depends on
	 * it; otherwise only the already sorted and paginated page is augmented.
	 */
	@GET
	@Operation(
			summary = "Perform issue query with TGA-related data",
			description = "Retrieves the size and list of issues for the query.",
			tags = {
					"Issues",
					"Test Gap Analysis"
			},
			responses = {
					@ApiResponse(
							responseCode = "400",
							content = @Content(mediaType = "application/json",
									schema = @Schema(implementation = QueryParserFailure.class)),
							description = "Could not process query."
					)
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult<UserResolvedMelnevoIssue> performIssueTgaQuery(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@Parameter(description = "TGA filter") @QueryParam("tga-filter") EIssueTgaFilterOption tgaFilter,
			@BeanParam SortAndPaginationOptions parameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TgaRequestAssessmentQueryOption assessmentOptions
	) throws StorageException {
		String branch = TgaIssueRequest.determineIssueBranch(
				issueTgaParameters, null, getProjectStorageSystem());

		// The same access option is used both for building the index aggregation and for running
		// the query, so both read the same branch head.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHead(branch);

		WorkItemHistoryIndexAggregation<MelnevoIssue> indexAggregation = WorkItemHistoryIndexAggregation.forIssues(
				getProjectStorageSystem(),
				historyAccessOption,
				Long.MAX_VALUE
		);

		List<MelnevoIssue> issues = performIssueQuery(query, indexAggregation, historyAccessOption);
		// Taken before pagination so the result reports the total number of matches, not the page
		// size.
		int actualResultSize = issues.size();
		List<MelnevoIssueWithTgaInfo> issuesWithTga;
		// TGA path: every matching issue needs its summary before filtering, sorting and paging
		// can happen, because the filter and a TGA sort key read those summaries.
		if (needsTgaSummaryForAllIssues(tgaFilter, parameters)) {
			issuesWithTga = augmentWithTgaData(issues, issueTgaParameters, coverageSourceParameters, assessmentOptions);
			List<MelnevoIssueWithTgaInfo> issuesAfterTgaFilter = applyTgaFilter(issuesWithTga, tgaFilter);
			// The total is recounted after the TGA filter but before pagination, so it reflects
			// how many issues passed the filter.
			actualResultSize = issuesAfterTgaFilter.size();
			issuesWithTga = IssueFilterUtils.sortAndPaginateWithTgaFields(issuesAfterTgaFilter, parameters,
					indexAggregation.getDescriber());
		} else {
			// Cheap path: no TGA sort or listed filter applies, so the issues are sorted and paged
			// first and only the page is augmented; the total stays the raw query size.
			List<MelnevoIssue> sortedIssuePage = IssueFilterUtils.sortAndPaginate(issues, parameters,
					indexAggregation.getDescriber());
			issuesWithTga = augmentWithTgaData(sortedIssuePage, issueTgaParameters, coverageSourceParameters,
					assessmentOptions);
		}
		// A new resolver and lookup are built for each request from the global storage system.
		var resolver =
				new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()));
		// resolveIssues returns one entry per issue in the same order, writing null for null
		// issues.
		List<UserResolvedMelnevoIssue> userResolvedIssues =
				UserResolvedMelnevoIssue.of(issuesWithTga, resolver.resolveIssues(issuesWithTga));
		return IssueQueryResult
				.of(actualResultSize, userResolvedIssues, parameters.getNextStartIndex());
	}

	/**
	 * Because && binds tighter than ||, this reads (sort field present and a TGA field) or filter
	 * active. If parameters is null and the filter is ONLY_WITH_CHANGES, the first operand is
	 * false and short-circuits, so getSortOptions is never called on null and the result is true.
	 */
	private static boolean needsTgaSummaryForAllIssues(EIssueTgaFilterOption tgaFilter,
													   SortAndPaginationOptions parameters) {
		boolean sortAndPaginateOptionsAvailable =
				parameters != null && parameters.getSortOptions() != null && parameters.getSortOptions().getSortBy() != null;
		boolean tgaFilterActive =
				EIssueTgaFilterOption.ONLY_WITH_CHANGES == tgaFilter ||
						EIssueTgaFilterOption.ONLY_WITH_TEST_GAPS == tgaFilter;
		return sortAndPaginateOptionsAvailable && IssueFilterUtils.isTgaSortField(parameters.getSortOptions().getSortBy())
				|| tgaFilterActive;
	}

	private List<MelnevoIssueWithTgaInfo> augmentWithTgaData(
			List<MelnevoIssue> issues,
			IssueTgaParameters issueTgaParameters,
			TgaCoverageSourceQueryParameters coverageSourceQueryParameters,
			TgaRequestAssessmentQueryOption assessmentOptions
	) throws StorageException {
		// Ids are collected up front so the mapping cache can be preloaded once for all issues
		// instead of once per issue inside the parallel stream.
		List<MelnevoIssueId> issueIds = issues.stream()
				.map(MelnevoIssue::getId)
				.collect(Collectors.toList());
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils.createAndPreloadIssueMappingCache(
				issueIds,
				serviceInfo.getProjectStorageSystem()
		);
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		PublicProjectId projectId = serviceInfo.getPrimaryPublicId();
		// collect on a parallel stream keeps encounter order, so the result lines up index by
		// index with the input list.
		return issues.parallelStream()
				.map(issue ->
						augmentWithTgaData(
								issueTgaParameters,
								coverageSourceQueryParameters,
								assessmentOptions.getAssessmentType(),
								mappingIndexCache,
								issue,
								indexLayer,
								projectId
						)
				)
				.collect(Collectors.toList());
	}

	/**
	 * Builds the summary for one issue from the preloaded mapping cache and the assessment type
	 * chosen by the caller.
	 */
	private static @NonNull MelnevoIssueWithTgaInfo augmentWithTgaData(IssueTgaParameters issueTgaParameters,
																		 TgaCoverageSourceQueryParameters coverageSourceQueryParameters,
																		 ETgaAssessmentType assessmentType,
																		 RepositoryCommitIssueMappingIndexCache mappingIndexCache,
																		 MelnevoIssue issue, IndexLayer indexLayer,
																		 IProjectId projectId) {
		try {
			// An issue with no entry in the mapping cache gets a summary with an empty state
			// counter, and no TGA request is made for it.
			if (mappingIndexCache.getValue(issue.getId()) == null) {
				TgaSummary tgaSummary = new TgaSummary(assessmentType, new CounterSet<>());
				return new MelnevoIssueWithTgaInfo(issue, tgaSummary);
			}
			TgaIssueRequest request = TgaIssueRequest.createRequest(
					issue.getId(),
					coverageSourceQueryParameters,
					issueTgaParameters,
					assessmentType,
					mappingIndexCache,
					indexLayer,
					projectId
			);
			AssessedTgaData assessedData = request.fetchAndAssessData();
			// The assessed data is reduced to a count per test gap state, which is what the
			// summary, the TGA filter and the TGA sort fields work on.
			CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(assessedData);
			TgaSummary tgaSummary = new TgaSummary(assessmentType, states);
			return new MelnevoIssueWithTgaInfo(issue, tgaSummary);
		} catch (StorageException e) {
			// Called from a stream lambda, which cannot throw the checked StorageException, so it
			// is rethrown as an HTTP 500 error.
			throw new InternalServerErrorException(e);
		}
	}

	private static List<MelnevoIssueWithTgaInfo> applyTgaFilter(
			List<MelnevoIssueWithTgaInfo> issuesWithTga,
			EIssueTgaFilterOption tgaFilter
	) {
		// Keeps issues the filter does not reject; a null option keeps all issues.
		if (tgaFilter == null) {
			// Returns the very list it was given rather than a copy.
			return issuesWithTga;
		}
		return CollectionUtils.filter(issuesWithTga, issue -> !tgaFilter.isFilteredOut(issue.getTgaSummary()));
	}

	/**
	 * Unlike the query endpoint, the export never resolves user aliases; the issues go straight to
	 * the export format.
	 */
	@GET
	@Path("export/{format}")
	@Produces({"text/csv", "application/json"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Export issues",
			description = "Export issues for the element with the provided uniform path in the given format.",
			tags = {
					"Issues",
					"Test Gap Analysis"
			},
			responses = {
					@ApiResponse(responseCode = "400", description = "The query is invalid.")
			}
	)
	public Response getIssuesExport(
			@BeanParam IssuesExportRequestOption requestOption
	) throws StorageException {
		List<MelnevoIssueWithTgaInfo> issues = performIssueQueryWithTga(
				requestOption.getIssueQuery(),
				requestOption.getTgaFilter(),
				requestOption.getParameters(),
				requestOption.getTgaParameters(),
				requestOption.getCoverageSourceQueryParameters(),
				requestOption.getAssessmentOptions()
		);
		// The export format object builds the download response from the issues and the primary
		// public project id.
		return requestOption.getExportFormat()
				.createIssuesExportDownload(issues, serviceInfo.getPrimaryPublicId());
	}

	/**
	 * Always computes TGA data for every matching issue, regardless of filter or sort field, and
	 * then filters, sorts and paginates in that order.
	 */
	private List<MelnevoIssueWithTgaInfo> performIssueQueryWithTga(
			String query,
			EIssueTgaFilterOption tgaFilter,
			SortAndPaginationOptions parameters,
			IssueTgaParameters issueTgaParameters,
			TgaCoverageSourceQueryParameters coverageSourceQueryParameters,
			TgaRequestAssessmentQueryOption assessmentOptions
	) throws StorageException {
		// The branch is picked in the same way as in performIssueTgaQuery, so an export reads the
		// same issue state as a query with the same parameters.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHead(
				TgaIssueRequest.determineIssueBranch(issueTgaParameters, null, getProjectStorageSystem())
		);
		WorkItemHistoryIndexAggregation<MelnevoIssue> issueHistoryAggregation =
				WorkItemHistoryIndexAggregation.forIssues(
						getProjectStorageSystem(),
						historyAccessOption,
						Long.MAX_VALUE
				);
		List<MelnevoIssue> issues = performIssueQuery(query, issueHistoryAggregation, historyAccessOption);
		List<MelnevoIssueWithTgaInfo> issuesWithTga = augmentWithTgaData(
				issues,
				issueTgaParameters,
				coverageSourceQueryParameters,
				assessmentOptions
		);
		// Filtering comes before sorting and pagination so a page holds only issues that passed
		// the filter.
		List<MelnevoIssueWithTgaInfo> issueWithTgaInfos = applyTgaFilter(issuesWithTga, tgaFilter);
		return IssueFilterUtils.sortAndPaginateWithTgaFields(issueWithTgaInfos, parameters,
				issueHistoryAggregation.getDescriber());
	}


}
