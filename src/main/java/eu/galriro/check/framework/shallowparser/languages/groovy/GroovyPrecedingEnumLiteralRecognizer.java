package eu.galriro.check.framework.shallowparser.languages.groovy;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

/**
 * Matches (without consuming) where an enum literal may start: directly after the opening brace of the enum body
 * or after the comma that ends the previous literal.
 */
public class GroovyPrecedingEnumLiteralRecognizer extends RecognizerBase<EGroovyShallowParserStates> {

	@Override
	protected int matchesLocally(ParserState<EGroovyShallowParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		if (startOffset <= 0 || startOffset > tokens.size()) {
			return NO_MATCH;
		}
		IToken previous = tokens.get(startOffset - 1);
		return ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.COMMA).matches(previous) ? startOffset : NO_MATCH;
	}
}
