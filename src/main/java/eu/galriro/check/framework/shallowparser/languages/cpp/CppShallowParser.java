package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Shallow parser for C and C++. Functions may be templates or K&amp;R definitions; forward declarations, unnamed
 * bit-fields and macros in types (e.g. Qt's {@code Q_OBJECT}) are meta entities.
 */
public class CppShallowParser extends CStyleShallowParserBase {

	/** The keywords naming primitive types. */
	public static final ITokenMatcher PRIMITIVE_TYPES = ITokenMatcher.anyOfType(ETokenType.VOID, ETokenType.BOOL,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.SIGNED, ETokenType.UNSIGNED, ETokenType.AUTO, ETokenType.WCHAR_T, ETokenType.SIZE_T);

	/** The keywords naming types, as used by the language feature parsers. */
	public static final ITokenMatcher TYPES_TOKENS = PRIMITIVE_TYPES;

	/** The keywords naming types. */
	public static final ITokenMatcher TYPE_KEYWORDS_MATCHER = PRIMITIVE_TYPES;

	/** The tokens that are identifiers in C++ (including contextual keywords). */
	public static final ITokenMatcher VALID_IDENTIFIERS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER,
			ETokenType.FINAL, ETokenType.OVERRIDE, ETokenType.MODULE, ETokenType.IMPORT);

	/** Identifiers and the tokens that may start a type name. */
	public static final ITokenMatcher BASE_TYPE_OR_IDENTIFIER = VALID_IDENTIFIERS
			.or(ITokenMatcher.anyOfType(ETokenType.SCOPE, ETokenType.TYPENAME));

	/** A type or an identifier. */
	public static final ITokenMatcher TYPE_OR_IDENTIFIER = BASE_TYPE_OR_IDENTIFIER.or(PRIMITIVE_TYPES);

	/** The modifiers that may precede methods and types. */
	public static final ITokenMatcher METHOD_AND_TYPE_DECLARATION_MODIFIERS = ITokenMatcher.anyOfType(
			ETokenType.STATIC, ETokenType.INLINE, ETokenType.VIRTUAL, ETokenType.EXTERN, ETokenType.CONST,
			ETokenType.CONSTEXPR, ETokenType.EXPLICIT, ETokenType.FRIEND, ETokenType.VOLATILE, ETokenType.MUTABLE,
			ETokenType.REGISTER, ETokenType.THREAD_LOCAL, ETokenType.TYPENAME);

	/** The keywords of C types named before their name, e.g. {@code struct node *next}. */
	private static final ITokenMatcher C_TYPE_KEYWORDS = ITokenMatcher.anyOfType(ETokenType.STRUCT, ETokenType.UNION,
			ETokenType.ENUM);

	/** Further tokens that start statements. */
	public static final ITokenMatcher ADDITIONAL_STATEMENT_START_TOKENS = ITokenMatcher.anyOfType(ETokenType.RETURN,
			ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.GOTO, ETokenType.THROW, ETokenType.DELETE,
			ETokenType.NEW, ETokenType.THIS, ETokenType.SCOPE, ETokenType.MULT, ETokenType.LPAREN,
			ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.CO_RETURN, ETokenType.CO_AWAIT,
			ETokenType.CO_YIELD, ETokenType.STATIC_ASSERT, ETokenType.USING, ETokenType.SIZEOF, ETokenType.TYPEDEF,
			ETokenType.STATIC_CAST, ETokenType.DYNAMIC_CAST, ETokenType.CONST_CAST, ETokenType.REINTERPRET_CAST,
			ETokenType.INTEGER_LITERAL, ETokenType.STRING_LITERAL, ETokenType.NOT, ETokenType.COMP,
			ETokenType.TEMPLATE, ETokenType.ASM);

	@Override
	public ITokenMatcher getIdentifierMatcher() {
		return VALID_IDENTIFIERS;
	}

	@Override
	public ITokenMatcher getStatementStartTokens() {
		return TYPE_OR_IDENTIFIER.or(ADDITIONAL_STATEMENT_START_TOKENS, getMethodAndTypeDeclarationModifiers(),
				C_TYPE_KEYWORDS);
	}

	@Override
	public ITokenMatcher getTypeKeywordsMatcher() {
		return getPrimitiveTypes();
	}

	@Override
	public ITokenMatcher getMethodAndTypeDeclarationModifiers() {
		return METHOD_AND_TYPE_DECLARATION_MODIFIERS;
	}

	/** Functions outside of types are C functions or out-of-class member definitions. */
	@Override
	protected String getTopLevelMethodSubtype() {
		return "function";
	}

	/** Returns the keywords naming primitive types. */
	protected ITokenMatcher getPrimitiveTypes() {
		return PRIMITIVE_TYPES;
	}

	/** Returns the tokens that are types or identifiers. */
	protected ITokenMatcher getTypeOrIdentifier() {
		return TYPE_OR_IDENTIFIER;
	}

	@Override
	public RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		return new CppLambdaRecognizer(getTypeOrIdentifier());
	}

	@Override
	public RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		return super.typePattern(currentState.repeatedSubRecognizer(createAnnotationSubrecognizer())
				.repeatedSubRecognizer(createTemplateSubrecognizer()).repeated(getMethodAndTypeDeclarationModifiers())
				.optional(C_TYPE_KEYWORDS));
	}

	@Override
	protected RecognizerBase<EGenericParserStates> typeDeclarationPrefix(
			RecognizerBase<EGenericParserStates> currentState) {
		return currentState.repeatedSubRecognizer(createTemplateSubrecognizer())
				.repeatedSubRecognizer(createAnnotationSubrecognizer());
	}

	@Override
	protected void createMetaRules() {
		new CppShallowParserMetaRules(this).contributeRules();
	}

	@Override
	protected void createTypeRules() {
		new CppShallowParserNamespaceRules(this).contributeRules();
		super.createTypeRules();
	}

	@Override
	protected void createClassElementsRules() {
		super.createClassElementsRules();
		// a macro that is no member, e.g. Qt's "Q_OBJECT"
		inState(EGenericParserStates.IN_TYPE).sequence(CppMacroMatcher.macroMatcher())
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, "macro", INameResolver.firstMatchedTokenText()).endNode();
	}

	@Override
	protected void createStatementRules() {
		new CppShallowParserBasicBlockRules(this).contributeRules();
		super.createStatementRules();
	}

	@Override
	protected void createCaseRule() {
		new CppShallowParserCaseRules(this).contributeRules();
	}

	@Override
	protected void createSimpleStatementRule() {
		// a structured binding, e.g. "auto [p, q] = pair();", is a local variable named by its first name
		completeSimpleStatement(inState(EGenericParserStates.IN_METHOD).repeated(getMethodAndTypeDeclarationModifiers())
				.sequence(ETokenType.AUTO).skipWhile(ITokenMatcher.anyOfType(ETokenType.AND, ETokenType.ANDAND))
				.sequence(ETokenType.LBRACK).markStart().sequence(VALID_IDENTIFIERS).skipAfter(ETokenType.RBRACK),
				"local variable");
		new CppShallowParserAdditionalStatementRules(this).contributeRules();
	}

	@Override
	protected void createSubExpressionRules() {
		startLambdaRule(inState(EGenericParserStates.IN_EXPRESSION), getTypeKeywordsMatcher(), getTypeOrIdentifier());
	}

	/** Creates a recognizer for an attribute annotation such as {@code [[nodiscard]]} or {@code alignas(8)}. */
	public static RecognizerBase<EGenericParserStates> createAnnotationSubrecognizer() {
		RecognizerBase<EGenericParserStates> start = new RecognizerBase<>();
		start.sequence(ETokenType.LBRACK, ETokenType.LBRACK).skipAfter(ETokenType.RBRACK, ETokenType.RBRACK);
		start.sequence(ETokenType.ALIGNAS.or(ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("__attribute__")),
				ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("__declspec"))), ETokenType.LPAREN)
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN);
		return start;
	}

	/** Creates a recognizer for a template prefix such as {@code template <typename T>}. */
	private static RecognizerBase<EGenericParserStates> createTemplateSubrecognizer() {
		RecognizerBase<EGenericParserStates> start = new RecognizerBase<>();
		start.sequence(ETokenType.TEMPLATE).skipNested(ETokenType.LT, ETokenType.GT);
		return start;
	}

	/**
	 * Appends the rule for a lambda: capture list, optional parameters, specifiers and return type, and the body,
	 * which becomes a METHOD entity.
	 */
	public static void startLambdaRule(RecognizerBase<EGenericParserStates> recognizer, ITokenMatcher typeKeywords,
			ITokenMatcher typeOrIdentifier) {
		recognizer.sequence(ETokenType.LBRACK).skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK,
				ETokenType.RBRACK).skipNested(ETokenType.LT, ETokenType.GT)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.skipWhile(ITokenMatcher.anyOfType(ETokenType.MUTABLE, ETokenType.CONSTEXPR, ETokenType.NOEXCEPT,
						ETokenType.STATIC))
				.optional(ETokenType.POINTERTO).skipWhile(typeKeywords.or(typeOrIdentifier, ETokenType.MULT,
						ETokenType.AND, ETokenType.CONST))
				.skipNested(ETokenType.LT, ETokenType.GT).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "lambda").parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
	}
}
