package org.solmerio.engine.persistence.distribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Lock provider for a single server: reentrant locks in memory. */
public class LocalLockProvider implements ILockProvider {

	/** The locks by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	@Override
	public Lock obtainLock(String name) {
		return locks.computeIfAbsent(name, x -> new ReentrantLock());
	}
}
