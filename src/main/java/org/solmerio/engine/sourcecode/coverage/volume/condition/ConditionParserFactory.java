package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Creates the condition extractors of languages: for C-like languages the condition is the parenthesized part after
 * the keyword ({@code if (...)}, {@code while (...)}, and after {@code while} at the end of {@code do}); for Python it
 * is everything between the keyword and the colon.
 */
public final class ConditionParserFactory {

	private ConditionParserFactory() {
		// utility class
	}

	/** Returns the condition extractor of the language. */
	public static IConditionExtractor createConditionExtractor(ELanguage language) {
		if (language == ELanguage.PYTHON) {
			return ConditionParserFactory::extractPythonCondition;
		}
		return ConditionParserFactory::extractParenthesizedCondition;
	}

	/** Returns the parenthesized condition of a C-like statement. */
	private static @Nullable Condition extractParenthesizedCondition(ShallowEntity statement) {
		boolean doWhile = statement.getSubtype().toLowerCase(Locale.ROOT).equals("do");
		List<IToken> tokens = doWhile ? statement.ownEndTokens() : statement.ownStartTokens();
		int start = 0;
		if (doWhile) {
			while (start < tokens.size() && tokens.get(start).getType() != ETokenType.WHILE) {
				start++;
			}
		}
		while (start < tokens.size() && tokens.get(start).getType() != ETokenType.LPAREN) {
			start++;
		}
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN && --depth == 0) {
				return new Condition(tokens.subList(start + 1, i));
			}
		}
		return null;
	}

	/** Returns the condition of a Python statement: the tokens after the keyword up to the colon. */
	private static @Nullable Condition extractPythonCondition(ShallowEntity statement) {
		List<IToken> tokens = statement.ownStartTokens();
		int depth = 0;
		for (int i = 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (type == ETokenType.COLON && depth == 0) {
				return new Condition(tokens.subList(1, i));
			}
		}
		return null;
	}
}
