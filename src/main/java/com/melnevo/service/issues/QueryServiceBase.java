package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.wia.MelnevoIssue;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for query services.
 */
public class QueryServiceBase extends ApiBase {

	/** Executes the query for fetching ids and converts the exception to an error message with helpful info */
	public static List<String> performQueryWithErrorHandling(String query, IKeyedObjectIndex<?> historyIndex,
															 HistoryAccessOption historyAccessOption,
															 StoredQueryIndex.EStoredQueryType queryType,
															 IStorageQueryContext contextInfo) throws StorageException {
		// Parse and compile errors become HTTP 400 responses carrying the position of the error in
		// the query; storage errors still propagate unchanged.
		return performQueryErrorHandling(query, () -> {
			ProjectStorageSystem projectStorageSystem = contextInfo.getProjectStorageSystem();
			return QueryableEntityUtils.performQueryWithEmptyHandling(query, historyIndex,
					QueryableEntityUtils.QueryContext.ofTimestamp(projectStorageSystem,
							contextInfo.getGlobalStorageSystem(), contextInfo.getUser(), queryType,
							historyAccessOption));
		});
	}

	public static <T> T performQueryErrorHandling(String query,
												  IQueryFunction<T> queryFunction) throws StorageException {
		try {
			return queryFunction.performQuery();
		} catch (QueryParsingException e) {
			// The failure object goes in the response entity, so clients get the message and the
			// character range, not just a status code.
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(getFailureFromParsingException(e, query)).build());
		} catch (QueryCompilationException queryCompilationException) {
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(getFailureFromCompilationException(queryCompilationException, query)).build());
		}
	}

	protected @NonNull List<MelnevoIssue> performIssueQuery(String query,
															  IKeyedObjectIndex<MelnevoIssue> issueHistoryIndex,
															  HistoryAccessOption historyAccess) throws StorageException {
		// The ids are resolved against the same history index and access option that the query was
		// evaluated on.
		List<String> issueIds = performQueryWithErrorHandling(query, issueHistoryIndex, historyAccess,
				StoredQueryIndex.EStoredQueryType.ISSUE, serviceInfo);
		// A specific issue could be deleted but the index was set to the previous revision.
		// Therefore, 'getByIds' can return 'null' for some issues.
		return CollectionUtils.filter(issueHistoryIndex.getByIds(issueIds), Objects::nonNull);
	}

	/** Validates the provided query without executing it */
	protected final boolean validateQuery(String query, StoredQueryIndex.EStoredQueryType queryType)
			throws StorageException {
		try {
			// The context is built for the current time and the default branch, because validation
			// only parses the query and does not depend on history.
			QueryableEntityUtils.QueryContext queryContext = QueryableEntityUtils.QueryContext.ofTimestamp(
					getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
					queryType, DateTimeUtils.millisNow(), getDefaultBranchName()).onlyForQueryValidation();
			// Only the parse step runs; a query that parses but fails compilation still counts as
			// valid here.
			QueryParser.parse(query, queryContext.getPreprocessors());
			return true;
		} catch (QueryParsingException e) {
			return false;
		}
	}

	/**
	 * Uses the query autocompleter to create a list of autocompletion suggestions like keywords and field names for
	 * the given query. The final cursor position is inside the query string at the end of the term to use.
	 *
	 * @param historyIndex The keyed object index used for retrieving the attribute definitions of the query.
	 * @param queryTerm    The query term entered by the user. The final cursor position is at the end of the
	 *                     term.
	 * @param queryType    The type of the current query. Required for finding the right attribute definitions.
	 */
	protected final AutocompletionResult getAutocompletionSuggestions(IKeyedObjectIndex<?> historyIndex,
																	  String queryTerm, StoredQueryIndex.EStoredQueryType queryType)
			throws StorageException {
		return getAutocompletionSuggestions(historyIndex, queryTerm, queryType, Collections.emptyMap());
	}

	/**
	 * Uses the query autocompleter to create a list of autocompletion suggestions like keywords and field names for
	 * the given query. The final cursor position is inside the query string at the end of the term to use.
	 *
	 * @param historyIndex                             The keyed object index used for retrieving the attribute
	 *                                                 definitions of the query.
	 * @param queryTerm                                The query term entered by the user. The final cursor
	 *                                                 position is at the end of the term.
	 * @param queryType                                The type of the current query. Required for finding the right
	 *                                                 attribute definitions.
	 * @param additionalSuggestionsForFunctionKeyword given additional suggestions for parameters depending on the
	 *                                              function. Overrides already exported variant when position maps
	 *                                              to the same value.
	 */
	protected final AutocompletionResult getAutocompletionSuggestions(IKeyedObjectIndex<?> historyIndex,
																	  String queryTerm,
																	  StoredQueryIndex.EStoredQueryType queryType,
																	  Map<Pair<EQueryTokenType, Integer>,
																			  SupplierWithException<List<String>, ?>> additionalSuggestionsForFunctionKeyword)
			throws StorageException {

		Map<String, List<String>> suggestions = new HashMap<>();
		suggestions.put("assignee", Collections.singletonList("currentUser()"));
		suggestions.put("author", Collections.singletonList("currentUser()"));
		// The map is copied so the caller's map is never mutated and may be immutable, as with the
		// emptyMap overload.
		additionalSuggestionsForFunctionKeyword = new HashMap<>(additionalSuggestionsForFunctionKeyword);
		// The suggestion for the first parameter of a query function lists stored query names, and
		// it is added only when the caller did not supply one for that position.
		additionalSuggestionsForFunctionKeyword.putIfAbsent(new Pair<>(EQueryTokenType.QUERY, 0),
				() -> StoredQueryIndex.openIndex(getProjectStorageSystem(), queryType).getAllQueryNames());
		// At most 10 suggestions are returned.
		return new IndexAutocompleter(historyIndex, suggestions, additionalSuggestionsForFunctionKeyword, 10)
				.getSuggestions(queryTerm);
	}

	/** Creates a {@link QueryParserFailure} from the given {@link QueryParsingException}. */
	public static QueryParserFailure getFailureFromParsingException(QueryParsingException e,
																	String queryString) {
		// Both positions stay null when the exception carries no token, and clients must then
		// treat the error as having no location.
		Integer startPosition = null;
		Integer endPosition = null;
		if (e.getToken().isPresent()) {
			startPosition = e.getToken().get().getPosition();
			String text = e.getToken().get().getText();
			// The end position is exclusive; a token "foo" at position 4 yields the range 4 to 7.
			endPosition = startPosition + text.length();
		}

		return new QueryParserFailure(e.getMessage(), startPosition, endPosition,
				queryString);
	}

	/**
	 * Since we use multiple passes when compiling the query, we lose information that relates an error to concrete
	 * input. Thus, we kind of reverse engineer the required information by analyzing the exception text to gain
	 * start/end text position and message. This should be avoided in the future.
	 */
	public static QueryParserFailure getFailureFromCompilationException(QueryCompilationException e,
																		String queryString) {
		String text = e.getText();
		// The first occurrence of the text is used, so a repeated fragment is always reported at
		// its earliest position. If the text is not found, the start is -1 and the end is text
		// length minus 1.
		int startPosition = queryString.indexOf(text);
		Integer endPosition = startPosition + text.length();
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition,
				queryString);
	}

	/** Describes a failure while parsing or compiling a query. */
	public record QueryParserFailure(@JsonProperty String message, @JsonProperty @Nullable Integer startPosition,
									 @JsonProperty @Nullable Integer endPosition, @JsonProperty String query) {
	}

	/** The result of a query is a list that contains the number of results and the returned issues. */
	@ExportToTypeScript
	public static class IssueQueryResult<T> {

		/** Result size of the query. */
		@JsonProperty
		private final int resultSize;

		/** The list of issues. */
		@JsonProperty
		@JsonIgnoreProperties("description")
		private final @ExportAsType("UserResolvedMelnevoIssue[] | ReferenceResolvedSpecItem[]") List<T> issues = new ArrayList<>();

		/** The smallest index for the next page of results. */
		@JsonProperty
		private final int nextStartIndex;

		/** Creates a result of a query.
		 *
		 * @param resultSize The result size of the provided query.
		 * @param issues The list of issues returned by the query. This list must only contain the entries requested by
		 *               the query.
		 * @param nextStartIndex The smallest index for the next page of results.
		 *
		 * @return The result.
		 */
		public static <T> IssueQueryResult<T> of(int resultSize, List<T> issues, int nextStartIndex) {
			return new IssueQueryResult<>(resultSize, issues, nextStartIndex);
		}

		/**
		 * The private constructor is still used by Jackson to deserialize results.
		 */
		@JsonCreator
		private IssueQueryResult(@JsonProperty int resultSize, @JsonProperty List<T> issues,
								 @JsonProperty int nextStartIndex) {
			this.resultSize = resultSize;
			this.nextStartIndex = nextStartIndex;
			// The issues are copied into the internal list, so later changes to the caller's list
			// do not affect this result.
			this.issues.addAll(issues);
		}

		/** Gets the result list. */
		public List<T> getIssues() {
			return issues;
		}
	}

	/** Returns true when the given connector id is a requirements management connector. */
	protected boolean isRequirementsManagementConnectorId(String connectorId) throws StorageException {
		// A project without a stored configuration has no connectors, so the answer is false.
		ProjectConfiguration projectConfiguration =
				ProjectUtils.retrieveProjectConfig(serviceInfo.getPrimaryPublicId(), getIndexLayer());
		if (projectConfiguration == null) {
			return false;
		} else {
			// Only connectors whose identifier equals the given id are checked; the id counts as
			// requirements management if any of them declares a requirements management tool type.
			return projectConfiguration.getConnectors().stream()
					.filter(connectorConfiguration -> connectorId.equals(connectorConfiguration.getIdentifier()))
					.map(ConnectorConfiguration::getRequirementsManagementToolType).anyMatch(Optional::isPresent);
		}
	}


}
