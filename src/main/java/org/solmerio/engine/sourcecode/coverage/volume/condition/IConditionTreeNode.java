package org.solmerio.engine.sourcecode.coverage.volume.condition;

/**
 * A node of the canonical representation of a condition. Equal conditions (up to the simplifications of the
 * evaluator) have equal representations; {@link #toString()} gives a readable form.
 */
public interface IConditionTreeNode {

	/** Returns the negation of this node, simplified. */
	IConditionTreeNode negate();
}
