package com.melnevo.index.testimpact;

import org.solmerio.engine.index.core.KeyDelta;

/** The changes of the {@link TestLinksIndex}: the keys are the uniform paths of the tests. */
public class TestLinksIndexDelta extends KeyDelta {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TestLinksIndexDelta(KeyDelta delta) {
		super(delta.getAddedOrChangedKeys(), delta.getDeletedKeys());
	}
}
