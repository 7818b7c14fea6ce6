package org.solmerio.engine.persistence.index.keyed.query.lexer;

/** The token types of the query language. */
public enum EQueryTokenType {

	/** A field name, a value or a function name (quoted or not). */
	LITERAL,

	/** {@code and} */
	AND,

	/** {@code or} */
	OR,

	/** {@code not} */
	NOT,

	/** {@code in} */
	IN,

	/** {@code =} */
	EQUALS,

	/** {@code !=} */
	NOT_EQUALS,

	/** {@code <} */
	LESS,

	/** {@code <=} */
	LESS_EQUAL,

	/** {@code >} */
	GREATER,

	/** {@code >=} */
	GREATER_EQUAL,

	/** {@code ~} (regular expression match) */
	MATCHES,

	/** {@code (} */
	PAREN_OPEN,

	/** {@code )} */
	PAREN_CLOSE,

	/** {@code [} */
	BRACKET_OPEN,

	/** {@code ]} */
	BRACKET_CLOSE,

	/** {@code ,} */
	COMMA,

	/** {@code query}: reference to a stored query, {@code query(name)} */
	QUERY,

	/** {@code issue_query}: values of a field of the issues of a stored issue query, {@code issue_query(name, field)} */
	ISSUE_QUERY;

	/** Whether the type is a comparison operator (without {@code in}). */
	public boolean isComparisonOperator() {
		return switch (this) {
		case EQUALS, NOT_EQUALS, LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, MATCHES -> true;
		default -> false;
		};
	}
}
