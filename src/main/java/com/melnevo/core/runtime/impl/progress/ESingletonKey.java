package com.melnevo.core.runtime.impl.progress;

/**
 * The single key of indexes that store one value only.
 */
public enum ESingletonKey {

	/** The key. */
	INSTANCE
}
