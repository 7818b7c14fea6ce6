package com.melnevo.index.code_clones.constraint;

import org.solmerio.engine.core.core.SolmeRioException;

import com.melnevo.index.code_clones.core.CloneClass;

/**
 * A constraint clone classes must satisfy to be reported. Constraints may use the units of the clones, which are set
 * before constraints are checked.
 */
public interface ICloneClassConstraint {

	/** Returns whether the clone class satisfies the constraint. */
	boolean isSatisfied(CloneClass cloneClass) throws SolmeRioException;
}
