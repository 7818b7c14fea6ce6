package com.melnevo.service.ai;

import org.solmerio.engine.persistence.store.StorageException;

@FunctionalInterface
public interface IProgressListener {

	/** No-op listener, used when a caller does not report progress. */
	IProgressListener NONE = (processed, total) -> {
	};

	/**
	 * Reports that {@code processed} out of {@code total} elements have been processed.
	 */
	void onProgress(int processed, int total) throws StorageException, InterruptedException;
}
