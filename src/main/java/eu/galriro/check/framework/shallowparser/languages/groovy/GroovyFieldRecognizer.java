package eu.galriro.check.framework.shallowparser.languages.groovy;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

/**
 * Matches (without consuming) after the name of a field or variable: the declaration must continue with an
 * assignment, a comma, a semicolon or end at the line. A parenthesis or brace means a method or a call with a
 * closure instead.
 */
public class GroovyFieldRecognizer extends RecognizerBase<EGroovyShallowParserStates> {

	private static final ITokenMatcher FIELD_CONTINUATION = ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.COMMA,
			ETokenType.SEMICOLON, ETokenType.RBRACE);

	@Override
	protected int matchesLocally(ParserState<EGroovyShallowParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		if (startOffset >= tokens.size()) {
			return startOffset;
		}
		IToken next = tokens.get(startOffset);
		if (FIELD_CONTINUATION.matches(next)) {
			return startOffset;
		}
		boolean endsLine = startOffset > 0 && next.getLineNumber() > tokens.get(startOffset - 1).getLineNumber();
		return endsLine && !ITokenMatcher.anyOfType(ETokenType.LPAREN, ETokenType.LBRACE).matches(next) ? startOffset
				: NO_MATCH;
	}
}
