/*
 * Expands each issue_query("name", "field") expression in a token stream into a bracketed list of
 * literals. The stored issue query runs against the issue history at the context's end time, and
 * the named field's values of every matching issue become the list entries. preprocessQuery copies
 * other tokens unchanged and calls verifySyntax on the six-token form. It then hands the name and
 * field tokens to expandNamedQuery, which builds an issue-typed context and delegates to the
 * static helpers that look up the query, check the field, select issue IDs and read the values.
 */
package com.melnevo.index.query;

import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.query.QueryableEntityUtils.QueryContext;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectValues;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A {@link IQueryPreprocessor} that replaces {@code issue_query("name", "field") } with the named expansion on a query
 * for spec items.
 */
public class IssueQueryReferencePreprocessor implements IQueryPreprocessor {

	private static final EQueryTokenType ISSUE_QUERY_KEYWORD = EQueryTokenType.ISSUE_QUERY;
	/**
	 * Six tokens in fixed order: keyword, '(', query-name literal, ',', field-name literal, ')'.
	 * The offsets 2 and 4 used below index into this layout.
	 */
	private static final List<EQueryTokenType> EXPECTED_FORMAT = List.of(ISSUE_QUERY_KEYWORD, EQueryTokenType.PAREN_OPEN,
			EQueryTokenType.LITERAL, EQueryTokenType.COMMA, EQueryTokenType.LITERAL, EQueryTokenType.PAREN_CLOSE);
	private final QueryContext context;

	/**
	 * Constructor
	 */
	public IssueQueryReferencePreprocessor(QueryContext context) {
		this.context = context;
	}

	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException {
		List<QueryToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ISSUE_QUERY_KEYWORD) {
				verifySyntax(tokens, i);
				QueryToken queryName = tokens.get(i + 2);
				QueryToken fieldName = tokens.get(i + 4);

				try {
					result.addAll(expandNamedQuery(queryName, fieldName, i));
					// Skips the remaining five tokens of the expression; with the loop's own
					// increment, a keyword at index 3 resumes at index 9.
					i += EXPECTED_FORMAT.size() - 1;
				} catch (StorageException e) {
					// Storage failures while looking up the query or the issues surface as parse
					// errors that name the query.
					throw new QueryParsingException("Failed to expand issue_query: " + queryName.getText(), e);
				}
			} else {
				result.add(tokens.get(i));
			}
		}
		return result;
	}

	/** Checks if the next tokens match the expected format. If not, throws a QueryParsingException. */
	private void verifySyntax(List<QueryToken> tokens, int index) throws QueryParsingException {
		// A truncated expression, such as issue_query( at the end of the query, fails here before
		// any get call could run past the list; the error points at the last token.
		if (tokens.size() < index + EXPECTED_FORMAT.size()) {
			throw new QueryParsingException("Expected a valid issue_query expression (e.g. issue_query(all, Requirements)), but did not receive a proper query. Expected format: issue_query(<issueQueryName>, <issueFieldName>)",
					CollectionUtils.getLast(tokens));
		}

		for (int i = 0; i < EXPECTED_FORMAT.size(); i++) {
			QueryToken token = tokens.get(index + i);
			EQueryTokenType expectedToken = EXPECTED_FORMAT.get(i);
			// The first token whose type differs from the layout is reported together with the
			// expected type.
			if (token.getType() != expectedToken) {
				throw new ExpectedTypeNotFoundException(expectedToken, token);
			}
		}
	}

	/**
	 * @param queryNameToken   token containing the name of the query to expand
	 * @param fieldNameToken   token containing the name of the field to extract the potentially linked issue IDs from
	 * @param dummyPosition    position for the expansion tokens
	 * @return the expanded named query as a list of tokens
	 */
	private List<QueryToken> expandNamedQuery(QueryToken queryNameToken, QueryToken fieldNameToken, int dummyPosition)
			throws StorageException, QueryParsingException {
		List<QueryToken> preprocessedTokens = new ArrayList<>();
		// The values are wrapped in brackets to form a list literal, so an empty result still
		// yields [].
		preprocessedTokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", dummyPosition));
		// Named issue queries are resolved from the issue-type query index, and the context is
		// narrowed to a single point in time at the original end time, so a trend query expands
		// using issue state at its end.
		preprocessedTokens.addAll(getQueryExpansion(queryNameToken, fieldNameToken, dummyPosition, context
				.withQueryType(StoredQueryIndex.EStoredQueryType.ISSUE).withTimestamp(context.getEndTime())));
		preprocessedTokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", dummyPosition));
		return preprocessedTokens;
	}

	private static List<QueryToken> getQueryExpansion(QueryToken queryNameToken, QueryToken fieldNameToken,
			int dummyPosition, QueryContext issueContext) throws StorageException, QueryParsingException {
		StoredQueryDescriptor query = getQuery(queryNameToken, issueContext);
		// The query name is resolved before the field is checked, so an unknown query is reported
		// first.
		verifyFieldExists(fieldNameToken, issueContext);

		WorkItemHistoryIndexAggregation<MelnevoIssue> issueHistoryIndex = WorkItemHistoryIndexAggregation
				.forIssues(issueContext.projectStorageSystem(),
						HistoryAccessOption.readTimestamp(issueContext.branch(), issueContext.endTime()));

		List<String> matchingIssues = queryIssues(queryNameToken, issueContext, issueHistoryIndex, query);

		List<String> referencedValues = getReferencedValues(matchingIssues, fieldNameToken.getText(), issueHistoryIndex);
		return referencedValues.stream()
				.map(referencedValue -> new QueryToken(EQueryTokenType.LITERAL, referencedValue, dummyPosition))
				.toList();
	}

	private static @NonNull StoredQueryDescriptor getQuery(QueryToken queryNameToken, QueryContext issueContext)
			throws QueryParsingException, StorageException {
		String queryName = queryNameToken.getText();
		return issueContext.queryIndex().getQuery(queryName)
				.orElseThrow(() -> new QueryParsingException("Issue query \"" + queryName + "\" does not exist.",
						queryNameToken));
	}

	/** Runs the query on the issues and return the issue IDs that match the query */
	private static @NonNull List<String> queryIssues(QueryToken queryName, QueryContext issueContext,
			IKeyedObjectIndex<MelnevoIssue> issueHistoryIndex, StoredQueryDescriptor query)
			throws QueryParsingException, StorageException {
		// In validation-only mode no issues are selected, so the expansion becomes an empty list
		// while the name and field checks above still run.
		if (issueContext.onlyQueryValidation()) {
			return Collections.emptyList();
		}

		try {
			return QueryEngine.selectIds(issueHistoryIndex, query.getQuery(), issueContext);
		} catch (QueryCompilationException e) {
			// Compilation errors of the stored query are reported against the issue_query name
			// token.
			throw new QueryParsingException("Failed to compile issue_query: " + query.getQuery(), e, queryName);
		}
	}

	private static void verifyFieldExists(QueryToken fieldNameToken, QueryContext issueContext)
			throws StorageException, QueryParsingException {
		UnmodifiableList<String> knownIssueFields = WorkItemHistoryIndexAggregation
				.forIssues(issueContext.projectStorageSystem(),
						HistoryAccessOption.readTimestamp(issueContext.branch(), issueContext.endTime()))
				.getKnownColumns().getFirstList();

		String fieldName = fieldNameToken.getText();
		// Field names match ignoring case; the error lists every known column of the issue index.
		if (knownIssueFields.stream().noneMatch(fieldName::equalsIgnoreCase)) {
			throw new QueryParsingException("Unknown issue field \"%s\". Possible values: %s"
					.formatted(fieldName, knownIssueFields), fieldNameToken);
		}
	}

	/** Returns the field value of the issue(s) with the given ID(s) */
	private static List<@NonNull String> getReferencedValues(List<String> matchingIssues, String referencedField,
			WorkItemHistoryIndexAggregation<MelnevoIssue> issueHistoryIndex) throws StorageException {
		List<String> values = new ArrayList<>(matchingIssues.size());

		IKeyedObjectDescriber<MelnevoIssue> describer = issueHistoryIndex.getDescriber();
		// The accessor and type are resolved once for the field and reused for every matching
		// issue.
		Function<MelnevoIssue, @Nullable Object> valueAccessor = describer
				.getValueAccessor(referencedField);
		EKeyedObjectType fieldType = describer.getType(referencedField);

		for (String issueId : matchingIssues) {
			MelnevoIssue issue = issueHistoryIndex.getById(issueId);
			// One issue can add several values, since all comparable values of its field are
			// appended, kept in the order of the matching IDs.
			values.addAll(KeyedObjectValues.getComparableValues(fieldType, valueAccessor.apply(issue)));
		}
		return values;
	}
}
