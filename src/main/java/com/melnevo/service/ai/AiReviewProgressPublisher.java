package com.melnevo.service.ai;

import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEngine;
import com.melnevo.index.ai.merge_request.AiReviewProgress;
import com.melnevo.index.ai.merge_request.AiReviewProgressIndex;
import com.melnevo.index.ai.merge_request.EAgentStatus;
import com.melnevo.index.ai.merge_request.ReviewAgentProgress;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Persists the progress of an agentic review job to the {@link AiReviewProgressIndex}.
 * <p>
 * Reports are throttled: a report is only persisted once a minimum update interval has passed since the last
 * persisted report (unless the overall phase or the number of finished agents changed).
 * <p>
 * Failing to persist a report is only logged and does not affect the review itself.
 */
@NullMarked
public class AiReviewProgressPublisher implements AiMergeRequestReviewEngine.IReviewProgressListener {

	/**
	 * Reports closer together than two seconds are dropped unless the phase or the count of
	 * finished agents changes, which keeps the index from being rewritten on every small update.
	 */
	private static final Duration MIN_WRITE_INTERVAL = Duration.ofSeconds(2);

	private static final Logger LOGGER = LogManager.getLogger();

	private final AiReviewProgressIndex progressIndex;
	private final String jobId;

	/** The last report that was persisted. */
	private @Nullable AiReviewProgress lastWritten;

	/**
	 * @param progressIndex the index in which the progress is recorded
	 * @param jobId         the ID of the review job, which to key the progress by
	 */
	public AiReviewProgressPublisher(AiReviewProgressIndex progressIndex, String jobId) {
		this.progressIndex = progressIndex;
		this.jobId = jobId;
	}

	@Override
	public synchronized void progressChanged(AiReviewProgress progress) {
		if (!isWorthWriting(progress)) {
			return;
		}
		try {
			progressIndex.setProgress(jobId, progress);
			// Updated only after a successful write, so a failed write leaves the old report as
			// the reference and the next report is tried again.
			lastWritten = progress;
		} catch (StorageException e) {
			// Storage failures are swallowed here so that a progress problem never aborts the
			// review run.
			LOGGER.warn("Couldn't record the progress of agentic review job {}.", jobId, e);
		}
	}

	private boolean isWorthWriting(AiReviewProgress progress) {
		var previous = lastWritten;
		if (previous == null) {
			// Always persist the first report.
			return true;
		}
		// Finished means SUCCEEDED or FAILED; a change in that count is persisted at once so
		// clients see each agent completing, even within the throttle interval.
		boolean phaseOrAgentSetChanged = progress.phase() != previous.phase()
				|| countFinishedAgents(progress) != countFinishedAgents(previous);
		if (phaseOrAgentSetChanged) {
			return true;
		}
		// Compares the report timestamps, not wall-clock time, so the interval is measured between
		// the reports themselves; for example 1000 ms then 2999 ms is skipped, 3000 ms is written.
		return progress.lastUpdateTimestamp() - previous.lastUpdateTimestamp() >= MIN_WRITE_INTERVAL.toMillis();
	}

	private static long countFinishedAgents(AiReviewProgress progress) {
		return progress.agents().stream()
				.map(ReviewAgentProgress::status)
				.filter(status -> status == EAgentStatus.SUCCEEDED || status == EAgentStatus.FAILED)
				.count();
	}
}
