package eu.galriro.check.framework.shallowparser.languages.groovy;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ETokenType.*;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofIndex;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofRange;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.previousTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/**
 * Shallow Parser for Groovy.
 */
public class GroovyShallowParser extends ShallowParserBase<EGroovyShallowParserStates> {
	private static final ITokenMatcher PRIMITIVE_DATATYPES = anyOfType(BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT,
			DOUBLE);
	private static final ITokenMatcher LITERALS = anyOfType(BOOLEAN_LITERAL, INTEGER_LITERAL, FLOATING_POINT_LITERAL,
			NULL_LITERAL, STRING_LITERAL, CHARACTER_LITERAL);
	private static final ITokenMatcher ACCESS_MODIFIERS = anyOfType(PRIVATE, PROTECTED, PUBLIC);
	private static final ITokenMatcher TYPE_MODIFIERS = anyOfType(ABSTRACT, STATIC, FINAL, STRICTFP, SEALED)
			.or(ACCESS_MODIFIERS);
	private static final ITokenMatcher METHOD_MODIFIERS = anyOfType(ABSTRACT, STATIC, FINAL, NATIVE, SYNCHRONIZED,
			TRANSIENT, STRICTFP).or(ACCESS_MODIFIERS);

	public GroovyShallowParser() {
		super(EGroovyShallowParserStates.class, EGroovyShallowParserStates.TOP_LEVEL);

		// The order of rule creation sets priority when several rules match the same tokens. Meta
		// and initializer rules come before type, field and method rules, and the generic
		// statement rule comes last so that keyword-specific rules win.
		createMetaRules();
		createInitializerRules();

		createTypeRules();

		createFieldRules();
		createEnumLiteralRule();

		createMethodDefinitionRules();
		createConstructorDefinitionRule();

		createInExpressionRules();
		createLoopRules();
		createSwitchCaseRules();
		createContinuationRules();
		createStatementRule();

		// The lone-semicolon rule applies in every state and comes last, so it only matches a
		// semicolon no other rule consumed.
		createEmptyStatementRule();
	}

	/*
	 * META
	 */

	private void createMetaRules() {
		createPackageRule();
		createImportRule();
		createAnnotationRule();
		createLabelRule();
	}

	private void createPackageRule() {
		inState(EGroovyShallowParserStates.TOP_LEVEL)
				// try to match: package <IDENTIFIER> .<IDENTIFIER>;
				.sequence(PACKAGE).markStart().sequence(IDENTIFIER).repeated(DOT, anyOfType(IDENTIFIER, MULT))
				.createNode(EShallowEntityType.META, "package", ofRange(0, -1)).optional(SEMICOLON)
				.endNode();
	}

	private void createImportRule() {
		inState(EGroovyShallowParserStates.TOP_LEVEL)
				// try to match: import static <IDENTIFIER> .<IDENTIFIER>;
				.sequence(IMPORT).optional(STATIC).markStart().sequence(IDENTIFIER)
				// repeat: .<IDENTIFIER> or .*;
				.repeated(DOT, anyOfType(IDENTIFIER, MULT)).createNode(EShallowEntityType.META, "import",
						ofRange(0, -1))
				.optional(AS, IDENTIFIER).optional(SEMICOLON).endNode();
	}

	private void createAnnotationRule() {
		// The node name skips the @ at index 0 and runs through the last dotted identifier, e.g.
		// "@a.b" gives "a.b".
		inAnyState().sequence(AT_OPERATOR, IDENTIFIER).repeated(DOT, IDENTIFIER)
				.createNode(EShallowEntityType.META, "annotation", ofRange(1, -1))
				// skip possible annotation parameter (...)
				.skipNested(LPAREN, RPAREN).endNode();
	}

	private void createLabelRule() {
		// In any state, an identifier followed by a colon becomes a label node named by the
		// identifier.
		inAnyState().sequence(IDENTIFIER, COLON).createNode(EShallowEntityType.META, "label", ofIndex(-2)).endNode();
	}

	private void createInitializerRules() {
		// parse: static <INITIALIZER>
		inState(EGroovyShallowParserStates.IN_TYPE, EGroovyShallowParserStates.IN_ENUM_TYPE)
				.sequence(STATIC)
				.sequence(LBRACE)
				.createNode(EShallowEntityType.METHOD, "static initializer", "<sinit>")
				.parseUntil(EGroovyShallowParserStates.IN_METHOD)
				.sequence(RBRACE)
				.endNode();

		// parse: <INITIALIZER>
		inState(EGroovyShallowParserStates.IN_TYPE, EGroovyShallowParserStates.IN_ENUM_TYPE)
				.sequence(LBRACE)
				.createNode(EShallowEntityType.METHOD, "non-static initializer", "<init>")
				.parseUntil(EGroovyShallowParserStates.IN_METHOD)
				.sequence(RBRACE)
				.endNode();
	}

	/*
	 * TYPES
	 */

	private void createTypeRules() {
		createTypeRule(CLASS, "class", EGroovyShallowParserStates.IN_TYPE);
		createTypeRule(INTERFACE, "interface", EGroovyShallowParserStates.IN_TYPE);
		createTypeRule(RECORD, "record", EGroovyShallowParserStates.IN_TYPE);
        createTypeRule(ANNOTATION_INTERFACE, "annotation", EGroovyShallowParserStates.IN_TYPE);
		createTypeRule(TRAIT, "trait", EGroovyShallowParserStates.IN_TYPE);
		// Only enums switch to IN_ENUM_TYPE, where enum literal rules apply. All other kinds share
		// IN_TYPE.
		createTypeRule(ENUM, "enum", EGroovyShallowParserStates.IN_ENUM_TYPE);
	}

	private void createTypeRule(ETokenType type, String subTypeName, EGroovyShallowParserStates subState) {
		// Types may nest, so class rules apply both at top level and inside other types, including
		// enums.
		inState(EGroovyShallowParserStates.TOP_LEVEL, EGroovyShallowParserStates.IN_TYPE, EGroovyShallowParserStates.IN_ENUM_TYPE)
				// try to match: <CLASS_MODIFIERS> <TYPE> <IDENTIFIER>
				.repeated(TYPE_MODIFIERS)
				.sequence(type)
				.sequence(IDENTIFIER)

				// create type node: IDENTIFIER
				.createNode(EShallowEntityType.TYPE, subTypeName, previousTokenText())
				// skip everything to the first LBRACE since we don't check type parameters
				.skipAfter(LBRACE)

				// handle subContent of type
				.parseUntil(subState)

				.sequence(RBRACE)
				.endNode();
	}

	/*
	 * ENUM LITERAL
	 */

	private void createEnumLiteralRule() {
		// The preceding-literal precondition keeps this rule to identifiers that directly follow
		// the enum's opening brace or a previous literal. Without it, any identifier in an enum
		// body, such as a field or method name, would become an enum literal.
		RecognizerBase<EGroovyShallowParserStates> enumBase = inState(EGroovyShallowParserStates.IN_ENUM_TYPE)

				// just match direct successor statement
				.preCondition(new GroovyPrecedingEnumLiteralRecognizer())

				.markStart()
				.sequence(IDENTIFIER)
				.createNode(EShallowEntityType.ATTRIBUTE, "enum literal", firstMatchedTokenText())

				// skip enum parameter
				.skipNested(LPAREN, RPAREN, createSubExpressionRecognizer());

		// case: enum literal is followed by a body
		enumBase.sequence(LBRACE).parseUntil(EGroovyShallowParserStates.IN_TYPE).sequence(RBRACE)
				// optional comma or semicolon
				.optional(anyOfType(COMMA, SEMICOLON)).endNode();

		// directly ends with comma or semicolon
		enumBase.optional(anyOfType(COMMA, SEMICOLON)).endNode();
	}

	/*
	 * METHOD DEFINITION
	 */

	private void createMethodDefinitionRules() {
		createMethodDefinitionRulesInState(EGroovyShallowParserStates.TOP_LEVEL);
		createMethodDefinitionRulesInState(EGroovyShallowParserStates.IN_TYPE);
		createMethodDefinitionRulesInState(EGroovyShallowParserStates.IN_ENUM_TYPE);
	}

	private void createMethodDefinitionRulesInState(EGroovyShallowParserStates state) {
		ITokenMatcher returnTypes = PRIMITIVE_DATATYPES.or(anyOfType(VOID, DEF, IDENTIFIER));

		// try to match method definition with method modifiers or return types
		// case1: <METHOD_MODIFIERS> <RETURN_TYPE> <METHOD_NAME>(<PARAMETER_LIST>)
		RecognizerBase<EGroovyShallowParserStates> baseWithModifier = inState(state)

				// try to match: <METHOD_MODIFIERS> <GENERIC> <RETURN_TYPE>
				.sequence(METHOD_MODIFIERS).repeated(METHOD_MODIFIERS).skipNested(LT, GT).sequence(returnTypes)
				.repeated(DOT, returnTypes).skipNested(LT, GT)
				// skip possible [] of an array return type
				.skipWhile(anyOfType(LBRACK, RBRACK));

		// Case 1 requires at least one modifier before the return type. Case 2 below makes
		// modifiers optional, so both rules can match declarations that carry modifiers.
		endMethodDefinitionRule(baseWithModifier, state);

		// case2: <METHOD_MODIFIERS>? <RETURN_TYPE> <METHOD_NAME>(<PARAMETER_LIST>)
		RecognizerBase<EGroovyShallowParserStates> baseWithReturnType = inState(state)

				// try to match: <METHOD_MODIFIERS> <GENERIC> <RETURN_TYPE>
				.repeated(METHOD_MODIFIERS).skipNested(LT, GT).sequence(returnTypes).repeated(DOT, returnTypes)
				.skipNested(LT, GT)
				// skip possible [] of an array return type
				.skipWhile(anyOfType(LBRACK, RBRACK));

		endMethodDefinitionRule(baseWithReturnType, state);

		// case3: <METHOD_MODIFIERS> <METHOD_NAME>(<PARAMETER_LIST>)
		RecognizerBase<EGroovyShallowParserStates> baseWithoutReturnType = inState(state)

				// no return type is given, so at least one modifier is required to
				// avoid matching plain method calls
				.sequence(METHOD_MODIFIERS).repeated(METHOD_MODIFIERS).skipNested(LT, GT);

		// Without a return type, a leading modifier is what separates a definition from a call
		// like foo(x) { ... }. Dropping the mandatory modifier here would turn method calls with
		// closures into method nodes.
		endMethodDefinitionRule(baseWithoutReturnType, state);
	}

	/**
	 * The node name is the first token matched after markStart, which is the method name. Each
	 * branch from the shared prefix ends as its own alternative, so the branches with braces are
	 * registered before the body-less ones.
	 */
	private static void endMethodDefinitionRule(RecognizerBase<EGroovyShallowParserStates> base, EGroovyShallowParserStates state) {
		// ... <METHOD_NAME>
		RecognizerBase<EGroovyShallowParserStates> methodDef = base.markStart().sequence(IDENTIFIER)

				// skip parameters
				.sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN);

		/**
		 * case A: throws
		 */
		// next match: throws <METHOD_EXCEPTION>
		RecognizerBase<EGroovyShallowParserStates> throwsMethodDef = methodDef.sequence(THROWS)
				.sequence(IDENTIFIER).repeated(anyOfType(COMMA, DOT), IDENTIFIER)
				// create method node: METHOD([IDENTIFIER(.)]*)
				.createNode(EShallowEntityType.METHOD, "method", firstMatchedTokenText());

		// if not abstract method:
		throwsMethodDef.sequence(LBRACE)
				// can handle nested statements
				.parseUntil(EGroovyShallowParserStates.IN_METHOD).sequence(RBRACE).endNode();

		/**
		 * case B: no throws
		 */
		// if not abstract method: match method body
		methodDef.sequence(LBRACE)
				// create node for regular <METHOD_NAME>( <PARAMETER> )
				.createNode(EShallowEntityType.METHOD, "method", firstMatchedTokenText())
				// can handle nested statements
				.parseUntil(EGroovyShallowParserStates.IN_METHOD).sequence(RBRACE).endNode();

		// A body-less declaration is only accepted inside a class, interface or similar type body.
		// At top level or in an enum, an identifier followed by parentheses and no brace must
		// remain a statement and not become an abstract method.
		if (state == EGroovyShallowParserStates.IN_TYPE) {
			/**
			 * case C: abstract
			 */
			// if abstract method definition ( without body )
			methodDef.createNode(EShallowEntityType.METHOD, "method", firstMatchedTokenText())
					.optional(SEMICOLON).endNode();

			/**
			 * case D: abstract throws
			 */
			throwsMethodDef.optional(SEMICOLON).endNode();
		}
	}

	/*
	 * CONSTRUCTOR DEFINITION
	 */

	private void createConstructorDefinitionRule() {
		// <CONSTRUCTOR_NAME>(<PARAMETER_LIST>) { ... }
		inState(EGroovyShallowParserStates.IN_TYPE, EGroovyShallowParserStates.IN_ENUM_TYPE)

				.markStart()
				.sequence(IDENTIFIER)
				.sequence(LPAREN)

				// create node: CONSTRUCTOR(IDENTIFIER)
				.createNode(EShallowEntityType.METHOD, "constructor", firstMatchedTokenText())

				// skip parameters and parse the constructor body
				.skipAfter(LBRACE).parseUntil(EGroovyShallowParserStates.IN_METHOD).sequence(RBRACE).endNode();
	}

	/*
	 * LOOPS
	 */

	private void createLoopRules() {
		// case1: <FOR>(<BLOCK>) {}
		// case2: <WHILE>(<EXPRESSION>) statement;
		RecognizerBase<EGroovyShallowParserStates> loopBase = inState(EGroovyShallowParserStates.IN_METHOD, EGroovyShallowParserStates.TOP_LEVEL)

				.markStart()
				// try to match: for/while
				.sequence(anyOfType(FOR, WHILE))

				// create statement node: for/while
				.createNode(EShallowEntityType.STATEMENT, firstMatchedTokenText())

				// skip loop header: (<BLOCK>) or (<LABEL> : <BLOCK>)
				.skipNested(LPAREN, RPAREN, createSubExpressionRecognizer());

		// case1: for/while (){}
		loopBase.sequence(LBRACE)
				// can handle nested statements
				.parseUntil(EGroovyShallowParserStates.IN_METHOD).sequence(RBRACE).endNode();

		// case2: for/while () statement;
		loopBase.parseOnce(EGroovyShallowParserStates.IN_METHOD).endNode();
	}

	/*
	 * SWITCH CASES
	 */

	private void createSwitchCaseRules() {

		/**
		 * METHOD - rules
		 */
		endSwitchNode(inState(EGroovyShallowParserStates.TOP_LEVEL, EGroovyShallowParserStates.IN_METHOD)
				.sequence(SWITCH).createNode(EShallowEntityType.STATEMENT, "switch"));

		/**
		 * EXPRESSION - rules
		 */
		endSwitchNode(inState(EGroovyShallowParserStates.IN_EXPRESSION).sequence(SWITCH)
				.createNode(EShallowEntityType.STATEMENT, "switch expression"));

		/**
		 * CASE - rules
		 */

		// case selector starting with LBRACE: parse it as an expression
		inState(EGroovyShallowParserStates.IN_METHOD).sequence(CASE).sequenceBefore(LBRACE)
				.createNode(EShallowEntityType.META, "case")
				.parseOnce(EGroovyShallowParserStates.IN_EXPRESSION)
				.sequence(anyOfType(COLON, ARROW)).endNode();

		// other case selectors: skip until ':' or '->', ignoring those inside [ ]
		inState(EGroovyShallowParserStates.IN_METHOD).sequence(CASE)
				.createNode(EShallowEntityType.META, "case")
				.skipAfterWithNesting(anyOfType(COLON, ARROW), LBRACK, RBRACK).endNode();

		/**
		 * DEFAULT rules
		 */
		inState(EGroovyShallowParserStates.IN_METHOD).sequence(DEFAULT).createNode(EShallowEntityType.META, "default")
				.sequence(anyOfType(COLON, ARROW)).endNode();

		/**
		 * CASE BODY
		 */
		inState(EGroovyShallowParserStates.IN_METHOD)
				.sequence(LBRACE).parseUntil(EGroovyShallowParserStates.IN_METHOD).sequence(RBRACE);
	}

	private static void endSwitchNode(RecognizerBase<EGroovyShallowParserStates> switchNode) {
		// skip switch <EXPRESSION> condition
		switchNode.skipNested(LPAREN, RPAREN, createSubExpressionRecognizer())
				.skipAfter(LBRACE).parseUntil(EGroovyShallowParserStates.IN_METHOD)
				.sequence(RBRACE).endNode();
	}

	/*
	 * CONTINUATIONS
	 */

	private void createContinuationRules() {
		// <IF> ( <EXPRESSION> ) <IF_BODY> (<ELSE> <IF_BODY>)*
		createRuleWithContinuation(IF, ELSE, ELSE, IF);

		// <TRY> <TRY_BODY> (<CATCH> ( <EXPRESSION> ) <CATCH_BODY>)* (<FINALLY> <FINALLY_BODY>)?
		createRuleWithContinuation(TRY, FINALLY, CATCH);
	}

	private void createRuleWithContinuation(ETokenType first, ETokenType last, ETokenType... middle) {
		// <MIDDLE> <STATEMENT>, e.g. else if
		RecognizerBase<EGroovyShallowParserStates> baseMid = inState(EGroovyShallowParserStates.TOP_LEVEL, EGroovyShallowParserStates.IN_METHOD)
				.sequence(middle);

		// <FIRST> or <LAST> <STATEMENT>
		RecognizerBase<EGroovyShallowParserStates> baseFirstLast = inState(EGroovyShallowParserStates.TOP_LEVEL, EGroovyShallowParserStates.IN_METHOD)
				.sequence(anyOfType(first, last));

		// Every continuation shares this matcher: the last keyword or any middle keyword. For if,
		// this is ELSE or ELSE or IF; for try, it is FINALLY or CATCH. A node ended by one of
		// these may be extended by the following continuation.
		ITokenMatcher continuationTokens = last.or(anyOfType(middle));

		endContinuationNode(baseMid, continuationTokens);
		endContinuationNode(baseFirstLast, continuationTokens);
	}

	private void endContinuationNode(RecognizerBase<EGroovyShallowParserStates> baseRecognizer,
			ITokenMatcher continuationTokens) {
		// create node: [IF|} ELSE] <STATEMENT>
		baseRecognizer = baseRecognizer.createNode(EShallowEntityType.STATEMENT, ofRange(0, -1))
				// skip optional ( ... )
				.skipNested(LPAREN, RPAREN, createSubExpressionRecognizer());

		/**
		 * case: block body
		 */
		RecognizerBase<EGroovyShallowParserStates> baseMultipleStatement = baseRecognizer
				// { <STATEMENT>+ }
				.sequence(LBRACE)
				// can handle nested statements
				.parseUntil(EGroovyShallowParserStates.IN_METHOD)
				.sequence(RBRACE);

		/**
		 * case: single statement body
		 */
		RecognizerBase<EGroovyShallowParserStates> baseSingleStatement = baseRecognizer
				// STATEMENT
				// can handle nested statements
				.parseOnce(EGroovyShallowParserStates.IN_METHOD);

		endWithPossibleContinuation(baseMultipleStatement, continuationTokens);
		endWithPossibleContinuation(baseSingleStatement, continuationTokens);
	}

	/*
	 * FIELD (ATTRIBUTE/STATEMENT)
	 */

	private void createFieldRules() {
		// ATTRIBUTE = field definition in type
		createFieldRules(EShallowEntityType.ATTRIBUTE, "attribute", EGroovyShallowParserStates.IN_TYPE, EGroovyShallowParserStates.IN_ENUM_TYPE);
		// STATEMENT = local variable definition
		createFieldRules(EShallowEntityType.STATEMENT, "local variable", EGroovyShallowParserStates.TOP_LEVEL, EGroovyShallowParserStates.IN_METHOD);
	}

	/**
	 * Field definitions are nearly the same as variable definitions or statements
	 * with an expression. A {@link GroovyFieldRecognizer} is used as precondition
	 * to tell them apart.
	 */
	private void createFieldRules(EShallowEntityType shallowEntityType, String subTypeName,
			EGroovyShallowParserStates... states) {
		// case A: <MODIFIERS>* <TYPE> <FIELD_NAME>
		RecognizerBase<EGroovyShallowParserStates> withDatatype = fieldWithDataType(states)

				// prevent matching anything that is not a field: <TYPE> <FIELD_NAME> (...)
				.preCondition(createFieldRecognizer())

				// create attribute/statement field node: [FIELD]
				.createNode(shallowEntityType, subTypeName, previousTokenText());

		// case B: <MODIFIERS>+ <FIELD_NAME> (no type given)
		RecognizerBase<EGroovyShallowParserStates> withModifier = inState(states)

				// match field modifiers
				.sequence(TYPE_MODIFIERS).repeated(TYPE_MODIFIERS)

				.sequence(IDENTIFIER)

				// prevent matching method definition with modifiers: [FIELD_NAME] (PARAMETER) {}
				.preCondition(createFieldRecognizer())

				.createNode(shallowEntityType, subTypeName, previousTokenText());

		/**
		 * Multiple Assignment
		 *
		 * def (var1, var2, ...) = ...
		 */
		RecognizerBase<EGroovyShallowParserStates> multipleAssignment = inState(states).sequence(DEF)
				.skipNested(LPAREN, RPAREN)
				.preCondition(createFieldRecognizer())
				.createNode(shallowEntityType, subTypeName, ofRange(1, -1));

		endFieldRule(withDatatype);
		endFieldRule(withModifier);
		endFieldRule(multipleAssignment);
	}

	/**
	 * <FIELD_OBJECT> <FIELD_NAME> = ...; : We can not differ if we have a field
	 * definition or a statement. ( e.g. <OBJECT> <METHOD> ( PARAMETER ) {} )
	 */
	private RecognizerBase<EGroovyShallowParserStates> fieldWithDataType(EGroovyShallowParserStates... states) {
		ITokenMatcher datatypes = PRIMITIVE_DATATYPES.or(anyOfType(IDENTIFIER, DEF, THIS));

		return inState(states)
				// try to match: <MODIFIERS>
				.repeated(TYPE_MODIFIERS)

				// try to match: <TYPE> <GENERIC> <FIELD_NAME>
				.sequence(datatypes).repeated(DOT, datatypes).skipNested(LT, GT).sequence(IDENTIFIER);
	}

	private static RecognizerBase<EGroovyShallowParserStates> createFieldRecognizer() {
		return new GroovyFieldRecognizer();
	}

	private static void endFieldRule(RecognizerBase<EGroovyShallowParserStates> fieldNode) {
		/**
		 * FIELD with assignment
		 */

		// <TYPE> <FIELD_NAME> = <EXPRESSION> ; try to optionally match semicolon
		// Field VALUE expression can be a nested expression
		fieldNode.sequence(EQ)
				// only taken if a switch follows
                .sequenceBefore(SWITCH)

				// can handle nested expressions
				.parseOnce(EGroovyShallowParserStates.IN_EXPRESSION)

				.optional(SEMICOLON).endNode();

		skipToEndOfStatement(fieldNode);
	}

	/*
	 * STATEMENT
	 */

	private void createStatementRule() {
		ITokenMatcher statementStartTokens = PRIMITIVE_DATATYPES.or(
				anyOfType(IDENTIFIER, NEW, RETURN, THIS, CONTINUE, BREAK, GOTO, THROW, SUPER, ASSERT, MINUS, PLUSPLUS, MINUSMINUS, YIELD),
				LITERALS);

		RecognizerBase<EGroovyShallowParserStates> base = inState(EGroovyShallowParserStates.IN_METHOD, EGroovyShallowParserStates.TOP_LEVEL)

				.sequenceBefore(statementStartTokens)

				// limit statement node: STATEMENT
				.createNode(EShallowEntityType.STATEMENT, "simple statement", firstMatchedTokenText());

		/**
		 * RETURN
		 */
		base.sequence(RETURN)
				// only taken if a switch follows
                .sequenceBefore(SWITCH)

				// can handle nested expressions
				.parseOnce(EGroovyShallowParserStates.IN_EXPRESSION).optional(SEMICOLON).endNode();

		// forceMatch is true only here, for the generic simple statement. The parenthesis and
		// bracket forms below use the non-forced variant.
		skipToEndOfStatement(base, true);

		/**
		 * Parenthesis <( <EXPRESSION> )... Special problem: (a) == (b)
		 */
		RecognizerBase<EGroovyShallowParserStates> inParenthesis = inState(EGroovyShallowParserStates.IN_METHOD, EGroovyShallowParserStates.TOP_LEVEL)

				// start matching with LPAREN
				.sequenceBefore(LPAREN)

				// skip the expression which is wrapped with parenthesis:
				// e.g. <( int a = (5+6) ) * 4;>
				.skipNested(LPAREN, RPAREN)

				// limit statement node: STATEMENT
				.createNode(EShallowEntityType.STATEMENT, "simple statement", ofRange(0, -1));

		// parse possible operator: + - / *
		skipToEndOfStatement(inParenthesis);

		/**
		 * Array-initializer: <[...And Expression]>
		 *
		 * We don't parse the expression within the []
		 */
		RecognizerBase<EGroovyShallowParserStates> inBrackets = inState(EGroovyShallowParserStates.IN_METHOD, EGroovyShallowParserStates.TOP_LEVEL)

				// try to match: [ EXPRESSION ]
				.sequenceBefore(LBRACK)

				// limit statement node: STATEMENT
				.createNode(EShallowEntityType.STATEMENT, "simple statement", firstMatchedTokenText())

				// can handle nested expressions
				.skipNested(LBRACK, RBRACK, createSubExpressionRecognizer());

		// parse possible operator: + - / *
		skipToEndOfStatement(inBrackets);
	}

	private void createEmptyStatementRule() {
		// empty statement: a lone semicolon
		inAnyState().sequence(SEMICOLON)
				// limit statement node: [ ; ]
				.createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
	}

	private static void skipToEndOfStatement(RecognizerBase<EGroovyShallowParserStates> base) {
		skipToEndOfStatement(base, false);
	}

	private static void skipToEndOfStatement(RecognizerBase<EGroovyShallowParserStates> base, boolean forceMatch) {
		GroovySkipToEndOfStatementRecognizer recognizer = new GroovySkipToEndOfStatementRecognizer();
		recognizer.setForceMatch(forceMatch);

		// match until end of statement
		base.subRecognizer(recognizer, 0, 1).endNode();
	}

	/*
	 * IN_EXPRESSION
	 *
	 * Examples:
	 * - new Runnable() { ... }
	 * - { ... } and { a -> ... }
	 */

	private void createInExpressionRules() {
		// case: <new> <ANONYMOUS_CLASS> ( <expression> ) { ... }
		inState(EGroovyShallowParserStates.IN_EXPRESSION)
				.sequence(NEW, IDENTIFIER)

				// try to match: IDENTIFIER .<IDENTIFIER>
				.repeated(DOT, IDENTIFIER)

				// skip possible generic
				.skipNested(LT, GT)

				// create type node for anonymous class: anonymous(IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, "anonymous class", secondMatchedTokenText())

				// skip parameters: ( <expression> )
				.skipNested(LPAREN, RPAREN, createSubExpressionRecognizer())

				// after matching the type we must be in the class-body
				.sequence(LBRACE).parseUntil(EGroovyShallowParserStates.IN_TYPE)
				.sequence(RBRACE).endNode();

		/**
		 * case: closure <{ ... }>
		 * case: closure <{ -> ... }>
		 */
		RecognizerBase<EGroovyShallowParserStates> closureBase = inState(EGroovyShallowParserStates.IN_EXPRESSION)
				.sequence(LBRACE)

				// limit statement node
				.createNode(EShallowEntityType.STATEMENT, "anonymous function");

		// case: { skip to -> or { }
		closureBase.skipBefore(anyOfType(ARROW, LBRACE))
				// closure parameters end with an arrow
				.sequence(ARROW)

				// can handle nested statements
				.parseUntil(EGroovyShallowParserStates.IN_METHOD).sequence(RBRACE).endNode();

		// case: { ... }
		closureBase
				// can handle nested statements
				.parseUntil(EGroovyShallowParserStates.IN_METHOD).sequence(RBRACE).endNode();
	}

	private static RecognizerBase<EGroovyShallowParserStates> createSubExpressionRecognizer() {
		return new GroovySubExpressionRecognizer();
	}
}
