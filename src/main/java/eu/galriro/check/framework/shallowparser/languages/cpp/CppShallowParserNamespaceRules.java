/*
 * Matches C++ "namespace" in any parser state. A shared prefix takes the keyword, any annotations,
 * and the name tokens, then branches on what follows. A braced body becomes a MODULE entity whose
 * content is parsed as top-level code. A form ending in a semicolon becomes a META entity.
 */
package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * This is a C++ specific supplement to the {@link CppShallowParser}. Contains additional rules for namespaces.
 */
public class CppShallowParserNamespaceRules
		extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	public CppShallowParserNamespaceRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	@Override
	public void contributeRules() {
		// The start is marked after the keyword and annotations, so the name starts at the first
		// name token. Everything up to the first ";" or "{" is skipped, so both branches below see
		// that token next.
		RecognizerBase<EGenericParserStates> namespaceAlternative = inAnyState().sequence(ETokenType.NAMESPACE)
				.repeatedSubRecognizer(CppShallowParser.createAnnotationSubrecognizer()).markStart()
				.skipBefore(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.LBRACE));

		// The name leaves out the "{": for "namespace a::b {" it covers "a::b". The body is parsed
		// in TOP_LEVEL until the matching "}".
		namespaceAlternative.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.MODULE, "namespace",
				INameResolver.ofRange(0, -2)).parseUntil(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.RBRACE)
				.endNode();

		// A namespace form with no body ends at its semicolon and creates no nested content.
		namespaceAlternative.sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, "namespace", INameResolver.ofRange(0, -2)).endNode();
	}

}
