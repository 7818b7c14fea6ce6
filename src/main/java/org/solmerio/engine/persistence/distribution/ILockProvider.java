package org.solmerio.engine.persistence.distribution;

import java.util.concurrent.locks.Lock;

/** Provides named locks shared by all parts of the server (and, if distributed, all servers). */
public interface ILockProvider {

	/** Returns the lock of the given name; the same name always gives the same lock. */
	Lock obtainLock(String name);
}
