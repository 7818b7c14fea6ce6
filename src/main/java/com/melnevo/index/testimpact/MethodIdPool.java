package com.melnevo.index.testimpact;

import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Shares {@link MethodId} instances: equal path and number give the same instance, which saves memory when many
 * method sets refer to the same methods. Instances no longer used elsewhere are released.
 */
public final class MethodIdPool {

	private static final Interner<MethodId> POOL = Interners.newWeakInterner();

	private MethodIdPool() {
		// utility class
	}

	/** Returns the shared method id for the path and number. */
	public static MethodId getOrCreate(UniformPath uniformPath, int id) {
		return POOL.intern(new MethodId(uniformPath, id));
	}
}
