package org.solmerio.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Scan callback that collects the values, which are strings, in a list. */
public class ResultStringListCallback extends ExceptionHandlingKeyValueCallbackBase {

	/** The collected values. */
	private final List<String> result = new ArrayList<>();

	@Override
	protected synchronized void callbackWithException(byte[] key, byte[] value) {
		result.add(StringUtils.bytesToString(value));
	}

	/** Returns the collected values, or throws the exception raised during the scan. */
	public synchronized List<String> getResultOrThrowException() throws StorageException {
		throwCaughtException();
		return new ArrayList<>(result);
	}
}
