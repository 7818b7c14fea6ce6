/*
 * Combines two child conditions with and or or. QueryParser builds left-nested chains, so a or b
 * or c becomes ((a or b) or c). Field operands are collected left before right, matching their
 * order in the query.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** The conjunction or disjunction of two conditions. */
public class BooleanNode extends QueryNodeBase {

	/** Whether both conditions must hold (otherwise one suffices). */
	private final boolean conjunction;

	/** The left condition. */
	private final QueryNodeBase left;

	/** The right condition. */
	private final QueryNodeBase right;

	/** Constructor. */
	public BooleanNode(boolean conjunction, QueryNodeBase left, QueryNodeBase right) {
		this.conjunction = conjunction;
		this.left = left;
		this.right = right;
	}

	@Override
	public void collectFieldOperands(List<FieldOperand> operands) {
		left.collectFieldOperands(operands);
		right.collectFieldOperands(operands);
	}

	@Override
	public Predicate<IFieldValues> compile(IFieldResolver resolver) throws QueryCompilationException {
		Predicate<IFieldValues> leftPredicate = left.compile(resolver);
		Predicate<IFieldValues> rightPredicate = right.compile(resolver);
		if (conjunction) {
			// Predicate.and tests the right child only when the left holds, and or only when it
			// fails. Both children are compiled first, so an unresolvable field on either side
			// fails the whole compilation.
			return leftPredicate.and(rightPredicate);
		}
		return leftPredicate.or(rightPredicate);
	}

	@Override
	public String toString() {
		return "(" + left + (conjunction ? " and " : " or ") + right + ")";
	}
}
