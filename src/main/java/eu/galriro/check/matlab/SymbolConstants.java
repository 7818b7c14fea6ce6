package eu.galriro.check.matlab;

/** Symbol IDs of the parser's terminal symbols. */
public interface SymbolConstants {

	/** The names of all terminal symbols, indexed by symbol ID. */
	public static String[] terminalNames = {
		"EOF",
		"error",
		"IDENTIFIER",
		"ARRAY_SEPARATOR",
		"SEMICOLON",
		"DOT",
		"LPAREN",
		"RPAREN",
		"LBRACK",
		"RBRACK",
		"PLUS",
		"MINUS",
		"MULT",
		"RIGHT_DIV",
		"LEFT_DIV",
		"MOD",
		"POWER",
		"MATRIX_POWER",
		"MATRIX_MULT",
		"MATRIX_RIGHT_DIV",
		"MATRIX_LEFT_DIV",
		"COMPLEX_TRANSPOSE",
		"INTEGER_LITERAL",
		"BOOLEAN_LITERAL",
		"STRING_LITERAL",
		"FLOATING_POINT_LITERAL",
		"TIME_LITERAL",
		"EQ",
		"EQEQ",
		"NOTEQ",
		"LT",
		"LTEQ",
		"GT",
		"GTEQ",
		"IF",
		"ELSEIF",
		"ELSE",
		"END",
		"AND",
		"ANDAND",
		"OR",
		"OROR",
		"XOR",
		"COMP",
		"EMPTY",
		"EOL",
		"END_OF_LINE_COMMENT",
		"WHILE",
		"FOR",
		"PARFOR",
		"COLON",
		"SWITCH",
		"CASE",
		"OTHERWISE",
		"RETURN",
		"PERSISTENT",
		"GLOBAL"
	};

	/** Symbol ID: EOF. */
	int EOF = 0;

	/** Symbol ID: error. */
	int error = 1;

	/** Symbol ID: IDENTIFIER. */
	int IDENTIFIER = 2;

	/** Symbol ID: ARRAY_SEPARATOR. */
	int ARRAY_SEPARATOR = 3;

	/** Symbol ID: SEMICOLON. */
	int SEMICOLON = 4;

	/** Symbol ID: DOT. */
	int DOT = 5;

	/** Symbol ID: LPAREN. */
	int LPAREN = 6;

	/** Symbol ID: RPAREN. */
	int RPAREN = 7;

	/** Symbol ID: LBRACK. */
	int LBRACK = 8;

	/** Symbol ID: RBRACK. */
	int RBRACK = 9;

	/** Symbol ID: PLUS. */
	int PLUS = 10;

	/** Symbol ID: MINUS. */
	int MINUS = 11;

	/** Symbol ID: MULT. */
	int MULT = 12;

	/** Symbol ID: RIGHT_DIV. */
	int RIGHT_DIV = 13;

	/** Symbol ID: LEFT_DIV. */
	int LEFT_DIV = 14;

	/** Symbol ID: MOD. */
	int MOD = 15;

	/** Symbol ID: POWER. */
	int POWER = 16;

	/** Symbol ID: MATRIX_POWER. */
	int MATRIX_POWER = 17;

	/** Symbol ID: MATRIX_MULT. */
	int MATRIX_MULT = 18;

	/** Symbol ID: MATRIX_RIGHT_DIV. */
	int MATRIX_RIGHT_DIV = 19;

	/** Symbol ID: MATRIX_LEFT_DIV. */
	int MATRIX_LEFT_DIV = 20;

	/** Symbol ID: COMPLEX_TRANSPOSE. */
	int COMPLEX_TRANSPOSE = 21;

	/** Symbol ID: INTEGER_LITERAL. */
	int INTEGER_LITERAL = 22;

	/** Symbol ID: BOOLEAN_LITERAL. */
	int BOOLEAN_LITERAL = 23;

	/** Symbol ID: STRING_LITERAL. */
	int STRING_LITERAL = 24;

	/** Symbol ID: FLOATING_POINT_LITERAL. */
	int FLOATING_POINT_LITERAL = 25;

	/** Symbol ID: TIME_LITERAL. */
	int TIME_LITERAL = 26;

	/** Symbol ID: EQ. */
	int EQ = 27;

	/** Symbol ID: EQEQ. */
	int EQEQ = 28;

	/** Symbol ID: NOTEQ. */
	int NOTEQ = 29;

	/** Symbol ID: LT. */
	int LT = 30;

	/** Symbol ID: LTEQ. */
	int LTEQ = 31;

	/** Symbol ID: GT. */
	int GT = 32;

	/** Symbol ID: GTEQ. */
	int GTEQ = 33;

	/** Symbol ID: IF. */
	int IF = 34;

	/** Symbol ID: ELSEIF. */
	int ELSEIF = 35;

	/** Symbol ID: ELSE. */
	int ELSE = 36;

	/** Symbol ID: END. */
	int END = 37;

	/** Symbol ID: AND. */
	int AND = 38;

	/** Symbol ID: ANDAND. */
	int ANDAND = 39;

	/** Symbol ID: OR. */
	int OR = 40;

	/** Symbol ID: OROR. */
	int OROR = 41;

	/** Symbol ID: XOR. */
	int XOR = 42;

	/** Symbol ID: COMP. */
	int COMP = 43;

	/** Symbol ID: EMPTY. */
	int EMPTY = 44;

	/** Symbol ID: EOL. */
	int EOL = 45;

	/** Symbol ID: END_OF_LINE_COMMENT. */
	int END_OF_LINE_COMMENT = 46;

	/** Symbol ID: WHILE. */
	int WHILE = 47;

	/** Symbol ID: FOR. */
	int FOR = 48;

	/** Symbol ID: PARFOR. */
	int PARFOR = 49;

	/** Symbol ID: COLON. */
	int COLON = 50;

	/** Symbol ID: SWITCH. */
	int SWITCH = 51;

	/** Symbol ID: CASE. */
	int CASE = 52;

	/** Symbol ID: OTHERWISE. */
	int OTHERWISE = 53;

	/** Symbol ID: RETURN. */
	int RETURN = 54;

	/** Symbol ID: PERSISTENT. */
	int PERSISTENT = 55;

	/** Symbol ID: GLOBAL. */
	int GLOBAL = 56;

}
