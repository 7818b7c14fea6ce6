package eu.galriro.check.framework.shallowparser.languages.objectivec;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Contributes the rule that turns a block variable together with its literal into a METHOD node.
 */
public class ObjectiveCBlockRules extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	private static final ITokenMatcher TYPE_NAMES = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.VOID,
			ETokenType.INT, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.CHAR, ETokenType.BOOL, ETokenType.ID);

	private static final ITokenMatcher MODIFIER_KEYWORDS = ITokenMatcher.anyOfType(ETokenType.STATIC, ETokenType.LONG,
			ETokenType.SHORT, ETokenType.UNSIGNED, ETokenType.SIGNED);

	private static final ITokenMatcher FUNCTION_SPECIFIER_KEYWORDS = ITokenMatcher.anyOfType(ETokenType.STATIC,
			ETokenType.INLINE, ETokenType.CONST);

	/** Constructor */
	public ObjectiveCBlockRules(CStyleShallowParserBase parser) {
		// The rules are registered with the given parser, which afterwards owns them.
		super(parser);
	}

	/** {@inheritDoc} */
	@Override
	public void contributeRules() {
		createRulesForObjectiveCBlocks();
	}

	/**
	 * Apple Blocks are anonymous functions which can be used alongside C,
	 * Objective-C, and C++ code. A Block is an extension to the C language.
	 * A block variable declaration with its block literal is converted to a method.
	 */
	private void createRulesForObjectiveCBlocks() {

		// Block literal with declaration of variable, i.e:
		// "int(^multiplyTwoValues)(int, int) = ^(int firstValue, int secondValue){…}"
		
		 typeAndModifierPattern(inState(EGenericParserStates.TOP_LEVEL,
		 EGenericParserStates.IN_METHOD, EGenericParserStates.IN_TYPE)).sequence(ETokenType.LPAREN, ETokenType.XOR)
		 .sequence(ETokenType.IDENTIFIER).createNode(EShallowEntityType.METHOD, "block",
		 INameResolver.previousTokenText()).sequence(ETokenType.RPAREN, ETokenType.LPAREN)
		 .skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
		 .sequence(ETokenType.EQ, ETokenType.XOR).optional(TYPE_NAMES).skipAfter(ETokenType.LBRACE)
		 .parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).optional(ETokenType.SEMICOLON)
		 .endNode();
		

	}

	/** Utility rule to match optional modifiers followed by a simple type name */
	public static RecognizerBase<EGenericParserStates> typeAndModifierPattern(
			RecognizerBase<EGenericParserStates> currentState) {
		// STATIC is in both modifier sets, so the "or" here adds nothing, while INLINE and CONST
		// come only from the function specifiers. Any number of modifiers may come before exactly
		// one type name.
		return currentState.repeated(MODIFIER_KEYWORDS.or(FUNCTION_SPECIFIER_KEYWORDS)).sequence(TYPE_NAMES);
	}

}
