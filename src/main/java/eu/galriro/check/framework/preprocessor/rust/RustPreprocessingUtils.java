package eu.galriro.check.framework.preprocessor.rust;

import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for the delimiters of Rust macro invocations and attributes: (), [] and {}.
 */
public final class RustPreprocessingUtils {

	private RustPreprocessingUtils() {
		// utility class
	}

	/** Returns whether the type opens a delimited group. */
	public static boolean isOpeningDelimiter(ETokenType type) {
		return type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE;
	}

	/** Returns the type closing a group opened by the type. */
	public static ETokenType getClosingDelimiter(ETokenType openType) {
		return switch (openType) {
		case LPAREN -> ETokenType.RPAREN;
		case LBRACK -> ETokenType.RBRACK;
		case LBRACE -> ETokenType.RBRACE;
		default -> throw new IllegalArgumentException("Not an opening delimiter: " + openType);
		};
	}

	/** Returns the index of the delimiter closing the one at the index (respecting nesting), or -1. */
	public static int findMatchingDelimiter(List<IToken> tokens, int openIndex) {
		if (openIndex < 0 || openIndex >= tokens.size() || !isOpeningDelimiter(tokens.get(openIndex).getType())) {
			return -1;
		}
		ETokenType open = tokens.get(openIndex).getType();
		ETokenType close = getClosingDelimiter(open);
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == open) {
				depth++;
			} else if (type == close && --depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
