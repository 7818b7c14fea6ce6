/*
 * Recognizes Rust source as a tree of shallow entities by registering token-pattern rules for each
 * parser state. Each rule matches a prefix of tokens and creates a node with an entity type, a
 * subtype and a name. It then either skips to a closing token or parses the body in another state
 * until a closing brace. Parsing starts in IN_MODULE; item rules move into IN_TRAIT, IN_STRUCT,
 * IN_ENUM or IN_METHOD for their bodies, and match and closure rules enter IN_MATCH and IN_LAMBDA.
 * The static matchers and bracket lists are shared by many rules and decide which tokens start a
 * statement and which pairs count as nesting.
 */
package eu.galriro.check.framework.shallowparser.languages.rust;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.List;

/**
 * Every rule is registered in the constructor through inState or inAnyState; no rule is added
 * anywhere else in this class.
 */
public class RustShallowParser extends ShallowParserBase<RustShallowParser.ERustParserStates> {

	/** The states of the parser. */
	public static enum ERustParserStates {

		/** File level and module bodies. */
		IN_MODULE,

		/** Struct and union bodies. */
		IN_STRUCT,

		/** Trait, impl and extern block bodies. */
		IN_TRAIT,

		/** Enum bodies. */
		IN_ENUM,

		/** Function, block and closure bodies. */
		IN_METHOD,

		/** Match arms. */
		IN_MATCH,

		/** Expressions. */
		IN_EXPRESSION,

		/** Closure bodies without braces. */
		IN_LAMBDA
	}

	/** Tokens that can name methods, types, variables, modules and paths in Rust.
	 * <br>The keyword-shaped token types (union, safe, raw) are accepted as identifiers as well. */
	private static final ITokenMatcher VALID_IDENTIFIERS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER,
			ETokenType.UNION, ETokenType.RAW, ETokenType.SAFE);

	/**
	 * Tokens that may open a match arm pattern: literals, tuple and slice patterns, ref and mut
	 * bindings, Self, and identifier-like tokens such as an enum path or a binding name. It is
	 * also the base of STATEMENT_START_TOKENS, so every token that can start an arm can also start
	 * a simple statement.
	 */
	private static final ITokenMatcher MATCH_CLAUSE_START_TYPES = ITokenMatcher.anyOfType(ETokenType.CHARACTER_LITERAL,
			ETokenType.STRING_LITERAL, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL, ETokenType.BOOLEAN_LITERAL,
			ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.REF, ETokenType.MUT,
			ETokenType.SELF_TYPE)
			.or(VALID_IDENTIFIERS);

	/** Tokens that may start a simple statement, a match clause or an expression in Rust.
	 * <br>The keywords super, crate and self are accepted because they can be used as path
	 * roots in expressions ("super::f()", "crate::x::y", "self.field"). */
	private static final ITokenMatcher STATEMENT_START_TOKENS = RustShallowParser.MATCH_CLAUSE_START_TYPES.or(
			ITokenMatcher.anyOfType(ETokenType.RETURN, ETokenType.CONTINUE, ETokenType.BREAK, ETokenType.BECOME,
					ETokenType.YIELD, ETokenType.SUPER, ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND,
					ETokenType.NOT, ETokenType.MINUS, ETokenType.LT, ETokenType.SELF, ETokenType.OR,
					ETokenType.OROR, ETokenType.CRATE, ETokenType.SLICE, ETokenType.MOVE, ETokenType.ASYNC,
					ETokenType.SCOPE));

	/** Any opening parenthesis or square bracket. */
	private static final List<ETokenType> OPENING_PARENS_AND_BRACKETS = List.of(ETokenType.LPAREN, ETokenType.LBRACK);

	/** Any closing parenthesis or square bracket, matching OPENING_PARENS_AND_BRACKETS in a fitting order. */
	private static final List<ETokenType> CLOSING_PARENS_AND_BRACKETS = List.of(ETokenType.RPAREN, ETokenType.RBRACK);

	/** Any opening parenthesis, square bracket or curly brace. */
	private static final List<ETokenType> OPENING_BRACES = List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);

	/** Any closing parenthesis, square bracket or curly brace, matching OPENING_BRACES in a fitting order. */
	private static final List<ETokenType> CLOSING_BRACES = List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);

	/**
	 * Passes the state enum and IN_MODULE as the initial state to the base class, then registers
	 * all rules. The specific item, block and macro rules are registered before
	 * createStatementRules, whose generic simple-statement rule accepts almost any expression
	 * start.
	 */
	public RustShallowParser() {
		super(ERustParserStates.class, ERustParserStates.IN_MODULE);

		// Function rules come first and cover IN_MODULE, IN_TRAIT and IN_METHOD in one rule, so a
		// fn nested in a function body is matched the same way as a top-level one.
		createMethodRules();
		createModuleRules();
		createInnerItemRules();
		createExternBlockRules();
		createEnumRules();
		createTraitRules();
		createStructRules();
		createLambdaRules();
		createMetaRules();
		createMacroInvocationRules();
		createStatementRules();
	}

	private void createModuleRules() {
		createModuleDeclarationRule();

		// Inline modules ("mod name { ... }") reparse their body in IN_MODULE, so everything
		// allowed at file level is allowed inside; the semicolon form is covered by
		// createModuleDeclarationRule.
		createItemRule(ERustParserStates.IN_MODULE, ERustParserStates.IN_MODULE, EShallowEntityType.MODULE, ETokenType.MODULE, INameResolver.ofString("module"));
		createImplRules();
		// The alias rule is registered before the general trait rule, which skips to the next "{"
		// and does not stop at "=".
		createTraitAliasRule();
		// The subtype comes from the first token after markStart, the keyword itself, so trait and
		// enum nodes get "trait" and "enum" as subtypes, while the name is the identifier that
		// follows.
		createItemRule(ERustParserStates.IN_MODULE, ERustParserStates.IN_TRAIT, EShallowEntityType.TYPE, ETokenType.TRAIT, INameResolver.firstMatchedTokenText());
		createItemRule(ERustParserStates.IN_MODULE, ERustParserStates.IN_ENUM, EShallowEntityType.TYPE, ETokenType.ENUM, INameResolver.firstMatchedTokenText());
		createModuleStructRules();
		createUnionRules(ERustParserStates.IN_MODULE);

		// A module-level "const { ... }" block; its body holds statements and is therefore parsed
		// in IN_METHOD until the closing "}".
		inState(ERustParserStates.IN_MODULE).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.CONST, ETokenType.LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "const block")
				.parseUntil(ERustParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();

		// At module level constants and statics become ATTRIBUTE entities, while the same keywords
		// inside function bodies produce STATEMENT entities.
		createVariableRules(ERustParserStates.IN_MODULE, ETokenType.CONST, EShallowEntityType.ATTRIBUTE, "constant");
		createVariableRules(ERustParserStates.IN_MODULE, ETokenType.STATIC, EShallowEntityType.ATTRIBUTE, "global variable");
	}

	/**
	 * Items declared inside function bodies. A nested mod switches back to IN_MODULE, so its body
	 * accepts every module-level rule even though it sits inside a function.
	 */
	private void createInnerItemRules() {
		createItemRule(ERustParserStates.IN_METHOD, ERustParserStates.IN_MODULE, EShallowEntityType.MODULE, ETokenType.MODULE, INameResolver.ofString("module"));
		createItemRule(ERustParserStates.IN_METHOD, ERustParserStates.IN_ENUM, EShallowEntityType.TYPE, ETokenType.ENUM, INameResolver.firstMatchedTokenText());
		createItemRule(ERustParserStates.IN_METHOD, ERustParserStates.IN_TRAIT, EShallowEntityType.TYPE, ETokenType.TRAIT, INameResolver.firstMatchedTokenText());
		createUnionRules(ERustParserStates.IN_METHOD);
	}

	/**
	 * Matches "extern { ... }" and "unsafe extern "C" { ... }". The function rule also accepts
	 * extern and an ABI string as modifiers, but it needs fn next, whereas this rule needs "{"
	 * after the optional string. The body is parsed in IN_TRAIT, where foreign functions without a
	 * body end in the function rule's semicolon branch.
	 */
	private void createExternBlockRules() {
		inState(ERustParserStates.IN_MODULE).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optional(ITokenMatcher.anyOfType(ETokenType.UNSAFE, ETokenType.SAFE))
				.markStart()
				.sequence(ETokenType.EXTERN)
				.optional(ETokenType.STRING_LITERAL)
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "extern block", INameResolver.ofString("extern block"))
				.parseUntil(ERustParserStates.IN_TRAIT)
				.sequence(ETokenType.RBRACE).endNode();
	}

	/**
	 * Out-of-line module declarations such as "pub(crate) mod parser;". Index 1 after markStart is
	 * the identifier, so the name is "parser"; the required semicolon keeps this apart from inline
	 * modules.
	 */
	private void createModuleDeclarationRule() {
		inState(ERustParserStates.IN_MODULE).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.markStart()
				.sequence(ETokenType.MODULE)
				.sequence(VALID_IDENTIFIERS)
				.sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, "module declaration", INameResolver.ofIndex(1)).endNode();
	}

	/**
	 * Because UNION also counts as a valid identifier, the word alone does not start this rule: it
	 * needs the keyword, a name, optional generics and then "{". Fields are parsed in IN_STRUCT.
	 */
	private void createUnionRules(ERustParserStates state) {
		inState(state).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.markStart()
				.sequence(ETokenType.UNION).sequence(VALID_IDENTIFIERS)
				.skipNested(ETokenType.LT, ETokenType.GT).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "union", INameResolver.secondMatchedTokenText())
				.parseUntil(ERustParserStates.IN_STRUCT)
				.sequence(ETokenType.RBRACE).endNode();
	}

	/** Trait aliases like {@code pub trait StringifiableIterator<T: Display> = Iterator<Item = T>} */
	private void createTraitAliasRule() {
		// Trait aliases need "=" right after the name and generics; the node takes "trait" as
		// subtype and the alias name as name, and ends after the terminating semicolon without
		// parsing a body.
		inState(ERustParserStates.IN_MODULE).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.repeated(ITokenMatcher.anyOfType(ETokenType.UNSAFE, ETokenType.CONST))
				.markStart()
				.sequence(ETokenType.TRAIT).sequence(VALID_IDENTIFIERS).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.EQ)
				.createNode(EShallowEntityType.TYPE, INameResolver.firstMatchedTokenText(), INameResolver.secondMatchedTokenText())
				.skipAfter(ETokenType.SEMICOLON).endNode();
	}

	/**
	 * Struct definitions are allowed both at module level and inside function bodies.
	 */
	private void createModuleStructRules() {
		createStructRulesForState(ERustParserStates.IN_MODULE);
		createStructRulesForState(ERustParserStates.IN_METHOD);
	}

	/**
	 * The shared prefix reads the struct name and its generics, then skips a where clause up to
	 * the first ";", "(" or "{", stopping before it so the three branches below can tell unit,
	 * braced and tuple structs apart. Square brackets are nested, so in "where [u8; N]: Sized" the
	 * semicolon inside the brackets does not end the skip, and generic lists with braced const
	 * arguments are consumed whole.
	 */
	private void createStructRulesForState(ERustParserStates state) {
		RecognizerBase<ERustParserStates> structRule = inState(state).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.markStart()
				.sequence(ETokenType.STRUCT).sequence(VALID_IDENTIFIERS)
				.skipNested(ETokenType.LT, ETokenType.GT, constExpressionSkipper())
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.LPAREN, ETokenType.LBRACE),
						List.of(ETokenType.LBRACK), List.of(ETokenType.RBRACK), angleBracketWithConstExprSkipper());
		// "struct Marker;" has no body, so the node ends at the semicolon.
		structRule.sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.TYPE, "unit struct", INameResolver.secondMatchedTokenText())
				.endNode();
		// Braced structs parse their fields in IN_STRUCT; the field rule stops before "}" so this
		// sequence can consume it.
		structRule.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "struct", INameResolver.secondMatchedTokenText())
					.parseUntil(ERustParserStates.IN_STRUCT)
					.sequence(ETokenType.RBRACE)
					.optional(ETokenType.SEMICOLON)
				.endNode();
		// Tuple struct fields are skipped as one token run, nesting on parentheses so "(Vec<(u8,
		// u8)>)" ends at the outer ")". The optional semicolon covers "struct Id(u32);".
		structRule.sequence(ETokenType.LPAREN)
				.createNode(EShallowEntityType.TYPE, "tuple struct", INameResolver.secondMatchedTokenText())
					.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
					.optional(ETokenType.SEMICOLON)
				.endNode();
	}

	/** Skips a braced const expression such as {@code { N + 1 }} as a whole, e.g. inside
	 * generic argument lists like {@code Buffer<{ SIZE }>}. */
	private RecognizerBase<ERustParserStates> constExpressionSkipper() {
		// Nesting counts only curly braces, so "{ [1, 2].len() }" is consumed up to its own
		// closing brace; each call builds a new recognizer.
		return createRecognizer(start -> start.sequence(ETokenType.LBRACE)
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE));
	}

	/** Like {@link #constExpressionSkipper()}, but skips an angle-bracket generic list that may
	 * contain braced const expressions. */
	private RecognizerBase<ERustParserStates> angleBracketWithConstExprSkipper() {
		// The list is skipped to its matching ">", with inner "<" counted and braced const
		// expressions consumed as units. It matters where LT is not in the nesting lists, as in
		// the struct where-clause skip: there a "{" inside "Into<Buf<{ N }>>" would otherwise stop
		// the skip early.
		return createRecognizer(start -> start.sequence(ETokenType.LT)
				.skipAfterWithNesting(ETokenType.GT, ETokenType.LT, ETokenType.GT, constExpressionSkipper()));
	}

	/**
	 * Shared rule for module, enum and trait items. Leading unsafe, const or auto modifiers are
	 * allowed, e.g. "unsafe auto trait Marker". The name is the token just before createNode, the
	 * identifier after the keyword; everything from there to the first "{", such as supertraits or
	 * a where clause, is skipped, and the body is parsed in subState until "}".
	 */
	private void createItemRule(ERustParserStates state, ERustParserStates subState, EShallowEntityType type,
								ETokenType keyword, INameResolver subType) {
		inState(state).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.repeated(ITokenMatcher.anyOfType(ETokenType.UNSAFE, ETokenType.CONST, ETokenType.AUTO))
				.markStart()
				.sequence(keyword).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(VALID_IDENTIFIERS)
				.createNode(type, subType, INameResolver.previousTokenText())
				.skipAfter(ETokenType.LBRACE)
				.parseUntil(subState)
				.sequence(ETokenType.RBRACE).endNode();
	}

	/**
	 * Impl blocks are recognized at module level and inside function bodies.
	 */
	private void createImplRules() {
		createImplRulesForState(ERustParserStates.IN_MODULE);
		createImplRulesForState(ERustParserStates.IN_METHOD);
	}

	/**
	 * The shared prefix accepts "impl", its generic parameters, an optional const and an optional
	 * "!" for negative impls; the branches below differ in how the implemented type starts. Every
	 * branch parses the body in IN_TRAIT, so the impl's functions, associated types and constants
	 * use the trait-body rules.
	 */
	private void createImplRulesForState(ERustParserStates state) {
		RecognizerBase<ERustParserStates> implRule = inState(state).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.repeated(ITokenMatcher.anyOfType(ETokenType.UNSAFE, ETokenType.CONST))
				.markStart()
				.sequence(ETokenType.IMPL).skipNested(ETokenType.LT, ETokenType.GT).optional(ETokenType.CONST)
				.optional(ETokenType.NOT);
		// Named type: the name is the first identifier after the prefix. "impl<T> Clone for
		// Wrapper<T> {" gets the name "Clone" and "impl Wrapper {" gets "Wrapper"; for "impl
		// fmt::Display for X" it is "fmt", since only one identifier is read before skipping to
		// "{".
		implRule.sequence(VALID_IDENTIFIERS)
				.createNode(EShallowEntityType.TYPE, INameResolver.ofString("implementation"), INameResolver.previousTokenText())
					.skipAfter(ETokenType.LBRACE)
					.parseUntil(ERustParserStates.IN_TRAIT)
					.sequence(ETokenType.RBRACE)
				.endNode();
		// Slice or array types such as "impl<T> [T] {" have no single identifier, so the node is
		// unnamed.
		implRule.sequence(ETokenType.LBRACK).skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)
				.createNode(EShallowEntityType.TYPE, INameResolver.ofString("implementation"), INameResolver.noName())
					.skipAfter(ETokenType.LBRACE)
					.parseUntil(ERustParserStates.IN_TRAIT)
					.sequence(ETokenType.RBRACE)
				.endNode();
		// Raw pointer types like "impl *const T {" also produce an unnamed node.
		implRule.sequence(ETokenType.MULT).sequence(ITokenMatcher.anyOfType(ETokenType.CONST, ETokenType.MUT))
				.createNode(EShallowEntityType.TYPE, INameResolver.ofString("implementation"), INameResolver.noName())
					.skipAfter(ETokenType.LBRACE)
					.parseUntil(ERustParserStates.IN_TRAIT)
					.sequence(ETokenType.RBRACE)
				.endNode();
		// "impl dyn Trait {" is named by the trait identifier after dyn.
		implRule.sequence(ETokenType.DYN).sequence(VALID_IDENTIFIERS)
				.createNode(EShallowEntityType.TYPE, INameResolver.ofString("implementation"), INameResolver.previousTokenText())
					.skipAfter(ETokenType.LBRACE)
					.parseUntil(ERustParserStates.IN_TRAIT)
					.sequence(ETokenType.RBRACE)
				.endNode();
	}

	/**
	 * The prefix accepts visibility, any mix of unsafe, const, async and extern, then an optional
	 * ABI string, as in "pub const unsafe extern "C" fn". After the name, the signature is skipped
	 * up to "{" or ";" while nesting on square brackets, angle brackets and parentheses, so the
	 * ";" in a parameter type like "[u8; 4]" does not end the signature early.
	 */
	private void createMethodRules() {
		RecognizerBase<ERustParserStates> methodRule = inState(ERustParserStates.IN_MODULE, ERustParserStates.IN_TRAIT, ERustParserStates.IN_METHOD).optional(ETokenType.PUB)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.repeated(ITokenMatcher.anyOfType(ETokenType.UNSAFE, ETokenType.CONST, ETokenType.ASYNC, ETokenType.EXTERN)).optional(ETokenType.STRING_LITERAL)
				.markStart()
				.sequence(ETokenType.FN).sequence(VALID_IDENTIFIERS)
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.SEMICOLON),
					List.of(ETokenType.LBRACK, ETokenType.LT, ETokenType.LPAREN), List.of(ETokenType.RBRACK, ETokenType.GT, ETokenType.RPAREN));
		// Body-less functions, as found in trait declarations and extern blocks, become "function
		// declaration" nodes named by the identifier after fn.
		methodRule.sequence(ETokenType.SEMICOLON)
					.createNode(EShallowEntityType.METHOD, "function declaration", INameResolver.secondMatchedTokenText())
				.endNode();
		// Functions with a body parse it in IN_METHOD until the closing "}".
		methodRule.sequence(ETokenType.LBRACE)
					.createNode(EShallowEntityType.METHOD, "function", INameResolver.secondMatchedTokenText())
					.parseUntil(ERustParserStates.IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
	}

	/**
	 * Each variant node is named by its leading identifier. The skip stops before "," or "}" with
	 * all bracket kinds nested, so "Point { x: i32, y: i32 }" or "Pair(u8, u16)" stays in one node
	 * while the enum's own "}" is left for the enum rule. Attributes on variants are handled by
	 * the any-state meta rules.
	 */
	private void createEnumRules() {
		// enum literal: enum state only recognizes simple literals of the form 'some_identifier(...){.*}?,?'
		inState(ERustParserStates.IN_ENUM).sequence(VALID_IDENTIFIERS)
				.createNode(EShallowEntityType.ATTRIBUTE, "enum literal", INameResolver.firstMatchedTokenText())
					.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.COMMA, ETokenType.RBRACE),
							OPENING_BRACES, CLOSING_BRACES, getSubExpressionRecognizer())
					.optional(ETokenType.COMMA)
				.endNode();
	}

	/**
	 * Associated types such as "type Item: Clone;" end at the next semicolon.
	 */
	private void createTraitRules() {
		// associated types
		inState(ERustParserStates.IN_TRAIT).sequence(ETokenType.TYPE).sequence(VALID_IDENTIFIERS)
					.createNode(EShallowEntityType.META, "associated type", INameResolver.secondMatchedTokenText())
						.skipAfter(ETokenType.SEMICOLON).endNode();
		// Associated constants need an identifier right after const, so "const fn" falls to the
		// function rule instead. The skip to ";" nests on all bracket kinds, so "const TABLE: [u8;
		// 2] = [1, 2];" ends at the final semicolon.
		inState(ERustParserStates.IN_TRAIT).sequence(ETokenType.CONST).sequence(VALID_IDENTIFIERS)
					.createNode(EShallowEntityType.ATTRIBUTE, "constant", INameResolver.secondMatchedTokenText())
						.skipAfterWithNesting(ETokenType.SEMICOLON, OPENING_BRACES, CLOSING_BRACES)
					.endNode();
	}

	/**
	 * Fields in struct and union bodies; leading pub and mut tokens and a "(crate)" visibility are
	 * passed over before the name. The type is skipped up to ",", ")" or "}" with angle brackets
	 * nested too, so "map: HashMap<String, Vec<u8>>," ends at the outer comma, and a "![ ... ]"
	 * group is consumed as a unit. The trailing comma is optional for the last field.
	 */
	private void createStructRules() {
		inState(ERustParserStates.IN_STRUCT).repeated(ITokenMatcher.anyOfType(ETokenType.PUB, ETokenType.MUT)).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
					.markStart()
					.sequence(VALID_IDENTIFIERS)
					.createNode(EShallowEntityType.ATTRIBUTE, "attribute", INameResolver.firstMatchedTokenText())
						.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.COMMA, ETokenType.RPAREN, ETokenType.RBRACE),
								List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT),
								List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT),
								createRecognizer(start -> start.sequence(ETokenType.NOT, ETokenType.LBRACK)
								.skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)))
						.optional(ETokenType.COMMA)
					.endNode();
	}

	/**
	 * Builds the alternatives that statement skips use for constructs their plain bracket nesting
	 * would misjudge: turbofish lists, macro calls with paths, and "as" casts, falling back to the
	 * sub-expression recognizer. New recognizers are created on every call.
	 */
	private RecognizerBase<ERustParserStates> getStatementSubRecognizer() {
		// One "::identifier" step, repeated to read paths such as "std::io::stdout".
		RecognizerBase<ERustParserStates> pathSegment = createRecognizer(start -> start
				.sequence(ETokenType.SCOPE, ETokenType.IDENTIFIER));
		return createRecognizer(start -> {
			// Turbofish: in "iter.collect::<Vec<_>>()" the angle brackets are skipped to the
			// matching ">", since LT is not in the statement nesting lists.
			start.sequence(ETokenType.SCOPE, ETokenType.LT).skipAfterWithNesting(ETokenType.GT, ETokenType.LT, ETokenType.GT);
			// Macro calls on plain paths in each delimiter style, e.g. "vec![1, 2]" or
			// "log::info!(...)"; the delimited arguments are skipped as a whole.
			start.sequence(ETokenType.IDENTIFIER).repeatedSubRecognizer(pathSegment)
					.sequence(ETokenType.NOT, ETokenType.LPAREN).skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN);
			start.sequence(ETokenType.IDENTIFIER).repeatedSubRecognizer(pathSegment)
					.sequence(ETokenType.NOT, ETokenType.LBRACK).skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK);
			start.sequence(ETokenType.IDENTIFIER).repeatedSubRecognizer(pathSegment)
					.sequence(ETokenType.NOT, ETokenType.LBRACE).skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE);
			// The same macro calls rooted at crate, self or super, e.g. "crate::util::trace!(x)".
			start.sequence(ITokenMatcher.anyOfType(ETokenType.CRATE, ETokenType.SELF, ETokenType.SUPER), ETokenType.SCOPE, ETokenType.IDENTIFIER)
					.repeatedSubRecognizer(pathSegment)
					.sequence(ETokenType.NOT, ETokenType.LPAREN).skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN);
			start.sequence(ITokenMatcher.anyOfType(ETokenType.CRATE, ETokenType.SELF, ETokenType.SUPER), ETokenType.SCOPE, ETokenType.IDENTIFIER)
					.repeatedSubRecognizer(pathSegment)
					.sequence(ETokenType.NOT, ETokenType.LBRACK).skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK);
			start.sequence(ITokenMatcher.anyOfType(ETokenType.CRATE, ETokenType.SELF, ETokenType.SUPER), ETokenType.SCOPE, ETokenType.IDENTIFIER)
					.repeatedSubRecognizer(pathSegment)
					.sequence(ETokenType.NOT, ETokenType.LBRACE).skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE);
			// A cast target type is skipped to the next terminator with angle brackets nested, so
			// the comma in "x as Result<A, B>" does not end the statement.
			start.sequence(ETokenType.AS).skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE, ETokenType.RPAREN, ETokenType.RBRACK),
					List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT), List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT));
			start.subRecognizer(getSubExpressionRecognizer());
		});
	}

	/**
	 * Every rule here applies in all states except macro 2.0 definitions, which are limited to
	 * IN_MODULE. A use declaration takes its keyword as subtype and ends after the semicolon;
	 * extern crate takes the first two tokens as subtype and the crate name at index 2 as name.
	 * Labels such as "'outer:" become their own META node, so the loop that follows is matched
	 * separately.
	 */
	private void createMetaRules() {
		// use <path> ;
		inAnyState().optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN).markStart().sequence(ETokenType.USE)
				.createNode(EShallowEntityType.META, INameResolver.firstMatchedTokenText()).skipAfter(ETokenType.SEMICOLON).endNode();
		// extern crate <identifier> ;
		inAnyState().sequence(ETokenType.EXTERN, ETokenType.CRATE).sequence(VALID_IDENTIFIERS)
				.createNode(EShallowEntityType.META, INameResolver.ofIndices(0, 1), INameResolver.ofIndex(2))
				.skipAfter(ETokenType.SEMICOLON).endNode();
		// inner or outer attributes: # ! ? [ <path> ( <token>^* )? ]
		inAnyState().sequence(ETokenType.HASH).optional(ETokenType.NOT)
			.sequence(ETokenType.LBRACK).createNode(EShallowEntityType.META, "attribute directive").skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK).endNode();
		// type aliases
		inAnyState().sequence(ETokenType.TYPE).sequence(VALID_IDENTIFIERS)
				.createNode(EShallowEntityType.META, "type alias", INameResolver.secondMatchedTokenText())
				.skipAfter(ETokenType.SEMICOLON).endNode();
		// label
		inAnyState().sequence(ETokenType.LIFETIME, ETokenType.COLON)
				.createNode(EShallowEntityType.META, "label", INameResolver.firstMatchedTokenText())
				.endNode();
		// macro_rules! <path> <tokens>*?
		inAnyState().sequence(ETokenType.MACRO_RULES).sequence(VALID_IDENTIFIERS).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.META, "macro", INameResolver.secondMatchedTokenText())
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE).endNode();
		// macro_rules with parenthesis or bracket delimiters must be followed by ";", unlike the
		// brace form above, so these two rules require it.
		inAnyState().sequence(ETokenType.MACRO_RULES).sequence(VALID_IDENTIFIERS).sequence(ETokenType.LPAREN)
				.createNode(EShallowEntityType.META, "macro", INameResolver.secondMatchedTokenText())
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.SEMICOLON).endNode();
		inAnyState().sequence(ETokenType.MACRO_RULES).sequence(VALID_IDENTIFIERS).sequence(ETokenType.LBRACK)
				.createNode(EShallowEntityType.META, "macro", INameResolver.secondMatchedTokenText())
				.skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)
				.sequence(ETokenType.SEMICOLON).endNode();
		// macro <path> <braces>
		inState(ERustParserStates.IN_MODULE).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.markStart().sequence(ETokenType.MACRO).sequence(VALID_IDENTIFIERS)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, "macro", INameResolver.ofIndex(1))
				.skipNested(ETokenType.LBRACE, ETokenType.RBRACE).endNode();
	}

	/**
	 * Macro calls are META entities where items are expected and STATEMENT entities inside
	 * function bodies.
	 */
	private void createMacroInvocationRules() {
		createMacroInvocationRule(ERustParserStates.IN_MODULE, EShallowEntityType.META);
		createMacroInvocationRule(ERustParserStates.IN_TRAIT, EShallowEntityType.META);
		createMacroInvocationRule(ERustParserStates.IN_METHOD, EShallowEntityType.STATEMENT);
	}

	/**
	 * Registers six rules: a plain or crate/self/super-rooted path, each with (), [] or {}
	 * delimiters. The name at index -3 counts back from the opening delimiter over "!" to the last
	 * path segment, so "std::println!(...)" is named "println". Paren and bracket forms also take
	 * method chains, "?", an assignment and a semicolon after the arguments; brace forms take only
	 * "?" and the semicolon.
	 */
	private void createMacroInvocationRule(ERustParserStates state, EShallowEntityType entityType) {
		// Each repetition reads one ".call(...)" segment; the skip stops before the next ".", so
		// "format!(..).trim().len()" takes two repetitions.
		RecognizerBase<ERustParserStates> dotContinuation = createRecognizer(start -> start.sequence(ETokenType.DOT)
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE, ETokenType.DOT),
						OPENING_BRACES, CLOSING_BRACES, getStatementSubRecognizer()));
		// Covers a macro call followed by "=", as in "m!(x) = 5;"; the value is skipped up to ";"
		// with all bracket kinds nested.
		RecognizerBase<ERustParserStates> assignmentContinuation = createRecognizer(start -> start.sequence(ETokenType.EQ)
				.skipBeforeWithNesting(ETokenType.SEMICOLON, OPENING_BRACES, CLOSING_BRACES, getStatementSubRecognizer()));
		RecognizerBase<ERustParserStates> pathSegment = createRecognizer(start -> start
				.sequence(ETokenType.SCOPE, ETokenType.IDENTIFIER));
		// <identifier> (::<identifier>)* ! ( <tokens>* )
		inState(state).sequence(ETokenType.IDENTIFIER)
				.repeatedSubRecognizer(pathSegment)
				.sequence(ETokenType.NOT, ETokenType.LPAREN)
				.createNode(entityType, "macro invocation", INameResolver.ofIndex(-3))
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.repeatedSubRecognizer(dotContinuation)
				.optional(ETokenType.QUESTION)
				.optionalSubRecognizer(assignmentContinuation)
				.optional(ETokenType.SEMICOLON).endNode();
		// <identifier> (::<identifier>)* ! [ <tokens>* ]
		inState(state).sequence(ETokenType.IDENTIFIER)
				.repeatedSubRecognizer(pathSegment)
				.sequence(ETokenType.NOT, ETokenType.LBRACK)
				.createNode(entityType, "macro invocation", INameResolver.ofIndex(-3))
				.skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)
				.repeatedSubRecognizer(dotContinuation)
				.optional(ETokenType.QUESTION)
				.optionalSubRecognizer(assignmentContinuation)
				.optional(ETokenType.SEMICOLON).endNode();
		// <identifier> (::<identifier>)* ! { <tokens>* }
		inState(state).sequence(ETokenType.IDENTIFIER)
				.repeatedSubRecognizer(pathSegment)
				.sequence(ETokenType.NOT, ETokenType.LBRACE)
				.createNode(entityType, "macro invocation", INameResolver.ofIndex(-3))
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE)
				.optional(ETokenType.QUESTION)
				.optional(ETokenType.SEMICOLON).endNode();
		// (crate|self|super)::<identifier> (::<identifier>)* ! ( <tokens>* )
		inState(state).sequence(ITokenMatcher.anyOfType(ETokenType.CRATE, ETokenType.SELF, ETokenType.SUPER), ETokenType.SCOPE, ETokenType.IDENTIFIER)
				.repeatedSubRecognizer(pathSegment)
				.sequence(ETokenType.NOT, ETokenType.LPAREN)
				.createNode(entityType, "macro invocation", INameResolver.ofIndex(-3))
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.repeatedSubRecognizer(dotContinuation)
				.optional(ETokenType.QUESTION)
				.optionalSubRecognizer(assignmentContinuation)
				.optional(ETokenType.SEMICOLON).endNode();
		// (crate|self|super)::<identifier> (::<identifier>)* ! [ <tokens>* ]
		inState(state).sequence(ITokenMatcher.anyOfType(ETokenType.CRATE, ETokenType.SELF, ETokenType.SUPER), ETokenType.SCOPE, ETokenType.IDENTIFIER)
				.repeatedSubRecognizer(pathSegment)
				.sequence(ETokenType.NOT, ETokenType.LBRACK)
				.createNode(entityType, "macro invocation", INameResolver.ofIndex(-3))
				.skipAfterWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)
				.repeatedSubRecognizer(dotContinuation)
				.optional(ETokenType.QUESTION)
				.optionalSubRecognizer(assignmentContinuation)
				.optional(ETokenType.SEMICOLON).endNode();
		// (crate|self|super)::<identifier> (::<identifier>)* ! { <tokens>* }
		inState(state).sequence(ITokenMatcher.anyOfType(ETokenType.CRATE, ETokenType.SELF, ETokenType.SUPER), ETokenType.SCOPE, ETokenType.IDENTIFIER)
				.repeatedSubRecognizer(pathSegment)
				.sequence(ETokenType.NOT, ETokenType.LBRACE)
				.createNode(entityType, "macro invocation", INameResolver.ofIndex(-3))
				.skipAfterWithNesting(ETokenType.RBRACE, ETokenType.LBRACE, ETokenType.RBRACE)
				.optional(ETokenType.QUESTION)
				.optional(ETokenType.SEMICOLON).endNode();
	}

	/**
	 * Statement rules for function bodies; block forms are also accepted in IN_EXPRESSION.
	 */
	private void createStatementRules() {
		// blocks
		createBlockRule("anonymous block", ETokenType.LBRACE);
		// Unsafe, const and try blocks need "{" directly after the keyword.
		createBlockRule("unsafe block", ETokenType.UNSAFE, ETokenType.LBRACE);
		createAsyncBlockRule();
		createBlockRule("const block", ETokenType.CONST, ETokenType.LBRACE);
		createBlockRule("try block", ETokenType.TRY, ETokenType.LBRACE);
		createDoYeetRule();

		createIfRules();
		createLoopRules();
		createMatchRules();

		createVariableRules(ERustParserStates.IN_METHOD, ETokenType.LET, EShallowEntityType.STATEMENT, "let binding");
		createVariableRules(ERustParserStates.IN_METHOD, ETokenType.CONST, EShallowEntityType.STATEMENT, "constant");
		createVariableRules(ERustParserStates.IN_METHOD, ETokenType.STATIC, EShallowEntityType.STATEMENT, "global variable");
		// Handles tokens left after a block-like node has ended at its "}". In "if c { a } else {
		// b }.to_string();" the if chain ends at the closing brace, and ".to_string();" becomes a
		// node named ".".
		createPostfixContinuationRule();
		createSimpleStatementRules();
	}

	private void createPostfixContinuationRule() {
		inState(ERustParserStates.IN_METHOD)
				.sequence(ITokenMatcher.anyOfType(ETokenType.DOT, ETokenType.QUESTION, ETokenType.AS))
				.createNode(EShallowEntityType.STATEMENT, "postfix continuation", INameResolver.firstMatchedTokenText())
					.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE,
							ETokenType.RPAREN, ETokenType.RBRACK), OPENING_BRACES, CLOSING_BRACES,
							getStatementSubRecognizer())
					.optional(ETokenType.SEMICOLON)
				.endNode();
	}

	/**
	 * Each sequence ends in "{"; the body is parsed in IN_METHOD and the node closes at the
	 * matching "}". The rule is active in IN_METHOD and IN_EXPRESSION but not in IN_LAMBDA.
	 */
	private void createBlockRule(String subType, ITokenMatcher... sequence) {
		inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION).sequence(sequence)
				.createNode(EShallowEntityType.STATEMENT, subType)
				.parseUntil(ERustParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
	}

	/** Async blocks may appear in assignments ("let x = async move {...}") */
	private void createAsyncBlockRule() {
		// In IN_METHOD an async block may be followed by ".await" and a semicolon, e.g. "async {
		// work().await }.await;".
		inState(ERustParserStates.IN_METHOD).sequence(ETokenType.ASYNC, ETokenType.LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "async block")
				.parseUntil(ERustParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE)
					.optional(ETokenType.DOT, ETokenType.AWAIT)
					.optional(ETokenType.SEMICOLON)
				.endNode();
		inState(ERustParserStates.IN_METHOD).sequence(ETokenType.ASYNC, ETokenType.MOVE, ETokenType.LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "async block")
				.parseUntil(ERustParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE)
					.optional(ETokenType.DOT, ETokenType.AWAIT)
					.optional(ETokenType.SEMICOLON)
				.endNode();
		// The IN_EXPRESSION variants omit the semicolon, leaving it to the surrounding construct.
		inState(ERustParserStates.IN_EXPRESSION).sequence(ETokenType.ASYNC, ETokenType.LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "async block")
				.parseUntil(ERustParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE)
					.optional(ETokenType.DOT, ETokenType.AWAIT)
				.endNode();
		inState(ERustParserStates.IN_EXPRESSION).sequence(ETokenType.ASYNC, ETokenType.MOVE, ETokenType.LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "async block")
				.parseUntil(ERustParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE)
					.optional(ETokenType.DOT, ETokenType.AWAIT)
				.endNode();
	}

	/** 'do yeet' expressions, where 'yeet' is a soft keyword scanned as an identifier. */
	private void createDoYeetRule() {
		// yeet is matched as an IDENTIFIER whose text is "yeet", not as a keyword token type.
		ITokenMatcher yeetKeyword = ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("yeet"));
		RecognizerBase<ERustParserStates> doYeetRule = inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.DO, yeetKeyword)
				.createNode(EShallowEntityType.STATEMENT, "do yeet");
		// The first branch parses the yeeted value once in IN_METHOD, as in "do yeet Err(e);"; the
		// second covers a bare "do yeet;" without a value.
		doYeetRule.parseOnce(ERustParserStates.IN_METHOD).optional(ETokenType.SEMICOLON).endNode();
		doYeetRule.optional(ETokenType.SEMICOLON).endNode();
	}

	/**
	 * "if" and "else if" may be continued by a following else, while a plain "else" always ends
	 * the chain.
	 */
	private void createIfRules() {
		createIfRule(true, ETokenType.IF);
		createIfRule(true, ETokenType.ELSE, ETokenType.IF);
		createIfRule(false, ETokenType.ELSE);
	}

	/**
	 * The subtype spans all matched keyword tokens: ofRange(0, 0) gives "if" and ofRange(0, 1)
	 * gives "else if". The header is skipped to the first "{" outside parentheses and brackets, so
	 * "if v[0] == (a, b).0 {" finds the body brace. The rule is also active in IN_LAMBDA, so a
	 * brace-less closure body can be an if expression.
	 */
	private void createIfRule(boolean continued, ITokenMatcher... ifSequence) {
		RecognizerBase<ERustParserStates> ifRule = inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION, ERustParserStates.IN_LAMBDA)
				.sequence(ifSequence)
				.createNode(EShallowEntityType.STATEMENT, INameResolver.ofRange(0, ifSequence.length - 1))
					.skipAfterWithNesting(ETokenType.LBRACE, OPENING_PARENS_AND_BRACKETS, CLOSING_PARENS_AND_BRACKETS, getSubExpressionRecognizer())
					.parseUntil(ERustParserStates.IN_METHOD).sequence(ETokenType.RBRACE);
		// Only if and else-if nodes hand ELSE to endWithPossibleContinuation, so an else can
		// attach after them but not after a plain else.
		if (continued) {
			endWithPossibleContinuation(ifRule, ETokenType.ELSE);
		} else {
			ifRule.endNode();
		}
	}

	/**
	 * loop, for and while share one rule: a header such as "for (i, x) in v.iter().enumerate()" is
	 * skipped to the body "{", and the subtype is the keyword. The closure rules that start with
	 * for need async, move, use or a closure bar after the binder, and are registered before this
	 * rule in the constructor.
	 */
	private void createLoopRules() {
		inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_LAMBDA, ERustParserStates.IN_EXPRESSION)
				.sequence(ITokenMatcher.anyOfType(ETokenType.LOOP, ETokenType.FOR, ETokenType.WHILE))
				.skipAfterWithNesting(ETokenType.LBRACE, OPENING_PARENS_AND_BRACKETS, CLOSING_PARENS_AND_BRACKETS, getSubExpressionRecognizer())
					.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText())
						.parseUntil(ERustParserStates.IN_METHOD)
						.sequence(ETokenType.RBRACE).endNode();
	}

	/**
	 * A match expression skips its scrutinee to the first "{" outside parentheses and brackets and
	 * parses the arms in IN_MATCH.
	 */
	private void createMatchRules() {
		inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION, ERustParserStates.IN_LAMBDA)
				.sequence(ETokenType.MATCH)
				.skipAfterWithNesting(ETokenType.LBRACE, OPENING_PARENS_AND_BRACKETS, CLOSING_PARENS_AND_BRACKETS, getSubExpressionRecognizer())
				.createNode(EShallowEntityType.STATEMENT, INameResolver.firstMatchedTokenText())
					.parseUntil(ERustParserStates.IN_MATCH).sequence(ETokenType.RBRACE).endNode();

		// An arm starts with a pattern token and its pattern is skipped to "=>" with all bracket
		// kinds nested, so a struct pattern "Point { x, .. } =>" does not stop at its braces. The
		// two branches then handle a braced arm body and a single-expression arm.
		RecognizerBase<ERustParserStates> clauseRule = inState(ERustParserStates.IN_MATCH)
				.sequence(MATCH_CLAUSE_START_TYPES)
					.skipAfterWithNesting(ETokenType.DOUBLE_ARROW, OPENING_BRACES, CLOSING_BRACES)
					.createNode(EShallowEntityType.META, "match clause");

		// For "Some(x) => { ... }," the block is parsed in IN_METHOD and the trailing comma is
		// optional.
		clauseRule.sequence(ETokenType.LBRACE)
			.parseUntil(ERustParserStates.IN_METHOD).sequence(ETokenType.RBRACE).optional(ETokenType.COMMA)
		.endNode();
		// For "None => 0," one statement is parsed in IN_METHOD, any tokens it leaves are skipped
		// up to "," or the match's "}", and the comma is optional for the last arm. The
		// simple-statement rule stops before ",", which lets the arm end there.
		clauseRule.parseOnce(ERustParserStates.IN_METHOD).skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.COMMA, ETokenType.RBRACE), OPENING_BRACES, CLOSING_BRACES)
				.optional(ETokenType.COMMA)
		.endNode();
	}

	/**
	 * Let, const and static share a prefix: optional visibility, the keyword, then any number of
	 * mut or ref tokens. markStart comes after these, so the first matched token of the named
	 * branch is the binding name: "let mut count = 0;" is named "count".
	 */
	private void createVariableRules(ERustParserStates state, ITokenMatcher keywords, EShallowEntityType type, String subType) {
		RecognizerBase<ERustParserStates> rule = inState(state).optional(ETokenType.PUB).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(keywords)
				.repeated(ITokenMatcher.anyOfType(ETokenType.MUT, ETokenType.REF));
		finishVariableRule(rule.markStart().sequence(VALID_IDENTIFIERS), type, subType, INameResolver.firstMatchedTokenText());
		// Destructuring patterns such as "let (a, b) = pair;" have no leading identifier and
		// produce unnamed nodes.
		finishVariableRule(rule, type, subType, INameResolver.noName());
	}

	/**
	 * Skips to the semicolon with all bracket kinds nested and the sub-expression recognizer, so
	 * the inner semicolons of "let x = { f(); 1 };" do not end the binding.
	 */
	private static void finishVariableRule(RecognizerBase<ERustParserStates> rule, EShallowEntityType type, String subType, INameResolver name) {
		rule.createNode(type, subType, name)
			.skipAfterWithNesting(ETokenType.SEMICOLON, OPENING_BRACES, CLOSING_BRACES, getSubExpressionRecognizer()).endNode();
	}

	/**
	 * The specific statement forms are registered before the generic simple-statement rule, which
	 * accepts almost any expression start.
	 */
	private void createSimpleStatementRules() {
		createParenthesizedStatementRule(ERustParserStates.IN_METHOD, "simple statement", true, ETokenType.LPAREN, ETokenType.RPAREN);
		createParenthesizedStatementRule(ERustParserStates.IN_METHOD, "simple statement", true, ETokenType.LBRACK, ETokenType.RBRACK);
		createQualifiedPathStatementRule();
		createBareGenericGuardRule();
		createSimpleStatementRule(ERustParserStates.IN_METHOD, "simple statement", true);
		// A lone ";", as after "match x { ... };" where the match node has already ended at its
		// brace.
		inState(ERustParserStates.IN_METHOD).sequence(ETokenType.SEMICOLON).createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
	}

	/** Parenthesized expressions at statement start: "(a() + b) as u8", "[a as u8][0]",
	 * "(0..h)", including iterator chains in both parentheses and brackets.
	 * The leading parentheses or square bracket group is matched syntactically, then the following
	 * recognizers consume method calls, field access and casts on it. */
	private void createParenthesizedStatementRule(ERustParserStates state, String subType, boolean consumeSemicolon,
			ETokenType open, ETokenType close) {
		// Each repetition takes one ".call(...)" segment, stopping before the next "." or a
		// terminator.
		RecognizerBase<ERustParserStates> chainContinuation = createRecognizer(start -> {
			start.sequence(ETokenType.DOT).skipBeforeWithNesting(
							ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE,
									ETokenType.DOT, ETokenType.RPAREN, ETokenType.RBRACK),
							OPENING_BRACES, CLOSING_BRACES, getStatementSubRecognizer());
			if (open == ETokenType.LPAREN) {
				// calls on parenthesized expressions, e.g. "(f)(x)"
				start.sequence(ETokenType.LPAREN).skipAfterWithNesting(ETokenType.RPAREN,
						List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN));
			}
		});
		// A cast after the group or chain, as in "(a() + b) as u8"; the target type is skipped to
		// the next terminator.
		RecognizerBase<ERustParserStates> asCastContinuation = createRecognizer(start -> start.sequence(ETokenType.AS)
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE,
								ETokenType.RPAREN, ETokenType.RBRACK),
						OPENING_BRACES, CLOSING_BRACES, getStatementSubRecognizer()));
		// The node is named by the opening token, "(" or "[". The group is skipped to its matching
		// closer counting only the same bracket kind, then method chains and a cast are taken, and
		// anything else, such as "* c" in "(a + b) * c;", is skipped up to ";", "," or a closing
		// bracket.
		RecognizerBase<ERustParserStates> statementRule = inState(state).sequence(open)
				.createNode(EShallowEntityType.STATEMENT, subType, INameResolver.firstMatchedTokenText())
					.skipAfterWithNesting(close, List.of(open), List.of(close))
					.repeatedSubRecognizer(chainContinuation)
					.optionalSubRecognizer(asCastContinuation)
					.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE,
							ETokenType.RPAREN, ETokenType.RBRACK), OPENING_BRACES, CLOSING_BRACES, getStatementSubRecognizer());
		// Only statement-level uses consume the semicolon; in IN_LAMBDA the terminator belongs to
		// the construct around the closure.
		if (consumeSemicolon) {
			statementRule = statementRule.optional(ETokenType.SEMICOLON);
		}
		statementRule.endNode();
	}

	/**
	 * The generic fallback starts at any token in STATEMENT_START_TOKENS and skips up to ";", ","
	 * or a closing bracket with all bracket kinds nested. Stopping before ")", "]" and "}" leaves
	 * the enclosing block's brace for its own rule, and stopping at "," lets a match arm end
	 * there. Angle brackets are not nested here, which is why turbofish and generic paths need
	 * their own handling.
	 */
	private void createSimpleStatementRule(ERustParserStates state, String subType, boolean consumeSemicolon) {
		RecognizerBase<ERustParserStates> statementRule = inState(state).sequence(STATEMENT_START_TOKENS)
				.createNode(EShallowEntityType.STATEMENT, subType, INameResolver.firstMatchedTokenText())
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE,
						ETokenType.RPAREN, ETokenType.RBRACK), OPENING_BRACES, CLOSING_BRACES,
						getStatementSubRecognizer());
		if (consumeSemicolon) {
			statementRule = statementRule.optional(ETokenType.SEMICOLON);
		}
		statementRule.endNode();
	}

	/** A path followed by a generic argument list without turbofish at statement start,
	 * e.g. "a::b<T, U>". */
	private void createBareGenericGuardRule() {
		// Needed because the simple-statement rule does not nest angle brackets and would stop at
		// the comma inside the list. "a::b<T, U>::new()" matches the path, "<", "T" and ",", skips
		// to the matching ">", then takes "::new()" up to the terminator. At least one "::" is
		// required before the list.
		inState(ERustParserStates.IN_METHOD)
				.sequence(VALID_IDENTIFIERS, ETokenType.SCOPE, VALID_IDENTIFIERS)
				.repeated(ETokenType.SCOPE, VALID_IDENTIFIERS)
				.sequence(ETokenType.LT, VALID_IDENTIFIERS, ETokenType.COMMA)
				.createNode(EShallowEntityType.STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
					.skipAfterWithNesting(ETokenType.GT, ETokenType.LT, ETokenType.GT)
					.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE,
										ETokenType.RPAREN, ETokenType.RBRACK),
							OPENING_BRACES, CLOSING_BRACES, getStatementSubRecognizer())
					.optional(ETokenType.SEMICOLON)
				.endNode();
	}

	/** <T as Trait>::ASSOCIATED_VALUE at statement start */
	private void createQualifiedPathStatementRule() {
		// The "<...>" part is skipped as a nested unit before the required "::", so "<T as
		// Trait<A, B>>::VALUE" is not cut at its comma; without the "::" this rule does not match.
		inState(ERustParserStates.IN_METHOD).sequence(ETokenType.LT)
				.createNode(EShallowEntityType.STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
					.skipAfterWithNesting(ETokenType.GT, ETokenType.LT, ETokenType.GT)
					.sequence(ETokenType.SCOPE)
					.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE,
										ETokenType.RPAREN, ETokenType.RBRACK),
							OPENING_BRACES, CLOSING_BRACES, getStatementSubRecognizer())
					.optional(ETokenType.SEMICOLON)
				.endNode();
	}

	/**
	 * Registers twenty closure rules: five prefixes (async move, async, move, use, or none), each
	 * with or without a "for<...>" binder, each in a "|params|" and a "||" form. Parameter lists
	 * are skipped to the closing "|" with all bracket kinds nested, so "|x: [u8; 2]|" ends at the
	 * right bar.
	 */
	private void createLambdaRules() {
		// (async move)? '|' <tokens>* '|' ('{' | '->' <tokens>* '{') <expressions>* '}'

		// async, move and use closures
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.ASYNC, ETokenType.MOVE).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		// "||" is scanned as a single OROR token, so every zero-parameter form needs its own rule.
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.ASYNC, ETokenType.MOVE).sequence(ETokenType.OROR));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.ASYNC).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.ASYNC).sequence(ETokenType.OROR));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.MOVE).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.MOVE).sequence(ETokenType.OROR));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.USE).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.USE).sequence(ETokenType.OROR));

		// closures with higher-ranked lifetimes: for<'a>
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.ASYNC, ETokenType.MOVE).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.ASYNC, ETokenType.MOVE).sequence(ETokenType.OROR));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.ASYNC).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.ASYNC).sequence(ETokenType.OROR));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.MOVE).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.MOVE).sequence(ETokenType.OROR));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.USE).sequence(ETokenType.OR)
				.skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.USE).sequence(ETokenType.OROR));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.OR).skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.FOR).skipNested(ETokenType.LT, ETokenType.GT)
				.sequence(ETokenType.OROR));

		// parse parameters until the next | (simple closure)
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.OR).skipAfterWithNesting(ETokenType.OR, OPENING_BRACES, CLOSING_BRACES));
		// closure without parameters: the token || is already consumed
		continueLambdaRule(inState(ERustParserStates.IN_METHOD, ERustParserStates.IN_EXPRESSION)
				.sequence(ETokenType.OROR));

		// Bare lambda bodies without braces: "|| 5 + 1" or "|| [...].iter()...".
		createParenthesizedStatementRule(ERustParserStates.IN_LAMBDA, "lambda expression", false, ETokenType.LPAREN, ETokenType.RPAREN);
		// Bare bodies reuse the statement-start rules with the subtype "lambda expression" and
		// leave any semicolon to the enclosing construct.
		createParenthesizedStatementRule(ERustParserStates.IN_LAMBDA, "lambda expression", false, ETokenType.LBRACK, ETokenType.RBRACK);
		createSimpleStatementRule(ERustParserStates.IN_LAMBDA, "lambda expression", false);
	}

	/**
	 * Creates an unnamed METHOD node "lambda" and branches on the body: "{", "-> Type {", or an
	 * unsafe, try, const or async block, each parsed in IN_METHOD up to "}". Otherwise one
	 * construct is parsed in IN_LAMBDA, e.g. "|x| x + 1".
	 */
	private static void continueLambdaRule(RecognizerBase<ERustParserStates> lambdaRule) {
		lambdaRule = lambdaRule.createNode(EShallowEntityType.METHOD, "lambda");
		finishLambdaRule(lambdaRule.sequence(ETokenType.LBRACE));
		finishLambdaRule(lambdaRule.sequence(ETokenType.ARROW).skipAfter(ETokenType.LBRACE));
		finishLambdaRule(lambdaRule.sequence(ETokenType.UNSAFE, ETokenType.LBRACE));
		finishLambdaRule(lambdaRule.sequence(ETokenType.TRY, ETokenType.LBRACE));
		finishLambdaRule(lambdaRule.sequence(ETokenType.CONST, ETokenType.LBRACE));
		finishLambdaRule(lambdaRule.sequence(ETokenType.ASYNC, ETokenType.LBRACE));
		// IN_LAMBDA has rules for if, loops and match plus the bare-body rules, but not the plain
		// block rules.
		lambdaRule.parseOnce(ERustParserStates.IN_LAMBDA).endNode();
	}

	/**
	 * Parses the closure body as statements and requires the closing brace.
	 */
	private static void finishLambdaRule(RecognizerBase<ERustParserStates> lambdaRule) {
		lambdaRule.parseUntil(ERustParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}

	/**
	 * Returns a new RustSubExpressionRecognizer on every call, so each rule that embeds one gets
	 * its own instance.
	 */
	private static RecognizerBase<ERustParserStates> getSubExpressionRecognizer() {
		return new RustSubExpressionRecognizer();
	}
}
