/*
 * Builds the Objective-C parser rules that turn class members and top-level declarations into
 * method and attribute nodes: functions, class and instance methods, their declarations without a
 * body, function pointers, properties, instance variables, global variables and @synthesize
 * entries. Each rule starts in TOP_LEVEL or IN_TYPE state, matches a token sequence and opens a
 * node named from one matched token. It then either skips past the closing semicolon or parses the
 * body in IN_METHOD state up to the closing brace.
 */
package eu.galriro.check.framework.shallowparser.languages.objectivec;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserRuleProviderBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

public class ObjectiveCClassElementRules extends CStyleShallowParserRuleProviderBase<CStyleShallowParserBase> {

	/** Constructor */
	public ObjectiveCClassElementRules(CStyleShallowParserBase delegateParser) {
		super(delegateParser);
	}

	@Override
	public void contributeRules() {
		createMethodRules();

		// Matches a property such as "@property (nonatomic) int count;": the attribute list in
		// parentheses is skipped, the type is matched, and the identifier just before createNode
		// names the node "count". Anything between that name and ';' is skipped.
		typePattern(inState(EGenericParserStates.IN_TYPE).sequence(ETokenType.PROPERTY).skipNested(ETokenType.LPAREN,
				ETokenType.RPAREN)).sequence(ETokenType.IDENTIFIER).createNode(EShallowEntityType.ATTRIBUTE, "property",
						INameResolver.previousTokenText())
						.skipAfter(ETokenType.SEMICOLON).endNode();

		// Matches a block-typed property such as "@property (copy) void (^handler)(int);". The
		// identifier after '(' '^' names the attribute, and the parameter list after ')' is
		// skipped through ';'.
		typePattern(inState(EGenericParserStates.IN_TYPE).sequence(ETokenType.PROPERTY).skipNested(ETokenType.LPAREN,
				ETokenType.RPAREN)).sequence(ETokenType.LPAREN, ETokenType.XOR, ETokenType.IDENTIFIER)
						.createNode(EShallowEntityType.ATTRIBUTE, "property", INameResolver.previousTokenText())
						.sequence(ETokenType.RPAREN).skipAfter(ETokenType.SEMICOLON).endNode();

		// "int counter = 0;" at top level gives a "global variable" named counter, and the
		// initializer is skipped through the semicolon.
		typePatternInState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.IDENTIFIER).createNode(
				EShallowEntityType.ATTRIBUTE, "global variable", INameResolver.previousTokenText()).skipAfter(ETokenType.SEMICOLON).endNode();

		// The same shape inside a class body, such as "int count;", gives an instance-variable
		// "attribute".
		typePatternInState(EGenericParserStates.IN_TYPE).sequence(ETokenType.IDENTIFIER).createNode(
				EShallowEntityType.ATTRIBUTE, "attribute", INameResolver.previousTokenText()).skipAfter(ETokenType.SEMICOLON).endNode();

		// The second matched token, the identifier after SYNTHESIZE, names the node. "@synthesize
		// a, b;" therefore yields a single node named a.
		inState(EGenericParserStates.IN_TYPE).sequence(ETokenType.SYNTHESIZE).createNode(EShallowEntityType.ATTRIBUTE,
				"attribute", INameResolver.secondMatchedTokenText()).skipAfter(ETokenType.SEMICOLON).endNode();
	}

	/**
	 * Registers seven rules. Those with a body open the node at '{' and parse IN_METHOD until '}',
	 * while declarations end at ';' and have no body. markStart sits just before the name, and
	 * firstMatchedTokenText names the node. The class-method rule skips with nesting up to '{' or
	 * ';' and allows one ';' before '{'. A "- (double) foo;" with no brace fails there at '{' and
	 * is matched by a declaration rule instead.
	 */
	private void createMethodRules() {
		// Top-level function with a body, such as "int main(int argc) { ... }". One ';' is
		// accepted just before the closing '}'.
		typePatternInState(EGenericParserStates.TOP_LEVEL).markStart()
				.sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN).skipAfter(ETokenType.RPAREN)
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "function", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_METHOD)
				.optional(ETokenType.SEMICOLON)
				.sequence(ETokenType.RBRACE)
				.endNode();

		// C-style functions with modifiers inside an Objective C class, i.e.:
		// static double foo ( double myArgs, ... ) { body... return <value>; }
		ObjectiveCBlockRules.typeAndModifierPattern(inState(EGenericParserStates.IN_TYPE)).markStart()
				.sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN).skipAfterWithNesting(ETokenType.RPAREN,
						ETokenType.LPAREN, ETokenType.RPAREN)
				.optional(ETokenType.SEMICOLON).sequence(ETokenType.LBRACE).createNode(
						EShallowEntityType.METHOD, "static method", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();

		// Match instance and class methods with body in Objective C Class:
		// - ( double ) foo { return 5d; }
		inState(EGenericParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.MINUS, ETokenType.PLUS),
				ETokenType.LPAREN).skipAfter(ETokenType.RPAREN).markStart().sequence(ETokenType.IDENTIFIER).skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.SEMICOLON),
				ETokenType.LPAREN, ETokenType.RPAREN)
				.optional(ETokenType.SEMICOLON).sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD,
						"function", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();

		// Function declaration without body, i.e:
		// void foo0();
		typePatternInState(EGenericParserStates.TOP_LEVEL).markStart()
				.sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN).skipAfter(ETokenType.RPAREN)
				.sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.METHOD, "function declaration", INameResolver.firstMatchedTokenText())
				.endNode();

		// Method declarations without parameters in Objective-C class
		// i.e. '+ ( double ) foo;'
		inState(EGenericParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.MINUS, ETokenType.PLUS),
				ETokenType.LPAREN).skipAfter(ETokenType.RPAREN).markStart().sequence(ETokenType.IDENTIFIER, ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.METHOD, "function declaration", INameResolver.firstMatchedTokenText())
				.endNode();

		// Method declarations with parameters in Objective C Class:
		// i.e: - (double)foo0011:(int)myArg;
		inState(EGenericParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.MINUS, ETokenType.PLUS),
				ETokenType.LPAREN).skipAfter(ETokenType.RPAREN).markStart().sequence(ETokenType.IDENTIFIER, ETokenType.COLON)
				.skipBefore(ETokenType.SEMICOLON).sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.METHOD, "function declaration", INameResolver.firstMatchedTokenText())
				.endNode();

		// Function pointer e.g. "int (*gauss_base_function_ptr)(unsigned int n);"
		typePatternInState(EGenericParserStates.IN_TYPE, EGenericParserStates.TOP_LEVEL)
			.sequence(ETokenType.LPAREN, ETokenType.MULT).markStart().sequence(ObjectiveCShallowParser.VALID_OBJECTIVE_C_IDENTIFIERS)
			.skipAfter(ETokenType.RPAREN)
			.skipAfter(ETokenType.SEMICOLON)
			.createNode(EShallowEntityType.METHOD, "function pointer declaration", INameResolver.firstMatchedTokenText())
			.endNode();
	}
}
