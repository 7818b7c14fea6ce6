package eu.galriro.check.framework.shallowparser.languages.groovy;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

/**
 * Skips to the end of a Groovy statement, which ends at a semicolon (consumed) or where a new line starts a new
 * statement (not consumed). Closures and anonymous classes on the way are parsed as sub-expressions.
 */
public class GroovySkipToEndOfStatementRecognizer extends RecognizerBase<EGroovyShallowParserStates> {

	/** Tokens that continue a statement on the next line. */
	private static final ITokenMatcher CONTINUE_TOKENS = ITokenMatcher.anyOfType(ETokenType.DOT,
			ETokenType.QUESTION, ETokenType.COLON, ETokenType.QUESTIONDOT, ETokenType.COMMA, ETokenType.ARROW,
			ETokenType.EQ);

	/** Operators after which a line ends the statement. */
	private static final ITokenMatcher NON_CONTINUATION_OPERATORS = ITokenMatcher.anyOfType(ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS);

	private boolean forceMatch = false;

	/** If set, the token before the start is not used to decide whether the first token starts a new statement. */
	public void setForceMatch(boolean forceMatch) {
		this.forceMatch = forceMatch;
	}

	@Override
	protected int matchesLocally(ParserState<EGroovyShallowParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		IToken lastToken = !forceMatch && startOffset > 0 ? tokens.get(startOffset - 1) : null;
		Deque<ETokenType> expectedClosing = new ArrayDeque<>();
		GroovySubExpressionRecognizer subExpressions = new GroovySubExpressionRecognizer();
		int offset = startOffset;
		while (offset < tokens.size()) {
			IToken token = tokens.get(offset);
			ETokenType type = token.getType();
			if (!expectedClosing.isEmpty() && type == expectedClosing.peek()) {
				expectedClosing.pop();
			} else if (expectedClosing.isEmpty() && type == ETokenType.SEMICOLON) {
				return offset + 1;
			} else if (expectedClosing.isEmpty() && (type == ETokenType.RBRACE || TokenStreamUtils
					.startsNewStatement(token, lastToken, CONTINUE_TOKENS, NON_CONTINUATION_OPERATORS,
							ETokenType.RBRACE))) {
				return offset;
			} else if (type == ETokenType.LBRACE || type == ETokenType.NEW) {
				ParserState.Snapshot snapshot = parserState.save();
				int next = subExpressions.matches(parserState, tokens, offset);
				if (next > offset) {
					lastToken = tokens.get(next - 1);
					offset = next;
					continue;
				}
				parserState.restore(snapshot);
				if (type == ETokenType.LBRACE) {
					expectedClosing.push(ETokenType.RBRACE);
				}
			} else if (type == ETokenType.LPAREN) {
				expectedClosing.push(ETokenType.RPAREN);
			} else if (type == ETokenType.LBRACK) {
				expectedClosing.push(ETokenType.RBRACK);
			}
			lastToken = token;
			offset++;
		}
		return offset;
	}
}
