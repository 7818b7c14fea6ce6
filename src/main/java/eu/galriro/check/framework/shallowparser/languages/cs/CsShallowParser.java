/*
 * Supplies the C# token sets (identifiers including contextual keywords, primitive types,
 * modifiers and statement starts) to the shared C-style base parser and adds C# rules on top of
 * its rules. Each rule-creating override registers its own rules and calls the base version:
 * before the base rules for types and class elements, after them for meta rules. Rules are bound
 * to parser states, and parseUntil switches the state used for a body, so namespace bodies are
 * parsed as top level and lambda and anonymous-method bodies as method code.
 */
package eu.galriro.check.framework.shallowparser.languages.cs;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Shallow parser for C#: namespaces, using directives, attributes and preprocessor directives (meta), types (also
 * records and types with a primary constructor), methods (an expression body, {@code => expression;}, is their
 * statement), properties (also indexers, named "this"), attributes, statements and lambdas.
 */
public class CsShallowParser extends CStyleShallowParserBase {

	/** The tokens that are names in C# (including contextual keywords). */
	public static final ITokenMatcher VALID_IDENTIFIERS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER,
			ETokenType.GET, ETokenType.SET, ETokenType.VALUE, ETokenType.VAR, ETokenType.ASYNC, ETokenType.AWAIT,
			ETokenType.YIELD, ETokenType.PARTIAL, ETokenType.WHERE, ETokenType.RECORD);

	/**
	 * Includes the object and string keywords, so declarations such as "string s = x;" start with
	 * a type keyword rather than an identifier.
	 */
	private static final ITokenMatcher PRIMITIVE_TYPES = ITokenMatcher.anyOfType(ETokenType.BOOL, ETokenType.BYTE,
			ETokenType.SBYTE, ETokenType.CHAR, ETokenType.DECIMAL, ETokenType.DOUBLE, ETokenType.FLOAT,
			ETokenType.INT, ETokenType.UINT, ETokenType.LONG, ETokenType.ULONG, ETokenType.SHORT, ETokenType.USHORT,
			ETokenType.OBJECT, ETokenType.STRING, ETokenType.VOID);

	/**
	 * Shared by every declaration, so event, fixed and the conversion keywords implicit and
	 * explicit are skipped like any access modifier before a type or name.
	 */
	private static final ITokenMatcher MODIFIERS = ITokenMatcher.anyOfType(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.ABSTRACT, ETokenType.SEALED,
			ETokenType.VIRTUAL, ETokenType.OVERRIDE, ETokenType.READONLY, ETokenType.CONST, ETokenType.EXTERN,
			ETokenType.UNSAFE, ETokenType.NEW, ETokenType.PARTIAL, ETokenType.ASYNC, ETokenType.VOLATILE,
			ETokenType.EVENT, ETokenType.FIXED, ETokenType.IMPLICIT, ETokenType.EXPLICIT);

	/**
	 * String and null literals are included so that expression statements beginning with them are
	 * still recognized as statements.
	 */
	private static final ITokenMatcher STATEMENT_START = VALID_IDENTIFIERS.or(PRIMITIVE_TYPES,
			ITokenMatcher.anyOfType(ETokenType.THIS, ETokenType.BASE, ETokenType.NEW, ETokenType.RETURN,
					ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.THROW, ETokenType.GOTO, ETokenType.PLUSPLUS,
					ETokenType.MINUSMINUS, ETokenType.LPAREN, ETokenType.CONST, ETokenType.TYPEOF,
					ETokenType.SIZEOF, ETokenType.STRING_LITERAL, ETokenType.NULL_LITERAL));

	@Override
	public ITokenMatcher getIdentifierMatcher() {
		return VALID_IDENTIFIERS;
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
	protected ITokenMatcher getMethodExpressionBodyStart() {
		return ETokenType.DOUBLE_ARROW;
	}

	/** The header of a C# type may hold parentheses, e.g. of a primary constructor or a {@code new()} constraint. */
	@Override
	protected ITokenMatcher getTypeHeaderEndTokens() {
		return ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.EQ, ETokenType.RBRACE);
	}

	@Override
	protected ITokenMatcher getSimpleBlockKeywordsWithParentheses() {
		return ITokenMatcher.anyOfType(ETokenType.WHILE, ETokenType.FOR, ETokenType.FOREACH, ETokenType.SWITCH,
				ETokenType.LOCK, ETokenType.USING, ETokenType.FIXED);
	}

	@Override
	protected ITokenMatcher getSimpleBlockKeywordsWithoutParentheses() {
		return ITokenMatcher.anyOfType(ETokenType.ELSE, ETokenType.FINALLY, ETokenType.CHECKED,
				ETokenType.UNCHECKED, ETokenType.UNSAFE);
	}

	@Override
	protected void createMetaRules() {
		super.createMetaRules();
		// The optional static is matched before markStart, so for "using static System.Math;" the
		// name starts at "System".
		inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.USING).optional(ETokenType.STATIC).markStart()
				.skipBefore(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, "using", INameResolver.ofRange(0, -1))
				.sequence(ETokenType.SEMICOLON).endNode();
		// Allowed both at top level and inside types, so an attribute before a member becomes its
		// own meta entity ahead of that member; nested brackets such as in "[A(new[] { 1 })]" stay
		// inside one match.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE).sequence(ETokenType.LBRACK)
				.skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)
				.createNode(EShallowEntityType.META, "attribute", INameResolver.ofRange(1, -2)).endNode();
		// Both namespace forms share this prefix: a block namespace parses its body as top level
		// up to the closing brace, while a file-scoped "namespace A.B;" ends at once and the
		// following declarations stay its siblings.
		RecognizerBase<EGenericParserStates> namespace = inState(EGenericParserStates.TOP_LEVEL)
				.sequence(ETokenType.NAMESPACE).markStart().skipBefore(ITokenMatcher.anyOfType(ETokenType.LBRACE,
						ETokenType.SEMICOLON));
		namespace.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.MODULE, "namespace", INameResolver.ofRange(0, -2))
				.parseUntil(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.RBRACE).endNode();
		namespace.sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.MODULE, "namespace", INameResolver.ofRange(0, -2)).endNode();
	}

	@Override
	protected void createTypeRules() {
		// A delegate declaration has no body, so it is a type entity that ends at its semicolon
		// and is named like a method.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE).repeated(MODIFIERS)
				.sequence(ETokenType.DELEGATE).skipAfter(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.TYPE, "delegate", METHOD_NAME).endNode();
		// a record without body, e.g. "record Dog(string Name);"
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD)
				.repeated(MODIFIERS).sequence(ETokenType.RECORD)
				.optional(ITokenMatcher.anyOfType(ETokenType.CLASS, ETokenType.STRUCT)).markStart()
				.sequence(VALID_IDENTIFIERS).skipBeforeWithNesting(getTypeHeaderEndTokens(), ETokenType.LPAREN,
						ETokenType.RPAREN)
				.sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.TYPE, TYPE_KEYWORD, INameResolver.firstMatchedTokenText()).endNode();
		// The bodyless record rule above skips to the header end with parenthesis nesting, so a
		// semicolon is found only after the primary constructor's parameter list, e.g. in "record
		// Dog(string Name);".
		super.createTypeRules();
	}

	@Override
	protected void createClassElementsRules() {
		// properties with accessors, e.g. "public int X { get; set; }" or the indexer "public int this[int i] { get; }"
		RecognizerBase<EGenericParserStates> property = typePatternInState(EGenericParserStates.IN_TYPE).markStart()
				.sequence(VALID_IDENTIFIERS.or(ETokenType.THIS)).skipNested(ETokenType.LBRACK, ETokenType.RBRACK);
		// A property block may be followed by an initializer, as in "public int X { get; set; } =
		// 5;"; the nested skip from "=" to ";" consumes it. For an indexer the first token after
		// markStart is "this", which becomes the name, and its bracketed parameters are skipped.
		property.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.ATTRIBUTE, "property", INameResolver.firstMatchedTokenText())
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE)
				.skipNested(ETokenType.EQ, ETokenType.SEMICOLON).endNode();
		// expression-bodied members, e.g. "public int X => 5;"
		property.sequence(ETokenType.DOUBLE_ARROW)
				.createNode(EShallowEntityType.ATTRIBUTE, "property", INameResolver.firstMatchedTokenText())
				.skipAfter(ETokenType.SEMICOLON).endNode();
		// the expression body of a method, e.g. "=> a + b;" in "public int Add(int a, int b) => a + b;"
		completeSimpleStatement(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.DOUBLE_ARROW));
		// C# property and expression-body rules are registered before the generic method and
		// attribute rules of the base class.
		super.createClassElementsRules();
	}

	@Override
	protected void createSubExpressionRules() {
		// The optional async prefix is shared by both lambda forms below.
		RecognizerBase<EGenericParserStates> parameters = inState(EGenericParserStates.IN_EXPRESSION)
				.optional(ETokenType.ASYNC);
		// Covers a single bare parameter, e.g. "x => { ... }"; the next form covers a
		// parenthesized list such as "(a, b) => { ... }".
		finishLambda(parameters.sequence(VALID_IDENTIFIERS, ETokenType.DOUBLE_ARROW));
		finishLambda(parameters.sequence(ETokenType.LPAREN)
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.DOUBLE_ARROW));
		// An anonymous method may omit its parameter list, e.g. "delegate { ... }", which
		// skipNested also accepts.
		inState(EGenericParserStates.IN_EXPRESSION).sequence(ETokenType.DELEGATE)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "anonymous method").parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
	}

	/**
	 * Only a block body starting with "{" creates a method entity, so an expression lambda like "x
	 * => x + 1" is not matched by these rules.
	 */
	private static void finishLambda(RecognizerBase<EGenericParserStates> afterArrow) {
		afterArrow.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, "lambda")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}
}
