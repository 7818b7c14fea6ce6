package com.melnevo.index.dataflow.controlflowgraph.heuristics;

/**
 * The roles an entity (or a node) plays in the control flow of a method.
 */
public enum EStatementKind {

	/** The synthetic entry of a method, which declares its parameters. */
	METHOD_ENTRY,

	/** A synthetic node without a statement (exit, switch label, assumption). */
	SYNTHETIC,

	/** A statement without control flow of its own. */
	SIMPLE,

	/** An if (or a block that is entered only if its head holds, e.g. ABAP's AT). */
	IF,

	/** An else if, following an if. */
	ELSE_IF,

	/** An else, following an if or else if. */
	ELSE,

	/** A loop that checks its condition before each iteration. */
	LOOP,

	/** A loop that checks its condition after each iteration. */
	DO_WHILE,

	/** A switch (or ABAP case). */
	SWITCH,

	/** A label of a switch (case, default or ABAP's when). */
	CASE_LABEL,

	/** A try. */
	TRY,

	/** A catch (or ABAP's cleanup), following a try. */
	CATCH,

	/** A finally, following a try. */
	FINALLY,

	/** A block whose body always runs (e.g. an anonymous block or synchronized). */
	BLOCK,

	/** A statement that leaves the method (return, throw, raise). */
	RETURN,

	/** A statement that leaves the innermost loop or switch. */
	BREAK,

	/** A statement that starts the next iteration of the innermost loop. */
	CONTINUE,

	/** ABAP's exit: a break in a loop, a return outside of loops. */
	EXIT,

	/** ABAP's check: goes on if its condition holds, else acts as continue in loops and return outside. */
	CHECK,

	/** An entity without part in the control flow (types, nested methods, meta entities). */
	IGNORED
}
