package com.melnevo.index.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the query preprocessors that replace a keyword (a function like {@code name(parameter)} or
 * {@code name()}) by other tokens. The tokens before the keyword are copied to the result before the replacement is
 * inserted.
 */
public abstract class ReplacePreprocessorBase implements IQueryPreprocessor {

	/** Returns the keyword (compared ignoring case) that is replaced. */
	protected abstract String getKeyword();

	/**
	 * Appends the replacement of the keyword at the given index to the preprocessed tokens.
	 *
	 * @param encounteredValues
	 *            the parameters replaced so far, e.g. to detect cyclic references
	 * @return the number of tokens after the keyword that the replacement consumed
	 */
	protected abstract int insertReplacement(int currentIndex, List<QueryToken> queryTokens,
			List<QueryToken> preprocessedTokens, Set<String> encounteredValues)
			throws QueryParsingException, StorageException;

	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException, StorageException {
		return preprocessQuery(tokens, new HashSet<>());
	}

	/** Replaces all keywords of the tokens, with the given parameters already replaced. */
	protected List<QueryToken> preprocessQuery(List<QueryToken> tokens, Set<String> encounteredValues)
			throws QueryParsingException, StorageException {
		List<QueryToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (isKeyword(tokens.get(i))) {
				i += insertReplacement(i, tokens, result, encounteredValues);
			} else {
				result.add(tokens.get(i));
			}
		}
		return result;
	}

	/** Returns whether the token is the keyword of this preprocessor. */
	protected boolean isKeyword(QueryToken token) {
		return token.getText().equalsIgnoreCase(getKeyword());
	}

	/**
	 * Returns the parameter of the keyword, given the index of the token after it: the tokens there must be an opening
	 * parenthesis, a literal (the parameter) and a closing parenthesis.
	 */
	protected static String extractParameterName(List<QueryToken> tokens, int index, String keyword)
			throws QueryParsingException {
		if (tokens.size() < index + 3 || tokens.get(index).getType() != EQueryTokenType.PAREN_OPEN
				|| tokens.get(index + 1).getType() != EQueryTokenType.LITERAL
				|| tokens.get(index + 2).getType() != EQueryTokenType.PAREN_CLOSE) {
			throw new QueryParsingException("Expected " + keyword + "(<name>)", tokens.get(index - 1));
		}
		return tokens.get(index + 1).getText();
	}
}
