package eu.galriro.check.framework.shallowparser.languages.xtend;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfClass;
import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ETokenType.*;
import static eu.galriro.check.framework.shallowparser.languages.xtend.XtendShallowParser.EXtendShallowParserState.*;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/** Shallow parser for Xtend. */
public class XtendShallowParser extends ShallowParserBase<XtendShallowParser.EXtendShallowParserState> {

	/** Token types which model a type's modifiers. */
	private static final ITokenMatcher TYPE_MODIFIERS = ITokenMatcher.anyOfType(PUBLIC, PRIVATE, PROTECTED, PACKAGE,
			STRICTFP, ABSTRACT, STATIC);

	/** Token types that model a field's type. */
	private static final ITokenMatcher FIELD_TYPES = anyOfType(BOOLEAN, BYTE, CHAR, DOUBLE, FLOAT, INT, LONG, SHORT,
			VOID);

	/** Token types that model a field's modifiers. */
	private static final ITokenMatcher FIELD_MODIFIERS = anyOfType(PUBLIC, PRIVATE, PROTECTED, PACKAGE, STATIC, FINAL,
			EXTENSION, VOLATILE, TRANSIENT);

	/** Token types that model a method's modifiers. */
	private static final ITokenMatcher METHOD_MODIFIERS = anyOfType(PUBLIC, PRIVATE, PROTECTED, PACKAGE, STATIC,
			ABSTRACT, DISPATCH, FINAL, STRICTFP, NATIVE, SYNCHRONIZED);

	/**
	 * IN_SINGLE_STATEMENT parses exactly one statement, as the body of a brace-less loop or if.
	 * IN_METHOD_WITH_TEMPLATE accepts only a template literal. IN_LAMBDA is a state reserved for
	 * lambda brackets.
	 */
	public static enum EXtendShallowParserState {
		IN_TOP_LEVEL, IN_TYPE, IN_METHOD, IN_METHOD_WITH_TEMPLATE, IN_SINGLE_STATEMENT, IN_ENUM, IN_LAMBDA
	}

	@Override
	protected boolean isFilteredToken(IToken token, IToken previousToken) {
		// End-of-line tokens are dropped, so statements may span lines and the rules never need to
		// match line breaks.
		return super.isFilteredToken(token, previousToken) || token.getType() == EOL;
	}

	/** Constructor. */
	public XtendShallowParser() {
		// Rule order matters: earlier rules are tried first. Specific constructs such as loops,
		// switch, continuations and fields must come before the catch-all single-statement rule,
		// which accepts nearly any token.
		super(EXtendShallowParserState.class, EXtendShallowParserState.IN_TOP_LEVEL);
		createMetaRules();
		createTypeDefRules();
		createEnumBodyRule();
		createMethodDefRule();
		createConstructorDefRule();
		createLoopRules();
		createSwitchCaseRules();
		createContinuationRules();
		createAnonymousBlock();
		createFieldRules();
		createSingleStatementRule();
		createLambdaExpressionRule();
		// Registered last, so a lone ';' only becomes an empty statement when no other rule
		// consumed it.
		createEmptyStatementRule();
	}

	/** Creates rules for imports, package declarations, and annotations. */
	private void createMetaRules() {
		createImportRule();
		createPackageRule();
		createAnnotationRule();
	}

	/** Creates rules for (static) (extension) imports. */
	private void createImportRule() {
		// The name covers every token from the marked start to the end. 'import static
		// java.util.Arrays.*' yields "java.util.Arrays.*", without 'static'.
		this.inState(IN_TOP_LEVEL).sequence(IMPORT) // 'import'
				.optional(STATIC) // 'static'?
				.optional(EXTENSION) // 'extension'?
				.markStart().sequence(IDENTIFIER) // qualified identifier
				.repeated(DOT, ITokenMatcher.anyOfType(IDENTIFIER, MULT)) // .(identifier|'*')
				.createNode(EShallowEntityType.META, "import", INameResolver.ofRange(0, -1)).optional(SEMICOLON) // ';'?
				.endNode();
	}

	/** Creates rules for package declarations. */
	private void createPackageRule() {
		// The subtype is the first matched token, and the name starts at index 1, which skips the
		// 'package' keyword.
		this.inState(IN_TOP_LEVEL).sequence(PACKAGE) // 'package'
				.sequence(IDENTIFIER).repeated(DOT, IDENTIFIER) // (.identifier)*
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText(),
						INameResolver.ofRange(1, -1))
				.optional(SEMICOLON) // ';'?
				.endNode();
	}

	/**
	 * Creates rules for annotations, named by the annotation identifier.
	 */
	private void createAnnotationRule() {
		// Any parenthesised arguments are skipped as one nested group, so commas and nested
		// parentheses inside them are not parsed.
		this.inState(EXtendShallowParserState.IN_TOP_LEVEL, EXtendShallowParserState.IN_TYPE,
				EXtendShallowParserState.IN_METHOD).sequence(AT_OPERATOR, IDENTIFIER) // '@'
																						// identifier
				.createNode(EShallowEntityType.META, "annotation", INameResolver.previousTokenText())
				.skipNested(LPAREN, RPAREN) // '(' ')'
				.endNode();
	}

	/** Creates rules for type definitions. */
	private void createTypeDefRules() {
		// Enums switch to IN_ENUM so their bodies only recognize literals. Classes may also appear
		// inside methods, unlike the other kinds.
		createTypeDefRule(ENUM, "enum", EXtendShallowParserState.IN_ENUM, EXtendShallowParserState.IN_TOP_LEVEL,
				EXtendShallowParserState.IN_TYPE);
		createTypeDefRule(INTERFACE, "interface", EXtendShallowParserState.IN_TYPE, EXtendShallowParserState.IN_TOP_LEVEL,
				EXtendShallowParserState.IN_TYPE);
		createTypeDefRule(ANNOTATION, "annotation", EXtendShallowParserState.IN_TYPE, EXtendShallowParserState.IN_TOP_LEVEL,
				EXtendShallowParserState.IN_TYPE);
		createTypeDefRule(CLASS, "class", EXtendShallowParserState.IN_TYPE, EXtendShallowParserState.IN_TOP_LEVEL,
				EXtendShallowParserState.IN_TYPE, EXtendShallowParserState.IN_METHOD);
	}

	/**
	 * Creates a rule for type definitions
	 * 
	 * @param type
	 *            the token type introducing the type def, e.g. class, enum,
	 *            interface or annotation
	 * @param subtypeName
	 *            the subtype of the created node
	 * @param substate
	 *            the state in which the type body is parsed
	 * @param states
	 *            the states in which the rule applies
	 */
	private void createTypeDefRule(ETokenType type, String subtypeName, EXtendShallowParserState substate,
			EXtendShallowParserState... states) {
		// Everything between the name and '{' is skipped, such as extends/implements and generics.
		// A type with no '{' therefore does not match.
		this.inState(states)
				// type modifiers
				.repeated(TYPE_MODIFIERS)
				// type starter, e.g. 'class'
				.sequence(type)
				// name
				.sequence(IDENTIFIER)
				// end of meta, begin of node
				.createNode(EShallowEntityType.TYPE, subtypeName, INameResolver.previousTokenText())
				// skips the type head: e.g., extends/implements
				.skipAfter(LBRACE).
				// body content
				parseUntil(substate)
				// closing curly brace, end of definition
				.sequence(RBRACE).endNode();
	}

	/**
	 * Creates rules for enum literals, followed by a comma or the closing brace.
	 */
	private void createEnumBodyRule() {
		// A literal followed by ',' and the last literal followed by '}' need separate rules. The
		// comma is consumed with its literal, while the closing brace is left for the type
		// definition rule.
		this.inState(EXtendShallowParserState.IN_ENUM).sequence(IDENTIFIER)
				.sequence(COMMA)
				.createNode(EShallowEntityType.ATTRIBUTE, "enum literal", INameResolver.firstMatchedTokenText())
				.endNode();
		this.inState(EXtendShallowParserState.IN_ENUM).sequence(IDENTIFIER)
				.sequenceBefore(RBRACE)
				.createNode(EShallowEntityType.ATTRIBUTE, "enum literal", INameResolver.firstMatchedTokenText())
				.endNode();
	}

	/** Creates a rule for method definitions. */
	private void createMethodDefRule() {
		
		// Shared prefix for both method variants: modifiers may appear before and after
		// 'def'/'override' and after an optional primitive return type, so each position takes any
		// number of modifiers, including none.
		RecognizerBase<EXtendShallowParserState> baseRecognizer = this.inState(IN_TYPE) // all starts in type context
				// method modifiers either public, private protected ...
				.repeated(METHOD_MODIFIERS)
				// 'def' or 'override'
				.sequence(anyOfType(DEF, OVERRIDE))
				// allowed method modifiers after keyword
				.repeated(METHOD_MODIFIERS)
				// optional primitive return type
				.optional(FIELD_TYPES)
				// method modifiers after type
				.repeated(METHOD_MODIFIERS);
		
		//simple create
		RecognizerBase<EXtendShallowParserState> baseWithSimpleCreate = 
				baseRecognizer
				// optional identifier
				.optional(IDENTIFIER)
				// 'create' keyword
				.sequence(CREATE)
				// new
				.skipAfter(NEW)
				// name of the created type
				.sequence(IDENTIFIER)
				// skip constructor arguments
				.skipNested(LPAREN, RPAREN);
		
		// The create-method variant is registered before the plain variant. The plain variant
		// would also match the same prefix and skip straight to the parenthesis after 'new X',
		// naming the method after the created type.
		appendMethodNode(baseWithSimpleCreate);
		
		// normal def of method
		appendMethodNode(baseRecognizer);

		// In this state the template literal becomes one simple-statement node named by its text;
		// parseOnce in the method rules consumes exactly this one node.
		this.inState(EXtendShallowParserState.IN_METHOD_WITH_TEMPLATE).sequence(TEMPLATE_LITERAL).createNode(
				EShallowEntityType.STATEMENT, "simple statement", INameResolver.previousTokenText()).endNode();

	}

	private static void appendMethodNode(RecognizerBase<EXtendShallowParserState> baseRecognizer) {
		
		// The name resolver takes the token just before '(', so the name is the identifier
		// directly preceding the parameter list. For 'def int foo(String s)' the method is named
		// "foo".
		RecognizerBase<EXtendShallowParserState> newBaseRecognizer =  baseRecognizer
				// skip to the parameter list, the method name precedes it
				.skipBefore(LPAREN)
				// create the method node
		 		.createNode(EShallowEntityType.METHOD, "method", INameResolver.previousTokenText())
				// skip parameters
				.skipNested(LPAREN, RPAREN);
		
		// A throws clause is skipped up to the end of its statement by the sub-recognizer, matched
		// zero or one times, before looking for a body.
		RecognizerBase<EXtendShallowParserState> withThrowsException = 
					newBaseRecognizer.sequence(THROWS).subRecognizer(new XtendSkipToEndOfStatementRecognizer(), 0, 1);
		
		// Body alternatives are attached to the branch without throws and to the branch with
		// throws, so every declaration shape can take either body kind.
		appendRecognizeMethodBody(newBaseRecognizer);
		
		appendRecognizeMethodBody(withThrowsException);
		
		// Without a body, a method that has a throws clause ends right after that clause.
		withThrowsException.endNode();
		
		// A method with neither a body nor a throws clause, such as an abstract declaration, ends
		// right after its parameter list.
		newBaseRecognizer
		// the method is supposed to end here if it doesn't contain a body
				.endNode();
				
	}
	
	/**
	 * A body is either a brace block parsed in method state or a template literal. The literal is
	 * only peeked with sequenceBefore, so it is consumed by the template-state rule as a single
	 * statement node.
	 */
	private static void appendRecognizeMethodBody(RecognizerBase<EXtendShallowParserState> baseRecognizer) {
		// method with implementation
		baseRecognizer
				.sequence(LBRACE)
				// parse the method body
				.parseUntil(EXtendShallowParserState.IN_METHOD)
				// method ends here
				.sequence(RBRACE).endNode();
		
		// sequenceBefore leaves the literal unconsumed so the IN_METHOD_WITH_TEMPLATE rule can
		// match it.
		baseRecognizer.sequenceBefore(TEMPLATE_LITERAL)
		// parse the template body
				.parseOnce(EXtendShallowParserState.IN_METHOD_WITH_TEMPLATE).
				// method ends here
				endNode();
		
	}

	/** Creates a rule for constructor definitions. */
	private void createConstructorDefRule() {
		// The parameter list is skipped together with the opening brace, so a constructor always
		// needs a brace body.
		this.inState(EXtendShallowParserState.IN_TYPE)
				// 'new' keyword
				.sequence(NEW).createNode(EShallowEntityType.METHOD, "constructor")
				// skip parameters
				.skipAfter(LBRACE)
				// method body in code
				.parseUntil(EXtendShallowParserState.IN_METHOD)
				// constructor ends here
				.sequence(RBRACE).endNode();
	}

	/** Creates rules for loops. */
	private void createLoopRules() {
		createForRule();
		createDoWhileRule();
		createWhileRule();
	}

	/** Creates rules for 'for'-loops. */
	private void createForRule() {
		RecognizerBase<EXtendShallowParserState> baseRecognizer = this.inState(IN_METHOD)
				// loop start, e.g. for
				.sequence(FOR)
				// create the node
				.createNode(EShallowEntityType.STATEMENT, "for")
				// skip the loop header
				.skipNested(LPAREN, RPAREN);
		appendEndNodeWithBlockOrSingleStatement(baseRecognizer);

	}

	/** Creates rules for 'do while'-loops. */
	private void createDoWhileRule() {
		RecognizerBase<EXtendShallowParserState> baseRecognizer = this.inState(IN_METHOD)
				// loop start, e.g. do
				.sequence(DO)
				// create the node
				.createNode(EShallowEntityType.STATEMENT, "do");
		// Two do-while variants share the DO prefix: a brace block or exactly one nested
		// statement, each followed by 'while (...)'.
		appendWhileRuleInDoWhile(baseRecognizer.sequence(LBRACE)
				// loop body
				.parseUntil(IN_METHOD)
				// end of loop block, begin of while statement
				.sequence(RBRACE));
		appendWhileRuleInDoWhile(baseRecognizer
				// parse nested statement, e.g if, do, for
				.parseOnce(IN_SINGLE_STATEMENT));
	}

	private static void appendWhileRuleInDoWhile(RecognizerBase<EXtendShallowParserState> baseRecognizer) {
		baseRecognizer
				// loop continuation
				.sequence(WHILE)
				// skip the loop condition
				.skipNested(LPAREN, RPAREN)
				// do-while loop ends here
				.endNode();
	}

	/** Creates rules for 'while' loops. */
	private void createWhileRule() {
		RecognizerBase<EXtendShallowParserState> baseRecognizer = this.inState(IN_METHOD)
				// loop start 'while'
				.sequence(WHILE)
				// create the node
				.createNode(EShallowEntityType.STATEMENT, "while")
				// loop condition
				.skipNested(LPAREN, RPAREN);
		appendEndNodeWithBlockOrSingleStatement(baseRecognizer);
	}

	/** Ends the node after a block or a single statement. */
	private static void appendEndNodeWithBlockOrSingleStatement(RecognizerBase<EXtendShallowParserState> baseRecognizer) {
		// Brace block and single statement are alternatives of the same prefix. The block form is
		// registered first so that '{' is not taken as a one-statement anonymous block.
		baseRecognizer
				// block start
				.sequence(LBRACE)
				// block body
				.parseUntil(IN_METHOD)
				// end of block
				.sequence(RBRACE)
				// end of statement
				.endNode();
		baseRecognizer
				// or a single statement
				.parseOnce(IN_SINGLE_STATEMENT)
				// end of statement
				.endNode();
	}

	/** Creates rules for 'switch' statements and their cases. */
	private void createSwitchCaseRules() {
		this.inState(IN_METHOD)
				// start identifier 'switch'
				.sequence(SWITCH).createNode(EShallowEntityType.STATEMENT, "switch")
				// statement/variable being switched
				.skipAfter(LBRACE)
				// switch body
				.parseUntil(IN_METHOD)
				// end of switch block
				.sequence(RBRACE).endNode();

		// case rules
		createCaseRules();
	}

	/** Creates rules for 'case' statements. */
	private void createCaseRules() {
		// default case
		this.inState(IN_METHOD)
				// 'default' keyword
				.sequence(DEFAULT)
				// colon
				.sequence(COLON).createNode(EShallowEntityType.META, "default").endNode();

		// type guard case pattern, e.g. String: ...
		this.inState(IN_METHOD)
				// qualifier
				.repeated(IDENTIFIER, DOT) // e.g. EShallowEntityType.META.STATEMENT
				// last identifier
				.sequence(IDENTIFIER)
				// skip generics
				.skipNested(LT, GT)
				// end of case head
				.sequenceBefore(anyOfType(COMMA, COLON, CASE))
				// skip to after the comma or colon
				.skipAfter(anyOfType(COMMA, COLON))
				// create the case node
				.createNode(EShallowEntityType.META, "case").endNode();

		// simple case pattern: case c: ...
		this.inState(IN_METHOD)
				// 'case' keyword
				.sequence(CASE)
				// skip after the first comma or colon outside parentheses
				.skipAfterWithNesting(anyOfType(COMMA, COLON), LPAREN, RPAREN)
				// create the case node
				.createNode(EShallowEntityType.META, "case").endNode();
	}

	/**
	 * Creates rules for if-else, try-catch-finally etc.
	 */
	private void createContinuationRules() {
		// The middle tokens 'else if' start a continuation, and 'else' is the final part. For try,
		// 'catch' continues and 'finally' ends.
		this.createRuleWithContinuation(IF, ELSE, ELSE, IF);
		this.createRuleWithContinuation(TRY, FINALLY, CATCH);
	}

	/**
	 * If the first token or identifier is found the new started node and its body
	 * must be ended by the last token. The tokens in 'middle' are possible
	 * identifiers for a continuation.
	 */
	private void createRuleWithContinuation(ETokenType first, ETokenType last, ETokenType... middle) {

		// rule starting with the middle tokens
		RecognizerBase<EXtendShallowParserState> baseMid = this.inState(IN_METHOD)
				// matcher for continuation omitting the body
				.sequence(middle)
				// create the node
				.createNode(EShallowEntityType.STATEMENT, INameResolver.ofRange(0, -1))
				// skip computing statements
				.skipNested(LPAREN, RPAREN);
		
		appendSingleStatementAndBlockForContinuationNode(baseMid, last, middle);
		
		// The node name is the matched keyword text, for example "if" or "finally". 'last' itself
		// is accepted as a starting token so the terminal part opens its own node.
		RecognizerBase<EXtendShallowParserState> baseFirst = this.inState(IN_METHOD)
				// first or last token
				.sequence(anyOfType(first, last))
				// create the node
				.createNode(EShallowEntityType.STATEMENT, INameResolver.ofRange(0, -1))
				// skip computing statements
				.skipNested(LPAREN, RPAREN);
			
		appendSingleStatementAndBlockForContinuationNode(baseFirst, last, middle);
		
	}
	
	private static void appendSingleStatementAndBlockForContinuationNode(RecognizerBase<EXtendShallowParserState> baseRecognizer, ETokenType last,
			ETokenType... middle) {
		// block of other constructs
		RecognizerBase<EXtendShallowParserState> baseBlock = 
		baseRecognizer.sequence(LBRACE)
				// block body with possible continuation, middle position is the same as
				// before (e.g. else)
				.parseUntil(IN_METHOD)
				// closing curly brace of the body end construct
				.sequence(RBRACE);
		
		RecognizerBase<EXtendShallowParserState> baseSingleStatement = baseRecognizer.parseOnce(IN_SINGLE_STATEMENT);
		appendEndOfNodeInContinuationConstructs(baseBlock, last, middle);
		appendEndOfNodeInContinuationConstructs(baseSingleStatement, last, middle);
	}

	private static void appendEndOfNodeInContinuationConstructs(RecognizerBase<EXtendShallowParserState> baseRecognizer, ETokenType last,
			ETokenType... middle) {

		// The order decides the result: a following 'last' or middle token keeps the node open as
		// a continuation, otherwise it ends with an optional ';'.
		baseRecognizer
				// the construct can be followed by the 'last' token
				.sequenceBefore(last).endNodeWithContinuation();

		baseRecognizer
				// or the construct can be followed by 'middle' tokens (e.g. if block followed
				// by an else)
				.sequenceBefore(middle).endNodeWithContinuation();

		baseRecognizer
				// otherwise the construct ends, with an optional semicolon
				.optional(SEMICOLON).endNode();
	}

	/**
	 * Creates rules for anonymous code block.
	 */
	private void createAnonymousBlock() {
		// In any state a bare '{' opens a block whose contents are always parsed as method
		// statements.
		this.inAnyState()
				// code block
				.sequence(LBRACE).createNode(EShallowEntityType.STATEMENT, "anonymous block")
				// block body
				.parseUntil(IN_METHOD)
				// closing brace
				.sequence(RBRACE).endNode();

	}

	/** Creates rules for field and local variable declarations. */
	private void createFieldRules() {
		/*
		 * In the following approach we try to parse all variants of field or local
		 * variable declaration.
		 */
		createFieldRule(EShallowEntityType.ATTRIBUTE, "attribute", EXtendShallowParserState.IN_TYPE);
		createFieldRule(EShallowEntityType.STATEMENT, "local variable", EXtendShallowParserState.IN_METHOD);

		// A typed field without val/var, such as 'List<String> names', is only accepted in a type
		// body. Inside a method, 'a b' could be an ordinary statement.
		RecognizerBase<EXtendShallowParserState> baseWithIdentifier=
		//variant 4
				this.inState(EXtendShallowParserState.IN_TYPE)
						// field modifiers
						.repeated(FIELD_MODIFIERS)
						// identifier
						.sequence(IDENTIFIER)
						// potential generics
						.skipNested(LT, GT)
						// array size(s). Also potential generics
						.repeated(LBRACK, RBRACK)
						// field name
						.sequence(IDENTIFIER);

		appendFieldNodeAndSkipToEnd(baseWithIdentifier, EShallowEntityType.ATTRIBUTE, "attribute");
	}

	/** Creates a rule for field or local variable declaration. */
	private void createFieldRule(EShallowEntityType type, String subtype, EXtendShallowParserState... states) {

		// In 'val x' the name is the identifier. With 'val String x' the trailing optional
		// identifier takes the name, because the node is named by the last matched token.
		RecognizerBase<EXtendShallowParserState> baseWithValOrVar = this.inState(states)
				// field modifiers
				.repeated(FIELD_MODIFIERS)
				// val or var
				.sequence(anyOfType(VAL, VAR))
				// field modifiers (again)
				.repeated(FIELD_MODIFIERS)
				// optional primitive type
				.optional(FIELD_TYPES)
				// array size(s)
				.repeated(LBRACK, RBRACK)
				// field name
				.sequence(IDENTIFIER)
				// potential generics
				.skipNested(LT, GT)
				// array size(s). Also potential generics
				.repeated(LBRACK, RBRACK).optional(IDENTIFIER); // optional name after the type
		
		RecognizerBase<EXtendShallowParserState> baseWithFieldType = this.inState(states)
				// variant 2
				// field modifiers
				.repeated(FIELD_MODIFIERS)
				// known field types
				.sequence(FIELD_TYPES)
				// array size(s)
				.repeated(LBRACK, RBRACK)
				// field name
				.sequence(IDENTIFIER);

		// A function-typed field such as 'val (int)=>String f'. Only a single token is allowed as
		// the return type, so a generic return type does not match.
		RecognizerBase<EXtendShallowParserState> baseWithLambda =
		// variant 3
				this.inState(states)
						// field modifiers
						.repeated(FIELD_MODIFIERS)
						// val or var
						.sequence(anyOfType(VAL, VAR))
						// parameter types of the function type
						.skipNested(LPAREN, RPAREN)
						// '=>'
						.sequence(DOUBLE_ARROW)
						// return type
						.sequence(anyOfType(IDENTIFIER, DOUBLE, FLOAT, BYTE, SHORT, LONG, CHAR, INT, BOOLEAN))
						// field name
						.sequence(IDENTIFIER);

		appendFieldNodeAndSkipToEnd(baseWithValOrVar, type, subtype);
		appendFieldNodeAndSkipToEnd(baseWithFieldType, type, subtype);
		appendFieldNodeAndSkipToEnd(baseWithLambda, type, subtype);
	}

	private static void appendFieldNodeAndSkipToEnd(RecognizerBase<EXtendShallowParserState> baseRecognizer, EShallowEntityType type,
			String subtype) {
		
		RecognizerBase<EXtendShallowParserState> alternative =
				// create node by previous token
				baseRecognizer.createNode(type, subtype, INameResolver.previousTokenText());
		// An initializer is skipped to the end of its statement. The sub-recognizer is matched at
		// most once.
		alternative.sequence(EQ)
				// skip to the end of this expression parsing nested statements
				.subRecognizer(new XtendSkipToEndOfStatementRecognizer(), 0, 1)
				// field definition must end here
				.endNode();
		alternative.optional(SEMICOLON).endNode();// field/variable without definition
	}

	/** Creates rules for simple statements, invocations or definitions. */
	private void createSingleStatementRule() {

		// The catch-all rule: any keyword, identifier, literal or operator begins a statement
		// named by that first token.
		RecognizerBase<EXtendShallowParserState> baseClasses =
		this.inState(IN_METHOD, IN_SINGLE_STATEMENT)
				// start of simple statement, use any token, the rest of the statement is skipped
				.sequence(anyOfClass(ETokenType.ETokenClass.KEYWORD, ETokenType.ETokenClass.IDENTIFIER,
						ETokenType.ETokenClass.LITERAL, ETokenType.ETokenClass.OPERATOR));
		
		// A statement starting with '(' is matched without consuming it, so the parenthesis stays
		// for the skip recognizer to balance.
		RecognizerBase<EXtendShallowParserState> baseLparen =
				this.inState(IN_METHOD, IN_SINGLE_STATEMENT)
						// when left parenthesis found as start of recognizing: do not skip
						// identifiers
						.sequenceBefore(LPAREN);
		
		appendSingleStatementNode(baseClasses);
		appendSingleStatementNode(baseLparen);
	}

	private static void appendSingleStatementNode(RecognizerBase<EXtendShallowParserState> baseRecognizer) {
		baseRecognizer
				// create node
				.createNode(EShallowEntityType.STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
				// skip to the end of the statement
				.subRecognizer(new XtendSkipToEndOfStatementRecognizer(), 0, 1)
				// statement ends here
				.endNode();
	}

	/** Creates rules lambda expressions (type='Method') */
	private void createLambdaExpressionRule() {
		RecognizerBase<EXtendShallowParserState> alternative = this.inState(IN_LAMBDA)
				// lambda start
				.sequence(LBRACK)
				// create the node
				.createNode(EShallowEntityType.METHOD, "lambda expression");
		// Parameters run up to '|' at bracket depth zero. If ']' comes first, this alternative
		// fails and the parameterless form below applies.
		alternative
				// skip the lambda parameters
				.skipBeforeWithNesting(anyOfType(RBRACK,OR),LBRACK,RBRACK)
				// '|' separator
				.sequence(OR)
				// lambda body
				.parseUntil(IN_METHOD)
				// lambda ends here
				.sequence(RBRACK).endNode();

		// lambda without parameters
		alternative.parseUntil(IN_METHOD)
				// lambda ends here
				.sequence(RBRACK).endNode();

	}
	
	/** Creates rules for singular semicolons */
	private void createEmptyStatementRule() {
		this.inAnyState()
				// single semicolon
				.sequence(SEMICOLON)
				// empty statement node
				.createNode(EShallowEntityType.STATEMENT, "empty statement", INameResolver.firstMatchedTokenText()).endNode();
	}

}
