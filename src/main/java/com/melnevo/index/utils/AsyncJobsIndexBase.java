package com.melnevo.index.utils;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.jspecify.annotations.Nullable;

/** Index for the central asynchronous job dashboard. */
public abstract class AsyncJobsIndexBase<T extends AsyncServiceJobRun> implements IProjectIndex {

	private final ValueIndex<T> delegate;

	protected AsyncJobsIndexBase(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Find an asynchronous job for the given {@code jobId}, or null if it does not exist. */
	public @Nullable T getJob(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	/**
	 * Stores the asynchronous {@code job} in the index, overwriting previous entries with the same id if existing.
	 */
	public void setJob(T job) throws StorageException {
		// The job's own id is the key, so storing a job twice replaces the earlier entry.
		delegate.setValue(job.getId(), job);
	}

	/** Removes the asynchronous job with the given id from the index if existing. */
	public void removeJob(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	/** Removes all asynchronous jobs with start timestamps older than {@code cutoffTimestampMillis}. */
	public int removeJobsStartedBefore(long cutoffTimestampMillis) throws StorageException {
		// The comparison is strict, so a job started exactly at the cutoff is kept. This loads
		// every job into memory to filter it.
		List<String> expiredJobIds = getAllJobs().stream()
				.filter(job -> job.getStartTimestamp() < cutoffTimestampMillis).map(AsyncServiceJobRun::getId).toList();

		// Skips the store call when nothing expired; the return value is then zero.
		if (!expiredJobIds.isEmpty()) {
			delegate.removeValues(expiredJobIds);
		}
		return expiredJobIds.size();
	}

	protected List<T> getAllJobs() throws StorageException {
		// Only the values are returned; the key of each entry is the job's id as written by
		// setJob.
		return delegate.getAllEntries().stream().map(ImmutablePair::getSecond).toList();
	}
}
