/*
 * Lookahead for the likelihood attributes. It succeeds without consuming tokens when the tokens
 * after "[[" are likely or unlikely, either optionally after a vendor namespace, followed by "]]".
 */
package eu.galriro.check.framework.shallowparser.languages.cpp;

import java.util.List;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Matches (without consuming) at the content of a {@code [[likely]]} or {@code [[unlikely]]} attribute.
 */
public class LikelihoodAttributeRecognizer extends RecognizerBase<EGenericParserStates> {

	@Override
	protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		// For [[clang::unlikely]] the offset points at clang. AttributeNames steps over clang and
		// the scope token, then checks for unlikely ] ].
		boolean matches = AttributeNames.matchesAttribute(tokens, startOffset, "likely")
				|| AttributeNames.matchesAttribute(tokens, startOffset, "unlikely");
		return matches ? startOffset : NO_MATCH;
	}
}
