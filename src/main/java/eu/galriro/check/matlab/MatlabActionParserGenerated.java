/*
 * Parses the symbols of a Matlab action scanner into a tree of MatlabActionAstNode by recursive
 * descent with one symbol of lookahead held in `current`. parse primes the lookahead and hands off
 * to statementList, which calls statement repeatedly; statement dispatches on the current symbol
 * to the if, switch and loop helpers, which recurse into statementList for their bodies and close
 * with expect(END). Expressions descend through binary, one precedence level per entry of
 * BINARY_OPERATORS, then unary, postfix and primary. The lookahead moves forward only in parse and
 * consume, and every helper decides what to do by peeking with at before consuming.
 */
package eu.galriro.check.matlab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eu.galriro.check.framework.scanner.IToken;
import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Parser of the Matlab action language (as used in Stateflow), reading the symbols of a
 * {@link MatlabActionScanner} and building a tree of {@link MatlabActionAstNode}s. It is a recursive-descent
 * parser with the interface of a CUP parser ({@link #parse()} returns a symbol whose value is the root node).
 */
public class MatlabActionParserGenerated {

	/** Binary operators by precedence level (lowest first) with the node type they create. */
	private static final List<Map<Integer, EMatlabActionEntityType>> BINARY_OPERATORS = List.of(
			Map.of(SymbolConstants.OROR, EMatlabActionEntityType.BOOL_OPERATION),
			Map.of(SymbolConstants.ANDAND, EMatlabActionEntityType.BOOL_OPERATION),
			Map.of(SymbolConstants.OR, EMatlabActionEntityType.BOOL_OPERATION),
			Map.of(SymbolConstants.AND, EMatlabActionEntityType.BOOL_OPERATION),
			Map.of(SymbolConstants.EQEQ, EMatlabActionEntityType.COMPARISON, SymbolConstants.NOTEQ,
					EMatlabActionEntityType.COMPARISON, SymbolConstants.LT, EMatlabActionEntityType.COMPARISON,
					SymbolConstants.LTEQ, EMatlabActionEntityType.COMPARISON, SymbolConstants.GT,
					EMatlabActionEntityType.COMPARISON, SymbolConstants.GTEQ, EMatlabActionEntityType.COMPARISON),
			Map.of(SymbolConstants.COLON, EMatlabActionEntityType.VECTOR_CREATION),
			Map.of(SymbolConstants.PLUS, EMatlabActionEntityType.ADDITION, SymbolConstants.MINUS,
					EMatlabActionEntityType.SUBTRACTION),
			Map.of(SymbolConstants.MULT, EMatlabActionEntityType.MULTIPLICATION, SymbolConstants.MATRIX_MULT,
					EMatlabActionEntityType.MATRIX_MULTIPLICATION, SymbolConstants.RIGHT_DIV,
					EMatlabActionEntityType.DIVISION, SymbolConstants.MATRIX_RIGHT_DIV, EMatlabActionEntityType.DIVISION,
					SymbolConstants.LEFT_DIV, EMatlabActionEntityType.DIVISION, SymbolConstants.MATRIX_LEFT_DIV,
					EMatlabActionEntityType.DIVISION, SymbolConstants.MOD, EMatlabActionEntityType.MODULO),
			Map.of(SymbolConstants.POWER, EMatlabActionEntityType.POWER, SymbolConstants.MATRIX_POWER,
					EMatlabActionEntityType.POWER));

	/** Literal symbols and the node types they create. */
	private static final Map<Integer, EMatlabActionEntityType> LITERALS = Map.of(SymbolConstants.INTEGER_LITERAL,
			EMatlabActionEntityType.INTEGER_LITERAL, SymbolConstants.BOOLEAN_LITERAL,
			EMatlabActionEntityType.BOOLEAN_LITERAL, SymbolConstants.STRING_LITERAL,
			EMatlabActionEntityType.STRING_LITERAL, SymbolConstants.FLOATING_POINT_LITERAL,
			EMatlabActionEntityType.FLOATING_POINT_LITERAL, SymbolConstants.TIME_LITERAL,
			EMatlabActionEntityType.TIME_LITERAL, SymbolConstants.EMPTY, EMatlabActionEntityType.EMPTY);

	private final Scanner scanner;

	/**
	 * Always holds the next unconsumed symbol; helpers read `sym` to choose a branch and `value`
	 * to get the token.
	 */
	private Symbol current;

	/**
	 * Set by debug_parse and never reset, so a later parse on the same instance also records
	 * symbols.
	 */
	private boolean debug = false;

	/**
	 * Appended to by consume in debug mode and never cleared, so repeated runs accumulate their
	 * output.
	 */
	private final StringBuilder debugMessages = new StringBuilder();

	/** Constructor. */
	public MatlabActionParserGenerated(Scanner scanner) {
		this.scanner = scanner;
	}

	/** Parses the symbols of the scanner; the value of the returned symbol is the root node. */
	public Symbol parse() throws Exception {
		// The lookahead must be filled before the first call to at, which reads `current.sym` and
		// would fail on null.
		current = scanner.next_token();
		MatlabActionAstNode root = statementList(SymbolConstants.EOF);
		// statementList stops at EOF here, so this mainly confirms that the whole input was read.
		expect(SymbolConstants.EOF);
		// The root node is the symbol's value, which is what a CUP-style caller reads from the
		// parse result.
		return new Symbol(SymbolConstants.EOF, root);
	}

	/** Parses like {@link #parse()} and records each consumed symbol (see {@link #getDebugMessages()}). */
	public Symbol debug_parse() throws Exception {
		debug = true;
		return parse();
	}

	/** Returns the symbols consumed by {@link #debug_parse()}, one per line. */
	public String getDebugMessages() {
		return debugMessages.toString();
	}

	/**
	 * Returns false for an empty argument list, since the loop never runs.
	 */
	private boolean at(int... symbols) {
		for (int symbol : symbols) {
			if (current.sym == symbol) {
				return true;
			}
		}
		return false;
	}

	private IToken consume() throws Exception {
		// The token may be null; the debug line then shows an empty text, e.g. "Shift IDENTIFIER:
		// x" versus "Shift EOF: ".
		IToken token = (IToken) current.value;
		if (debug) {
			debugMessages.append("Shift ").append(SymbolConstants.terminalNames[current.sym]).append(": ")
					.append(token == null ? "" : token.getText()).append('\n');
		}
		current = scanner.next_token();
		return token;
	}

	private IToken expect(int symbol) throws Exception {
		if (current.sym != symbol) {
			// Reports both terminal names, e.g. "expected END but found EOF" for a block that is
			// never closed.
			throw MatlabActionNodeParsingUtils.createException(
					"Syntax error: expected " + SymbolConstants.terminalNames[symbol] + " but found "
							+ SymbolConstants.terminalNames[current.sym], current);
		}
		return consume();
	}

	/** Parses statements up to one of the end symbols (not consumed). */
	private MatlabActionAstNode statementList(int... endSymbols) throws Exception {
		MatlabActionAstNode list = new MatlabActionAstNode(EMatlabActionEntityType.STATEMENT_LIST);
		// Neither the end symbols nor EOF are consumed: the caller matches its own END, and an
		// unclosed block stops at EOF so that the caller's expect reports it.
		while (!at(endSymbols) && !at(SymbolConstants.EOF)) {
			MatlabActionAstNode statement = statement();
			// A null result means only a separator was consumed, so no child is added.
			if (statement != null) {
				list.addChild(statement);
			}
		}
		return list;
	}

	private MatlabActionAstNode statement() throws Exception {
		// Bare separators become no node, which is how blank lines and repeated semicolons
		// disappear from the tree.
		if (at(SymbolConstants.EOL, SymbolConstants.SEMICOLON, SymbolConstants.ARRAY_SEPARATOR)) {
			consume();
			return null;
		}
		if (at(SymbolConstants.END_OF_LINE_COMMENT)) {
			// A comment forms its own statement and gets no terminator check.
			return node(EMatlabActionEntityType.END_OF_LINE_COMMENT, consume());
		}
		MatlabActionAstNode result;
		if (at(SymbolConstants.IF)) {
			result = ifStatement();
		} else if (at(SymbolConstants.WHILE)) {
			result = node(EMatlabActionEntityType.WHILE, consume());
			result.addChild(expression());
			result.addChild(statementList(SymbolConstants.END));
			result.addToken(expect(SymbolConstants.END));
		} else if (at(SymbolConstants.FOR, SymbolConstants.PARFOR)) {
			result = node(EMatlabActionEntityType.FOR, consume());
			// Groups the loop variable, the '=' token and the range, e.g. `for i = 1:n` gives
			// VARIABLE i and VECTOR_CREATION of 1 and n.
			MatlabActionAstNode condition = new MatlabActionAstNode(EMatlabActionEntityType.FOR_CONDITION);
			condition.addChild(variable());
			condition.addToken(expect(SymbolConstants.EQ));
			condition.addChild(expression());
			result.addChild(condition);
			result.addChild(statementList(SymbolConstants.END));
			result.addToken(expect(SymbolConstants.END));
		} else if (at(SymbolConstants.SWITCH)) {
			result = switchStatement();
		} else if (at(SymbolConstants.RETURN)) {
			result = node(EMatlabActionEntityType.RETURN, consume());
		} else if (at(SymbolConstants.PERSISTENT, SymbolConstants.GLOBAL)) {
			// The keyword type is read before consume, because consume moves the lookahead past
			// it.
			result = node(at(SymbolConstants.PERSISTENT) ? EMatlabActionEntityType.PERSISTENT_DECLARATION
					: EMatlabActionEntityType.GLOBAL_DECLARATION, consume());
			// Collects the declared names until the first symbol that is not an identifier.
			while (at(SymbolConstants.IDENTIFIER)) {
				result.addChild(variable());
			}
		} else {
			// The left side is parsed as a full expression before '=' is seen, so targets such as
			// `a(1).b = 2` parse without lookahead beyond one symbol.
			MatlabActionAstNode expression = expression();
			if (at(SymbolConstants.EQ)) {
				result = new MatlabActionAstNode(EMatlabActionEntityType.ASSIGNMENT);
				result.addChild(expression);
				result.addToken(consume());
				result.addChild(expression());
			} else {
				result = new MatlabActionAstNode(EMatlabActionEntityType.STATEMENT);
				result.addChild(expression);
			}
		}
		// Only one trailing separator is attached as TERMINATOR; any further ones become null
		// statements on the next round.
		if (at(SymbolConstants.SEMICOLON, SymbolConstants.EOL, SymbolConstants.ARRAY_SEPARATOR)) {
			result.addChild(node(EMatlabActionEntityType.TERMINATOR, consume()));
		}
		return result;
	}

	private MatlabActionAstNode ifStatement() throws Exception {
		// One IF node holds the first conditional, each ELSEIF, the optional ELSE, and the single
		// END that closes the whole chain.
		MatlabActionAstNode result = node(EMatlabActionEntityType.IF, expect(SymbolConstants.IF));
		result.addChild(conditional());
		while (at(SymbolConstants.ELSEIF)) {
			MatlabActionAstNode elseIf = node(EMatlabActionEntityType.ELSEIF, consume());
			elseIf.addChild(conditional());
			result.addChild(elseIf);
		}
		if (at(SymbolConstants.ELSE)) {
			MatlabActionAstNode elseNode = node(EMatlabActionEntityType.ELSE, consume());
			elseNode.addChild(statementList(SymbolConstants.END));
			result.addChild(elseNode);
		}
		result.addToken(expect(SymbolConstants.END));
		return result;
	}

	/** Parses a condition and the statements it guards. */
	private MatlabActionAstNode conditional() throws Exception {
		MatlabActionAstNode result = new MatlabActionAstNode(EMatlabActionEntityType.CONDITIONAL);
		result.addChild(expression());
		// Stopping at ELSEIF and ELSE as well as END lets ifStatement pick up the next branch.
		result.addChild(statementList(SymbolConstants.ELSEIF, SymbolConstants.ELSE, SymbolConstants.END));
		return result;
	}

	private MatlabActionAstNode switchStatement() throws Exception {
		MatlabActionAstNode result = node(EMatlabActionEntityType.SWITCH, expect(SymbolConstants.SWITCH));
		result.addChild(expression());
		// Without skipping these, a line break after the switch expression would leave CASE unseen
		// and expect(END) would fail.
		while (at(SymbolConstants.EOL, SymbolConstants.SEMICOLON, SymbolConstants.ARRAY_SEPARATOR,
				SymbolConstants.END_OF_LINE_COMMENT)) {
			consume();
		}
		while (at(SymbolConstants.CASE)) {
			MatlabActionAstNode caseNode = node(EMatlabActionEntityType.CASE, consume());
			caseNode.addChild(expression());
			// A case body runs until the next CASE, OTHERWISE or END.
			caseNode.addChild(statementList(SymbolConstants.CASE, SymbolConstants.OTHERWISE, SymbolConstants.END));
			result.addChild(caseNode);
		}
		if (at(SymbolConstants.OTHERWISE)) {
			MatlabActionAstNode otherwise = node(EMatlabActionEntityType.OTHERWISE, consume());
			otherwise.addChild(statementList(SymbolConstants.END));
			result.addChild(otherwise);
		}
		result.addToken(expect(SymbolConstants.END));
		return result;
	}

	private MatlabActionAstNode expression() throws Exception {
		return binary(0);
	}

	/**
	 * Precedence climbing over the table, level 0 binding loosest. Each operator folds into
	 * `left`, so operators are left-associative: `a - b - c` becomes SUBTRACTION(SUBTRACTION(a,
	 * b), c), while in `a + b * c` the product is built first at the deeper level.
	 */
	private MatlabActionAstNode binary(int level) throws Exception {
		// Past the last level, the operand is a unary or postfix expression.
		if (level >= BINARY_OPERATORS.size()) {
			return unary();
		}
		MatlabActionAstNode left = binary(level + 1);
		while (BINARY_OPERATORS.get(level).containsKey(current.sym)) {
			EMatlabActionEntityType type = BINARY_OPERATORS.get(level).get(current.sym);
			IToken operator = consume();
			left = MatlabActionNodeParsingUtils.createBinaryOperationNode(type, left, operator, binary(level + 1));
		}
		return left;
	}

	private MatlabActionAstNode unary() throws Exception {
		if (at(SymbolConstants.MINUS, SymbolConstants.PLUS, SymbolConstants.COMP)) {
			MatlabActionAstNode result = node(EMatlabActionEntityType.UNARY_OPERATION, consume());
			// The operand is parsed at the power level, so `-a^2` becomes UNARY(a^2) while in
			// `-a*b` the negation binds only `a` before the multiplication level folds in `b`.
			result.addChild(binary(BINARY_OPERATORS.size() - 1));
			return result;
		}
		return postfix();
	}

	private MatlabActionAstNode postfix() throws Exception {
		// Postfix forms wrap the result repeatedly, e.g. `s.f(1)'` yields CHAIN(s, f), then
		// FUNCTION around it, then TRANSPOSITION.
		MatlabActionAstNode result = primary();
		while (true) {
			if (at(SymbolConstants.COMPLEX_TRANSPOSE)) {
				MatlabActionAstNode transposition = new MatlabActionAstNode(EMatlabActionEntityType.TRANSPOSITION);
				transposition.addChild(result);
				transposition.addToken(consume());
				result = transposition;
			} else if (at(SymbolConstants.LPAREN)) {
				MatlabActionAstNode function = new MatlabActionAstNode(EMatlabActionEntityType.FUNCTION);
				function.addChild(result);
				function.addChild(arguments(SymbolConstants.LPAREN, SymbolConstants.RPAREN,
						EMatlabActionEntityType.ARGUMENTS));
				result = function;
			} else if (at(SymbolConstants.DOT)) {
				MatlabActionAstNode chain = new MatlabActionAstNode(EMatlabActionEntityType.CHAIN);
				chain.addChild(result);
				chain.addToken(consume());
				// A dot must be followed by an identifier, otherwise expect throws.
				chain.addChild(variable());
				result = chain;
			} else {
				return result;
			}
		}
	}

	private MatlabActionAstNode primary() throws Exception {
		if (at(SymbolConstants.IDENTIFIER)) {
			return variable();
		}
		// Map.get returns null for symbols that are not literals, which sends control to the
		// checks below.
		EMatlabActionEntityType literal = LITERALS.get(current.sym);
		if (literal != null) {
			return node(literal, consume());
		}
		if (at(SymbolConstants.LPAREN)) {
			// Both parentheses are kept as tokens of the PARENTHESIS node.
			MatlabActionAstNode result = node(EMatlabActionEntityType.PARENTHESIS, consume());
			result.addChild(expression());
			result.addToken(expect(SymbolConstants.RPAREN));
			return result;
		}
		if (at(SymbolConstants.LBRACK)) {
			// Arrays share the argument loop, so `[1, 2; 3 4]` gives four children with the
			// separators stored as tokens.
			return arguments(SymbolConstants.LBRACK, SymbolConstants.RBRACK, EMatlabActionEntityType.ARRAY);
		}
		// Any other symbol cannot start an operand, including EOF inside an unclosed list or
		// parenthesis.
		throw MatlabActionNodeParsingUtils.createException(
				"Syntax error: unexpected " + SymbolConstants.terminalNames[current.sym], current);
	}

	/** Parses a list of expressions between the delimiters, separated by commas, semicolons or line ends. */
	private MatlabActionAstNode arguments(int open, int close, EMatlabActionEntityType type) throws Exception {
		MatlabActionAstNode result = node(type, expect(open));
		// No separator is required between elements: after one expression the loop parses the next
		// directly, which is how `[3 4]` works.
		while (!at(close)) {
			if (at(SymbolConstants.ARRAY_SEPARATOR, SymbolConstants.SEMICOLON, SymbolConstants.EOL)) {
				result.addToken(consume());
			} else {
				result.addChild(expression());
			}
		}
		result.addToken(expect(close));
		return result;
	}

	private MatlabActionAstNode variable() throws Exception {
		return node(EMatlabActionEntityType.VARIABLE, expect(SymbolConstants.IDENTIFIER));
	}

	/**
	 * Starts a node with its first token; callers add later tokens such as END or a closing
	 * bracket through addToken.
	 */
	private static MatlabActionAstNode node(EMatlabActionEntityType type, IToken token) {
		List<IToken> tokens = new ArrayList<>();
		tokens.add(token);
		return new MatlabActionAstNode(type, tokens);
	}
}
