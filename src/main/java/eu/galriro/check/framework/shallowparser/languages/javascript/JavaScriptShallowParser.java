package eu.galriro.check.framework.shallowparser.languages.javascript;

import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

/**
 * Shallow parser for JavaScript (and TypeScript). Code is parsed as statements everywhere (there is no separate top
 * level), with the block statements of the C-style base. Function declarations are METHOD "named function", classes
 * (also abstract and unnamed ones) TYPE "class" with METHOD "method" (or "constructor", "initializer" for a static
 * block) and ATTRIBUTE "attribute" members (named as written, e.g. {@code #id} or {@code [Symbol.iterator]}, after
 * their decorators and modifiers), {@code var}/{@code let}/{@code const} declarations STATEMENT "local variable",
 * imports META "import" ({@code <names>:#from#:<module>}), "star import", "default export import" and re-exports META
 * "re-export" (the module). Function expressions and arrow functions with a body are METHOD "assigned function"
 * (named after the variable or property they are assigned to, also a method of an object literal) or "anonymous
 * function", as children of the statement they occur in. Return types of functions and methods are skipped.
 * Statements end at a semicolon or, where no semicolon is written, at a line break that cannot continue the statement.
 * TypeScript's interfaces, type aliases and enums are TYPE "interface", "type" and "enum" (without members), its
 * namespaces and modules MODULE "namespace" or "module" (named as written) with their statements as children.
 * A named function, method or constructor begins with its overload signatures, a class with its decorators.
 */
public class JavaScriptShallowParser extends CStyleShallowParserBase {

	/** Tokens that start a line continuing the statement of the previous line. */
	private static final ITokenMatcher CONTINUATION_TOKENS = ITokenMatcher.anyOfClass(ETokenClass.OPERATOR)
			.or(ITokenMatcher.anyOfType(ETokenType.DOT, ETokenType.COMMA, ETokenType.COLON, ETokenType.DOUBLE_ARROW))
			.and(ITokenMatcher.anyOfType(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.NOT).negated());

	/** Operators after which a line break ends the statement. */
	private static final ITokenMatcher NON_CONTINUATION_OPERATORS = ITokenMatcher.anyOfType(ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS);

	/**
	 * Resolves the subtype of a function expression: "assigned function" if it is assigned to a variable or
	 * property, otherwise "anonymous function".
	 */
	private static final INameResolver FUNCTION_EXPRESSION_SUBTYPE = (state, tokens, offset,
			extract) -> assignedName(tokens, state.getCurrentMatchStart()) == null ? "anonymous function"
					: "assigned function";

	/** Resolves the name of an import of named members: the names and the module, e.g. {@code {a,b}:#from#:'m'}. */
	private static final INameResolver IMPORT_NAME = (state, tokens, offset, extract) -> INameResolver
			.ofRange(1, -3).resolveName(state, tokens, offset, extract) + ":#from#:" + tokens.get(offset - 1).getText();

	/** Tokens that end the return type of a function before its body. */
	private static final ITokenMatcher RETURN_TYPE_END = ITokenMatcher.anyOfType(ETokenType.LBRACE,
			ETokenType.SEMICOLON, ETokenType.DOUBLE_ARROW, ETokenType.EQ, ETokenType.RPAREN, ETokenType.RBRACE);

	/** Tokens that may name a member of a class or object literal. */
	private static final ITokenMatcher MEMBER_NAME_TOKENS = ETokenType.IDENTIFIER
			.or(ITokenMatcher.anyOfClass(ETokenClass.KEYWORD));

	/** Resolves the name of a member: a (private) name or a computed name in brackets, as written. */
	private static final INameResolver MEMBER_NAME = (state, tokens, offset, extract) -> {
		int start = state.getCurrentMatchStart();
		int end = switch (tokens.get(start).getType()) {
		case LBRACK -> TokenStreamUtils.findMatchingClosingToken(tokens, start + 1, ETokenType.LBRACK,
				ETokenType.RBRACK);
		case HASH -> start + 1;
		default -> start;
		};
		return INameResolver.ofRange(0, end - start).resolveName(state, tokens, offset, extract);
	};

	/** Resolves the name of a function expression: the variable or property it is assigned to. */
	private static final INameResolver FUNCTION_EXPRESSION_NAME = (state, tokens, offset,
			extract) -> assignedName(tokens, state.getCurrentMatchStart());

	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		return parse(EGenericParserStates.IN_METHOD, tokens);
	}

	@Override
	public ITokenMatcher getStatementStartTokens() {
		return ETokenType.RBRACE.negated();
	}

	@Override
	public ITokenMatcher getTypeKeywordsMatcher() {
		return NOTHING;
	}

	@Override
	protected void createMetaRules() {
		RecognizerBase<EGenericParserStates> anImport = inState(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.IMPORT);
		anImport.optional(ETokenType.MULT, "as", ETokenType.IDENTIFIER, "from").sequence(ETokenType.STRING_LITERAL)
				.createNode(EShallowEntityType.META, "star import", -1).optional(ETokenType.SEMICOLON).endNode();
		anImport.optional(ETokenType.TYPE).sequence(ETokenType.IDENTIFIER, "from", ETokenType.STRING_LITERAL)
				.createNode(EShallowEntityType.META, "default export import", -1).optional(ETokenType.SEMICOLON)
				.endNode();
		anImport.optional(ETokenType.TYPE).optional(ETokenType.IDENTIFIER, ETokenType.COMMA)
				.sequenceBefore(ETokenType.LBRACE).skipNested(ETokenType.LBRACE, ETokenType.RBRACE)
				.sequence("from", ETokenType.STRING_LITERAL).createNode(EShallowEntityType.META, "import", IMPORT_NAME)
				.optional(ETokenType.SEMICOLON).endNode();
		RecognizerBase<EGenericParserStates> export = inState(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.EXPORT).optional(ETokenType.TYPE);
		for (RecognizerBase<EGenericParserStates> names : List.of(
				export.sequenceBefore(ETokenType.LBRACE).skipNested(ETokenType.LBRACE, ETokenType.RBRACE),
				export.sequence(ETokenType.MULT).optional("as", ETokenType.IDENTIFIER))) {
			names.sequence("from", ETokenType.STRING_LITERAL).createNode(EShallowEntityType.META, "re-export", -1)
					.optional(ETokenType.SEMICOLON).endNode();
		}
	}

	@Override
	protected void createTypeRules() {
		inState(EGenericParserStates.IN_METHOD).repeatedSubRecognizer(decorator())
				.optional(ETokenType.EXPORT).optional(ETokenType.DEFAULT)
				.optional(ETokenType.ABSTRACT).sequence(ETokenType.CLASS).markStart().optional(ETokenType.IDENTIFIER)
				.skipBeforeWithNesting(ETokenType.LBRACE, ETokenType.LT, ETokenType.GT)
				.createNode(EShallowEntityType.TYPE, "class",
						(INameResolver) (state, tokens, offset, extract) -> tokens.get(state.getCurrentMatchStart())
								.getType() == ETokenType.IDENTIFIER ? tokens.get(state.getCurrentMatchStart()).getText()
										: null)
				.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE)
				.endNode();
		inState(EGenericParserStates.IN_METHOD).optional(ETokenType.EXPORT).optional(ITokenMatcher.hasText("declare"))
				.markStart().sequence(ITokenMatcher.hasText(List.of("namespace", "module")),
						ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL))
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.MODULE, 0, INameResolver.ofRange(1, -2))
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		completeStatement(inState(EGenericParserStates.IN_METHOD).optional(ETokenType.EXPORT)
				.optional(ITokenMatcher.hasText("declare")).markStart().sequence(ITokenMatcher.hasText(List.of(
						"interface", "type", "enum")), ETokenType.IDENTIFIER).createNode(EShallowEntityType.TYPE, 0, 1));
	}

	@Override
	protected void createClassElementsRules() {
		RecognizerBase<EGenericParserStates> modifiers = createRecognizer(start -> start.sequence(ITokenMatcher
				.anyOfType(ETokenType.STATIC, ETokenType.ASYNC, ETokenType.PUBLIC, ETokenType.PRIVATE,
						ETokenType.PROTECTED, ETokenType.READONLY, ETokenType.ABSTRACT, ETokenType.DECLARE)
				.or(ITokenMatcher.hasText(List.of("get", "set", "override")).and(ETokenType.IDENTIFIER)))
				.sequenceBefore(MEMBER_NAME_TOKENS.or(ITokenMatcher.anyOfType(ETokenType.HASH, ETokenType.LBRACK,
						ETokenType.MULT, ETokenType.LBRACE))));
		RecognizerBase<EGenericParserStates> member = inState(EGenericParserStates.IN_TYPE)
				.repeatedSubRecognizer(decorator()).repeatedSubRecognizer(modifiers).optional(ETokenType.MULT)
				.markStart();
		// the overload signatures before a method's implementation, each with the method's name
		RecognizerBase<EGenericParserStates> overloads = createRecognizer(start -> signature(start
				.optional(ETokenType.QUESTION).skipNested(ETokenType.LT, ETokenType.GT)
				.sequenceBefore(ETokenType.LPAREN)).sequence(ETokenType.SEMICOLON)
				.repeatedSubRecognizer(decorator()).repeatedSubRecognizer(modifiers).optional(ETokenType.MULT)
				.subRecognizer(new SameNameRecognizer()));
		member.sequence(ETokenType.IDENTIFIER.and(ITokenMatcher.hasText("constructor")))
				.repeatedSubRecognizer(overloads).sequence(ETokenType.LPAREN)
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, "constructor", 0)
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		for (RecognizerBase<EGenericParserStates> name : List.of(
				member.optional(ETokenType.HASH).sequence(MEMBER_NAME_TOKENS),
				member.sequenceBefore(ETokenType.LBRACK).skipNested(ETokenType.LBRACK, ETokenType.RBRACK))) {
			signature(name.repeatedSubRecognizer(overloads).optional(ETokenType.QUESTION)
					.skipNested(ETokenType.LT, ETokenType.GT).sequenceBefore(ETokenType.LPAREN))
					.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, "method", MEMBER_NAME)
					.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
			completeStatement(name.createNode(EShallowEntityType.ATTRIBUTE, "attribute", MEMBER_NAME));
		}
		member.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, "initializer")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		inState(EGenericParserStates.IN_TYPE).sequence(ETokenType.SEMICOLON);
	}

	@Override
	protected void createSimpleStatementRule() {
		signature(inState(EGenericParserStates.IN_METHOD).optional(ETokenType.EXPORT).optional(ETokenType.DEFAULT)
				.optional(ETokenType.ASYNC).sequence(ETokenType.FUNCTION).optional(ETokenType.MULT).markStart()
				.sequence(ETokenType.IDENTIFIER).repeatedSubRecognizer(createRecognizer(overload -> signature(overload)
						.sequence(ETokenType.SEMICOLON).optional(ETokenType.EXPORT).optional(ETokenType.DEFAULT)
						.optional(ETokenType.ASYNC).sequence(ETokenType.FUNCTION, ETokenType.IDENTIFIER))))
				.sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "named function", 0).parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
		completeStatement(inState(EGenericParserStates.IN_METHOD).optional(ETokenType.EXPORT)
				.sequence(ITokenMatcher.anyOfType(ETokenType.VAR, ETokenType.LET, ETokenType.CONST)).markStart()
				.sequenceBefore(ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.STATEMENT, "local variable", 0));
		completeStatement(inState(EGenericParserStates.IN_METHOD).sequenceBefore(getStatementStartTokens())
				.createNode(EShallowEntityType.STATEMENT, "simple statement", INameResolver.firstMatchedTokenText()));
	}

	@Override
	protected void createSubExpressionRules() {
		RecognizerBase<EGenericParserStates> function = inState(EGenericParserStates.IN_EXPRESSION)
				.optional(ETokenType.ASYNC);
		RecognizerBase<EGenericParserStates> functionParameters = function.sequence(ETokenType.FUNCTION)
				.optional(ETokenType.MULT).optional(ETokenType.IDENTIFIER).skipNested(ETokenType.LT, ETokenType.GT)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN);
		for (RecognizerBase<EGenericParserStates> head : List.of(returnType(functionParameters), functionParameters)) {
			head.sequence(ETokenType.LBRACE)
					.createNode(EShallowEntityType.METHOD, FUNCTION_EXPRESSION_SUBTYPE, FUNCTION_EXPRESSION_NAME)
					.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		}
		RecognizerBase<EGenericParserStates> typeParameters = function.skipNested(ETokenType.LT, ETokenType.GT);
		for (RecognizerBase<EGenericParserStates> parameters : List.of(
				returnType(typeParameters.sequenceBefore(ETokenType.LPAREN).skipNested(ETokenType.LPAREN,
						ETokenType.RPAREN)),
				typeParameters.skipNested(ETokenType.LPAREN, ETokenType.RPAREN),
				function.sequence(ETokenType.IDENTIFIER))) {
			parameters.sequence(ETokenType.DOUBLE_ARROW, ETokenType.LBRACE)
					.createNode(EShallowEntityType.METHOD, FUNCTION_EXPRESSION_SUBTYPE, FUNCTION_EXPRESSION_NAME)
					.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		}
		RecognizerBase<EGenericParserStates> objectMethodParameters = inState(EGenericParserStates.IN_EXPRESSION)
				.preCondition(new ObjectMemberPositionRecognizer()).optional(ETokenType.ASYNC).optional(ETokenType.MULT)
				.markStart().sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN)
				.skipAfterWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN);
		for (RecognizerBase<EGenericParserStates> head : List.of(returnType(objectMethodParameters),
				objectMethodParameters)) {
			head.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, "assigned function", 0)
					.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		}
	}

	/** Returns a recognizer of a decorator of a class or member, e.g. {@code @Component({ ... })}. */
	private RecognizerBase<EGenericParserStates> decorator() {
		return createRecognizer(start -> start.sequence(ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER)
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER).skipNested(ETokenType.LT, ETokenType.GT)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN));
	}

	/**
	 * Appends the type parameters, parameters and return type (an object type in braces or one whose type arguments
	 * may hold braces) of a function or method to its name, up to its body or the semicolon ending an overload
	 * signature.
	 */
	private RecognizerBase<EGenericParserStates> signature(RecognizerBase<EGenericParserStates> name) {
		return name.skipNested(ETokenType.LT, ETokenType.GT).skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.optionalSubRecognizer(createRecognizer(type -> type.sequence(ETokenType.COLON)
						.skipNested(ETokenType.LBRACE, ETokenType.RBRACE)))
				.skipBeforeWithNesting(ITokenMatcher.anyOfType(ETokenType.LBRACE, ETokenType.SEMICOLON), ETokenType.LT,
						ETokenType.GT);
	}

	/**
	 * Appends a return type to the parameters of a function: an object type in braces or the tokens up to the body
	 * or arrow.
	 */
	private static RecognizerBase<EGenericParserStates> returnType(RecognizerBase<EGenericParserStates> parameters) {
		return parameters.sequence(ETokenType.COLON).skipNested(ETokenType.LBRACE, ETokenType.RBRACE)
				.skipBefore(RETURN_TYPE_END);
	}

	/** Returns the name of the variable or property that the expression starting at the index is assigned to. */
	private static String assignedName(List<IToken> tokens, int start) {
		if (start >= 2 && (tokens.get(start - 1).getType() == ETokenType.EQ
				|| tokens.get(start - 1).getType() == ETokenType.COLON)
				&& tokens.get(start - 2).getType().isIdentifier()) {
			return tokens.get(start - 2).getText();
		}
		return null;
	}

	/**
	 * Matches (without consuming) after a comma or the opening brace of an object literal (not of a class body, whose
	 * brace follows a name, a parenthesis or the keyword).
	 */
	private static class ObjectMemberPositionRecognizer extends RecognizerBase<EGenericParserStates> {

		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			ETokenType previous = startOffset > 1 ? tokens.get(startOffset - 1).getType() : null;
			boolean classBody = previous == ETokenType.LBRACE && ITokenMatcher.anyOfType(ETokenType.IDENTIFIER,
					ETokenType.RPAREN, ETokenType.CLASS).matches(tokens.get(startOffset - 2));
			return previous == ETokenType.COMMA || previous == ETokenType.LBRACE && !classBody ? startOffset : NO_MATCH;
		}
	}

	/** Matches the name of the member being parsed (where an overload signature repeats it). */
	private static class SameNameRecognizer extends RecognizerBase<EGenericParserStates> {

		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			return startOffset < tokens.size() && tokens.get(startOffset).getText()
					.equals(tokens.get(parserState.getCurrentMatchStart()).getText()) ? startOffset + 1 : NO_MATCH;
		}
	}

	/** Completes the rule of a statement-like node, which ends at the end of the statement. */
	private void completeStatement(RecognizerBase<EGenericParserStates> node) {
		node.subRecognizer(new StatementEndRecognizer(getSubExpressionRecognizer())).endNode();
	}

	/**
	 * Skips to the end of a statement: its semicolon outside of any nesting (consumed), a closing brace that ends the
	 * enclosing block or a line break after which the statement cannot continue (both not consumed). Function
	 * expressions on the way are parsed as sub-expressions.
	 */
	private static class StatementEndRecognizer extends RecognizerBase<EGenericParserStates> {

		private final RecognizerBase<EGenericParserStates> subExpressionRecognizer;

		private StatementEndRecognizer(RecognizerBase<EGenericParserStates> subExpressionRecognizer) {
			this.subExpressionRecognizer = subExpressionRecognizer;
		}

		@Override
		protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			int depth = 0;
			int offset = startOffset;
			while (offset < tokens.size()) {
				IToken token = tokens.get(offset);
				if (depth == 0 && offset > startOffset && TokenStreamUtils.startsNewStatement(token,
						tokens.get(offset - 1), CONTINUATION_TOKENS, NON_CONTINUATION_OPERATORS, ETokenType.RBRACE)) {
					return offset;
				}
				ParserState.Snapshot snapshot = parserState.save();
				int next = subExpressionRecognizer.matches(parserState, tokens, offset);
				if (next > offset) {
					offset = next;
					continue;
				}
				parserState.restore(snapshot);
				ETokenType type = token.getType();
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
