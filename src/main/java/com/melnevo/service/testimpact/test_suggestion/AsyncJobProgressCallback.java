package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun.EJobStatus;
import com.melnevo.index.utils.AsyncServiceJobRun.ProcessProgress;
import com.melnevo.service.testimpact.JobProgressCallback;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Progress callback for asynchronous test suggestion jobs. The progress stack is written into the job run stored in
 * the {@link TestSuggestionJobsIndex}, so clients polling the job see the progress.
 * <p>
 * A job counts as canceled once its run or its options were removed (see the delete endpoint of the test suggestion
 * services). Progress reports then throw an {@link InterruptedException}, so the processing stops.
 *
 * @param <S>
 *            the type of the result summary of the job.
 */
public class AsyncJobProgressCallback<S extends ITestSuggestionJobResultSummary> extends JobProgressCallback {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Minimum time between two writes of mere progress steps to the index. */
	private static final long MIN_PROGRESS_WRITE_INTERVAL_MILLIS = 1000;

	/** The id of the job. */
	private final String jobId;

	/** The index storing the job run. */
	private final TestSuggestionJobsIndex jobsIndex;

	/** The index storing the job options. */
	private final TestSuggestionJobOptionsIndex jobOptionsIndex;

	/** The time of the last write of the progress to the index. */
	private long lastWriteMillis = 0;

	/** Constructor. */
	public AsyncJobProgressCallback(String jobId, TestSuggestionJobsIndex jobsIndex,
			TestSuggestionJobOptionsIndex jobOptionsIndex) {
		this.jobId = jobId;
		this.jobsIndex = jobsIndex;
		this.jobOptionsIndex = jobOptionsIndex;
	}

	@Override
	protected void onProgressChanged(List<ProcessProgress> progressStack, boolean structuralChange)
			throws StorageException {
		long now = DateTimeUtils.millisNow();
		if (!structuralChange && now - lastWriteMillis < MIN_PROGRESS_WRITE_INTERVAL_MILLIS) {
			return;
		}
		// The job is read freshly, since other parties (e.g. the trigger) update it, too.
		TestSuggestionJobRun<?> job = jobsIndex.getJobWithId(jobId);
		if (job == null) {
			return;
		}
		jobsIndex.setJob(jobId, job.withProgressStack(progressStack));
		lastWriteMillis = now;
	}

	@Override
	protected void checkCanceled() throws StorageException, InterruptedException {
		if (jobsIndex.getJobWithId(jobId) == null || jobOptionsIndex.getJobOptionsFor(jobId) == null) {
			throw new InterruptedException("Test suggestion job " + jobId + " was canceled.");
		}
	}

	/**
	 * Marks the job as {@link EJobStatus#FAILED}. The progress stack is replaced by a single entry carrying the failure
	 * message, so that it is visible to the user. Does nothing if the job was deleted in the meantime.
	 */
	@Override
	public void reportFailure(@Nullable String message) throws StorageException {
		LOGGER.warn("Test suggestion job {} failed: {}", jobId, message);
		TestSuggestionJobRun<?> job = jobsIndex.getJobWithId(jobId);
		if (job == null) {
			return;
		}
		String description = "Failed";
		if (message != null) {
			description += ": " + message;
		}
		jobsIndex.setJob(jobId, job.withJobStatus(EJobStatus.FAILED)
				.withProgressStack(List.of(new ProcessProgress(description, 0, 0))));
	}
}
