package org.solmerio.engine.persistence.store.util;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Scan callback whose processing may throw a {@link StorageException}. The first exception is kept (and further
 * entries are skipped); after the scan, {@link #throwCaughtException()} rethrows it.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception caught. */
	private volatile @Nullable StorageException caughtException;

	@Override
	public void callback(byte[] key, byte[] value) {
		if (caughtException != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			synchronized (this) {
				if (caughtException == null) {
					caughtException = e;
				}
			}
		}
	}

	/** Processes a scanned entry. */
	protected abstract void callbackWithException(byte[] key, byte[] value) throws StorageException;

	/** Rethrows the first exception raised during the scan, if any. */
	public void throwCaughtException() throws StorageException {
		StorageException exception = caughtException;
		if (exception != null) {
			throw exception;
		}
	}
}
