package com.melnevo.index.testimpact;

import org.solmerio.engine.index.core.KeyDelta;

/** The changes of the {@link TestImplementationIndex}: the keys are the uniform paths of the test implementations. */
public class TestImplementationIndexDelta extends KeyDelta {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TestImplementationIndexDelta(KeyDelta delta) {
		super(delta.getAddedOrChangedKeys(), delta.getDeletedKeys());
	}
}
