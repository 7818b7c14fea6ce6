/*
 * Registers the token-pattern rules of a shallow parser for ESQL. The constructor sets the initial
 * state to STATEMENTS and calls createTopLevelRules, which calls each rule group in a fixed order.
 * Each rule starts with inState, matches leading tokens and opens a META, METHOD, MODULE or
 * STATEMENT node. It then skips or parses nested statements up to an end marker and closes the
 * node. The CTE state is entered only from the common table expression rule, and its only rule is
 * a select that stops before the closing parenthesis. The static token matchers are shared by
 * several rules.
 */
package eu.galriro.check.framework.shallowparser.languages.esql;

import static eu.galriro.check.framework.matcher.ITokenMatcher.anyOfType;
import static eu.galriro.check.framework.scanner.ETokenType.*;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.concat;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.firstMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.matchStartTokenTypeName;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofIndex;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.ofString;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.previousTokenText;
import static eu.galriro.check.framework.shallowparser.framework.INameResolver.secondMatchedTokenText;
import static eu.galriro.check.framework.shallowparser.languages.esql.EsqlShallowParser.EEsqlParserStates.CTE;
import static eu.galriro.check.framework.shallowparser.languages.esql.EsqlShallowParser.EEsqlParserStates.STATEMENTS;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.EnumSet;

/**
 * ESQL Shallow parser
 */
public class EsqlShallowParser extends ShallowParserBase<EsqlShallowParser.EEsqlParserStates> {

	/**
	 * STATEMENTS is the initial state for ordinary code; CTE is reached only through
	 * parseOnce(CTE) inside a common table expression.
	 */
	public enum EEsqlParserStates {
		STATEMENTS, CTE
	}

	/**
	 * Optional node-kind keyword that may stand between CREATE [OR REPLACE] and MODULE in the
	 * module rule.
	 */
	private static final ITokenMatcher ESQL_NODE_TYPES = anyOfType(COMPUTE, DATABASE, DATABASEEVENT, FILTER);
	/**
	 * Start keywords for the catch-all rule in createOtherStartRules, which names the node after
	 * the matched token type and skips to the next semicolon.
	 */
	private static final ITokenMatcher GENERAL_RULE_START_TOKENS = anyOfType(
			ATTACH, CALL, CONTINUE, DELETE, DETACH, EVAL,
			EXEC, EXECUTE, KILL, LEAVE, LOG, MERGE, MOVE, PRINT, PROPAGATE, RESIGNAL, SAVE, SEND, SET, SETUSER, SHUTDOWN,
			THROW,
			WAITFOR);
	/**
	 * Token types accepted wherever a name is expected, including many keywords, so keyword-named
	 * schemas, modules, tables, labels and CTEs still match; it is also folded into
	 * INSERT_TOKENS_TO_SKIP.
	 */
	private static final ITokenMatcher ESQL_IDENTIFIER = anyOfType(
			IDENTIFIER, AND, ANY, AS, ATOMIC, ATTACH, BEGIN, BIT, BLOB, BOOLEAN, BROKER, BY, CALL, CHAR, CHARACTER,
			COMPUTE,
			CONDITION, CONSTANT, CONTINUE, COUNT, CREATE, DATA, DATABASEEVENT, DATE, DAY, DAY_OF_WEEK, DAY_OF_YEAR,
			DECIMAL, DECLARE, DEFAULT, DELETE, DETACH, DO, DYNAMIC, ELSE, ELSEIF, ENCODING, END, ENVIRONMENT, ESCAPE,
			EVAL, EVENT, EXCEPTION, EXISTS, EXIT, EXTERNAL, FIELD, FILTER, FINALIZATION, FLOAT, FOR, FORMAT, FOUND,
			FULL, FUNCTION, GROUP, HANDLER, HAVING, HOUR, IDENTITY, IF, IN, INFINITY, INOUT, INSERT, INT, INTEGER,
			INTERVAL, INTO, IS, ITERATE, LABEL, LANGUAGE, LAST, LEAVE, LIKE, LIST, LOG, LOOP, MAX, MESSAGE, MIN,
			MINUTE,
			MODIFIES, MODULE, MONTH, MONTHS, MOVE, NAMESPACE, NAN, NONE, NUMBER, OF, OPTIONS, OR, ORDER, OUT, PARSE,
			PASSTHRU, PATH, PROCEDURE, PROPAGATE, READS, REFERENCE, REPEAT, RESIGNAL, RESULT, RETURN, RETURNS, ROW,
			SCHEMA, SECOND, SELECT, SET, SHARED, SHORT, SOME, SQL, SQLCODE, SQLEXCEPTION, SQLSTATE, SQLWARNING, SUM,
			TABLE, TERMINAL, THE, THEN, THROW, TIME, TIMESTAMP, TO, TRACE, TYPE, UNKNOWN, UNTIL, UPDATE, USER, VALUES,
			WHERE, WHILE, YEAR,
			ALL, ALTER, BETWEEN, CHECK, CURRENT, DROP, FETCH, GRANT, INDEX, INTERSECT, ON, PUBLIC, REVOKE, UNION,
			UNIQUE, WITH);
	/**
	 * Tokens skipped between INSERT and the keyword that selects an insert variant; DEFAULT,
	 * VALUES and SELECT are removed from the identifier set, and EXEC and EXECUTE are removed too,
	 * so skipping stops there. For "INSERT INTO t (a, b) SELECT ..." the skip covers INTO, t, (,
	 * a, the comma, b and ), and stops at SELECT.
	 */
	private static final ITokenMatcher INSERT_TOKENS_TO_SKIP = anyOfType(INTO, OUTPUT, TOP, INTEGER_LITERAL, LPAREN,
			RPAREN, LBRACE, RBRACE, DOT, COMMA, WITH, TABLE, SCHEMA)
			.or(ESQL_IDENTIFIER).except(anyOfType(DEFAULT, VALUES, EXEC, EXECUTE, SELECT));

	/** Constructor */
	public EsqlShallowParser() {
		super(EEsqlParserStates.class, EEsqlParserStates.STATEMENTS);
		// Rules are registered in the constructor, so every new instance carries the full rule
		// set.
		createTopLevelRules();
	}

	/**
	 * The specific CREATE rules are registered before the catch-all CREATE rule, and the generic
	 * keyword rule comes last.
	 */
	private void createTopLevelRules() {
		createMetaRules();
		createDatabaseRules();
		createCreateRules();
		createVariableRules();
		createCommonTableExpressionRules();
		createReturnRules();
		createBlockRules();
		createOtherStartRules();
	}

	/**
	 * USE and PATH nodes just skip to a semicolon. The broker schema node is named by the schema
	 * identifier, and its optional PATH clause is skipped to a semicolon, nesting parentheses and
	 * CASE...END. Without a PATH clause, the node ends right after the identifier.
	 */
	private void createMetaRules() {
		// use
		inState(STATEMENTS)
				.sequence(USE)
				.createNode(META, USE.name().toLowerCase())
				.skipAfter(SEMICOLON)
				.endNode();

		// broker schema
		inState(STATEMENTS)
				.sequence(BROKER, SCHEMA, ESQL_IDENTIFIER)
				.createNode(META, "broker schema", previousTokenText())
				.optionalSubRecognizer(createRecognizer((start) -> start.skipAfter(PATH)
						.skipAfterWithNesting(SEMICOLON, asList(LPAREN, CASE), asList(RPAREN, END))
				)).endNode();

		// path
		inState(STATEMENTS)
				.sequence(PATH)
				.createNode(META, PATH.name().toLowerCase())
				.skipAfter(SEMICOLON)
				.endNode();
	}

	private void createDatabaseRules() {
		createSelectRule();

		createInsertRules();

		createUpdateRules();

		createGrantRule();

		createPassthruRules();

		createDeleteFromRule();
	}

	private void createSelectRule() {
		// The nesting lists pair by position: LPAREN with RPAREN, CASE with END, and each of
		// UNION, INTERSECT and EXCEPT with SELECT.
		inState(STATEMENTS)
				.sequence(SELECT)
				.createNode(STATEMENT, "select")
				.skipAfterWithNesting(SEMICOLON, asList(LPAREN, CASE, UNION, INTERSECT, EXCEPT),
						asList(RPAREN, END, SELECT, SELECT, SELECT))
				.endNode();

		// In the CTE state the select stops before the RPAREN and leaves it unconsumed, so the
		// inner CTE recognizer can match that closing parenthesis itself.
		inState(CTE)
				.sequence(SELECT)
				.createNode(STATEMENT, "select")
				.skipBeforeWithNesting(RPAREN, asList(LPAREN, CASE, UNION, INTERSECT, EXCEPT),
						asList(RPAREN, END, SELECT, SELECT, SELECT))
				.endNode();
	}

	private void createInsertRules() {
		// This shared prefix (INSERT plus skipped tokens) is extended three times, once for each
		// keyword that may follow the skipped tokens.
		RecognizerBase<EEsqlParserStates> fromInsertTo = inState(STATEMENTS)
				.sequence(INSERT).skipWhile(INSERT_TOKENS_TO_SKIP);

		// default values
		createInsertStatement(fromInsertTo.optional(DEFAULT).sequence(VALUES));

		// called stored procedure name
		createInsertStatement(fromInsertTo.sequence(anyOfType(EXEC, EXECUTE)));

		// insertion of another subselect's result
		createInsertStatement(fromInsertTo.sequence(SELECT));

		// optional WITH (...) clause
		RecognizerBase<EEsqlParserStates> withSubRecognizer = createRecognizer(start ->
				start.sequence(WITH, LPAREN)
						.skipAfterWithNesting(RPAREN, LPAREN, RPAREN));

		// bulk insert
		inState(STATEMENTS)
				.sequence(BULK, INSERT)
				.createNode(STATEMENT, "bulk insert")
				.skipAfter(FROM)
				.sequence(ESQL_IDENTIFIER.or(STRING_LITERAL))
				.optionalSubRecognizer(withSubRecognizer)
				.skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * Closes an insert alternative: a STATEMENT node named "insert" that runs through the next
	 * semicolon.
	 */
	private static void createInsertStatement(RecognizerBase<EEsqlParserStates> recognizerBase) {
		recognizerBase.createNode(STATEMENT, "insert")
				.skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * Both variants skip to SET with parenthesis and CASE...END nesting. The second also skips
	 * past a WHERE before reaching the semicolon.
	 */
	private void createUpdateRules() {
		createUpdateSetRecognizerBase()
				.skipAfter(SEMICOLON)
				.endNode();

		createUpdateSetRecognizerBase()
				.skipAfterWithNesting(WHERE, asList(LPAREN, CASE), asList(RPAREN, END))
				.skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * Builds a fresh UPDATE prefix on each call, so the two update variants do not extend the same
	 * recognizer.
	 */
	private RecognizerBase<EEsqlParserStates> createUpdateSetRecognizerBase() {
		return inState(STATEMENTS)
				.sequence(UPDATE)
				.createNode(STATEMENT, "update")
				.skipAfterWithNesting(SET, asList(LPAREN, CASE), asList(RPAREN, END));
	}

	/**
	 * The node is created only after ON is found, and it takes its name from
	 * secondMatchedTokenText.
	 */
	private void createGrantRule() {
		inState(STATEMENTS)
				.sequence(GRANT)
				.skipAfter(ON)
				.createNode(STATEMENT, "grant", secondMatchedTokenText())
				.skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * The string-literal form takes an optional TO and runs to a semicolon. The parenthesised
	 * forms skip to the matching RPAREN and then require a semicolon right after it.
	 */
	private void createPassthruRules() {
		// simple query
		inState(STATEMENTS)
				.sequence(PASSTHRU, STRING_LITERAL)
				.optional(TO)
				.createNode(STATEMENT, "passthru")
				.skipAfter(SEMICOLON)
				.endNode();

		// subselect query
		inState(STATEMENTS)
				.sequence(PASSTHRU, LPAREN)
				.createNode(STATEMENT, "passthru")
				.skipAfterWithNesting(RPAREN, asList(LPAREN, CASE), asList(RPAREN, END)).sequence(SEMICOLON)
				.endNode();

		// subselect query with dialect
		inState(STATEMENTS)
				.sequence(PASSTHRU, ESQL_IDENTIFIER, LPAREN)
				.createNode(STATEMENT, "passthru")
				.skipAfterWithNesting(RPAREN, asList(LPAREN, CASE), asList(RPAREN, END)).sequence(SEMICOLON)
				.endNode();
	}

	/**
	 * This rule requires FROM right after DELETE; a DELETE without FROM is handled by the generic
	 * rule, because DELETE is also in GENERAL_RULE_START_TOKENS.
	 */
	private void createDeleteFromRule() {
		inState(STATEMENTS)
				.sequence(DELETE, FROM)
				.createNode(STATEMENT, "delete")
				.skipAfter(SEMICOLON)
				.endNode();
	}

	private void createCreateRules() {
		createSchemaRule();
		createModuleRule();
		createFunctionOrProcedureRules();
		createDeclareHandlerRule();
		createTableRule();
		createGeneralCreateRules();
	}

	/**
	 * Returns a fresh CREATE prefix in STATEMENTS for each create rule.
	 */
	private RecognizerBase<EEsqlParserStates> startCreateRule() {
		return inState(STATEMENTS).sequence(CREATE);
	}

	/**
	 * The META node name joins the first matched token text with "schema"; no body or semicolon is
	 * consumed by this rule.
	 */
	private void createSchemaRule() {
		startCreateRule()
				.sequence(SCHEMA, ESQL_IDENTIFIER)
				.createNode(META, concat(firstMatchedTokenText(), ofString("schema")), previousTokenText())
				.endNode();
	}

	/**
	 * After the module name, nested statements are parsed in STATEMENTS until END MODULE and a
	 * semicolon are reached.
	 */
	private void createModuleRule() {
		startCreateRule()
				.optional(OR, REPLACE)
				.optional(ESQL_NODE_TYPES)
				.sequence(MODULE, ESQL_IDENTIFIER)
				.createNode(EShallowEntityType.MODULE, concat(firstMatchedTokenText(), ofString("module")),
						previousTokenText())
				.parseMultiple(STATEMENTS)
				.skipAfter(END, MODULE, SEMICOLON)
				.endNode();
	}

	private void createFunctionOrProcedureRules() {
		// with begin, end block and end name
		createFunctionBlockRules();

		// with simple return
		createFunctionWithInstantReturn();

		// routine without body
		createRoutineRules();
	}

	/**
	 * For both FUNCTION and PROCEDURE, the signature is skipped through BEGIN and the body is
	 * parsed as statements. The routine then ends with END, an optional name and a semicolon. All
	 * three routine forms use ofIndex(2) for the node name.
	 */
	private void createFunctionBlockRules() {
		for (ETokenType type : EnumSet.of(FUNCTION, PROCEDURE)) {
			startCreateRule()
					.sequence(type)
					.skipAfter(BEGIN)
					.createNode(METHOD, type.name().toLowerCase(), ofIndex(2))
					.parseMultiple(STATEMENTS)
					.sequence(END).optional(ESQL_IDENTIFIER)
					.sequence(SEMICOLON)
					.endNode();
		}
	}

	/**
	 * Skips past RETURNS and one more token, then requires RETURN next without consuming it.
	 * parseOnce then lets the return rules parse that single RETURN statement as the body.
	 */
	private void createFunctionWithInstantReturn() {
		for (ETokenType type : EnumSet.of(FUNCTION, PROCEDURE)) {
			startCreateRule()
					.sequence(type).skipAfter(RETURNS).skipForward(1).sequenceBefore(RETURN)
					.createNode(METHOD, type.name().toLowerCase(), ofIndex(2))
					.parseOnce(STATEMENTS)
					.endNode();
		}
	}

	/**
	 * A routine with a LANGUAGE clause has no parsed body here; everything through the semicolon
	 * is skipped.
	 */
	private void createRoutineRules() {
		startCreateRule()
				.sequence(anyOfType(FUNCTION, PROCEDURE))
				.skipAfter(LANGUAGE)
				.createNode(METHOD, "routine", ofIndex(2))
				.skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * Only CONTINUE or EXIT handlers with a BEGIN...END body match. This rule runs from
	 * createCreateRules, which is registered before createVariableRules and its plain DECLARE
	 * rule.
	 */
	private void createDeclareHandlerRule() {
		inState(STATEMENTS)
				.sequence(DECLARE, anyOfType(CONTINUE, EXIT), HANDLER, FOR)
				.skipAfter(BEGIN)
				.createNode(STATEMENT, "declare_handler")
				.parseMultiple(STATEMENTS)
				.sequence(END).sequence(SEMICOLON)
				.endNode();
	}

	/**
	 * The column list is skipped to its matching RPAREN; a semicolon after it is not consumed by
	 * this rule.
	 */
	private void createTableRule() {
		startCreateRule()
				.sequence(TABLE, ESQL_IDENTIFIER, LPAREN)
				.createNode(STATEMENT, concat(firstMatchedTokenText(), ofString("table")), ofIndex(-2))
				.skipAfterWithNesting(RPAREN, singletonList(LPAREN), singletonList(RPAREN))
				.endNode();
	}

	/**
	 * Names the node with the first matched token text, so every remaining CREATE statement ends
	 * at its semicolon.
	 */
	private void createGeneralCreateRules() {
		// create statements that don't match the rules above
		startCreateRule()
				.createNode(STATEMENT, firstMatchedTokenText())
				.skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * Any DECLARE not matched by the handler rule becomes a "declare" statement running to the
	 * semicolon.
	 */
	private void createVariableRules() {
		inState(STATEMENTS)
				.sequence(DECLARE)
				.createNode(STATEMENT, "declare")
				.skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * Matches WITH, then the first entry "name [(columns)] AS ( select )", where the select is
	 * parsed in the CTE state. Any further entries each start with a comma. Finally one STATEMENTS
	 * statement is parsed as the main query, for example "WITH a AS (SELECT ...), b (x) AS (SELECT
	 * ...) SELECT ...;".
	 */
	private void createCommonTableExpressionRules() {
		RecognizerBase<EEsqlParserStates> columnList =
				createRecognizer(cteRecognizer -> cteRecognizer
						.sequence(LPAREN).skipAfterWithNesting(RPAREN, LPAREN, RPAREN));

		RecognizerBase<EEsqlParserStates> innerCte =
				createRecognizer(cteRecognizer -> cteRecognizer
						.sequence(ESQL_IDENTIFIER).optionalSubRecognizer(columnList).sequence(AS, LPAREN)
						.parseOnce(CTE).sequence(RPAREN));

		RecognizerBase<EEsqlParserStates> cteListRecognizer =
				createRecognizer(cteRecognizer -> cteRecognizer
						.sequence(COMMA).subRecognizer(innerCte));

		inState(STATEMENTS)
				.sequence(WITH)
				.createNode(STATEMENT, "common table expression")
				.subRecognizer(innerCte)
				.repeatedSubRecognizer(cteListRecognizer)
				.parseOnce(STATEMENTS)
				.endNode();
	}

	/**
	 * Three alternatives share the RETURN prefix: a literal followed by a skip to the semicolon,
	 * one parsed statement such as a select, or a fallback that skips to the semicolon.
	 */
	private void createReturnRules() {
		RecognizerBase<EEsqlParserStates> returnStatement =
				inState(STATEMENTS).sequence(RETURN)
						.createNode(STATEMENT, "return");

		// return without parentheses
		returnStatement.sequence(ETokenClass.LITERAL).skipAfter(SEMICOLON).endNode();

		// return with subselect
		returnStatement.parseOnce(STATEMENTS).endNode();

		// return unknown
		returnStatement.skipAfter(SEMICOLON).endNode();
	}

	private void createBlockRules() {
		createIfBlockRules();
		createLoopBlockRules();
		createBasicBlockRules();
		createCaseWhenBlockRules();
	}

	/**
	 * The condition is skipped to THEN, with CASE...END nested so that a CASE expression inside it
	 * is stepped over. The body is then parsed up to ELSEIF, ELSE or END, without consuming that
	 * token.
	 */
	private void createIfBlockRules() {
		// if, elseif
		RecognizerBase<EEsqlParserStates> ifAlternative = inState(STATEMENTS)
				.sequence(anyOfType(IF, ELSEIF))
				.createNode(STATEMENT, firstMatchedTokenText())
				.skipAfterWithNesting(THEN, CASE, END)
				.parseUntil(STATEMENTS)
				.sequenceBefore(anyOfType(ELSEIF, ELSE, END));
		// END IF with a semicolon closes the whole chain. Otherwise endNodeWithContinuation leaves
		// the following ELSEIF or ELSE to start the next node.
		ifAlternative.sequence(END, IF, SEMICOLON).endNode();
		ifAlternative.endNodeWithContinuation();

		// else
		RecognizerBase<EEsqlParserStates> elseMatcher = inState(STATEMENTS)
				.sequence(ELSE)
				.createNode(STATEMENT, firstMatchedTokenText())
				.parseUntil(STATEMENTS);
		// END IF closes an if-chain. END CASE and a bare END are left unconsumed, so the enclosing
		// case or block rule can match them.
		elseMatcher.sequence(END, IF).skipAfter(SEMICOLON).endNode();
		elseMatcher.sequenceBefore(END, CASE).endNode();
		elseMatcher.sequenceBefore(END).endNode();
	}

	/**
	 * Every loop form parses its body as statements. The labelled forms take their node name from
	 * the label before the colon.
	 */
	private void createLoopBlockRules() {
		// generic
		inState(STATEMENTS)
				.sequence(LOOP)
				.createNode(STATEMENT, "loop")
				.parseUntil(STATEMENTS)
				.sequence(END, LOOP, SEMICOLON)
				.endNode();

		// labelled
		inState(STATEMENTS)
				.sequence(ESQL_IDENTIFIER, COLON, LOOP)
				.createNode(STATEMENT, "loop", firstMatchedTokenText())
				.parseUntil(STATEMENTS)
				.sequence(END, LOOP).skipAfter(SEMICOLON).endNode();

		// This one matcher is used both to open and to close for and while loops.
		ITokenMatcher forAndWhile = anyOfType(FOR, WHILE);

		// for, while
		inState(STATEMENTS)
				.sequence(forAndWhile)
				.createNode(STATEMENT, previousTokenText())
				.skipAfter(DO)
				.parseUntil(STATEMENTS)
				.sequence(END, forAndWhile, SEMICOLON)
				.endNode();

		// labelled for, while
		inState(STATEMENTS)
				.sequence(ESQL_IDENTIFIER, COLON, forAndWhile)
				.createNode(STATEMENT, previousTokenText(), firstMatchedTokenText())
				.skipAfter(DO)
				.parseUntil(STATEMENTS)
				.sequence(END, forAndWhile).skipAfter(SEMICOLON).endNode();

		// repeat, until
		inState(STATEMENTS)
				.sequence(REPEAT)
				.createNode(STATEMENT, "repeat until", firstMatchedTokenText())
				.parseUntil(STATEMENTS)
				.sequence(UNTIL)
				.skipAfter(END, REPEAT, SEMICOLON)
				.endNode();

		// labelled repeat
		inState(STATEMENTS)
				.sequence(ESQL_IDENTIFIER, COLON, REPEAT)
				.createNode(STATEMENT, "repeat until", firstMatchedTokenText())
				.parseUntil(STATEMENTS)
				.sequence(UNTIL)
				.skipAfter(END, REPEAT).skipAfter(SEMICOLON)
				.endNode();
	}

	/**
	 * An unlabelled block must end with END and a semicolon; a labelled block must end with END, a
	 * name and a semicolon.
	 */
	private void createBasicBlockRules() {
		// normal block
		inState(STATEMENTS)
				.sequence(BEGIN)
				.createNode(STATEMENT, "block")
				.parseUntil(STATEMENTS)
				.sequence(END, SEMICOLON)
				.endNode();

		// labelled block
		inState(STATEMENTS)
				.sequence(ESQL_IDENTIFIER, COLON, BEGIN)
				.createNode(STATEMENT, "block", firstMatchedTokenText())
				.parseUntil(STATEMENTS)
				.sequence(END, ESQL_IDENTIFIER, SEMICOLON)
				.endNode();
	}

	/**
	 * The case selector is skipped to the first WHEN or ELSE, and the branches are then parsed as
	 * statements. Each WHEN branch becomes its own node ending before the next WHEN, ELSE or END.
	 * The case rule then consumes END and skips to the semicolon, which also covers END CASE.
	 */
	private void createCaseWhenBlockRules() {
		// generic case-when block
		inState(STATEMENTS)
				.sequence(CASE)
				.createNode(STATEMENT, firstMatchedTokenText())
				.skipBefore(anyOfType(WHEN, ELSE))
				.parseUntil(STATEMENTS)
				.sequence(END).skipAfter(SEMICOLON)
				.endNode();

		// when conditions
		inState(STATEMENTS)
				.sequence(WHEN)
				.skipAfter(THEN)
				.createNode(STATEMENT, "when")
				.parseUntil(STATEMENTS)
				.sequenceBefore(anyOfType(WHEN, ELSE, END))
				.endNode();

	}

	/**
	 * Names each node after the type of its start token and runs it to the next semicolon.
	 */
	private void createOtherStartRules() {
		inState(STATEMENTS).sequence(GENERAL_RULE_START_TOKENS).createNode(STATEMENT, matchStartTokenTypeName())
				.skipAfter(SEMICOLON).endNode();
	}

}
