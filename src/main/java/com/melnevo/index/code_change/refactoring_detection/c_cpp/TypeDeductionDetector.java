package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Recognizes declarations whose explicit type was replaced by {@code auto} or the other way round, e.g.
 * {@code std::string s = f();} and {@code auto s = f();}.
 */
public class TypeDeductionDetector implements BiPredicate<List<IToken>, List<IToken>> {

	/** The tokens that cannot be part of the type of a declaration. */
	private static final Set<ETokenType> NON_TYPE_TOKENS = Set.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.LBRACE, ETokenType.RBRACE, ETokenType.COMMA);

	@Override
	public boolean test(List<IToken> oldTokens, List<IToken> newTokens) {
		int prefix = 0;
		while (prefix < oldTokens.size() && prefix < newTokens.size()
				&& oldTokens.get(prefix).getText().equals(newTokens.get(prefix).getText())) {
			prefix++;
		}
		int suffix = 0;
		while (suffix < oldTokens.size() - prefix && suffix < newTokens.size() - prefix && oldTokens
				.get(oldTokens.size() - 1 - suffix).getText().equals(newTokens.get(newTokens.size() - 1 - suffix)
						.getText())) {
			suffix++;
		}
		List<IToken> oldType = oldTokens.subList(prefix, oldTokens.size() - suffix);
		List<IToken> newType = newTokens.subList(prefix, newTokens.size() - suffix);
		int nameIndex = oldTokens.size() - suffix;
		if (nameIndex >= oldTokens.size() || oldTokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
			return false;
		}
		return isAuto(oldType) && isType(newType) || isAuto(newType) && isType(oldType);
	}

	private static boolean isAuto(List<IToken> tokens) {
		return tokens.size() == 1 && tokens.get(0).getText().equals("auto");
	}

	private static boolean isType(List<IToken> tokens) {
		return !tokens.isEmpty() && tokens.stream().noneMatch(token -> NON_TYPE_TOKENS.contains(token.getType()));
	}
}
