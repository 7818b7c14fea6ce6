package eu.galriro.check.framework.util.tokens;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;

/**
 * Utility methods for single tokens.
 */
public final class TokenUtils {

	/** Token types whose text is compared case-sensitively even in case-insensitive languages. */
	public static final Set<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = EnumSet.of(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL, ETokenType.BACKTICK_STRING_LITERAL, ETokenType.TEMPLATE_LITERAL,
			ETokenType.DOCUMENTATION_COMMENT, ETokenType.END_OF_LINE_COMMENT, ETokenType.TRADITIONAL_COMMENT,
			ETokenType.MULTILINE_COMMENT);

	private TokenUtils() {
		// utility class
	}

	/** Returns whether the token is a comment. */
	public static boolean isCommentToken(IToken token) {
		return token.getType().getTokenClass() == ETokenClass.COMMENT;
	}

	/** Returns whether the token is a documentation comment. */
	public static boolean isDocumentationComment(IToken token) {
		return token.getType() == ETokenType.DOCUMENTATION_COMMENT;
	}

	/** Returns whether the token was created by macro expansion. */
	public static boolean isMacroGenerated(IToken token) {
		return PreprocessedTokenStreamUtils.isTokenMacroExpanded(token);
	}

	/** Returns the (0-based) line the token ends on, counting the line breaks in its text. */
	public static int calculateEndLineByCountingLines(IToken token) {
		return token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
	}

	/**
	 * Returns the (0-based) line the token ends on: by its line breaks, but not after the line of the following
	 * token (whose position is certain).
	 */
	public static int estimateEndLineByLookahead(IToken token, IToken nextToken) {
		return Math.max(token.getLineNumber(),
				Math.min(calculateEndLineByCountingLines(token), nextToken.getLineNumber()));
	}

	/**
	 * Adds the (0-based) lines that hold code, i.e. tokens other than comments, to the set and returns the size
	 * of the set: the source lines of code.
	 */
	public static int countSloc(List<IToken> tokens, Set<Integer> lines) {
		for (IToken token : tokens) {
			if (isCommentToken(token) || token.getType() == ETokenType.EOL) {
				continue;
			}
			for (int line = token.getLineNumber(); line <= calculateEndLineByCountingLines(token); line++) {
				lines.add(line);
			}
		}
		return lines.size();
	}
}
