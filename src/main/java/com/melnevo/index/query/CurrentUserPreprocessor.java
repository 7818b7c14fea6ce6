/*
 * Rewrites a comparison against currentUser() into a membership test over the current user's
 * identifiers, so "= currentUser()" becomes "in [username, full name, email, aliases...]".
 * ReplacePreprocessorBase finds the token through getKeyword and calls insertReplacement to emit
 * the substitute; a null user makes the keyword an error.
 */
package com.melnevo.index.query;

import com.melnevo.core.user.User;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.jspecify.annotations.Nullable;

/**
 * A {@link IQueryPreprocessor} that replaces {@link CurrentUserPreprocessor#CURRENT_USER_KEYWORD} tokens with a list
 * of the current user's names.
 */
public class CurrentUserPreprocessor extends ReplacePreprocessorBase {

	private static final String CURRENT_USER_KEYWORD = "currentUser()";
	private final @Nullable User currentUser;

	public CurrentUserPreprocessor(@Nullable User currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * The username always comes first with no leading comma, and every later name is prefixed by a
	 * comma. For user jdoe with full name John Doe, an empty email and alias jd, this yields
	 * [jdoe, John Doe, jd].
	 */
	private static void insertUserNames(User user, List<QueryToken> preprocessedTokens, int position) {
		/*
		 * E.g. [<username>, <full name>, <email address>, <alias>, ...]
		 */
		preprocessedTokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", position));
		preprocessedTokens.add(new QueryToken(EQueryTokenType.LITERAL, user.getUsername(), position));
		insertUserName(user.getFullName(), preprocessedTokens, position);
		insertUserName(user.getEmailAddress(), preprocessedTokens, position);
		for (String alias: user.getAliases()) {
			insertUserName(alias, preprocessedTokens, position);
		}
		preprocessedTokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", position));
	}

	private static void insertUserName(String username, List<QueryToken> preprocessedTokens, int position) {
		// An empty name is skipped together with its comma, so no empty literal or doubled comma
		// enters the list.
		if (!username.isEmpty()) {
			preprocessedTokens.add(new QueryToken(EQueryTokenType.COMMA, ",", position));
			preprocessedTokens.add(new QueryToken(EQueryTokenType.LITERAL, username, position));
		}
	}

	@Override
	protected String getKeyword() {
		return CURRENT_USER_KEYWORD;
	}

	@Override
	protected int insertReplacement(int currentIndex, List<QueryToken> queryTokens, List<QueryToken> preprocessedTokens,
			Set<String> encounteredValues) throws QueryParsingException {
		if (currentUser == null) {
			throw new QueryParsingException("The " + getKeyword() + " function cannot be used in this context.",
					queryTokens.get(currentIndex));
		}

		/*
		 * Change "= currentUser()" to "in [<user info>]"
		 */
		preprocessedTokens.removeLast();
		// The comparison operator emitted just before the keyword is dropped and replaced by IN at
		// that operator's position. This assumes preprocessedTokens already ends with that
		// operator.
		preprocessedTokens.add(
				new QueryToken(EQueryTokenType.IN, "in", queryTokens.get(currentIndex - 1).getPosition()));
		insertUserNames(currentUser, preprocessedTokens, queryTokens.get(currentIndex).getPosition());

		return 0;
	}

}
