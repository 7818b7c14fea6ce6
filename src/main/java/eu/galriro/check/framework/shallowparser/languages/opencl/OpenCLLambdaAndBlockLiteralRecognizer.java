package eu.galriro.check.framework.shallowparser.languages.opencl;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppLambdaRecognizer;

import java.util.List;

/**
 * This recognizer recognizes OpenCL Blocks.
 * The base class {@link CppLambdaRecognizer} then additionally recognizes
 * C++ lambdas.
 */
public class OpenCLLambdaAndBlockLiteralRecognizer extends CppLambdaRecognizer {

	public OpenCLLambdaAndBlockLiteralRecognizer(ITokenMatcher typeOrIdentifier) {
		super(typeOrIdentifier);
	}

	@Override
	protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		// -1 means no block literal starts here.
		int index = matchBlockLiteralStart(parserState, tokens, startOffset);
		if (index == -1) {
			// Not at a block literal, so fall back to the C++ lambda matching of the base class; a
			// block literal always takes precedence over a lambda.
			return super.matchesLocally(parserState, tokens, startOffset);
		}
		return index;
		
	}

	/**
	 * Checks with a simple heuristic (a leading '^' token) if we are at the start of a block literal
	 * and parses it as an expression; returns -1 otherwise.
	 */
	private static int matchBlockLiteralStart(ParserState<EGenericParserStates> parserState, List<IToken> tokens, int startOffset) {
		// Only the single leading '^' token is checked, so any expression starting with '^' is
		// parsed as an expression from the caret on.
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, startOffset, ETokenType.XOR)) {
			// Returns the offset reached by the expression parse, which the caller uses in place
			// of the lambda match result.
			return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
		} else {
			return -1;
		}
		
	}

}
