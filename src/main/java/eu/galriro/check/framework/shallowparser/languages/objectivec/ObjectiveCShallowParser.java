package eu.galriro.check.framework.shallowparser.languages.objectivec;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParserAdditionalStatementRules;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParserCaseRules;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParserMetaRules;

public class ObjectiveCShallowParser extends CStyleShallowParserBase {

	/** Tokens which may start a statement. */
    public static final ITokenMatcher STATEMENT_START_TOKENS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.RETURN,
            ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.THROW, ETokenType.SUPER, ETokenType.SELF, ETokenType.LPAREN, ETokenType.INTEGER_LITERAL,
            ETokenType.BOOLEAN_LITERAL, ETokenType.STRING_LITERAL, ETokenType.FLOATING_POINT_LITERAL, ETokenType.CLASS, ETokenType.AUTORELEASEPOOL,
            ETokenType.LBRACK, ETokenType.MULT, ETokenType.GOTO, ETokenType.NAMESPACE, ETokenType.PROPERTY);

    /** Token types which are valid identifiers in Objective-C. */
    public static final ITokenMatcher VALID_OBJECTIVE_C_IDENTIFIERS = ITokenMatcher.anyOfType(
                ETokenType.REQUIRES, ETokenType.IDENTIFIER,  ETokenType.OUT, ETokenType.NAMESPACE, ETokenType.EVENT
    );

    /** Tokens which start a block and have optional parens. */
    public static final ITokenMatcher SIMPLE_BLOCK_KEYWORDS_WITH_PARENTHESES = ITokenMatcher.anyOfType(
            ETokenType.WHILE, ETokenType.FOR, ETokenType.SWITCH, ETokenType.AUTORELEASEPOOL, ETokenType.SYNCHRONIZED);

	/** Tokens which start a block but don't have optional parens. */
	public static final ITokenMatcher SIMPLE_BLOCK_KEYWORDS_WITHOUT_PARENTHESES = ITokenMatcher
			.anyOfType(ETokenType.ELSE, ETokenType.FINALLY);
	
	/** Constructor */
	public ObjectiveCShallowParser() {
		// Block variable declarations such as "int (^f)(int) = ^(int x){...};" are registered here
		// rather than in one of the create methods below.
		new ObjectiveCBlockRules(this).contributeRules();
	}

	@Override
	protected void createClassElementsRules() {
		new ObjectiveCClassElementRules(this).contributeRules();
	}

	@Override
	protected void createTypeRules() {
		createTypedefRules();
		new ObjectiveCTypeRules(this).contributeRules();
	}

	@Override
	public ITokenMatcher getIdentifierMatcher() {
		// Lets tokens scanned as REQUIRES, OUT, NAMESPACE or EVENT still stand as names.
		return VALID_OBJECTIVE_C_IDENTIFIERS;
	}

	@Override
	protected void createMetaRules() {
		// Compile-time statements as in C++
		new CppShallowParserMetaRules(this).contributeCompileTimeStatementRules();

		// Common C, C++ and Objective-C preprocessor statements
		inAnyState()
			.sequence(ITokenMatcher
				.anyOfType(ETokenType.PREPROCESSOR_DIRECTIVE, ETokenType.PREPROCESSOR_INCLUDE))
			.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText())
				.endNode();

		// Objective-C import statements
		inAnyState()
			.sequence(ETokenType.IMPORT)
			.skipAfter(ETokenType.SEMICOLON)
			.createNode(EShallowEntityType.META, "import", INameResolver.ofRange(1, -2))
				.endNode();
		
		// Pragma statement
		inAnyState()
			.sequence(ETokenType.PRAGMA_DIRECTIVE)
			.createNode(EShallowEntityType.META, "pragma directive").endNode();
	}

	/**
	 * From '^', skipAfterWithNesting jumps over any return type and parameter list to the body's
	 * '{'. For "^int(int n) {" it skips "int(int n) {", then the body is parsed as IN_METHOD until
	 * the matching '}'.
	 */
	@Override
	protected void createSubExpressionRules() {
		// Blocks. Block literal without declarations, i.e.:
		// "^{}"
		// "^int(int n) {}"
		inState(EGenericParserStates.IN_EXPRESSION).sequence(ETokenType.XOR)
				.createNode(EShallowEntityType.METHOD, "block expression")
				.skipAfterWithNesting(ETokenType.LBRACE, ETokenType.LPAREN, ETokenType.RPAREN)
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
		
	}

	@Override
	protected void createSimpleStatementRule() {
		// The C++ rule for unexpanded macros is registered before the base simple-statement rule.
		new CppShallowParserAdditionalStatementRules(this).contributeUnexpandedMacroRule();
		super.createSimpleStatementRule();
	}
	
	@Override
	protected void createCaseRule() {
		new CppShallowParserCaseRules(this).contributeRules();
	}

	@Override
	protected ITokenMatcher getOptionalTokensBeforeBlockBraces() {
		// Allows "@autoreleasepool { ... }" to open a block, since AUTORELEASEPOOL may come before
		// the braces.
		return ETokenType.AUTORELEASEPOOL;
	}
	
	@Override
	public ITokenMatcher getTypeKeywordsMatcher() {
		return CppShallowParser.TYPE_KEYWORDS_MATCHER;
	}

	@Override
	protected ITokenMatcher getSimpleBlockKeywordsWithParentheses() {
		return SIMPLE_BLOCK_KEYWORDS_WITH_PARENTHESES;
	}

	@Override
	protected ITokenMatcher getSimpleBlockKeywordsWithoutParentheses() {
		return SIMPLE_BLOCK_KEYWORDS_WITHOUT_PARENTHESES;
	}

	@Override
	public ITokenMatcher getStatementStartTokens() {
		// The union of four matchers. It lets statements begin with '[' for a message send such as
		// "[obj run];" or with '*' for a dereference.
		return STATEMENT_START_TOKENS.or(CppShallowParser.VALID_IDENTIFIERS, VALID_OBJECTIVE_C_IDENTIFIERS, CppShallowParser.ADDITIONAL_STATEMENT_START_TOKENS);
	}

	@Override
	public RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		// For "static NSArray<NSString *> *", static and NSArray match the modifier-and-type
		// pattern, the '<'...'>' part is skipped with nesting, and the trailing '*' is consumed by
		// skipWhile.
		return ObjectiveCBlockRules.typeAndModifierPattern(currentState).skipNested(ETokenType.LT, ETokenType.GT)
				.skipWhile(ITokenMatcher.anyOfType(ETokenType.MULT, ETokenType.CONST,
						ETokenType.NONNULL, ETokenType.NULLABLE));
	}

	@Override
	public RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		// AppleBlockSyntaxRecognizer has no fields, so a new instance on each call holds no shared
		// state.
		return new AppleBlockSyntaxRecognizer();
	}
}
