/*
 * Adds two C++ method-body block rules to the delegate parser's rule set: one for "if constexpr"
 * and one for brace-delimited foreach blocks. Both match only in the IN_METHOD state.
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
 * This is a C++ specific supplement to the {@link CppShallowParser}. Contains
 * additional block rules (for if constexpr and foreach blocks).
 */
public class CppShallowParserBasicBlockRules extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	public CppShallowParserBasicBlockRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	@Override
	public void contributeRules() {
		createIfWithConstExprRule();

		createForeachRule();
	}

	/**
	 * Nodes start at "if constexpr". The name is the text of the first matched token, so it is
	 * "if".
	 */
	private void createIfWithConstExprRule() {
		RecognizerBase<EGenericParserStates> blockRule = inState(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.IF, ETokenType.CONSTEXPR)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText());
		// The rule is handed to the shared basic-block completion with ELSE, so a following else
		// branch can join it; the two flags keep the delegate's own meaning.
		delegateParser.endBasicBlockRule(blockRule, ETokenType.ELSE, true, false);
	}

	/**
	 * Covers forms like "foreach (x, list) { ... }". Without an opening brace right after the
	 * closing parenthesis, this rule does not match.
	 */
	private void createForeachRule() {
		// An identifier spelled "foreach" is required, because it is not a keyword token; nested
		// parentheses are skipped so "(f(a), b)" closes at the outer ")". The body is parsed again
		// as method content up to the matching "}".
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("foreach")), ETokenType.LPAREN)
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.STATEMENT, "foreach")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}
}
