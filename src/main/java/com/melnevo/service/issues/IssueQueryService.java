/*
 * Exposes REST endpoints for issue queries on a project at a given commit, which defaults to HEAD.
 * The endpoints run a query with sorting and paging, compute a count trend returned as JSON or as
 * a CSV download, validate a query, list the queryable columns and suggest autocompletions. Each
 * endpoint that reads issues first builds a WorkItemHistoryIndexAggregation for issues from the
 * project storage, the resolved commit and the commit's timestamp. It then hands that aggregation
 * to helpers of the query service base or of QueryableEntityUtils. Trend data comes from getTrend
 * as timestamp–value pairs, which QueryTrendResult or the CSV writer then reshapes.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.wia.MelnevoIssue;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;

/** Service for executing queries on issues. */
@Path("api/projects/{project}/issue-query")
public class IssueQueryService extends QueryServiceBase {

	/** Executes an issue query. */
	@GET
	@Operation(summary = "Perform issue query", description = "Retrieves the size and list of issues for the query.", tags = {
			"Issues", "Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class)), description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult<UserResolvedMelnevoIssue> performIssueQuery(@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions parameters)
			throws StorageException {
		// The descriptor is resolved to an exact commit carrying the requested timestamp. The same
		// access option builds the aggregation and runs the query, so both read the same point in
		// history.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readCommit(resolveExact(commit).withTimestamp(commit.getTimestamp()));
		WorkItemHistoryIndexAggregation<MelnevoIssue> indexAggregation = WorkItemHistoryIndexAggregation
						.forIssues(getProjectStorageSystem(), historyAccessOption, commit.getTimestamp());
		List<MelnevoIssue> issues = performIssueQuery(query, indexAggregation, historyAccessOption);
		// The total is taken before sorting and pagination cut the list. The result therefore
		// reports the full match count, for example 250, while carrying only the requested page.
		int actualResultSize = issues.size();
		issues = IssueFilterUtils.sortAndPaginate(issues, parameters, indexAggregation.getDescriber());
		// User aliases are resolved after pagination, so only the issues on the returned page are
		// looked up.
		List<UserResolvedMelnevoIssue> userResolvedIssues = getUserResolvedIssues(issues);

		return IssueQueryResult.of(actualResultSize, userResolvedIssues, parameters.getNextStartIndex());
	}

	/** Executes the trend query for an issue query. */
	@GET
	@Path("trend")
	@Operation(summary = "Perform issue trend query", description = "Retrieves the issue trend for the query.", tags = "Issues", responses = {
			@ApiResponse(responseCode = "400", description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public QueryTrendResult getIssueQueryTrend(@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Issue query") @QueryParam("query") @DefaultValue("") String query)
			throws StorageException {
		// Unlike the query endpoint, this builds the aggregation from the resolved commit
		// directly, without a separate history access option. An absent query parameter arrives as
		// the empty string through its default value.
		WorkItemHistoryIndexAggregation<MelnevoIssue> indexAggregation = WorkItemHistoryIndexAggregation
						.forIssues(getProjectStorageSystem(), resolveExact(commit), commit.getTimestamp());
		// The pairs from getTrend are split into the two parallel lists of QueryTrendResult.
		return new QueryTrendResult(getTrend(indexAggregation, query, commit));
	}

	/** Executes the trend query for an issue query and converts into a CSV file. */
	@GET
	@Path("trend/download")
	@Operation(summary = "Get issue trend", description = "Downloads issue trend data.", tags = "Issues", responses = {
			@ApiResponse(responseCode = "400", description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getIssueTrendAsCsv(@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query)
			throws StorageException {
		WorkItemHistoryIndexAggregation<MelnevoIssue> indexAggregation = WorkItemHistoryIndexAggregation
						.forIssues(getProjectStorageSystem(), resolveExact(commit), commit.getTimestamp());
		PairList<Long, Double> trend = getTrend(indexAggregation, query, commit);
		// The callback builds the whole CSV in memory, and the finished string is then returned as
		// a file download.
		String csvData = CsvServiceUtils.createCsvString(
						csvWriter -> sendIssueTrendDataToCsvWriter(trend, csvWriter));
		// The file name starts with the project's primary public ID, so an ID of p1 yields
		// p1-issue-query-result.csv.
		String fileName = serviceInfo.getPrimaryPublicId() + "-issue-query-result.csv";
		return ResponseUtils.getFileDownloadResponse(csvData, MoreMediaTypes.TEXT_CSV_TYPE, fileName);
	}

	/** Validates an issue query. */
	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate issue query", description = "Decided whether an issue query is valid.", tags = "Issues")
	public boolean isIssueQueryValid(
			@Parameter(description = "Issue query to validate", required = true, allowEmptyValue = true) @QueryParam("query") String queryTerm)
			throws StorageException {
		// Validation reads no commit; the term is checked as an issue-type stored query.
		return validateQuery(queryTerm, StoredQueryIndex.EStoredQueryType.ISSUE);
	}

	/** Returns all column names available in the issue query. */
	@GET
	@Path("columns")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get available column names", description = "Returns the names of all columns that are available for issue entities.", tags = "Issues")
	public Map<String, EKeyedObjectType> getKnownIssueQueryColumns(@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Maps each column name to its keyed object type, as known to the aggregation at the
		// requested commit.
		return WorkItemHistoryIndexAggregation
						.forIssues(getProjectStorageSystem(), resolveExact(commit), commit.getTimestamp())
						.getKnownColumns().toMap();
	}

	/** Gets autocompletion suggestions for an issue query. */
	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion suggestions for the given query.", tags = "Issues")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getIssueQueryAutocompletionSuggestions(@QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Token to generate autocompletion< suggestions for", required = true, allowEmptyValue = true) @QueryParam("token") String queryTerm)
			throws StorageException {
		return getAutocompletionSuggestions(
						WorkItemHistoryIndexAggregation.forIssues(getProjectStorageSystem(), resolveExact(commit),
										commit.getTimestamp()), queryTerm,
				StoredQueryIndex.EStoredQueryType.ISSUE);
	}

	/**
	 * Computes the issue count trend for the query. The trend context carries the project and
	 * global storage, the current user and the issue query type. It also carries the values 0 and
	 * the current wall-clock time in milliseconds, and a branch.
	 */
	private PairList<Long, Double> getTrend(IKeyedObjectIndex<MelnevoIssue> historyIndex,
			String queryString, UnresolvedCommitDescriptor commit) throws StorageException {
		// A commit without a branch name falls back to the project's default branch.
		String branch = Objects.requireNonNullElse(commit.getBranchName(), getDefaultBranchName());
		return QueryableEntityUtils.getIssueTrend(historyIndex, queryString,
				QueryableEntityUtils.QueryContext.ofTrend(serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem(),
						serviceInfo.getUser(), StoredQueryIndex.EStoredQueryType.ISSUE, 0L, System
								.currentTimeMillis(), branch));
	}

	/**
	 * Builds a new resolver backed by the global storage's alias lookup on each call.
	 * UserResolvedMelnevoIssue.of pairs its results with the issues.
	 */
	private List<UserResolvedMelnevoIssue> getUserResolvedIssues(List<MelnevoIssue> issues)
			throws StorageException {
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(
						UserAliasLookup.createInstance(getGlobalStorageSystem()));
		return UserResolvedMelnevoIssue.of(issues, resolver.resolveIssues(issues));
	}

	/**
	 * Writes one header row, then one row per trend entry in list order.
	 */
	private static void sendIssueTrendDataToCsvWriter(PairList<Long, Double> trendList, CsvListWriter csvListWriter) throws IOException {
		csvListWriter.writeHeader("date", "issue-count");
		// A local instance is used because SimpleDateFormat is not thread-safe. Locale.ROOT keeps
		// the output independent of the server locale, while the time zone is the JVM default.
		// Each Long key is formatted as epoch milliseconds.
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		for (Pair<Long, Double> entry : trendList) {
			// intValue truncates the count, so a value of 3.9 is written as 3.
			csvListWriter.write(dateOnlyFormat.format(entry.getFirst()), entry.getSecond().intValue());
		}
	}

	/**
	 * JSON form of a trend, holding timestamps and values as two lists of equal length, where
	 * index i of one belongs to index i of the other.
	 */
	private static class QueryTrendResult {
		@JsonProperty
		private final List<Long> trendTimestamps = new ArrayList<>();

		@JsonProperty
		private final List<Double> trendValues = new ArrayList<>();

		private QueryTrendResult(PairList<Long, Double> trend) {
			for (int i = 0; i < trend.size(); i++) {
				trendTimestamps.add(trend.getFirst(i));
				trendValues.add(trend.getSecond(i));
			}
		}
	}

}
