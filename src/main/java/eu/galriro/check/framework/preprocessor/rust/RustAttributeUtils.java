package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Shared utilities for parsing Rust attributes.
 */
public final class RustAttributeUtils {

	private RustAttributeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Content range of a parsed attribute, delimited by its enclosing brackets.
	 *
	 * @param contentStart index of the attribute's first content token (inclusive).
	 *            For {@code #[cfg(test)]} this is the index of {@code cfg}, not of
	 *            the opening bracket.
	 * @param contentEnd   index of the attribute's closing bracket. This index
	 *            itself is <em>not</em> part of the content; the range covering the
	 *            content is {@code [contentStart, contentEnd)}.
	 * @param attributeEnd index immediately after the closing bracket, i.e. first
	 *            index after the entire attribute.
	 */
	public record AttributeRange(int contentStart, int contentEnd, int attributeEnd) {
	}

	/**
	 * Parses an attribute starting at {@code hashIndex}, which must point to a
	 * {@code HASH} token. Handles both outer {@code #[...]} and inner {@code #![...]}
	 * forms, with arbitrary nested brackets (e.g. {@code #[derive(Clone, Vec<u8>)]}), and
	 * tolerates comments between the hash, the optional bang, and the opening bracket.
	 *
	 * @return the parsed range, or {@code null} if the token at {@code hashIndex} is not
	 *         the start of a bracketed attribute or the brackets are unmatched.
	 */
	public static @Nullable AttributeRange parseAttribute(List<IToken> tokens, int hashIndex) {
		if (hashIndex < 0 || hashIndex >= tokens.size()) {
			return null;
		}

		if (tokens.get(hashIndex).getType() != ETokenType.HASH) {
			return null;
		}

		int bracketStart = findBracketStart(tokens, hashIndex);
		if (bracketStart < 0) {
			return null;
		}

		// Depth starts at 1 because the opening bracket at bracketStart is already consumed; only
		// square brackets are counted, so parentheses and angle brackets inside the attribute do
		// not affect matching.
		int depth = 1;
		for (int i = bracketStart + 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RBRACK) {
				depth--;
				if (depth == 0) {
					// For #[cfg(test)] with the hash at 0, the bracket is at 1 and the closing
					// bracket at 5, which gives the range (2, 5, 6).
					return new AttributeRange(bracketStart + 1, i, i + 1);
				}
			}
		}

		// The end of the token list was reached before the depth returned to zero, so the brackets
		// are unmatched.
		return null;
	}

	/**
	 * Returns {@code true} if the token at {@code index} is a {@code HASH} token that
	 * starts a bracketed attribute ({@code #[ ... ]} or {@code #![ ... ]}).
	 */
	public static boolean isAttributeStart(List<IToken> tokens, int index) {
		return parseAttribute(tokens, index) != null;
	}

	/**
	 * Finds the index immediately after the closing {@code ]} of an attribute starting at
	 * {@code hashIndex}. Handles both outer {@code #[ ... ]} and inner {@code #![ ... ]}
	 * forms, with arbitrary nested brackets (e.g. {@code #[derive(Clone, Vec<u8>)]}).
	 *
	 * @return the index after the attribute's closing bracket, or {@code -1} if the attribute couldn't be parsed.
	 */
	public static int findAttributeEnd(List<IToken> tokens, int hashIndex) {
		AttributeRange range = parseAttribute(tokens, hashIndex);
		return range != null ? range.attributeEnd() : -1;
	}

	/**
	 * Checks if the content of the attribute starting at {@code hashIndex} (between its
	 * brackets) contains a token with the given text.
	 */
	public static boolean attributeContainsToken(List<IToken> tokens, int hashIndex, String text) {
		AttributeRange range = parseAttribute(tokens, hashIndex);
		if (range == null) {
			return false;
		}

		for (int i = range.contentStart(); i < range.contentEnd(); i++) {
			if (tokens.get(i).getText().equals(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches backward from a closing bracket to find the matching opening {@code [} and pointing to the
	 * {@code #} or {@code #!} token before it.
	 *
	 * @return the index of the HASH token starting the attribute, or {@code -1} if backward search failed.
	 */
	public static int findAttributeStartBackward(List<IToken> tokens, int rbrackIndex) {
		// The starting index is taken to be a closing bracket, so depth starts at 1; the scan goes
		// backward and each further closing bracket nests one level deeper.
		int bracketDepth = 1;
		for (int i = rbrackIndex - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.RBRACK) {
				bracketDepth++;
			} else if (type == ETokenType.LBRACK) {
				bracketDepth--;
				if (bracketDepth == 0) {
					// Only the first bracket that balances is checked; if no hash precedes it, the
					// search fails instead of going on further back.
					return findHashBeforeBracket(tokens, i);
				}
			}
		}
		return -1;
	}

	private static int findHashBeforeBracket(List<IToken> tokens, int lbrackIndex) {
		for (int j = lbrackIndex - 1; j >= 0; j--) {
			ETokenType prevType = tokens.get(j).getType();
			if (prevType == ETokenType.HASH) {
				return j;
			} else if (prevType != ETokenType.NOT && prevType.getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				break;
			}
		}
		return -1;
	}

	/**
	 * Given the index of a {@code HASH} token, find the index of its opening bracket,
	 * either directly after the hash or after an intermediate {@code !} (inner attribute form).
	 */
	private static int findBracketStart(List<IToken> tokens, int hashIndex) {
		// Comments may sit between the hash and the bracket, or between the bang and the bracket,
		// in either form.
		int next = skipComments(tokens, hashIndex + 1);
		if (next >= tokens.size()) {
			return -1;
		}

		if (tokens.get(next).getType() == ETokenType.LBRACK) {
			return next;
		}

		if (tokens.get(next).getType() == ETokenType.NOT) {
			int afterNot = skipComments(tokens, next + 1);
			if (afterNot < tokens.size() && tokens.get(afterNot).getType() == ETokenType.LBRACK) {
				return afterNot;
			}
		}

		return -1;
	}

	/**
	 * Skips comment tokens forward from {@code index}.
	 */
	public static int skipComments(List<IToken> tokens, int index) {
		int i = index;
		// The result may equal tokens.size() when only comments are left, so callers must
		// bounds-check it before use.
		while (i < tokens.size() && tokens.get(i).getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			i++;
		}
		return i;
	}

	/**
	 * Skips backward past an optional visibility modifier ({@code pub} or {@code pub(...)}).
	 *
	 * @param tokens     the token list
	 * @param startIndex the index to start searching backward from (inclusive — this index itself is checked)
	 * @return the index before the visibility modifier if one was found, otherwise {@code startIndex}
	 */
	public static int skipVisibilityModifierBackward(List<IToken> tokens, int startIndex) {
		// Skip comments backward
		int i = startIndex;
		while (i >= 0 && tokens.get(i).getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			i--;
		}
		// Only comments lie before startIndex, so there is no modifier and the index is returned
		// unchanged.
		if (i < 0) {
			return startIndex;
		}

		ETokenType type = tokens.get(i).getType();

		// Bare 'pub'
		if (type == ETokenType.PUB) {
			// The returned index may be -1 when pub is the first token.
			return i - 1;
		}

		if (type != ETokenType.RPAREN) {
			return startIndex;
		}

		// 'pub(...)' — find the matching LPAREN, then check if 'pub' is before it
		int lparen = TokenStreamUtils.findMatchingOpeningToken(tokens, i - 1,
				ETokenType.LPAREN, ETokenType.RPAREN);
		if (lparen == -1) {
			return startIndex;
		}

		// Skip comments before LPAREN
		int beforeLparen = lparen - 1;
		while (beforeLparen >= 0 && tokens.get(beforeLparen).getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			beforeLparen--;
		}

		if (beforeLparen >= 0 && tokens.get(beforeLparen).getType() == ETokenType.PUB) {
			// Comments between pub and the parenthesis are tolerated, matching the handling of
			// comments in attributes.
			return beforeLparen - 1;
		}
		return startIndex;
	}
}
