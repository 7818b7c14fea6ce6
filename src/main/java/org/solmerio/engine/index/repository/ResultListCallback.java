package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Scan callback that deserializes every value it is handed and collects the results in a list. The callback may be
 * called from several threads; the order of the results is that of the calls.
 */
public class ResultListCallback<T> extends ExceptionHandlingKeyValueCallbackBase {

	/** The collected values. */
	private final List<T> result = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
		T deserialized = StorageUtils.deserialize(value);
		synchronized (result) {
			result.add(deserialized);
		}
	}

	/** Returns the collected values, or throws the first exception raised during the scan. */
	public List<T> getResultOrThrowException() throws StorageException {
		throwCaughtException();
		synchronized (result) {
			return new ArrayList<>(result);
		}
	}
}
