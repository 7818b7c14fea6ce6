package org.solmerio.engine.sourcecode.coverage.volume.condition;

import org.jspecify.annotations.Nullable;

/** A condition the evaluator does not look into (e.g. {@code x > 5}), identified by its normalized text. */
public final class ConditionTreeNodeAtom implements IConditionTreeNode {

	/** The normalized text. */
	private final String text;

	/** Whether the atom is negated. */
	private final boolean negated;

	/** Constructor. */
	public ConditionTreeNodeAtom(String text, boolean negated) {
		this.text = text;
		this.negated = negated;
	}

	@Override
	public IConditionTreeNode negate() {
		return new ConditionTreeNodeAtom(text, !negated);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ConditionTreeNodeAtom atom && atom.text.equals(text) && atom.negated == negated;
	}

	@Override
	public int hashCode() {
		return text.hashCode() * 2 + (negated ? 1 : 0);
	}

	@Override
	public String toString() {
		return negated ? "!(" + text + ")" : text;
	}
}
