package com.melnevo.index.dataflow.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;

/**
 * A write of a variable in a statement of a {@link ControlFlowGraph}.
 *
 * @param changedVariable
 *            the (normalized) name of the written variable.
 * @param token
 *            the token that names the variable at the write.
 * @param declaration
 *            whether the write declares the variable (e.g. a local variable or a parameter).
 * @param partial
 *            whether only a part of the variable is written (e.g. a component or a line of a table), so that its
 *            former value survives in part.
 */
public record VariableWrite(String changedVariable, IToken token, boolean declaration, boolean partial) {

	/** Returns the (normalized) name of the written variable. */
	public String getChangedVariable() {
		return changedVariable;
	}
}
