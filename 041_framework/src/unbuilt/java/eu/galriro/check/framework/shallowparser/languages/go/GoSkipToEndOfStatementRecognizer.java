package eu.galriro.check.framework.shallowparser.languages.go;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Matches until the end of a Go statement. Provides support for anonymous functions.
 */
public class GoSkipToEndOfStatementRecognizer extends RecognizerBase<EGenericParserStates> {

	/**
	 * Tokens that continue a statement if they are the last token in the line
	 */
	private static final ITokenMatcher CONTINUE_TOKENS = ITokenMatcher.anyOfType(ETokenType.BACKSLASH, ETokenType.DOT,
			ETokenType.QUESTION, ETokenType.COLON, ETokenType.NOT, ETokenType.ADD, ETokenType.COMMA);

	/**
	 * {@link ETokenType}s that only allow continuation with specific operators, must not appear as last token in a
	 * statement.
	 */
	private static final ITokenMatcher NON_CONTINUATION_OPERATORS = ITokenMatcher.anyOfType(ETokenType.MINUSMINUS,
			ETokenType.PLUSPLUS);

	private static final Map<ETokenType, ETokenType> NESTING_MATCH = new EnumMap<>(ETokenType.class);

	static {
		NESTING_MATCH.put(ETokenType.LPAREN, ETokenType.RPAREN);
		NESTING_MATCH.put(ETokenType.LBRACK, ETokenType.RBRACK);
		NESTING_MATCH.put(ETokenType.LBRACE, ETokenType.RBRACE);
	}

	/** Tokens that, directly before a 'func', indicate that it does not start an anonymous function. */
	private static final ITokenMatcher NON_ANON_FUNCTION_TOKENS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER,
			ETokenType.RBRACK, ETokenType.RPAREN, ETokenType.CHAN);

	private final boolean forceMatch;
	private final boolean parseAnonymousFunctions;

	/**
	 * Matches until the end of a statement.
	 *
	 * @param forceMatch
	 *            if true, the token before the start offset is not taken into account when deciding whether a new
	 *            statement starts.
	 * @param parseAnonymousFunctions
	 *            whether anonymous functions are parsed as expressions.
	 */
	GoSkipToEndOfStatementRecognizer(boolean forceMatch, boolean parseAnonymousFunctions) {
		this.forceMatch = forceMatch;
		this.parseAnonymousFunctions = parseAnonymousFunctions;
	}

	@Override
	protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens, int startOffset) {
		if (startOffset < 0) {
			return -1;
		}
		IToken previousToken = null;
		if (!forceMatch && startOffset > 0) {
			previousToken = tokens.get(startOffset - 1);
		}

		// Tracks the closing brackets still expected. Semicolons and line breaks inside brackets
		// do not end the statement.
		Stack<ETokenType> expectedClosing = new Stack<>();

		while (startOffset < tokens.size()) {
			IToken token = tokens.get(startOffset);
			ETokenType tokenType = token.getType();

			if (!expectedClosing.isEmpty() && tokenType == expectedClosing.peek()) {
				expectedClosing.pop();
			} else if (expectedClosing.isEmpty() && tokenType == ETokenType.SEMICOLON
					&& !ETokenType.FOR.matches(tokens.getFirst())) {
				return (startOffset + 1);
			} else if (expectedClosing.isEmpty()
					&& TokenStreamUtils.startsNewStatement(token, previousToken, CONTINUE_TOKENS,
							NON_CONTINUATION_OPERATORS, ETokenType.RBRACE)) {
				return startOffset;
			} else {
				if (NESTING_MATCH.containsKey(tokenType)) {
					expectedClosing.push(NESTING_MATCH.get(tokenType));
				} else {
					// A 'func' after an identifier, a closing bracket or 'chan' is part of a type,
					// not a literal. A literal is parsed as an expression and its body skipped
					// whole.
					if (parseAnonymousFunctions && tokenType == ETokenType.FUNC
							&& (previousToken == null || !NON_ANON_FUNCTION_TOKENS.matches(previousToken))) {
						int nextOffset = parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
						if (nextOffset != -1) {
							startOffset = nextOffset;
							// The previous token is reset to the end of the parsed function so
							// that line ending rules apply after its closing brace.
							previousToken = tokens.get(startOffset - 1);
							continue;
						}
					}
				}
			}
			previousToken = token;
			startOffset++;
		}
		return startOffset;
	}
}
