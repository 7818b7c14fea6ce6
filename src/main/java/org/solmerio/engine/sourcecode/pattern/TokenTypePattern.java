package org.solmerio.engine.sourcecode.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * A regular expression over token types: {@code <NAME>} stands for one token of the {@link ETokenType} NAME, all
 * other characters are regex syntax, e.g. {@code "(<TYPE>|<CATCH>)<IDENTIFIER>"}. Matching works on the sequence of
 * token types.
 */
public class TokenTypePattern {

	/** The first character used to encode token types (from the private use area, which has no regex meaning). */
	private static final char FIRST_TYPE_CHARACTER = '\uE000';

	/** Matches a token type reference in a pattern. */
	private static final Pattern TYPE_REFERENCE = Pattern.compile("<([A-Z0-9_]+)>");

	/** The pattern over the encoded token types. */
	private final Pattern pattern;

	/**
	 * Constructor.
	 *
	 * @throws IllegalArgumentException
	 *             if the pattern names an unknown token type or is no valid regular expression
	 */
	public TokenTypePattern(String tokenTypePattern) {
		Matcher matcher = TYPE_REFERENCE.matcher(tokenTypePattern);
		StringBuilder encoded = new StringBuilder();
		while (matcher.find()) {
			ETokenType type = ETokenType.valueOf(matcher.group(1));
			matcher.appendReplacement(encoded, Matcher.quoteReplacement(String.valueOf(encode(type))));
		}
		matcher.appendTail(encoded);
		pattern = Pattern.compile(encoded.toString());
	}

	/** Returns the character that stands for the token type. */
	private static char encode(ETokenType type) {
		return (char) (FIRST_TYPE_CHARACTER + type.ordinal());
	}

	/** Returns the tokens of all non-overlapping matches in the tokens, from left to right. */
	public List<List<IToken>> matchAll(List<IToken> tokens) {
		StringBuilder encoded = new StringBuilder(tokens.size());
		for (IToken token : tokens) {
			encoded.append(encode(token.getType()));
		}
		List<List<IToken>> matches = new ArrayList<>();
		Matcher matcher = pattern.matcher(encoded);
		while (matcher.find()) {
			if (matcher.end() > matcher.start()) {
				matches.add(new ArrayList<>(tokens.subList(matcher.start(), matcher.end())));
			}
		}
		return matches;
	}

	/** Whether the pattern matches a part of the tokens. */
	public boolean matchesAny(List<IToken> tokens) {
		return !matchAll(tokens).isEmpty();
	}
}
