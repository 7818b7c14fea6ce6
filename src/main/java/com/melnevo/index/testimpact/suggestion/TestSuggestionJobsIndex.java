package com.melnevo.index.testimpact.suggestion;

import com.melnevo.index.utils.AsyncServiceJobRun;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the {@link TestSuggestionJobRun}s of a project (test suggestion and test minimization jobs), keyed by the job
 * id. The index is not historized: a job run describes the current state of an asynchronous job.
 */
@Index(name = TestSuggestionJobsIndex.NAME, options = { EStorageOption.NO_ROLLBACK }, valueClasses = {
		TestSuggestionJobRun.class })
public class TestSuggestionJobsIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-suggestion-jobs";

	/** The job runs by job id. */
	private final ValueIndex<TestSuggestionJobRun<?>> delegate;

	/** Constructor. */
	public TestSuggestionJobsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the job with the given id or {@code null}. */
	private @Nullable TestSuggestionJobRun<?> getJob(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	/** Returns the job with the given id or {@code null} if there is no such job. */
	public @Nullable TestSuggestionJobRun<?> getJobWithId(String jobId) throws StorageException {
		return getJob(jobId);
	}

	/**
	 * Returns the job with the given id or {@code null} if there is no such job. If the job already carries a result
	 * summary, it must be of the given summary class.
	 *
	 * @throws IllegalStateException
	 *             if the stored result summary is of another type, i.e. the job belongs to another kind of test
	 *             suggestion.
	 */
	@SuppressWarnings("unchecked")
	public <S extends ITestSuggestionJobResultSummary> @Nullable TestSuggestionJobRun<S> getJobWithId(String jobId,
			Class<S> summaryClass) throws StorageException {
		TestSuggestionJobRun<?> job = getJob(jobId);
		if (job == null) {
			return null;
		}
		Optional<? extends ITestSuggestionJobResultSummary> summary = job.getResultSummary();
		if (summary.isPresent() && !summaryClass.isInstance(summary.get())) {
			throw new IllegalStateException("Job " + jobId + " has a result summary of type "
					+ summary.get().getClass().getSimpleName() + " but " + summaryClass.getSimpleName()
					+ " was expected.");
		}
		return (TestSuggestionJobRun<S>) job;
	}

	/**
	 * Stores the given job under the given id, overwriting an existing job with the same id. The id must be the id of
	 * the job.
	 */
	public void setJob(String jobId, TestSuggestionJobRun<?> job) throws StorageException {
		if (!jobId.equals(job.getId())) {
			throw new IllegalArgumentException("Job id " + jobId + " does not match the id of the job " + job.getId());
		}
		delegate.setValue(jobId, job);
	}

	/** Removes the job with the given id if it exists. */
	public void removeJob(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}

	/** Returns all stored jobs. */
	public List<TestSuggestionJobRun<?>> getAllJobs() throws StorageException {
		return new ArrayList<>(delegate.getAllEntries().getSecondList());
	}

	/**
	 * Removes all jobs started before the given timestamp (in milliseconds) and returns the ids of the removed jobs, so
	 * that callers can clean up data associated with them.
	 */
	public List<String> removeJobsStartedBefore(long cutoffTimestampMillis) throws StorageException {
		List<String> expiredJobIds = getAllJobs().stream()
				.filter(job -> job.getStartTimestamp() < cutoffTimestampMillis).map(AsyncServiceJobRun::getId)
				.toList();
		if (!expiredJobIds.isEmpty()) {
			delegate.removeValues(expiredJobIds);
		}
		return expiredJobIds;
	}
}
