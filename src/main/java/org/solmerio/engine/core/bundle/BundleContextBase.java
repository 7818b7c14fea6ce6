package org.solmerio.engine.core.bundle;

import org.jspecify.annotations.Nullable;

/** Base class of the bundle contexts, the singletons that register the parts of a bundle at start. */
public abstract class BundleContextBase {

	/**
	 * Ensures that the bundle context instance exists.
	 *
	 * @throws IllegalStateException
	 *             if the bundle context was not created yet.
	 */
	protected static void assertInstanceIsNotNull(@Nullable BundleContextBase instance) {
		if (instance == null) {
			throw new IllegalStateException("Bundle context has not been initialized");
		}
	}
}
