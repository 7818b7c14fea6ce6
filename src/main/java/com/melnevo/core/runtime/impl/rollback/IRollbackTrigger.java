package com.melnevo.core.runtime.impl.rollback;

/**
 * Marks the privileged triggers that roll the data of a project back. Their jobs are never discarded by rollbacks.
 */
public interface IRollbackTrigger {
	// marker
}
