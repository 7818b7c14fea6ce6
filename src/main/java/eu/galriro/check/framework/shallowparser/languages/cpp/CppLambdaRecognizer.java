package eu.galriro.check.framework.shallowparser.languages.cpp;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Finds C++ lambdas within expressions: a '[' that does not follow an operand (which would make it a subscript)
 * is parsed in the expression state, where the lambda rule creates the lambda entity.
 */
public class CppLambdaRecognizer extends RecognizerBase<EGenericParserStates> {

	private final ITokenMatcher typeOrIdentifier;

	/** Constructor; tokens matching typeOrIdentifier before a '[' make it a subscript. */
	public CppLambdaRecognizer(ITokenMatcher typeOrIdentifier) {
		this.typeOrIdentifier = typeOrIdentifier;
	}

	@Override
	protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		if (startOffset >= tokens.size() || tokens.get(startOffset).getType() != ETokenType.LBRACK) {
			return NO_MATCH;
		}
		if (startOffset > 0) {
			IToken previous = tokens.get(startOffset - 1);
			if (typeOrIdentifier.matches(previous) || ITokenMatcher.anyOfType(ETokenType.RPAREN, ETokenType.RBRACK,
					ETokenType.LBRACK, ETokenType.STRING_LITERAL).matches(previous)) {
				return NO_MATCH;
			}
		}
		return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
	}
}
