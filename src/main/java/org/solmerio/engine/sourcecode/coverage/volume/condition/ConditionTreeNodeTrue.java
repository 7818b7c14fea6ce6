/*
 * Constant true leaf of condition trees; junction simplification drops it from conjunctions and
 * lets it absorb a whole disjunction.
 */
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import org.jspecify.annotations.Nullable;

/** The constant condition {@code true}. All instances are equal. */
public final class ConditionTreeNodeTrue implements IConditionTreeNode {

	@Override
	public IConditionTreeNode negate() {
		return new ConditionTreeNodeFalse();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ConditionTreeNodeTrue;
	}

	@Override
	public int hashCode() {
		// Fixed and distinct from the false constant's hash, so equal instances share one hash.
		return 1231;
	}

	@Override
	public String toString() {
		return "true";
	}
}
