/*
 * Inverts a child condition. QueryParser builds one node for each leading not, so not not a gives
 * two nested nodes that cancel at test time. Compilation and operand collection pass straight
 * through to the child.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** The negation of a condition. */
public class NotNode extends QueryNodeBase {

	/** The negated condition. */
	private final QueryNodeBase operand;

	/** Constructor. */
	public NotNode(QueryNodeBase operand) {
		this.operand = operand;
	}

	@Override
	public void collectFieldOperands(List<FieldOperand> operands) {
		operand.collectFieldOperands(operands);
	}

	@Override
	public Predicate<IFieldValues> compile(IFieldResolver resolver) throws QueryCompilationException {
		return operand.compile(resolver).negate();
	}

	@Override
	public String toString() {
		return "not " + operand;
	}
}
