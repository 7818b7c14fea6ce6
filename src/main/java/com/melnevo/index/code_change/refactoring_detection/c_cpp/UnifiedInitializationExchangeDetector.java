package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Recognizes declarations that changed between copy initialization, direct initialization and (uniform) list
 * initialization, e.g. {@code int x = 5;}, {@code int x(5);} and {@code int x{5};}.
 */
public class UnifiedInitializationExchangeDetector implements BiPredicate<List<IToken>, List<IToken>> {

	@Override
	public boolean test(List<IToken> oldTokens, List<IToken> newTokens) {
		List<String> oldNormalized = normalize(oldTokens);
		return oldNormalized != null && oldNormalized.equals(normalize(newTokens));
	}

	/**
	 * Returns the texts of the declaration with its initializer in list form ({@code T x { init } ;}), or
	 * {@code null} if the tokens are no initialized declaration.
	 */
	private static List<String> normalize(List<IToken> tokens) {
		int last = tokens.size() - 1;
		if (last < 3 || tokens.get(last).getType() != ETokenType.SEMICOLON) {
			return null;
		}
		for (int i = 1; i < last; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.EQ && type != ETokenType.LPAREN && type != ETokenType.LBRACE) {
				continue;
			}
			if (tokens.get(i - 1).getType() != ETokenType.IDENTIFIER || i < 2 || !isTypeEnd(tokens.get(i - 2))) {
				return null;
			}
			List<IToken> initializer;
			if (type == ETokenType.EQ) {
				initializer = tokens.subList(i + 1, last);
			} else {
				ETokenType closing = type == ETokenType.LPAREN ? ETokenType.RPAREN : ETokenType.RBRACE;
				if (tokens.get(last - 1).getType() != closing) {
					return null;
				}
				initializer = tokens.subList(i + 1, last - 1);
			}
			List<String> result = new ArrayList<>();
			tokens.subList(0, i).forEach(token -> result.add(token.getText()));
			result.add("{");
			initializer.forEach(token -> result.add(token.getText()));
			result.add("}");
			result.add(";");
			return result;
		}
		return null;
	}

	/** Returns whether the token can end the type of a declaration. */
	private static boolean isTypeEnd(IToken token) {
		ETokenType type = token.getType();
		return type.isIdentifier() || (type.isKeyword() && type != ETokenType.RETURN) || type == ETokenType.GT
				|| type == ETokenType.MULT || type == ETokenType.AND || type == ETokenType.ANDAND;
	}
}
