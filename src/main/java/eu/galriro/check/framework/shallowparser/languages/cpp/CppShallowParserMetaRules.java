/*
 * Adds the C and C++ rules for META entities: preprocessor lines, using declarations, linkage
 * blocks such as extern "C" { ... } and static_assert. All rules go to the delegate parser through
 * the inherited helpers. contributeRules ends by calling contributeCompileTimeStatementRules,
 * which can also be called on its own to add only the static_assert rule.
 */
package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Meta rules of C and C++: preprocessor directives, using directives, compile-time statements.
 */
public class CppShallowParserMetaRules extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	/** Constructor. */
	public CppShallowParserMetaRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	@Override
	public void contributeRules() {
		// In every state each preprocessor token becomes one META entity named by its own text, so
		// directives inside types and method bodies are kept too.
		inAnyState().sequence(ITokenMatcher.anyOfType(ETokenType.PREPROCESSOR_DIRECTIVE,
				ETokenType.PREPROCESSOR_INCLUDE, ETokenType.PRAGMA_DIRECTIVE))
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText()).endNode();
		// This rule is added before the plain using rule below, which would also match these
		// tokens in the top-level and type states. The name range is counted from the mark set
		// after the namespace keyword.
		inAnyState().sequence(ETokenType.USING, ETokenType.NAMESPACE).markStart()
				.skipBefore(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, "using namespace", INameResolver.ofRange(0, -1))
				.sequence(ETokenType.SEMICOLON).endNode();
		// Unlike using namespace, a using declaration or alias becomes a META entity only outside
		// method bodies.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE)
				.sequence(ETokenType.USING).markStart().skipBefore(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, "using", INameResolver.ofRange(0, -1))
				.sequence(ETokenType.SEMICOLON).endNode();
		// For extern "C" { ... } the entity is named by the string literal at index 1. Its
		// contents are parsed as top-level code, so the functions inside become its children.
		inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.EXTERN, ETokenType.STRING_LITERAL,
				ETokenType.LBRACE).createNode(EShallowEntityType.META, "extern block", INameResolver.ofIndex(1))
				.parseUntil(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.RBRACE).endNode();
		contributeCompileTimeStatementRules();
	}

	/** Adds the rules for statements evaluated at compile time, such as {@code static_assert}. */
	public void contributeCompileTimeStatementRules() {
		// The parenthesised condition is skipped with nesting, and the trailing semicolon may be
		// absent.
		inAnyState().sequence(ETokenType.STATIC_ASSERT).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optional(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText()).endNode();
	}
}
