package eu.galriro.check.framework.shallowparser.languages.base;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/**
 * Base class of the shallow parsers for C-like languages. The constructor creates the rules through hooks that
 * subclasses override: meta rules, type rules, class element rules (methods and attributes), statement rules and
 * sub-expression rules (e.g. lambdas). Rule providers ({@link CStyleShallowParserRuleProviderBase}) add rules
 * from outside.
 */
public abstract class CStyleShallowParserBase extends ShallowParserBase<EGenericParserStates> {

	/** Matches nothing; for optional hooks. */
	protected static final ITokenMatcher NOTHING = token -> false;

	/** The keywords that start type declarations. */
	protected static final ITokenMatcher TYPE_DECLARATION_KEYWORDS = ITokenMatcher.anyOfType(ETokenType.CLASS,
			ETokenType.STRUCT, ETokenType.UNION, ETokenType.ENUM, ETokenType.INTERFACE, ETokenType.RECORD);

	/** Tokens that may follow the parameter list of a method before its body. */
	private static final ITokenMatcher METHOD_SUFFIX_TOKENS = ITokenMatcher.anyOfType(ETokenType.CONST,
			ETokenType.OVERRIDE, ETokenType.FINAL, ETokenType.NOEXCEPT, ETokenType.THROWS, ETokenType.THROW,
			ETokenType.IDENTIFIER, ETokenType.ARROW, ETokenType.POINTERTO, ETokenType.MULT, ETokenType.AND,
			ETokenType.ANDAND, ETokenType.SCOPE, ETokenType.DOT, ETokenType.COMMA, ETokenType.LT, ETokenType.GT,
			ETokenType.VOLATILE, ETokenType.REQUIRES, ETokenType.WHERE, ETokenType.COLON, ETokenType.INT,
			ETokenType.VOID, ETokenType.BOOL, ETokenType.CHAR, ETokenType.DOUBLE, ETokenType.FLOAT, ETokenType.LONG,
			ETokenType.AUTO, ETokenType.DEFAULT, ETokenType.DELETE, ETokenType.EQ, ETokenType.INTEGER_LITERAL,
			ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.BOOLEAN_LITERAL);

	/**
	 * Resolves the name of a method: the name before the first top-level opening parenthesis of the match and
	 * before the type parameters of a generic method (e.g. "Pick" of {@code Pick<T>(T a)}).
	 */
	protected static final INameResolver METHOD_NAME = (state, tokens, offset, extract) -> {
		int index = findTopLevel(tokens, state.getCurrentMatchStart(), offset, ETokenType.LPAREN);
		if (index > 0 && tokens.get(index - 1).getType() == ETokenType.GT) {
			for (int i = index - 1, depth = 0; i > state.getCurrentMatchStart(); i--) {
				depth += nestingChange(tokens.get(i), ETokenType.GT, ETokenType.LT);
				if (depth == 0) {
					index = i;
					break;
				}
			}
		}
		return index > 0 ? tokens.get(index - 1).getText() : null;
	};

	/**
	 * Resolves the name of a variable: the last identifier outside of brackets (e.g. of {@code String[] names} or
	 * {@code char name[8]}) before its initializer or the end of its declaration.
	 */
	protected static final INameResolver VARIABLE_NAME = (state, tokens, offset, extract) -> {
		int end = findTopLevel(tokens, state.getCurrentMatchStart(), tokens.size(), ETokenType.EQ,
				ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.COLON, ETokenType.LBRACE, ETokenType.LPAREN,
				ETokenType.RBRACE);
		for (int i = (end < 0 ? offset : end) - 1, depth = 0; i >= state.getCurrentMatchStart(); i--) {
			depth += nestingChange(tokens.get(i), ETokenType.RBRACK, ETokenType.LBRACK);
			if (depth == 0 && tokens.get(i).getType().isIdentifier()) {
				return tokens.get(i).getText();
			}
		}
		return null;
	};

	/** Constructor; creates all rules. */
	protected CStyleShallowParserBase() {
		super(EGenericParserStates.class, EGenericParserStates.TOP_LEVEL);
		createMetaRules();
		createTypeRules();
		createClassElementsRules();
		createStatementRules();
		createSubExpressionRules();
	}

	/** Returns 1 for a token of the first type, -1 for one of the second, else 0 (reading the tokens backwards). */
	private static int nestingChange(IToken token, ETokenType close, ETokenType open) {
		return token.getType() == close ? 1 : token.getType() == open ? -1 : 0;
	}

	/** Returns the first index in [start, end) of a token of the types outside of nesting, or -1. */
	private static int findTopLevel(List<IToken> tokens, int start, int end, ETokenType... types) {
		int depth = 0;
		List<ETokenType> typeList = List.of(types);
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && typeList.contains(type)) {
				return i;
			}
			if ((type == ETokenType.LT && !(i > 0 && tokens.get(i - 1).getType() == ETokenType.OPERATOR))
					|| TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type)) {
				depth++;
			} else if (type == ETokenType.GT || TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type)) {
				depth = Math.max(0, depth - 1);
			}
		}
		return -1;
	}

	@Override
	protected RecognizerBase<EGenericParserStates> inState(EGenericParserStates... states) {
		return super.inState(states);
	}

	@Override
	protected RecognizerBase<EGenericParserStates> inAnyState() {
		return super.inAnyState();
	}

	/** Returns the tokens that are identifiers in the language. */
	public ITokenMatcher getIdentifierMatcher() {
		return ETokenType.IDENTIFIER;
	}

	/** Returns the tokens that may start a statement. */
	public abstract ITokenMatcher getStatementStartTokens();

	/** Returns the keywords that name (primitive) types. */
	public abstract ITokenMatcher getTypeKeywordsMatcher();

	/** Returns the tokens that end the label of a case. */
	public ITokenMatcher getCaseStatementEndTokens() {
		return ETokenType.COLON;
	}

	/** Returns the tokens that may stand between a block keyword (and its parentheses) and the brace. */
	protected ITokenMatcher getOptionalTokensBeforeBlockBraces() {
		return NOTHING;
	}

	/** Returns the keywords that start a block after a parenthesized expression (which may be missing). */
	protected ITokenMatcher getSimpleBlockKeywordsWithParentheses() {
		return ITokenMatcher.anyOfType(ETokenType.WHILE, ETokenType.FOR, ETokenType.SWITCH);
	}

	/** Returns the keywords that start a block without parentheses. */
	protected ITokenMatcher getSimpleBlockKeywordsWithoutParentheses() {
		return ITokenMatcher.anyOfType(ETokenType.ELSE, ETokenType.FINALLY);
	}

	/** Returns the modifiers that may precede methods and types. */
	public ITokenMatcher getMethodAndTypeDeclarationModifiers() {
		return ITokenMatcher.anyOfType(ETokenType.STATIC, ETokenType.PUBLIC, ETokenType.PRIVATE,
				ETokenType.PROTECTED, ETokenType.ABSTRACT, ETokenType.FINAL, ETokenType.INLINE, ETokenType.VIRTUAL,
				ETokenType.EXTERN, ETokenType.CONST, ETokenType.CONSTEXPR, ETokenType.EXPLICIT, ETokenType.FRIEND,
				ETokenType.SYNCHRONIZED, ETokenType.NATIVE, ETokenType.DEFAULT, ETokenType.SEALED,
				ETokenType.OVERRIDE, ETokenType.VOLATILE, ETokenType.TRANSIENT, ETokenType.UNSIGNED,
				ETokenType.SIGNED, ETokenType.MUTABLE, ETokenType.REGISTER, ETokenType.THREAD_LOCAL);
	}

	/** Returns the recognizer that finds sub-expressions with entities (e.g. lambdas) within statements. */
	public RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		return new RecognizerBase<>() {
			@Override
			protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
					int startOffset) {
				return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
			}
		};
	}

	/** Appends a pattern matching a type: modifiers, a (qualified) name, generic arguments, pointers. */
	public RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> currentState) {
		ITokenMatcher typeStart = getTypeKeywordsMatcher().or(getIdentifierMatcher());
		return currentState.repeated(getMethodAndTypeDeclarationModifiers()).sequence(typeStart)
				.repeated(getTypeKeywordsMatcher()).skipNested(ETokenType.LT, ETokenType.GT)
				.repeated(ITokenMatcher.anyOfType(ETokenType.SCOPE, ETokenType.DOT), typeStart)
				.skipNested(ETokenType.LT, ETokenType.GT).skipWhile(ITokenMatcher.anyOfType(ETokenType.MULT,
						ETokenType.AND, ETokenType.ANDAND, ETokenType.CONST, ETokenType.LBRACK, ETokenType.RBRACK));
	}

	/** Starts a rule in the states with a type pattern. */
	public RecognizerBase<EGenericParserStates> typePatternInState(EGenericParserStates... states) {
		return typePattern(inState(states));
	}

	/** Creates the rules for meta entities; by default for preprocessor directives. */
	protected void createMetaRules() {
		inAnyState().sequence(ITokenMatcher.anyOfType(ETokenType.PREPROCESSOR_DIRECTIVE,
				ETokenType.PREPROCESSOR_INCLUDE, ETokenType.PRAGMA_DIRECTIVE))
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText()).endNode();
	}

	/**
	 * Resolves the keyword of a type declaration: the first of the type keywords before the start of the match (and
	 * before attributes after them, e.g. {@code class __declspec(dllexport) X}).
	 */
	protected static final INameResolver TYPE_KEYWORD = (state, tokens, offset, extract) -> {
		int index = state.getCurrentMatchStart() - 1;
		while (index > 0 && !TYPE_DECLARATION_KEYWORDS.matches(tokens.get(index))) {
			index--;
		}
		while (index > 0 && TYPE_DECLARATION_KEYWORDS.matches(tokens.get(index - 1))) {
			index--;
		}
		return index >= 0 ? tokens.get(index).getText() : null;
	};

	/** Creates the rules for types. */
	protected void createTypeRules() {
		createTypedefRules();
		ITokenMatcher headerEnd = getTypeHeaderEndTokens().negated();
		RecognizerBase<EGenericParserStates> enumStart = typeDeclarationPrefix(inState(EGenericParserStates.TOP_LEVEL,
				EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD))
				.repeated(getMethodAndTypeDeclarationModifiers()).sequence(ETokenType.ENUM)
				.optional(ITokenMatcher.anyOfType(ETokenType.CLASS, ETokenType.STRUCT));
		finishTypeBody(enumStart.markStart().sequence(getIdentifierMatcher()).skipWhile(headerEnd)
				.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.TYPE, "enum",
						INameResolver.firstMatchedTokenText())
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE));
		finishTypeBody(enumStart.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.TYPE, "enum")
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE));

		RecognizerBase<EGenericParserStates> start = typeDeclarationPrefix(typeDeclarationPrefix(inState(
				EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD))
				.repeated(getMethodAndTypeDeclarationModifiers()).sequence(TYPE_DECLARATION_KEYWORDS)
				.optional(ITokenMatcher.anyOfType(ETokenType.CLASS, ETokenType.STRUCT)));
		finishTypeBody(start.markStart().sequence(getIdentifierMatcher())
				.skipBeforeWithNesting(getTypeHeaderEndTokens(), ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, TYPE_KEYWORD, INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE));
		finishTypeBody(start.markStart().sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, TYPE_KEYWORD).parseUntil(EGenericParserStates.IN_TYPE)
				.sequence(ETokenType.RBRACE));
		// a forward declaration, e.g. "class Inner;" or "friend class V;"
		start.markStart().sequence(getIdentifierMatcher(), ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, "forward declaration", INameResolver.firstMatchedTokenText())
				.endNode();
	}

	/**
	 * Returns the tokens that end the header of a type before its body, outside of parentheses: by default also an
	 * opening parenthesis (of a function returning a struct).
	 */
	protected ITokenMatcher getTypeHeaderEndTokens() {
		return ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.EQ, ETokenType.LPAREN,
				ETokenType.RBRACE);
	}

	/**
	 * Appends what may precede a type declaration and belongs to it (e.g. attributes or a template head in C++).
	 * By default nothing.
	 */
	protected RecognizerBase<EGenericParserStates> typeDeclarationPrefix(
			RecognizerBase<EGenericParserStates> currentState) {
		return currentState;
	}

	/** Ends a type after its closing brace, with an optional semicolon or declarators of variables. */
	private void finishTypeBody(RecognizerBase<EGenericParserStates> end) {
		end.sequence(ETokenType.SEMICOLON).endNode();
		end.sequenceBefore(getIdentifierMatcher().or(ETokenType.MULT)).skipAfter(ETokenType.SEMICOLON).endNode();
		end.endNode();
	}

	/**
	 * Creates the rules for typedefs. A typedef of a type with a body holds that type as its only child (e.g. the
	 * struct of {@code typedef struct tagFoo {...} Foo;}), the alias being among the typedef's own end tokens.
	 */
	protected void createTypedefRules() {
		RecognizerBase<EGenericParserStates> typedef = inState(EGenericParserStates.TOP_LEVEL,
				EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD).sequence(ETokenType.TYPEDEF);
		typedef.sequenceBefore(TYPE_DECLARATION_KEYWORDS, getIdentifierMatcher(), ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "typedef").parseOnce(EGenericParserStates.IN_TYPEDEF)
				.skipAfter(ETokenType.SEMICOLON).endNode();
		typedef.sequenceBefore(TYPE_DECLARATION_KEYWORDS, ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "typedef").parseOnce(EGenericParserStates.IN_TYPEDEF)
				.skipAfter(ETokenType.SEMICOLON).endNode();
		RecognizerBase<EGenericParserStates> typedefType = inState(EGenericParserStates.IN_TYPEDEF)
				.sequence(TYPE_DECLARATION_KEYWORDS);
		typedefType.sequence(getIdentifierMatcher(), ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, INameResolver.firstMatchedTokenText(),
						INameResolver.secondMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		typedefType.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.TYPE, INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		typedef.skipBeforeWithNesting(ETokenType.SEMICOLON, ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.TYPE, "typedef", VARIABLE_NAME).sequence(ETokenType.SEMICOLON)
				.endNode();
	}

	/** Creates the rules for methods and attributes. */
	protected void createClassElementsRules() {
		inState(EGenericParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.PUBLIC,
				ETokenType.PRIVATE, ETokenType.PROTECTED), ETokenType.COLON)
				.createNode(EShallowEntityType.META, "access specifier", INameResolver.firstMatchedTokenText())
				.endNode();

		createFunctionPointerRule(EGenericParserStates.IN_TYPE, "attribute");
		createFunctionPointerRule(EGenericParserStates.TOP_LEVEL, "global variable");
		createMethodRules(EGenericParserStates.IN_TYPE, "method");
		createMethodRules(EGenericParserStates.TOP_LEVEL, getTopLevelMethodSubtype());

		createAttributeRule(EGenericParserStates.IN_TYPE, "attribute");
		createAttributeRule(EGenericParserStates.TOP_LEVEL, "global variable");
		// an unnamed bit-field, e.g. "unsigned int : 6;", only pads the members of a struct
		typePatternInState(EGenericParserStates.IN_TYPE).sequence(ETokenType.COLON)
				.skipBefore(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.RBRACE))
				.createNode(EShallowEntityType.META, "unnamed bit-field").optional(ETokenType.SEMICOLON).endNode();
	}

	/** Returns the tokens that start the expression body of a method, parsed as its statement; none by default. */
	protected ITokenMatcher getMethodExpressionBodyStart() {
		return NOTHING;
	}

	/** Returns the subtype of methods outside of types (their declarations get the suffix " declaration"). */
	protected String getTopLevelMethodSubtype() {
		return "method";
	}

	private void createMethodRules(EGenericParserStates state, String subtype) {
		if (state == EGenericParserStates.TOP_LEVEL) {
			// a K&R definition, e.g. "int f(a) int a; { ... }", declares its parameters before its body
			RecognizerBase<EGenericParserStates> parameter = new RecognizerBase<>();
			typePattern(parameter).sequence(getIdentifierMatcher()).skipWhile(ITokenMatcher.anyOfType(
					ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.RBRACE).negated())
					.sequence(ETokenType.SEMICOLON);
			typeDeclarationPrefix(inState(state)).markStart().subRecognizer(new MethodHeaderRecognizer())
					.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).subRecognizer(parameter, 1, Integer.MAX_VALUE)
					.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, subtype, METHOD_NAME)
					.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		}
		// the constraints of a generic method, e.g. "where T : class, new()"
		RecognizerBase<EGenericParserStates> constraint = new RecognizerBase<>();
		constraint.sequence(ETokenType.WHERE, getIdentifierMatcher(), ETokenType.COLON).skipWhile(METHOD_SUFFIX_TOKENS
				.or(ITokenMatcher.anyOfType(ETokenType.CLASS, ETokenType.STRUCT, ETokenType.NEW, ETokenType.QUESTION))
				.and(ITokenMatcher.anyOfType(ETokenType.WHERE, ETokenType.COLON).negated()));
		RecognizerBase<EGenericParserStates> header = typeDeclarationPrefix(inState(state)).markStart()
				.subRecognizer(new MethodHeaderRecognizer()).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.skipWhile(METHOD_SUFFIX_TOKENS.and(ITokenMatcher.anyOfType(ETokenType.COLON, ETokenType.WHERE)
						.negated()))
				.repeatedSubRecognizer(constraint);
		header.optionalSubRecognizer(new InitializerListRecognizer()).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, subtype, METHOD_NAME)
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		header.sequence(ETokenType.SEMICOLON).createNode(EShallowEntityType.METHOD, subtype + " declaration",
				METHOD_NAME).endNode();
		header.sequenceBefore(getMethodExpressionBodyStart()).createNode(EShallowEntityType.METHOD, subtype,
				METHOD_NAME).parseOnce(EGenericParserStates.IN_METHOD).endNode();
	}

	/** Creates the rule for a function pointer, e.g. "int (*compare)(int, int);", named by its name. */
	private void createFunctionPointerRule(EGenericParserStates state, String subtype) {
		typePatternInState(state).sequence(ETokenType.LPAREN, ETokenType.MULT).markStart()
				.sequence(getIdentifierMatcher(), ETokenType.RPAREN)
				.createNode(EShallowEntityType.ATTRIBUTE, subtype, INameResolver.firstMatchedTokenText())
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.RBRACE),
						ETokenType.LBRACE, ETokenType.RBRACE)
				.optional(ETokenType.SEMICOLON).endNode();
	}

	private void createAttributeRule(EGenericParserStates state, String subtype) {
		// the initializer may hold entities, e.g. an anonymous class or a lambda
		typePatternInState(state).sequence(getIdentifierMatcher())
				.createNode(EShallowEntityType.ATTRIBUTE, subtype, VARIABLE_NAME)
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.RBRACE),
						ETokenType.LBRACE, ETokenType.RBRACE, getSubExpressionRecognizer())
				.optional(ETokenType.SEMICOLON).endNode();
	}

	/** Creates the rules for statements. */
	protected void createStatementRules() {
		inState(EGenericParserStates.IN_METHOD, EGenericParserStates.IN_TYPE, EGenericParserStates.TOP_LEVEL)
				.sequence(ETokenType.SEMICOLON).createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "anonymous block")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();

		endBasicBlockRule(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.ELSE, ETokenType.IF)
				.createNode(EShallowEntityType.STATEMENT, "else if"), ETokenType.ELSE, true, false);
		endBasicBlockRule(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.IF)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText()), ETokenType.ELSE,
				true, false);
		ITokenMatcher tryContinuation = ITokenMatcher.anyOfType(ETokenType.CATCH, ETokenType.FINALLY);
		endBasicBlockRule(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.TRY)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText()), tryContinuation,
				true, true);
		endBasicBlockRule(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.CATCH)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText()), tryContinuation,
				true, true);
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.DO)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText())
				.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE)
				.sequence(ETokenType.WHILE).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optional(ETokenType.SEMICOLON).endNode();
		endBasicBlockRule(inState(EGenericParserStates.IN_METHOD).sequence(getSimpleBlockKeywordsWithParentheses())
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText()), null, true, true);
		endBasicBlockRule(
				inState(EGenericParserStates.IN_METHOD).sequence(getSimpleBlockKeywordsWithoutParentheses())
						.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText()),
				null, false, false);
		createCaseRule();
		createSimpleStatementRule();
	}

	/** Creates the rules for case labels; by default each label is a meta entity. */
	protected void createCaseRule() {
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.CASE)
				.skipAfterWithNesting(getCaseStatementEndTokens(), ETokenType.QUESTION, ETokenType.COLON)
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText(), INameResolver.ofRange(1, -2))
				.endNode();
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.DEFAULT, getCaseStatementEndTokens())
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText()).endNode();
	}

	/** Creates the rules for simple statements. */
	protected void createSimpleStatementRule() {
		contributeSimpleStatementRules(getIdentifierMatcher(), getStatementStartTokens());
	}

	/** Creates the rules for sub-expressions (state IN_EXPRESSION); none by default. */
	protected void createSubExpressionRules() {
		// no sub-expressions by default
	}

	/**
	 * Creates the rules for simple statements: labels (meta entities, e.g. "outer:" of "outer: for (...)"), local
	 * variables (a type followed by a name) and other statements starting with a statement start token.
	 */
	public void contributeSimpleStatementRules(ITokenMatcher validIdentifiers, ITokenMatcher statementStartTokens) {
		inState(EGenericParserStates.IN_METHOD).sequence(validIdentifiers, ETokenType.COLON)
				.createNode(EShallowEntityType.META, "label", INameResolver.firstMatchedTokenText()).endNode();
		completeSimpleStatement(typePattern(inState(EGenericParserStates.IN_METHOD)).markStart()
				.sequence(validIdentifiers).sequenceBefore(ITokenMatcher.anyOfType(ETokenType.EQ,
						ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.LBRACK, ETokenType.LBRACE)),
				"local variable");
		completeSimpleStatement(inState(EGenericParserStates.IN_METHOD).sequence(statementStartTokens));
	}

	/** Ends a simple statement (named by its first matched token) at its semicolon. */
	public void completeSimpleStatement(RecognizerBase<EGenericParserStates> recognizer, String subtype) {
		recognizer.createNode(EShallowEntityType.STATEMENT, subtype, INameResolver.firstMatchedTokenText())
				.subRecognizer(new StatementEndRecognizer(getSubExpressionRecognizer())).endNode();
	}

	/** Ends a simple statement at its semicolon. */
	public void completeSimpleStatement(RecognizerBase<EGenericParserStates> recognizer) {
		completeSimpleStatement(recognizer, "simple statement");
	}

	/**
	 * Ends a block statement: optionally skips a parenthesized expression, then parses a braced block or a
	 * single statement. If a continuation matcher is given (e.g. ELSE after IF), a following token matching it
	 * continues the construct.
	 */
	public void endBasicBlockRule(RecognizerBase<EGenericParserStates> blockRule, ITokenMatcher continuation,
			boolean withParentheses, boolean parenthesesOptional) {
		RecognizerBase<EGenericParserStates> rule = blockRule;
		if (withParentheses && parenthesesOptional) {
			rule = rule.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);
		} else if (withParentheses) {
			rule = rule.sequence(ETokenType.LPAREN).skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN,
					ETokenType.RPAREN);
		}
		rule = rule.skipWhile(getOptionalTokensBeforeBlockBraces());
		endWithOptionalContinuation(rule.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE), continuation);
		endWithOptionalContinuation(rule.parseOnce(EGenericParserStates.IN_METHOD), continuation);
	}

	private void endWithOptionalContinuation(RecognizerBase<EGenericParserStates> rule, ITokenMatcher continuation) {
		if (continuation == null) {
			rule.endNode();
		} else {
			endWithPossibleContinuation(rule, continuation);
		}
	}

	/**
	 * If the tokens at the start are a parenthesized list, returns the index after it; otherwise the start.
	 * Returns -1 if the parenthesis is not closed.
	 */
	public static int skipOptionalParameters(List<IToken> tokens, int start) {
		if (start >= tokens.size() || tokens.get(start).getType() != ETokenType.LPAREN) {
			return start;
		}
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, start + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		return close == TokenStreamUtils.NOT_FOUND ? -1 : close + 1;
	}

	/**
	 * Matches the head of a method up to (excluding) the parenthesis of its parameters: modifiers, return type (also
	 * a C struct, union or enum) and (qualified) name.
	 */
	private class MethodHeaderRecognizer extends RecognizerBase<EGenericParserStates> {

		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			ITokenMatcher allowed = getIdentifierMatcher().or(getTypeKeywordsMatcher(),
					getMethodAndTypeDeclarationModifiers(), ITokenMatcher.anyOfType(ETokenType.SCOPE, ETokenType.DOT,
							ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND, ETokenType.TILDE, ETokenType.COMP,
							ETokenType.OPERATOR, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.VOID,
							ETokenType.STRUCT, ETokenType.UNION, ETokenType.ENUM));
			int offset = startOffset;
			boolean hasName = false;
			while (offset < tokens.size()) {
				IToken token = tokens.get(offset);
				if (token.getType() == ETokenType.LPAREN) {
					return hasName ? offset : NO_MATCH;
				}
				if (offset > startOffset && tokens.get(offset - 1).getType() == ETokenType.OPERATOR) {
					// the operator symbol of an operator method
					hasName = true;
					offset++;
					continue;
				}
				if (token.getType() == ETokenType.LT) {
					int close = findClosingAngle(tokens, offset);
					if (close == -1) {
						return NO_MATCH;
					}
					offset = close + 1;
					continue;
				}
				if (!allowed.matches(token)) {
					return NO_MATCH;
				}
				hasName |= getIdentifierMatcher().matches(token) || token.getType() == ETokenType.OPERATOR;
				offset++;
			}
			return NO_MATCH;
		}

		private int findClosingAngle(List<IToken> tokens, int open) {
			int depth = 0;
			for (int i = open; i < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.LT) {
					depth++;
				} else if (type == ETokenType.GT && --depth == 0) {
					return i;
				} else if (type == ETokenType.RSHIFT) {
					depth -= 2;
					if (depth <= 0) {
						return i;
					}
				} else if (type == ETokenType.SEMICOLON || type == ETokenType.LBRACE) {
					return -1;
				}
			}
			return -1;
		}
	}

	/** Matches a constructor initializer list such as {@code : a(1), b{2}}, or C#'s {@code : base(t)}. */
	private static class InitializerListRecognizer extends RecognizerBase<EGenericParserStates> {

		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			if (startOffset >= tokens.size() || tokens.get(startOffset).getType() != ETokenType.COLON) {
				return NO_MATCH;
			}
			int offset = startOffset + 1;
			while (offset < tokens.size()) {
				while (offset < tokens.size() && ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.SCOPE,
						ETokenType.LT, ETokenType.GT, ETokenType.COMMA, ETokenType.BASE, ETokenType.THIS)
						.matches(tokens.get(offset))
						&& !(tokens.get(offset).getType() == ETokenType.COMMA)) {
					offset++;
				}
				if (offset >= tokens.size()) {
					return NO_MATCH;
				}
				ETokenType type = tokens.get(offset).getType();
				ETokenType close = type == ETokenType.LPAREN ? ETokenType.RPAREN : ETokenType.RBRACE;
				if (type != ETokenType.LPAREN && type != ETokenType.LBRACE) {
					return NO_MATCH;
				}
				int closeIndex = TokenStreamUtils.findMatchingClosingToken(tokens, offset + 1, type, close);
				if (closeIndex == TokenStreamUtils.NOT_FOUND) {
					return NO_MATCH;
				}
				offset = closeIndex + 1;
				if (offset < tokens.size() && tokens.get(offset).getType() == ETokenType.COMMA) {
					offset++;
				} else {
					return offset;
				}
			}
			return NO_MATCH;
		}
	}

	/**
	 * Skips to the end of a statement: its semicolon outside of any nesting (consumed) or a closing brace that ends
	 * the enclosing block (not consumed). A statement whose matched start ends with an opening token (e.g. the
	 * {@code (} of a cast or the {@code [} of an Objective-C message) ends after its match. Sub-expressions with
	 * entities (e.g. lambdas) are parsed on the way.
	 */
	private static class StatementEndRecognizer extends RecognizerBase<EGenericParserStates> {

		private final RecognizerBase<EGenericParserStates> subExpressionRecognizer;

		private StatementEndRecognizer(RecognizerBase<EGenericParserStates> subExpressionRecognizer) {
			this.subExpressionRecognizer = subExpressionRecognizer;
		}

		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			int depth = startOffset > 0 && TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(
					tokens.get(startOffset - 1).getType()) ? 1 : 0;
			int offset = startOffset;
			while (offset < tokens.size()) {
				ParserState.Snapshot snapshot = parserState.save();
				int next = subExpressionRecognizer.matches(parserState, tokens, offset);
				if (next > offset) {
					offset = next;
					continue;
				}
				parserState.restore(snapshot);
				ETokenType type = tokens.get(offset).getType();
				if (depth == 0 && type == ETokenType.SEMICOLON) {
					return offset + 1;
				}
				if (TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type)) {
					depth++;
				} else if (TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type)) {
					if (depth == 0) {
						return offset;
					}
					depth--;
				}
				offset++;
			}
			return offset;
		}
	}
}
