/*
 * Constant false leaf of condition trees; junction simplification drops it from disjunctions and
 * lets it absorb a whole conjunction.
 */
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import org.jspecify.annotations.Nullable;

/** The constant condition {@code false}. All instances are equal. */
public final class ConditionTreeNodeFalse implements IConditionTreeNode {

	@Override
	public IConditionTreeNode negate() {
		return new ConditionTreeNodeTrue();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ConditionTreeNodeFalse;
	}

	@Override
	public int hashCode() {
		// Fixed, so that equal instances share one hash.
		return 1237;
	}

	@Override
	public String toString() {
		return "false";
	}
}
