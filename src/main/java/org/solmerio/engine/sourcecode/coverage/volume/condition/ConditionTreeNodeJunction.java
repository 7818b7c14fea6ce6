package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A conjunction or disjunction of conditions, as set of its (simplified) operands. */
public final class ConditionTreeNodeJunction implements IConditionTreeNode {

	/** Whether all operands must hold (otherwise one suffices). */
	private final boolean conjunction;

	/** The operands (at least two, none a constant). */
	private final Set<IConditionTreeNode> operands;

	private ConditionTreeNodeJunction(boolean conjunction, Set<IConditionTreeNode> operands) {
		this.conjunction = conjunction;
		this.operands = operands;
	}

	/**
	 * Returns the simplified conjunction or disjunction of the operands: nested junctions of the same kind are
	 * flattened, duplicates and neutral constants dropped; a dominant constant or an operand together with its
	 * negation gives the dominant constant.
	 */
	public static IConditionTreeNode of(boolean conjunction, List<IConditionTreeNode> operands) {
		IConditionTreeNode neutral = conjunction ? new ConditionTreeNodeTrue() : new ConditionTreeNodeFalse();
		IConditionTreeNode dominant = neutral.negate();
		Set<IConditionTreeNode> flattened = new LinkedHashSet<>();
		for (IConditionTreeNode operand : operands) {
			if (operand instanceof ConditionTreeNodeJunction junction && junction.conjunction == conjunction) {
				flattened.addAll(junction.operands);
			} else if (!operand.equals(neutral)) {
				flattened.add(operand);
			}
		}
		for (IConditionTreeNode operand : flattened) {
			if (operand.equals(dominant) || flattened.contains(operand.negate())) {
				return dominant;
			}
		}
		if (flattened.isEmpty()) {
			return neutral;
		}
		if (flattened.size() == 1) {
			return flattened.iterator().next();
		}
		return new ConditionTreeNodeJunction(conjunction, flattened);
	}

	@Override
	public IConditionTreeNode negate() {
		List<IConditionTreeNode> negated = new ArrayList<>();
		for (IConditionTreeNode operand : operands) {
			negated.add(operand.negate());
		}
		return of(!conjunction, negated);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ConditionTreeNodeJunction junction && junction.conjunction == conjunction
				&& junction.operands.equals(operands);
	}

	@Override
	public int hashCode() {
		return operands.hashCode() * 2 + (conjunction ? 1 : 0);
	}

	@Override
	public String toString() {
		List<String> texts = new ArrayList<>();
		for (IConditionTreeNode operand : operands) {
			texts.add(operand.toString());
		}
		return "(" + String.join(conjunction ? " && " : " || ", texts) + ")";
	}
}
