package com.melnevo.core.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A lock that never blocks, for places where callers need a {@link Lock} but no mutual exclusion is required.
 */
public final class NoOpLock implements Lock {

	/** The single instance. */
	public static final NoOpLock INSTANCE = new NoOpLock();

	private NoOpLock() {
		// singleton
	}

	@Override
	public void lock() {
		// never blocks
	}

	@Override
	public void lockInterruptibly() {
		// never blocks
	}

	@Override
	public boolean tryLock() {
		return true;
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) {
		return true;
	}

	@Override
	public void unlock() {
		// nothing was locked
	}

	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException("A no-op lock has no conditions");
	}
}
