package eu.galriro.check.framework.shallowparser.languages.plsql;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

/**
 * Shallow parser for PL/SQL, whose words the scanner gives as identifiers (matched here case-insensitively).
 * Package bodies are TYPE "package body", package specifications TYPE "interface" (their members are public, as those
 * of an interface), both named without schema. Procedures and functions (in packages, in other procedures or
 * stand-alone with {@code CREATE [OR REPLACE]}) are METHOD "procedure"/"function"; a declaration without body ends at
 * its semicolon. The declarations before {@code BEGIN} are ATTRIBUTE "declaration", the statements of a body
 * STATEMENT: "if", "loop" and "case" hold the statements of all their branches, {@code [DECLARE] BEGIN ... END} is a
 * "block", exception handlers are "exception handler" and all others "simple statement". Other top-level statements
 * (SQL, SQL*Plus commands) are "statement".
 */
public class PlsqlShallowParser extends ShallowParserBase<PlsqlShallowParser.EPlsqlParserStates> {

	/** The parser states. */
	public enum EPlsqlParserStates {

		/** In a script file. */
		TOP_LEVEL,

		/** In a package or in the declarations before the body of a procedure, function or block. */
		IN_DECLARATIONS,

		/** In the statements of a body. */
		IN_BLOCK,

		/** After {@code EXCEPTION} in a body, where the handlers follow. */
		IN_HANDLERS
	}

	/** Words that end or split a block and therefore never start a statement of their own. */
	private static final ITokenMatcher BLOCK_KEYWORDS = keyword("end|elsif|else|when|exception");

	/** Constructor. */
	public PlsqlShallowParser() {
		super(EPlsqlParserStates.class, EPlsqlParserStates.TOP_LEVEL);
		inState(EPlsqlParserStates.TOP_LEVEL).sequence(ETokenType.DIV);
		inState(EPlsqlParserStates.IN_BLOCK).sequence(ETokenType.LSHIFT, ETokenType.IDENTIFIER, ETokenType.RSHIFT);

		createPackageRule("package body", keyword("package"), keyword("body"));
		createPackageRule("interface", keyword("package"));
		for (String subtype : new String[] { "procedure", "function" }) {
			RecognizerBase<EPlsqlParserStates> header = qualifiedName(
					createPrefix(EPlsqlParserStates.TOP_LEVEL, EPlsqlParserStates.IN_DECLARATIONS)
							.sequence(keyword(subtype)))
					.createNode(EShallowEntityType.METHOD, subtype, INameResolver.previousTokenText())
					.skipBeforeWithNesting(keyword("is|as").or(ETokenType.SEMICOLON), ETokenType.LPAREN,
							ETokenType.RPAREN);
			header.sequence(ETokenType.SEMICOLON).endNode();
			body(header.sequence(keyword("is|as")).parseUntil(EPlsqlParserStates.IN_DECLARATIONS)
					.sequence(keyword("begin")));
		}
		inState(EPlsqlParserStates.IN_DECLARATIONS).sequence(keyword("begin|end").negated())
				.createNode(EShallowEntityType.ATTRIBUTE, "declaration", INameResolver.firstMatchedTokenText())
				.skipAfterWithNesting(ETokenType.SEMICOLON, ETokenType.LPAREN, ETokenType.RPAREN).endNode();

		createStatementRules();
		inState(EPlsqlParserStates.TOP_LEVEL).sequence(ETokenType.SEMICOLON.negated())
				.createNode(EShallowEntityType.STATEMENT, "statement", INameResolver.firstMatchedTokenText())
				.skipBefore(keyword("create|declare|begin").or(ETokenType.SEMICOLON, ETokenType.DIV))
				.optional(ETokenType.SEMICOLON).endNode();
	}

	/**
	 * Creates the rule of a package (body) starting with the words: its declarations, an optional initialization
	 * and the end.
	 */
	private void createPackageRule(String subtype, ITokenMatcher... words) {
		body(qualifiedName(createPrefix(EPlsqlParserStates.TOP_LEVEL).sequence((Object[]) words))
				.createNode(EShallowEntityType.TYPE, subtype, INameResolver.previousTokenText())
				.skipAfter(keyword("is|as")).parseUntil(EPlsqlParserStates.IN_DECLARATIONS)
				.optional(keyword("begin")));
	}

	/** Creates the rules of the statements in bodies and of anonymous blocks, also at top level. */
	private void createStatementRules() {
		RecognizerBase<EPlsqlParserStates> block = inState(EPlsqlParserStates.TOP_LEVEL, EPlsqlParserStates.IN_BLOCK);
		body(block.sequence(keyword("declare")).createNode(EShallowEntityType.STATEMENT, "block")
				.parseUntil(EPlsqlParserStates.IN_DECLARATIONS).sequence(keyword("begin")));
		body(block.sequence(keyword("begin")).createNode(EShallowEntityType.STATEMENT, "block"));

		RecognizerBase<EPlsqlParserStates> ifBranches = new RecognizerBase<>();
		ifBranches.sequence(keyword("elsif")).skipAfter(keyword("then")).parseUntil(EPlsqlParserStates.IN_BLOCK);
		ifBranches.sequence(keyword("else")).parseUntil(EPlsqlParserStates.IN_BLOCK);
		blockEnd(inState(EPlsqlParserStates.IN_BLOCK).sequence(keyword("if"))
				.createNode(EShallowEntityType.STATEMENT, "if").skipAfter(keyword("then"))
				.parseUntil(EPlsqlParserStates.IN_BLOCK).repeatedSubRecognizer(ifBranches), "if");

		RecognizerBase<EPlsqlParserStates> loop = inState(EPlsqlParserStates.IN_BLOCK);
		blockEnd(loop.sequence(keyword("for|while")).createNode(EShallowEntityType.STATEMENT, "loop")
				.skipAfterWithNesting(keyword("loop"), ETokenType.LPAREN, ETokenType.RPAREN)
				.parseUntil(EPlsqlParserStates.IN_BLOCK), "loop");
		blockEnd(loop.sequence(keyword("loop")).createNode(EShallowEntityType.STATEMENT, "loop")
				.parseUntil(EPlsqlParserStates.IN_BLOCK), "loop");

		RecognizerBase<EPlsqlParserStates> caseBranches = new RecognizerBase<>();
		caseBranches.sequence(keyword("when")).skipAfter(keyword("then")).parseUntil(EPlsqlParserStates.IN_BLOCK);
		caseBranches.sequence(keyword("else")).parseUntil(EPlsqlParserStates.IN_BLOCK);
		blockEnd(inState(EPlsqlParserStates.IN_BLOCK).sequence(keyword("case"))
				.createNode(EShallowEntityType.STATEMENT, "case").skipBefore(keyword("when"))
				.repeatedSubRecognizer(caseBranches), "case");

		inState(EPlsqlParserStates.IN_HANDLERS).sequence(keyword("when"))
				.createNode(EShallowEntityType.STATEMENT, "exception handler", INameResolver.secondMatchedTokenText())
				.skipAfter(keyword("then")).parseUntil(EPlsqlParserStates.IN_BLOCK).endNode();
		inState(EPlsqlParserStates.IN_BLOCK).sequence(BLOCK_KEYWORDS.negated())
				.createNode(EShallowEntityType.STATEMENT, "simple statement", INameResolver.firstMatchedTokenText())
				.skipAfterWithNesting(ETokenType.SEMICOLON, ETokenType.LPAREN, ETokenType.RPAREN).endNode();
	}

	/**
	 * Completes a body after its {@code BEGIN}: the statements, the exception handlers and {@code END} with optional
	 * name up to the semicolon.
	 */
	private static void body(RecognizerBase<EPlsqlParserStates> begin) {
		begin.parseUntil(EPlsqlParserStates.IN_BLOCK).optional(keyword("exception"))
				.parseUntil(EPlsqlParserStates.IN_HANDLERS).sequence(keyword("end"))
				.skipAfter(ETokenType.SEMICOLON).endNode();
	}

	/** Completes a block statement with {@code END} and its keyword, an optional label and the semicolon. */
	private static void blockEnd(RecognizerBase<EPlsqlParserStates> statements, String word) {
		statements.sequence(keyword("end"), keyword(word)).skipAfter(ETokenType.SEMICOLON).endNode();
	}

	/** Starts a rule in the states with an optional {@code CREATE [OR REPLACE] [[NON]EDITIONABLE]}. */
	private RecognizerBase<EPlsqlParserStates> createPrefix(EPlsqlParserStates... states) {
		return inState(states).optional(keyword("create")).optional(keyword("or"), keyword("replace"))
				.optional(keyword("editionable|noneditionable"));
	}

	/** Matches a name that may be qualified by its schema; the node's name is its last part. */
	private static RecognizerBase<EPlsqlParserStates> qualifiedName(RecognizerBase<EPlsqlParserStates> recognizer) {
		return recognizer.sequence(ETokenType.IDENTIFIER).repeated(ETokenType.DOT, ETokenType.IDENTIFIER);
	}

	/** Returns a matcher for the words (alternatives separated by '|'), ignoring case. */
	private static ITokenMatcher keyword(String words) {
		return ITokenMatcher.matchesRegex("(?i)" + words);
	}
}
