/*
 * Rewrites a query's "currentUser()" keyword, and the token emitted just before it, into an "in"
 * test against a bracketed list of every name the user may appear under: user name, full name,
 * email address and aliases.
 */
package org.solmerio.engine.service.issue;

import com.melnevo.index.query.ReplacePreprocessorBase;
import com.melnevo.core.user.User;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Preprocesses the {@value #CURRENT_USER_KEYWORD} statement.
 */
public class CurrentUserPreprocessor extends ReplacePreprocessorBase {

	/** Keyword that is replaced by the preprocessor */
	private static final String CURRENT_USER_KEYWORD = "currentUser()";

	private final User currentUser;

	/** Constructor */
	public CurrentUserPreprocessor(User currentUser) {
		this.currentUser = currentUser;
	}

	/** Inserts list of allowed user names of the current user. */
	private void insertUserNames(List<QueryToken> result, int tokenPosition) {
		result.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		// The user name always comes first with no comma, so every later entry added by
		// insertUserName can carry its own leading comma.
		result.add(new QueryToken(EQueryTokenType.LITERAL, currentUser.getUsername(), tokenPosition));
		insertUserName(currentUser.getFullName(), result, tokenPosition);
		insertUserName(currentUser.getEmailAddress(), result, tokenPosition);
		for (String alias : currentUser.getAliases()) {
			insertUserName(alias, result, tokenPosition);
		}
		result.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	private static void insertUserName(String userName, List<QueryToken> result, int tokenPosition) {
		// Empty values are dropped together with their comma; a user with an empty full name and
		// one alias yields [name, email, alias].
		if (!userName.isEmpty()) {
			result.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			result.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
	}

	@Override
	protected String getKeyword() {
		return CURRENT_USER_KEYWORD;
	}

	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) {
		// Delete the last token and replace it with IN
		result.remove(result.size() - 1);
		// The IN token reuses the position of the token it replaces, so parse errors still point
		// at that spot in the query.
		result.add(new QueryToken(EQueryTokenType.IN, "in", tokens.get(index - 1).getPosition()));

		insertUserNames(result, tokens.get(index).getPosition());

		// The keyword string already contains its parentheses, so no following tokens are
		// consumed, unlike the parameterised preprocessors that return 3.
		return 0;
	}
}
