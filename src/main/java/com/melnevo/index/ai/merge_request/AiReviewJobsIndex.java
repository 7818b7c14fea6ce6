package com.melnevo.index.ai.merge_request;

import com.melnevo.index.utils.AsyncJobsIndexBase;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Tracks the current state of all AI review jobs.
 */
@Index(name = AiReviewJobsIndex.NAME, options = { EStorageOption.NO_ROLLBACK }, valueClasses = {
		AiReviewJobRun.class })
public class AiReviewJobsIndex extends AsyncJobsIndexBase<AiReviewJobRun> {

	public static final String NAME = "ai-review-jobs";

	public AiReviewJobsIndex(IStore store) {
		super(store);
	}

	/**
	 * Persists the job state and records it on the review index.
	 */
	public void setJob(AiReviewJobRun job, AiMergeRequestReviewIndex reviewIndex) throws StorageException {
		// The jobs row is written first, then the job state is recorded on the review index.
		setJob(job);
		// If this call throws, the jobs row is already written, and the review index lags behind
		// until the next write.
		reviewIndex.recordJobState(job);
	}

	/**
	 * Every job of the given merge request that has not finished yet, oldest first, regardless of the user who
	 * started it.
	 */
	public List<AiReviewJobRun> getUnfinishedJobs(String mergeRequestId) throws StorageException {
		// Loads every job in the index and filters it in memory, so the cost grows with the total
		// number of jobs, not with this merge request's jobs.
		return getAllJobs().stream()
				.filter(job -> job.getMergeRequestId().equals(mergeRequestId) && isUnfinished(job.getStatus()))
				.sorted(Comparator.comparingLong(AiReviewJobRun::getStartTimestamp))
				.toList();
	}

	/**
	 * The oldest unfinished CCP-triggered job of the given merge request.
	 */
	public Optional<AiReviewJobRun> findUnfinishedCcpReviewJob(String mergeRequestId) throws StorageException {
		// The list is already sorted oldest first, so findFirst returns the oldest unfinished CCP
		// job.
		return getUnfinishedJobs(mergeRequestId).stream()
				.filter(job -> job.getCcpContext().isPresent())
				.findFirst();
	}

	private static boolean isUnfinished(AsyncServiceJobRun.EJobStatus status) {
		// These must stay the same statuses that EAiReviewState.fromJobStatus maps to RUNNING.
		return status == AsyncServiceJobRun.EJobStatus.SETUP || status == AsyncServiceJobRun.EJobStatus.SCHEDULED
				|| status == AsyncServiceJobRun.EJobStatus.RUNNING;
	}
}
