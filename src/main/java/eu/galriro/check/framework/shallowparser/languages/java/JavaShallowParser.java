/*
 * Builds the Java rules by overriding the rule-creation hooks of the C-style base class. Each rule
 * starts from parser states (TOP_LEVEL, IN_TYPE, IN_METHOD, IN_EXPRESSION), matches a token
 * sequence, creates a node, and, for anything with a body, calls parseUntil to parse the braced
 * contents in a nested state until the closing RBRACE ends the node. The static matchers are
 * shared by these rules and by the getter overrides. The enum-literal rule depends on the "enum"
 * subtype given by the type rule, through EnumLiteralPositionRecognizer.
 */
package eu.galriro.check.framework.shallowparser.languages.java;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Shallow parser for Java: packages, imports and annotations (meta), classes, interfaces, enums and records,
 * methods (also compact constructors of records), attributes, statements, lambdas and anonymous classes (also in the
 * initializers of attributes).
 */
public class JavaShallowParser extends CStyleShallowParserBase {

	/** The keywords naming primitive types. */
	private static final ITokenMatcher PRIMITIVE_TYPES = ITokenMatcher.anyOfType(ETokenType.BOOLEAN, ETokenType.BYTE,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.VOID, ETokenType.VAR);

	/** The tokens that are names in Java (including contextual keywords). */
	private static final ITokenMatcher IDENTIFIERS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.VAR,
			ETokenType.YIELD, ETokenType.RECORD, ETokenType.MODULE);

	/** The contextual keyword {@code record}, which the scanner gives as identifier. */
	private static final ITokenMatcher RECORD = ETokenType.RECORD
			.or(ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("record")));

	/**
	 * Modifiers that may precede a type declaration, a compact constructor or, via the getter, the
	 * base class's method and type rules; DEFAULT and SEALED are listed so that "default"
	 * interface methods and "sealed" types are accepted too.
	 */
	private static final ITokenMatcher MODIFIERS = ITokenMatcher.anyOfType(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.ABSTRACT, ETokenType.FINAL, ETokenType.NATIVE,
			ETokenType.SYNCHRONIZED, ETokenType.TRANSIENT, ETokenType.VOLATILE, ETokenType.STRICTFP,
			ETokenType.DEFAULT, ETokenType.SEALED);

	/**
	 * Tokens that can open a simple statement: names, primitive types, keywords, literals, a
	 * prefix increment or decrement, and LPAREN for casts and parenthesized expressions.
	 */
	private static final ITokenMatcher STATEMENT_START = IDENTIFIERS.or(PRIMITIVE_TYPES,
			ITokenMatcher.anyOfType(ETokenType.THIS, ETokenType.SUPER, ETokenType.NEW, ETokenType.RETURN,
					ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.THROW, ETokenType.ASSERT, ETokenType.PLUSPLUS,
					ETokenType.MINUSMINUS, ETokenType.LPAREN, ETokenType.FINAL, ETokenType.STRING_LITERAL,
					ETokenType.INTEGER_LITERAL, ETokenType.NULL_LITERAL, ETokenType.BOOLEAN_LITERAL));

	@Override
	public ITokenMatcher getIdentifierMatcher() {
		return IDENTIFIERS;
	}

	@Override
	public ITokenMatcher getStatementStartTokens() {
		return STATEMENT_START;
	}

	@Override
	public ITokenMatcher getTypeKeywordsMatcher() {
		return PRIMITIVE_TYPES;
	}

	@Override
	public ITokenMatcher getMethodAndTypeDeclarationModifiers() {
		return MODIFIERS;
	}

	@Override
	public ITokenMatcher getCaseStatementEndTokens() {
		// A case label ends at a colon or an arrow, so both "case X:" and "case X ->" are
		// recognized.
		return ITokenMatcher.anyOfType(ETokenType.COLON, ETokenType.ARROW);
	}

	@Override
	protected ITokenMatcher getSimpleBlockKeywordsWithParentheses() {
		// SYNCHRONIZED is also in MODIFIERS; here it stands for the "synchronized (lock) { ... }"
		// block, whose parenthesized header comes before the body.
		return ITokenMatcher.anyOfType(ETokenType.WHILE, ETokenType.FOR, ETokenType.SWITCH, ETokenType.SYNCHRONIZED);
	}

	@Override
	protected void createMetaRules() {
		// markStart after PACKAGE keeps the keyword out of the name range, which stops before the
		// semicolon; the semicolon is then consumed before the node ends.
		inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.PACKAGE).markStart()
				.skipBefore(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, "package", INameResolver.ofRange(0, -1))
				.sequence(ETokenType.SEMICOLON).endNode();
		// The plain import rule below also fits the token sequences of this rule and the next one,
		// which are registered before it.
		createImportRule(inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.IMPORT, ETokenType.STATIC),
				"static import");
		createImportRule(inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.IMPORT, ETokenType.MODULE),
				"module import");
		createImportRule(inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.IMPORT), "import");
		// Annotations are recognized in every state; their argument list is skipped with nesting,
		// so annotations written inside the arguments become no nodes of their own.
		inAnyState().sequence(ETokenType.AT_OPERATOR).markStart().sequence(ETokenType.IDENTIFIER)
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.META, "annotation", INameResolver.ofRange(0, -1))
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).endNode();
	}

	/**
	 * The start recognizer has already consumed the keywords, so markStart excludes them from the
	 * name taken up to the semicolon.
	 */
	private static void createImportRule(RecognizerBase<EGenericParserStates> start, String subtype) {
		start.markStart().skipBefore(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, subtype, INameResolver.ofRange(0, -1))
				.sequence(ETokenType.SEMICOLON).endNode();
	}

	@Override
	protected void createTypeRules() {
		// One shared start for the four type forms, so local types inside methods and nested types
		// get the same modifier handling.
		RecognizerBase<EGenericParserStates> start = inState(EGenericParserStates.TOP_LEVEL,
				EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD).repeated(MODIFIERS);
		// An annotation type must have its name directly followed by the brace, with no clause in
		// between.
		start.sequence(ETokenType.AT_OPERATOR, ETokenType.INTERFACE).markStart().sequence(ETokenType.IDENTIFIER)
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "annotation", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		// RECORD also accepts an identifier spelled "record"; type parameters and the component
		// list are skipped with nesting, then anything up to the brace (e.g. an implements
		// clause), as in "record Point<T>(int x) implements I {".
		start.sequence(RECORD).markStart().sequence(ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LT, ETokenType.GT).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.skipBefore(ETokenType.LBRACE).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "record", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		// The subtype "enum" given here is what EnumLiteralPositionRecognizer checks before it
		// lets a constant be parsed.
		start.sequence(ETokenType.ENUM).markStart().sequence(ETokenType.IDENTIFIER).skipBefore(ETokenType.LBRACE)
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "enum", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		// The subtype is the token just before the match start, that is, the keyword "class" or
		// "interface" consumed before markStart.
		start.sequence(ITokenMatcher.anyOfType(ETokenType.CLASS, ETokenType.INTERFACE)).markStart()
				.sequence(ETokenType.IDENTIFIER).skipBefore(ETokenType.LBRACE).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, (INameResolver) (state, tokens, offset, extract) -> tokens
						.get(state.getCurrentMatchStart() - 1).getText(), INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();

		// enum constants, with optional arguments and class bodies
		RecognizerBase<EGenericParserStates> literal = inState(EGenericParserStates.IN_TYPE)
				.preCondition(new EnumLiteralPositionRecognizer()).sequence(ETokenType.IDENTIFIER).sequenceBefore(ITokenMatcher.anyOfType(ETokenType.COMMA,
						ETokenType.SEMICOLON, ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.RBRACE))
				.createNode(EShallowEntityType.ATTRIBUTE, "enum-literal", INameResolver.firstMatchedTokenText())
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);
		// A constant with a class body parses that body in IN_TYPE; its node's subtype is
		// "enum-literal", so constants are not looked for inside it.
		RecognizerBase<EGenericParserStates> body = literal.sequence(ETokenType.LBRACE)
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE);
		body.optional(ITokenMatcher.anyOfType(ETokenType.COMMA, ETokenType.SEMICOLON)).endNode();
		// A constant without a body ends after its optional arguments and an optional separator.
		literal.optional(ITokenMatcher.anyOfType(ETokenType.COMMA, ETokenType.SEMICOLON)).endNode();
	}

	/**
	 * Initializers and compact constructors are registered before the base class's member rules,
	 * which are added by the super call at the end.
	 */
	@Override
	protected void createClassElementsRules() {
		// static and instance initializers
		inState(EGenericParserStates.IN_TYPE).optional(ETokenType.STATIC).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "initializer").parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
		// compact constructors of records, e.g. "public Point { ... }"
		inState(EGenericParserStates.IN_TYPE).repeated(MODIFIERS).markStart().sequence(IDENTIFIERS, ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "method", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		super.createClassElementsRules();
	}

	@Override
	protected void createSubExpressionRules() {
		// A node is created only when a brace follows the constructor call, so a plain "new X()"
		// stays part of the enclosing expression.
		inState(EGenericParserStates.IN_EXPRESSION).sequence(ETokenType.NEW).markStart()
				.sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LT, ETokenType.GT).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "anonymous class", INameResolver.firstMatchedTokenText())
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		// Shared state start for the two lambda parameter forms below.
		RecognizerBase<EGenericParserStates> lambdaParameters = inState(EGenericParserStates.IN_EXPRESSION);
		finishLambda(lambdaParameters.sequence(IDENTIFIERS, ETokenType.ARROW));
		// Covers parenthesized parameters, matching the RPAREN that closes the list even when it
		// holds nested parentheses, e.g. "(a, (b)) -> {".
		finishLambda(lambdaParameters.sequence(ETokenType.LPAREN)
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.ARROW));
	}

	private static void finishLambda(RecognizerBase<EGenericParserStates> afterArrow) {
		// Only lambdas with a block body get a node; an expression body such as "x -> x + 1" lacks
		// the LBRACE and stays in the expression.
		afterArrow.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, "lambda")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}

	/** Matches (without consuming) at the start of an enum body or after the comma ending a literal. */
	private static class EnumLiteralPositionRecognizer extends RecognizerBase<EGenericParserStates> {

		/**
		 * A zero-length precondition: on success it returns startOffset unchanged, so the
		 * constant's own rule consumes the tokens.
		 */
		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			ShallowEntity enclosing = parserState.getCurrentNode();
			// Only direct children of an enum node qualify, and offset 0 is refused because the
			// previous token is read below.
			if (enclosing == null || !"enum".equals(enclosing.getSubtype()) || startOffset == 0) {
				return NO_MATCH;
			}
			ETokenType previous = tokens.get(startOffset - 1).getType();
			// After "{" the first constant follows; after "," the next one, e.g. B in "enum E { A,
			// B }".
			return previous == ETokenType.LBRACE || previous == ETokenType.COMMA ? startOffset : NO_MATCH;
		}
	}
}
