/*
 * Lists the node kinds of the Matlab action syntax tree, covering statements, operators, literals
 * and control flow, and gives each kind a display name that node printing uses.
 */
package eu.galriro.check.matlab;

import org.solmerio.lib.commons.string.StringUtils;

/** Entity types for Matlab action node AST */
public enum EMatlabActionEntityType {
	STATEMENT_LIST, STATEMENT, EMPTY_STATEMENT, TERMINATOR, COMPARISON, DECLARATION, ASSIGNMENT, ADDITION,
	SUBTRACTION, MULTIPLICATION, DIVISION, VECTOR_CREATION, MODULO, POWER, VARIABLE, VARIABLE_WITH_TYPE, PARENTHESIS,
	BOOL_OPERATION, FUNCTION, ARGUMENTS, ARRAY, MATRIX_MULTIPLICATION, TRANSPOSITION, INTEGER_LITERAL, BOOLEAN_LITERAL,
	STRING_LITERAL, FLOATING_POINT_LITERAL, TIME_LITERAL, EMPTY, RETURN, EXIT, CONTINUE, IF, ELSE, ELSEIF,
	CONDITIONAL, WHILE, BREAK, FOR, FOR_CONDITION, SWITCH, CASE, OTHERWISE, END_OF_LINE_COMMENT, UNARY_OPERATION,
	CHAIN, PERSISTENT_DECLARATION, GLOBAL_DECLARATION;

	/** @return the capitalized, lower-case name of this type. */
	public String getReadableName() {
		// The constant name is lower-cased and then capitalized, so VARIABLE_WITH_TYPE becomes
		// "Variable_with_type"; underscores are kept.
		return StringUtils.capitalize(name().toLowerCase());
	}

}
