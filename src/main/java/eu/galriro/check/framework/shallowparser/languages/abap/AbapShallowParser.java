package eu.galriro.check.framework.shallowparser.languages.abap;

import java.util.List;
import java.util.Locale;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.INameResolver;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser.EAbapParserStates;

/**
 * Shallow parser for ABAP. ABAP statements end with a period; blocks are delimited by keyword pairs such as
 * {@code METHOD ... ENDMETHOD}. Simple statements get the lower-cased first keyword as subtype. Procedures are METHOD
 * "method" (named as written, e.g. {@code zif_calc~add}; the statements of an AMDP method's SQLScript end with a
 * semicolon), "form", "function" and "module"; event blocks are METHOD "event" named by their keywords (e.g.
 * {@code AT SELECTION-SCREEN}), each ending at the next event block or procedure. In a report, the executable
 * statements at the top level before the first event block are the implicit METHOD "event" START-OF-SELECTION; a
 * macro definition there is one statement.
 */
public class AbapShallowParser extends ShallowParserBase<EAbapParserStates> {

	/** Tokens that may be used as identifiers: ABAP allows most keywords as names. */
	public static final ITokenMatcher IDENTIFIER_LIKE = ITokenMatcher.anyOfClass(ETokenClass.IDENTIFIER,
			ETokenClass.KEYWORD);

	/** Keywords that end or split blocks and therefore never start a statement of their own. */
	private static final ITokenMatcher BLOCK_KEYWORDS = ITokenMatcher.anyOfType(ETokenType.ENDCLASS,
			ETokenType.ENDINTERFACE, ETokenType.ENDMETHOD, ETokenType.ENDFORM, ETokenType.ENDFUNCTION,
			ETokenType.ENDMODULE, ETokenType.ENDIF, ETokenType.ELSEIF, ETokenType.ELSE, ETokenType.ENDLOOP,
			ETokenType.ENDDO, ETokenType.ENDWHILE, ETokenType.ENDCASE, ETokenType.WHEN, ETokenType.ENDTRY,
			ETokenType.CATCH, ETokenType.CLEANUP, ETokenType.ENDSELECT, ETokenType.ENDAT, ETokenType.ENDON,
			ETokenType.ENDPROVIDE, ETokenType.ENDEXEC, ETokenType.ENDCATCH, ETokenType.METHOD, ETokenType.FORM,
			ETokenType.FUNCTION, ETokenType.MODULE, ETokenType.CLASS, ETokenType.INTERFACE,
			ETokenType.START_OF_SELECTION, ETokenType.END_OF_SELECTION, ETokenType.INITIALIZATION,
			ETokenType.TOP_OF_PAGE, ETokenType.LOAD_OF_PROGRAM);

	/** The keywords of declaration statements. */
	private static final ITokenMatcher DECLARATIONS = ITokenMatcher.anyOfType(ETokenType.DATA, ETokenType.CLASS_DATA,
			ETokenType.TYPES, ETokenType.CONSTANTS, ETokenType.STATICS, ETokenType.FIELD_SYMBOLS);

	/** The keywords that start event blocks of reports. */
	private static final ITokenMatcher EVENTS = ITokenMatcher.anyOfType(ETokenType.START_OF_SELECTION,
			ETokenType.END_OF_SELECTION, ETokenType.INITIALIZATION, ETokenType.TOP_OF_PAGE, ETokenType.LOAD_OF_PROGRAM,
			ETokenType.AT);

	/** The words after AT that make it an event block, not a group level of a loop. */
	private static final ITokenMatcher AT_EVENT_WORDS = ITokenMatcher
			.matchesRegex("(?i)SELECTION-SCREEN|LINE-SELECTION|USER-COMMAND|PF\\d+");

	/** The keywords of statements that declare or include and so start no implicit event block. */
	private static final ITokenMatcher DECLARATIVE_KEYWORDS = DECLARATIONS.or(ITokenMatcher.matchesRegex(
			"(?i)REPORT|PROGRAM|(FUNCTION|CLASS|INTERFACE)-POOL|TYPE-POOLS?|INCLUDE|TABLES|NODES|PARAMETERS?|"
					+ "SELECT-OPTIONS|SELECTION-SCREEN|RANGES|FIELD-GROUPS|INFOTYPES|CONTROLS|DEFINE"));

	/** Resolves the lower-cased text of the first token of the match. */
	private static final INameResolver LOWER_CASE_KEYWORD = (state, tokens, offset, extract) -> tokens
			.get(state.getCurrentMatchStart()).getText().toLowerCase(Locale.ROOT);

	/**
	 * Resolves the first name of a statement: the first token after the keyword and an optional colon, a field symbol
	 * with its angle brackets.
	 */
	private static final INameResolver DECLARED_NAME = (state, tokens, offset, extract) -> {
		int index = state.getCurrentMatchStart() + 1;
		if (index < offset && (tokens.get(index).getType() == ETokenType.COLON
				|| tokens.get(index).getType() == ETokenType.LPAREN)) {
			index++;
		}
		if (index + 2 < offset && tokens.get(index).getType() == ETokenType.LT
				&& tokens.get(index + 2).getType() == ETokenType.GT) {
			return "<" + tokens.get(index + 1).getText() + ">";
		}
		return index < offset && tokens.get(index).getType() != ETokenType.DOT ? tokens.get(index).getText() : null;
	};

	/** The states of the parser. */
	public enum EAbapParserStates {

		/** Outside of classes and procedures. */
		TOP_LEVEL,

		/** In a class or interface definition or implementation. */
		IN_TYPE,

		/** In a procedure or block of statements. */
		IN_METHOD,

		/** After the statements of an IF block: ELSEIF and ELSE. */
		IN_IF,

		/** In a CASE block: WHEN. */
		IN_CASE,

		/** After the statements of a TRY block: CATCH and CLEANUP. */
		IN_TRY,

		/** In the SQLScript body of an AMDP method. */
		IN_SQLSCRIPT
	}

	/** Constructor. */
	public AbapShallowParser() {
		super(EAbapParserStates.class, EAbapParserStates.TOP_LEVEL);
		createTypeRules();
		createProcedureRules();
		createBlockRules();
		createStatementRules();
	}

	private RecognizerBase<EAbapParserStates> anywhere() {
		return inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD);
	}

	private void createTypeRules() {
		inState(EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_METHOD)
				.sequence(ITokenMatcher.anyOfType(ETokenType.CLASS, ETokenType.INTERFACE), IDENTIFIER_LIKE)
				.optional(ETokenType.DEFINITION).sequence(ITokenMatcher.anyOfType(ETokenType.DEFERRED,
						ETokenType.LOAD))
				.skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.META, "class publication", INameResolver.secondMatchedTokenText())
				.endNode();
		inState(EAbapParserStates.TOP_LEVEL).sequence(ETokenType.CLASS, IDENTIFIER_LIKE, ETokenType.DEFINITION)
				.skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.TYPE, "class definition", INameResolver.secondMatchedTokenText())
				.parseUntil(EAbapParserStates.IN_TYPE).sequence(ETokenType.ENDCLASS, ETokenType.DOT).endNode();
		inState(EAbapParserStates.TOP_LEVEL).sequence(ETokenType.CLASS, IDENTIFIER_LIKE, ETokenType.IMPLEMENTATION)
				.skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.TYPE, "class implementation", INameResolver.secondMatchedTokenText())
				.parseUntil(EAbapParserStates.IN_TYPE).sequence(ETokenType.ENDCLASS, ETokenType.DOT).endNode();
		inState(EAbapParserStates.TOP_LEVEL).sequence(ETokenType.INTERFACE, IDENTIFIER_LIKE).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.TYPE, "interface definition", INameResolver.secondMatchedTokenText())
				.parseUntil(EAbapParserStates.IN_TYPE).sequence(ETokenType.ENDINTERFACE, ETokenType.DOT).endNode();

		inState(EAbapParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.PUBLIC, ETokenType.PROTECTED,
				ETokenType.PRIVATE), ETokenType.SECTION, ETokenType.DOT)
				.createNode(EShallowEntityType.META, "section", LOWER_CASE_KEYWORD).endNode();
		inState(EAbapParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.METHODS,
				ETokenType.CLASS_METHODS, ETokenType.EVENTS, ETokenType.CLASS_EVENTS)).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.METHOD, "method declaration", DECLARED_NAME).endNode();
		inState(EAbapParserStates.IN_TYPE).sequence(ITokenMatcher.anyOfType(ETokenType.INTERFACES,
				ETokenType.ALIASES)).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.META, LOWER_CASE_KEYWORD, DECLARED_NAME).endNode();
	}

	private void createProcedureRules() {
		createProcedureRule(inState(EAbapParserStates.IN_TYPE).sequence(ETokenType.METHOD), "method",
				ETokenType.ENDMETHOD);
		createProcedureRule(inState(EAbapParserStates.TOP_LEVEL).sequence(ETokenType.FORM), "form", ETokenType.ENDFORM);
		createProcedureRule(inState(EAbapParserStates.TOP_LEVEL).sequence(ETokenType.FUNCTION), "function",
				ETokenType.ENDFUNCTION);
		createProcedureRule(inState(EAbapParserStates.TOP_LEVEL).sequence(ETokenType.MODULE), "module",
				ETokenType.ENDMODULE);
		inState(EAbapParserStates.TOP_LEVEL).sequence(EVENTS).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.METHOD, "event", INameResolver.ofRange(0, -2, " "))
				.parseUntil(EAbapParserStates.IN_METHOD).endNode();
		inState(EAbapParserStates.TOP_LEVEL).preCondition(new ReportRecognizer())
				.notPreCondition(createRecognizer(start -> start.sequence(DECLARATIVE_KEYWORDS,
						ETokenType.LPAREN.negated())))
				.sequenceBefore(BLOCK_KEYWORDS.negated())
				.createNode(EShallowEntityType.METHOD, "event", "START-OF-SELECTION")
				.parseUntil(EAbapParserStates.IN_METHOD).endNode();
	}

	private static void createProcedureRule(RecognizerBase<EAbapParserStates> start, String subtype,
			ETokenType end) {
		RecognizerBase<EAbapParserStates> head = start.markStart().sequence(IDENTIFIER_LIKE)
				.repeated(ETokenType.TILDE, IDENTIFIER_LIKE)
				.createNode(EShallowEntityType.METHOD, subtype, INameResolver.ofRange(0, -1));
		head.sequence("BY", "DATABASE").skipAfter(ETokenType.DOT).parseUntil(EAbapParserStates.IN_SQLSCRIPT)
				.sequence(end, ETokenType.DOT).endNode();
		head.skipAfter(ETokenType.DOT).parseUntil(EAbapParserStates.IN_METHOD).sequence(end, ETokenType.DOT)
				.endNode();
	}

	private void createBlockRules() {
		inState(EAbapParserStates.IN_METHOD, EAbapParserStates.TOP_LEVEL).sequence(ETokenType.IF)
				.skipAfter(ETokenType.DOT).createNode(EShallowEntityType.STATEMENT, "if", INameResolver.ofRange(1, -2, " "))
				.parseUntil(EAbapParserStates.IN_METHOD).parseUntil(EAbapParserStates.IN_IF)
				.sequence(ETokenType.ENDIF, ETokenType.DOT).endNode();
		inState(EAbapParserStates.IN_IF).sequence(ETokenType.ELSEIF).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, "elseif", INameResolver.ofRange(1, -2, " "))
				.parseUntil(EAbapParserStates.IN_METHOD).endNode();
		inState(EAbapParserStates.IN_IF).sequence(ETokenType.ELSE, ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, "else").parseUntil(EAbapParserStates.IN_METHOD).endNode();

		inState(EAbapParserStates.IN_METHOD, EAbapParserStates.TOP_LEVEL).sequence(ETokenType.CASE)
				.skipAfter(ETokenType.DOT).createNode(EShallowEntityType.STATEMENT, "case", INameResolver.ofRange(1, -2, " "))
				.parseUntil(EAbapParserStates.IN_CASE).sequence(ETokenType.ENDCASE, ETokenType.DOT).endNode();
		inState(EAbapParserStates.IN_CASE).sequence(ETokenType.WHEN).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, "when", INameResolver.ofRange(1, -2, " "))
				.parseUntil(EAbapParserStates.IN_METHOD).endNode();

		inState(EAbapParserStates.IN_METHOD, EAbapParserStates.TOP_LEVEL).sequence(ETokenType.TRY, ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, "try").parseUntil(EAbapParserStates.IN_METHOD)
				.parseUntil(EAbapParserStates.IN_TRY).sequence(ETokenType.ENDTRY, ETokenType.DOT).endNode();
		inState(EAbapParserStates.IN_TRY).sequence(ITokenMatcher.anyOfType(ETokenType.CATCH, ETokenType.CLEANUP))
				.skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, LOWER_CASE_KEYWORD, INameResolver.ofRange(1, -2, " "))
				.parseUntil(EAbapParserStates.IN_METHOD).endNode();

		createLoopRule(anywhere().sequence(ETokenType.LOOP), ETokenType.ENDLOOP);
		createLoopRule(anywhere().sequence(ETokenType.DO), ETokenType.ENDDO);
		createLoopRule(anywhere().sequence(ETokenType.WHILE), ETokenType.ENDWHILE);
		createLoopRule(anywhere().sequence(ETokenType.AT, AT_EVENT_WORDS.negated()), ETokenType.ENDAT);
		createLoopRule(anywhere().sequence(ETokenType.PROVIDE), ETokenType.ENDPROVIDE);
		createLoopRule(anywhere().sequence(ETokenType.CATCH, ETokenType.SYSTEM_EXCEPTIONS), ETokenType.ENDCATCH);
		createLoopRule(anywhere().sequence(ETokenType.SELECT).preCondition(new SelectLoopRecognizer()),
				ETokenType.ENDSELECT);
	}

	private static void createLoopRule(RecognizerBase<EAbapParserStates> start, ETokenType end) {
		start.skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, LOWER_CASE_KEYWORD, INameResolver.ofRange(1, -2, " "))
				.parseUntil(EAbapParserStates.IN_METHOD).sequence(end, ETokenType.DOT).endNode();
	}

	private void createStatementRules() {
		anywhere().sequence(ETokenType.DEFINE)
				.skipAfter(ITokenMatcher.matchesRegex("(?i)END-OF-DEFINITION"), ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, LOWER_CASE_KEYWORD, INameResolver.firstMatchedTokenText())
				.endNode();
		inState(EAbapParserStates.IN_SQLSCRIPT).sequence(ETokenType.ENDMETHOD.negated())
				.skipBefore(ITokenMatcher.anyOfType(ETokenType.SEMICOLON, ETokenType.ENDMETHOD))
				.optional(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.STATEMENT, LOWER_CASE_KEYWORD, INameResolver.firstMatchedTokenText())
				.endNode();
		inState(EAbapParserStates.IN_METHOD, EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_TYPE)
				.sequence(DECLARATIONS).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.ATTRIBUTE, LOWER_CASE_KEYWORD, DECLARED_NAME).endNode();
		inState(EAbapParserStates.IN_METHOD, EAbapParserStates.TOP_LEVEL, EAbapParserStates.IN_TYPE)
				.notPreCondition(createRecognizer(start -> start.sequence(ETokenType.AT, AT_EVENT_WORDS)))
				.sequence(BLOCK_KEYWORDS.negated()).skipAfter(ETokenType.DOT)
				.createNode(EShallowEntityType.STATEMENT, LOWER_CASE_KEYWORD, INameResolver.firstMatchedTokenText())
				.endNode();
	}

	/** Matches (without consuming) in a report: a file that starts with the REPORT statement. */
	private static class ReportRecognizer extends RecognizerBase<EAbapParserStates> {

		@Override
		protected int matchesLocally(ParserState<EAbapParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			return tokens.getFirst().getType() == ETokenType.REPORT ? startOffset : NO_MATCH;
		}
	}

	/**
	 * Matches (without consuming) at a SELECT that opens a loop: one that neither selects a single row nor reads
	 * into or appends to a table.
	 */
	private static class SelectLoopRecognizer extends RecognizerBase<EAbapParserStates> {

		@Override
		protected int matchesLocally(ParserState<EAbapParserStates> parserState, List<IToken> tokens,
				int startOffset) {
			for (int i = startOffset; i < tokens.size() && tokens.get(i).getType() != ETokenType.DOT; i++) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.SINGLE || type == ETokenType.TABLE || type == ETokenType.COUNT) {
					return NO_MATCH;
				}
			}
			return startOffset;
		}
	}
}
