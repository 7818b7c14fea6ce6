/*
 * Works on top of the token walk in ReplacePreprocessorBase: each QUERY token and its
 * parenthesized name are swapped for the stored query's own tokens, which are preprocessed
 * recursively and wrapped in parentheses. The shared set of names currently being expanded is what
 * detects cycles.
 */
package com.melnevo.index.query;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Replaces references to stored queries, {@code query(name)}, by the referenced query in parentheses. Referenced
 * queries may reference further queries; a query that (indirectly) references itself is rejected.
 */
public class QueryReferencePreprocessor extends ReplacePreprocessorBase {

	/**
	 * Source of the referenced queries; a name it does not know turns into a parsing error at the
	 * reference.
	 */
	private final StoredQueryIndex queryIndex;

	/** Constructor. */
	public QueryReferencePreprocessor(StoredQueryIndex queryIndex) {
		this.queryIndex = queryIndex;
	}

	@Override
	protected String getKeyword() {
		return "query";
	}

	@Override
	protected boolean isKeyword(QueryToken token) {
		// Matches by token type rather than the base class's case-insensitive text comparison.
		return token.getType() == EQueryTokenType.QUERY;
	}

	@Override
	protected int insertReplacement(int currentIndex, List<QueryToken> queryTokens,
			List<QueryToken> preprocessedTokens, Set<String> encounteredValues)
			throws QueryParsingException, StorageException {
		String name = extractParameterName(queryTokens, currentIndex + 1, getKeyword());
		QueryToken keywordToken = queryTokens.get(currentIndex);
		// The set holds the names on the current expansion path; if query a references b and b
		// references a, expanding b finds a already present and fails here.
		if (!encounteredValues.add(name)) {
			throw new QueryParsingException("Query \"" + name + "\" references itself.", keywordToken);
		}
		StoredQueryDescriptor query = queryIndex.getQuery(name).orElseThrow(
				() -> new QueryParsingException("Query \"" + name + "\" does not exist.", keywordToken));
		int position = keywordToken.getPosition();
		preprocessedTokens.add(new QueryToken(EQueryTokenType.PAREN_OPEN, "(", position));
		// Recursion shares the set; copied tokens take the reference's position so later errors
		// point at the query(...) call.
		for (QueryToken token : preprocessQuery(QueryLexer.tokenize(query.getQuery()), encounteredValues)) {
			preprocessedTokens.add(new QueryToken(token.getType(), token.getText(), position));
		}
		preprocessedTokens.add(new QueryToken(EQueryTokenType.PAREN_CLOSE, ")", position));
		// Removing the name after expansion lets a query be referenced twice side by side; only
		// nesting counts as a cycle.
		encounteredValues.remove(name);
		// Skips the opening parenthesis, name literal and closing parenthesis that
		// extractParameterName checked; the caller's loop then skips the keyword itself.
		return 3;
	}
}
