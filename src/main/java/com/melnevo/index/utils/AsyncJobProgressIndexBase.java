package com.melnevo.index.utils;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Stores the last reported progress of an asynchronous job
 */
@NullMarked
public abstract class AsyncJobProgressIndexBase<T extends Serializable> implements IProjectIndex {

	private final ValueIndex<T> delegate;

	protected AsyncJobProgressIndexBase(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Lists all jobs for which progress updates have been reported since they were started
	 */
	public List<String> getJobIdsWithProgress() throws StorageException {
		// Only the keys of the stored entries are returned, so every job that has ever had
		// progress set and not been removed is listed.
		return delegate.getAllEntries().getFirstList();
	}

	/** Lookup the progress for the given job */
	public Optional<T> getProgress(String jobId) throws StorageException {
		// A job with no stored progress yields an empty Optional rather than null.
		return Optional.ofNullable(delegate.getValue(jobId));
	}

	/**
	 * Store a new progress update for the given job. Calling this method overrides all previous progress
	 */
	public void setProgress(String jobId, T progress) throws StorageException {
		// Last write wins; no history of earlier progress is kept.
		delegate.setValue(jobId, progress);
	}

	/**
	 * Remove the progress entry for the given job ID
	 */
	public void removeProgress(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	/**
	 * Remove the progress entry for the given list of job IDs
	 */
	public void removeProgress(List<String> jobIds) throws StorageException {
		// Batch removal of all given IDs in one call to the delegate.
		delegate.removeValues(jobIds);
	}

}
