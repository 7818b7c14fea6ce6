package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.wia.MelnevoIssueTypeInfo;
import com.melnevo.index.requirements_tracing.model.UserResolvedSpecItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import com.melnevo.core.user.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for query based services on special Melnevo issue types like
 * specification items or issues.
 */
public class IssueQueryServiceBase extends ApiBase {

	/**
	 * Runs a query on the given {@link KeyedObjectIndexBase} and transforms
	 * issues to IDs, including error handling for query failures.
	 */
	protected <T extends Serializable> List<String> performQueryWithErrorHandling(String query,
			SerializationBasedValueIndex<T> itemIndex, KeyedObjectIndexBase<T> historyIndex) throws StorageException {

		// An empty query returns every key of the item index unsorted. A non-empty query returns
		// IDs sorted by ID.
		List<String> issueIds;
		if (!query.isEmpty()) {
			try {
				issueIds = querySortedIds(historyIndex, query);
			} catch (QueryParsingException e) {
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(getFailureFromParsingException(e, query)).build());
			} catch (QueryCompilationException e) {
				throw new BadRequestException(
						Response.status(Response.Status.BAD_REQUEST).entity(getFailureFromCompilationException(e, query))
								.build());
			}
		} else {
			issueIds = itemIndex.getAllKeys();
		}

		return issueIds;
	}
	
	/**
	 * Checks the provided query with the {@link QueryParser}.
	 */
	protected boolean validateQuery(String query) throws StorageException {
		// Only parse errors make the query invalid. Compilation problems, such as unknown fields,
		// are not detected here.
		try {
			QueryParser.parse(query);
		} catch (QueryParsingException e) {
			return false;
		}
		return true;
	}

	/**
	 * Creates an {@link AutocompletionResult} using the keys of the specified
	 * index and the specific suggestions for the proposed attributes assignee
	 * and author.
	 */
	protected <T> AutocompletionResult getAutocompletionSuggestions(KeyedObjectIndexBase<T> historyIndex,
			String queryTerm) throws StorageException {

		// Both "assignee" and "author" get a fixed "currentUser()" suggestion besides the
		// index-derived ones. The last argument, 10, is passed to IndexAutocompleter with the
		// suggestions.
		Map<String, List<String>> suggestions = new HashMap<>();
		suggestions.put("assignee", Collections.singletonList("currentUser()"));
		suggestions.put("author", Collections.singletonList("currentUser()"));
		return new IndexAutocompleter(historyIndex, suggestions, 10).getSuggestions(queryTerm);
	}

	/** Calculates the query time in seconds from the provided start time. */
	protected static double getQueryTime(long start) {
		// start must come from System.nanoTime(), not currentTimeMillis. For example, a difference
		// of 2_500_000_000 ns gives 2.5 seconds.
		return (System.nanoTime() - start) / 1_000_000_000d;
	}

	/**
	 * Extracts the necessary data to create a {@link QueryParserFailure} from
	 * the provided {@link QueryParsingException}.
	 */
	private static QueryParserFailure getFailureFromParsingException(QueryParsingException e, String queryString) {
		// Both positions stay null when the exception carries no token, and the client then marks
		// nothing.
		Integer startPosition = null;
		Integer endPosition = null;
		if (e.getToken().isPresent()) {
			// The span covers the offending token. For example, a token "foo" at position 7 gives
			// start 7 and end 10, with the end exclusive.
			startPosition = ((QueryToken) e.getToken().get()).getPosition();
			String text = ((QueryToken) e.getToken().get()).getText();
			endPosition = startPosition + text.length();
		}
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	/**
	 * Extracts the necessary data to create a {@link QueryParserFailure} from
	 * the provided {@link QueryCompilationException}.
	 */
	private static QueryParserFailure getFailureFromCompilationException(QueryCompilationException e,
			String queryString) {
		String text = e.getText();
		// The span is the first occurrence of the reported text in the query. For example, text
		// "bar" in "x = bar" gives start 4 and end 7.
		Integer startPosition = queryString.indexOf(text);
		Integer endPosition = startPosition + text.length();
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	/**
	 * Performs the actual query on the index and sorts the results by ID.
	 */
	private <T> List<String> querySortedIds(KeyedObjectIndexBase<T> historyIndex, String queryString)
			throws StorageException, QueryParsingException, QueryCompilationException {
		// The query runs with the current user, so user-relative terms such as currentUser()
		// resolve against whoever calls the service.
		List<String> issueIds = IssueMetricQueryUtils.runIssueQueryNow(historyIndex, queryString,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		return CollectionUtils.sort(issueIds);
	}

	/** Translation class for query parser failure details. */
	@ExportToTypeScript
	public static class QueryParserFailure {

		/** The error message. */
		@JsonProperty("message")
		private final String message;

		/**
		 * The start position of the marked element or <i>null</i> if the token
		 * position is not available.
		 */
		@JsonProperty("startPosition")
		private final Integer startPosition;

		/**
		 * The end position of the marked element or <i>null</i> if the token
		 * position is not available.
		 */
		@JsonProperty("endPosition")
		private final Integer endPosition;

		/** The original query string. */
		@JsonProperty("query")
		private final String query;

		/** Create failure details. */
		public QueryParserFailure(String message, Integer startPosition, Integer endPosition, String query) {
			this.message = message;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			this.query = query;
		}
	}

	/**
	 * Shallow wrapper for issues containing enough information to identify the
	 * issue.
	 */
	@ExportToTypeScript
	public static class ShallowIssue {

		/** The issue id. */
		@JsonProperty("id")
		private final String id;

		/** The issue subject. */
		@JsonProperty("subject")
		private final String subject;

		/** The issue url. */
		@JsonProperty("url")
		private final String url;

		/** The issue assignee's username in the source system (raw data). */
		@JsonProperty("assignee")
		private final String assignee;

		/** The issue status. */
		@JsonProperty("status")
		private final String status;

		/** The assignee's Melnevo {@link User} (resolved). */
		@JsonProperty("resolvedAssignee")
		private final User resolvedAssignee;

		/** The type information of the issue. */
		@JsonProperty("typeInfo")
		private final MelnevoIssueTypeInfo typeInfo;

		/** Create shallow wrapper for issue. */
		public ShallowIssue(UserResolvedMelnevoIssue issue) {
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.url = issue.getUrl();
			this.assignee = issue.getAssignee();
			this.status = issue.getStatus();
			this.resolvedAssignee = issue.getResolvedAssignee();
			// Plain issues always get the fixed type info ("Issue", "I"). Spec items take theirs
			// from the item.
			this.typeInfo = new MelnevoIssueTypeInfo("Issue", "I");
		}

		/** Create shallow wrapper for specification item. */
		public ShallowIssue(UserResolvedSpecItem specItem) {
			this.id = specItem.getId();
			this.subject = specItem.getSubject();
			this.url = specItem.getUrl();
			this.assignee = specItem.getAssignee();
			this.status = specItem.getStatus();
			this.resolvedAssignee = specItem.getResolvedAssignee();
			this.typeInfo = specItem.getTypeInfo();
		}
	}

	/**
	 * Container class for query results (count, shallow issue information and
	 * time taken to query).
	 */
	@ExportToTypeScript
	protected static class IssueQueryResult {

		/** Result size. */
		@JsonProperty("resultSize")
		private final int resultSize;

		/** Shallow issue information. */
		@JsonProperty("issues")
		private final List<ShallowIssue> issues = new ArrayList<>();

		/** Query time in seconds. */
		@JsonProperty("queryTime")
		private final double queryTime;

		/** Create container for query results using issues. */
		public static IssueQueryResult ofIssues(int resultSize, List<UserResolvedMelnevoIssue> issues,
				double queryTime) {
			// resultSize is passed in separately and may differ from the number of items in the
			// list, for example when only a page of results is converted.
			List<ShallowIssue> shallowIssues = CollectionUtils.map(issues, ShallowIssue::new);
			return new IssueQueryResult(resultSize, shallowIssues, queryTime);
		}

		/** Create container for query results using specification items. */
		public static IssueQueryResult ofSpecItems(int resultSize, List<UserResolvedSpecItem> specItems,
				double queryTime) {
			List<ShallowIssue> shallowIssues = CollectionUtils.map(specItems, ShallowIssue::new);
			return new IssueQueryResult(resultSize, shallowIssues, queryTime);
		}

		/** Hidden constructor to force users to use static constructors. */
		private IssueQueryResult(int resultSize, List<ShallowIssue> issues, double queryTime) {
			this.resultSize = resultSize;
			// The list is copied into the final field, so later changes to the caller's list do
			// not affect this result.
			this.issues.addAll(issues);
			this.queryTime = queryTime;
		}
	}
}
