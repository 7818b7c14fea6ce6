package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

/**
 * Base class of the language feature parsers for Objective-C and Objective-C++, which know the method syntax of
 * Objective-C: {@code - (returnType) name:(type) parameter other:(type) parameter}.
 */
public abstract class ObjectiveCLanguageFeatureParserBase extends CLikeLanguageFeatureParserBase {

	/** Constructor. */
	protected ObjectiveCLanguageFeatureParserBase(ELanguage language, ITokenMatcher primitiveTypes,
			CLikeVariableUseExtractor variableUseExtractor) {
		super(language, primitiveTypes, variableUseExtractor);
	}

	/** Returns the tokens of the parameters of an Objective-C method head: those after its first colon. */
	protected List<IToken> extractObjectiveCParameterTokens(List<IToken> methodStartTokens) {
		int colon = TokenStreamUtils.firstTokenOfType(methodStartTokens, ETokenType.COLON);
		if (colon < 0) {
			return new ArrayList<>();
		}
		int end = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils.firstTokenOfType(methodStartTokens, colon,
				ETokenType.LBRACE, ETokenType.SEMICOLON), methodStartTokens);
		return new ArrayList<>(methodStartTokens.subList(colon + 1, end));
	}

	/**
	 * Returns the modifiers (the leading {@code -} or {@code +}) and the return type (in the first parentheses) of
	 * an Objective-C method.
	 */
	protected Pair<List<IToken>, String> getObjectiveCReturnTypeAndModifiers(ShallowEntity method) {
		List<IToken> startTokens = method.ownStartTokens();
		List<IToken> modifiers = new ArrayList<>();
		if (!startTokens.isEmpty() && ITokenMatcher.anyOfType(ETokenType.MINUS, ETokenType.PLUS)
				.matches(startTokens.getFirst())) {
			modifiers.add(startTokens.getFirst());
		}
		List<IToken> returnType = TokenStreamUtils.tokensBetweenWithNesting(startTokens, ETokenType.LPAREN,
				ETokenType.RPAREN);
		return new Pair<>(modifiers,
				returnType.isEmpty() ? null : TokenStreamTextUtils.concatTokenTexts(returnType, " "));
	}
}
