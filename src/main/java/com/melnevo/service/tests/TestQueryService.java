/*
 * Exposes three read-only REST endpoints over a project's test history, each requiring view
 * permission on the project. The query endpoint resolves the requested commit exactly and hands
 * the query text, candidate filter and partition mode to TestQueryUtils. It then sorts and pages
 * the surviving entries with the comparators of the test history index's describer and wraps them
 * in a JSON result. The autocomplete endpoint feeds the test history index, the readable test
 * result names and the stored test query names to an IndexAutocompleter. The validation endpoint
 * delegates to the base class's query check for the test query type.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.issues.QueryServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

@Path("api/projects/{project}/test-query")
public class TestQueryService extends QueryServiceBase {

	/**
	 * Performs a query on {@link TestHistoryIndex}, returns the result
	 * as a list of {@link TestHistoryEntry} objects. Takes an optional query as {@link String}.
	 */
	@GET
	@Operation(summary = "Perform test query", description = "Retrieves the size and list of tests for the query.", responses = {
			@ApiResponse(responseCode = "400", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class)), description = "Could not process query.") }, tags = {
					"Tests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestQueryResult performTestQuery(
			@Parameter(description = "Test query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions sortAndPaginationOptions,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor unresolvedCommit,
			@QueryParam("on-partition-level") @Parameter(description = "If true, one result entry is returned per uniform path and partition") boolean onPartitionLevel,
			@QueryParam("candidate-filter") @DefaultValue("ALL_TESTS") @Parameter(description = "Restricts which tests are returned") ETestCandidateFilter candidateFilter)
			throws StorageException {

		// Candidate filtering runs here, before sorting and paging, so tests dropped by the filter
		// never take a page slot and are reported only as a count.
		TestQueryUtils.TestQueryMatches matches = TestQueryUtils
				.queryTests(query, candidateFilter, onPartitionLevel, resolveExact(unresolvedCommit), serviceInfo);
		// The describer supplies the value comparator for the requested sort field; only the
		// current page comes back, while the full filtered list stays in matches.
		List<TestHistoryEntry> testHistoryEntries = sortAndPaginationOptions.sortAndPaginate(matches.tests(),
				TestHistoryIndex.DESCRIBER::getValueComparator);

		// resultSize is taken from the whole filtered list, not the page, so 40 matches shown ten
		// at a time give resultSize 40 with ten entries; the next start index is read from the
		// options after sortAndPaginate has run on them.
		return new TestQueryResult(matches.tests().size(), testHistoryEntries, sortAndPaginationOptions.getNextStartIndex(), matches.excludedBasedOnCandidateFilter());
	}



	/** 
	 * Returns suggestions for auto-completions for the given query. 
	 */
	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion suggestions for the given query.", tags = {
			"Tests" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getAutocompletionSuggestions(@Parameter(description = "Token to generate autocompletion suggestions for", required = true, allowEmptyValue = true) @QueryParam("token") String queryTerm,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor commit) throws StorageException {
		// The history index is opened at the exactly resolved commit, so field values offered as
		// suggestions come from that commit's test history.
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, determineHistoryOptionExact(commit));
		List<String> testExecutionResults = ETestExecutionResult.getReadableNames();
		// Values for the result field complete to the readable test result names, a fixed list
		// that does not depend on the index content.
		return new IndexAutocompleter(testHistoryIndex, Map.of("result", testExecutionResults),
				Map.of(new Pair<>(EQueryTokenType.QUERY, 0), () -> {
					StoredQueryIndex storedQueryIndex = StoredQueryIndex.openIndex(getProjectStorageSystem(),
							StoredQueryIndex.EStoredQueryType.TEST);
					return storedQueryIndex.getAllQueryNames();
				}), 10).getSuggestions(queryTerm);
	}

	/** 
	 * Checks whether a test query is valid. 
	 */
	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate test query", description = "Decides whether an test query is valid.", tags = {
			"Tests" })
	public boolean isTestQueryValid(
			@Parameter(description = "Test query to validate", required = true, allowEmptyValue = true) @QueryParam("query") String queryTerm)
			throws StorageException {
		return validateQuery(queryTerm, StoredQueryIndex.EStoredQueryType.TEST);
	}

	/**
	 * JSON body of the query endpoint; excludedBasedOnCandidateFilter tells the client how many
	 * tests matched the query text but were removed by the candidate filter.
	 */
	private static class TestQueryResult {
		@JsonProperty
		private final int resultSize;

		@JsonProperty
		private final List<TestHistoryEntry> tests = new ArrayList<>();

		@JsonProperty
		private final int nextStartIndex;

		@JsonProperty
		private final int excludedBasedOnCandidateFilter;

		private TestQueryResult(int resultSize, List<TestHistoryEntry> tests, int nextStartIndex, int excludedBasedOnCandidateFilter) {
			this.resultSize = resultSize;
			this.nextStartIndex = nextStartIndex;
			this.excludedBasedOnCandidateFilter = excludedBasedOnCandidateFilter;
			// The entries are copied into this object's own list, so the response does not hold
			// the caller's page list.
			this.tests.addAll(tests);
		}
	}

}
