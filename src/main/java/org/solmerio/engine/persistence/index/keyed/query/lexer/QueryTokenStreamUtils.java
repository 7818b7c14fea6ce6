package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

/** Helpers for inspecting token lists of queries. */
public final class QueryTokenStreamUtils {

	private QueryTokenStreamUtils() {
		// utility class
	}

	/**
	 * Whether the token at the index starts a comparison: it is a literal (a field name), optionally followed by a
	 * parenthesized argument list (a map accessor), and then by a comparison operator, {@code in} or {@code not in}.
	 */
	public static boolean startsComparison(List<QueryToken> tokens, int index) {
		if (index >= tokens.size() || tokens.get(index).getType() != EQueryTokenType.LITERAL) {
			return false;
		}
		int next = index + 1;
		if (next < tokens.size() && tokens.get(next).getType() == EQueryTokenType.PAREN_OPEN) {
			next = findClosingParenthesis(tokens, next) + 1;
			if (next <= 0) {
				return false;
			}
		}
		if (next >= tokens.size()) {
			return false;
		}
		EQueryTokenType type = tokens.get(next).getType();
		if (type.isComparisonOperator() || type == EQueryTokenType.IN) {
			return true;
		}
		return type == EQueryTokenType.NOT && next + 1 < tokens.size()
				&& tokens.get(next + 1).getType() == EQueryTokenType.IN;
	}

	/** Returns the index of the parenthesis closing the one at the index, or -1 if it is not closed. */
	public static int findClosingParenthesis(List<QueryToken> tokens, int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			EQueryTokenType type = tokens.get(i).getType();
			if (type == EQueryTokenType.PAREN_OPEN) {
				depth++;
			} else if (type == EQueryTokenType.PAREN_CLOSE && --depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
