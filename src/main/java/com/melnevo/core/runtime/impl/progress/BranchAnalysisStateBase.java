package com.melnevo.core.runtime.impl.progress;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/**
 * The analysis state of a branch of a project, as stored in the progress index.
 *
 * @param <S> the type of the state
 */
public abstract class BranchAnalysisStateBase<S extends Serializable> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The state. */
	private final S state;

	/** Constructor. */
	protected BranchAnalysisStateBase(S state) {
		this.state = Objects.requireNonNull(state, "state");
	}

	/** Returns the state. */
	public S getState() {
		return state;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && getClass() == other.getClass()
				&& state.equals(((BranchAnalysisStateBase<?>) other).state);
	}

	@Override
	public int hashCode() {
		return state.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(state);
	}
}
