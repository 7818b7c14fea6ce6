package eu.galriro.check.framework.shallowparser.languages.groovy;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

/**
 * Matches a sub-expression with entities, such as a closure or an anonymous class, by parsing one entity in the
 * expression state.
 */
public class GroovySubExpressionRecognizer extends RecognizerBase<EGroovyShallowParserStates> {

	@Override
	protected int matchesLocally(ParserState<EGroovyShallowParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		if (startOffset >= tokens.size()) {
			return NO_MATCH;
		}
		return parserState.parse(EGroovyShallowParserStates.IN_EXPRESSION, tokens, startOffset);
	}
}
