/*
 * Deletes stale AI review data for every project. Review entries older than a cutoff go first,
 * after their finding ratings, which are looked up by response id. Then review jobs started before
 * the same cutoff are removed. Last, progress records whose job no longer exists are dropped. Each
 * project logs one summary line, and only if something was removed.
 */
package com.melnevo.index.ai.merge_request;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.core.ProjectIndex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class AiMergeRequestReviewCleanupTrigger extends MaintenanceTriggerBase {

	public static final long CLEANUP_THRESHOLD_DAYS = 90;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Deletes - per project - all AI review entries and review jobs older than {@link #CLEANUP_THRESHOLD_DAYS}
	 * days, together with the progress of jobs that no longer exist.
	 */
	@Override
	public void execute() throws StorageException {
		// For example, 90 days is 7,776,000,000 ms, so the cutoff is the current time minus that
		// amount.
		long cutoffTimestamp = DateTimeUtils.millisNow() - Duration.ofDays(CLEANUP_THRESHOLD_DAYS).toMillis();

		for (ProjectInfo project : indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			AiMergeRequestReviewIndex reviewIndex = indexLayer.openNonHistorizedProjectIndex(
					AiMergeRequestReviewIndex.class, project);
			AiReviewFindingRatingIndex ratingIndex = indexLayer.openNonHistorizedProjectIndex(
					AiReviewFindingRatingIndex.class, project);
			// Each pair holds an entry key (first list) and its response id (second list).
			PairList<String, String> expired = reviewIndex.getExpiredKeysAndResponseIds(cutoffTimestamp);

			// Ratings are matched by response id rather than entry key.
			ratingIndex.removeRatingsForReviews(expired.getSecondList());

			reviewIndex.removeEntries(expired.getFirstList());

			AiReviewJobsIndex jobsIndex = indexLayer.openNonHistorizedProjectIndex(AiReviewJobsIndex.class, project);
			int removedJobs = jobsIndex.removeJobsStartedBefore(cutoffTimestamp);
			// This must run after job removal, so that progress belonging to the jobs just deleted
			// counts as orphaned.
			int removedProgress = removeOrphanedProgress(project, jobsIndex);

			if (!expired.isEmpty() || removedJobs > 0 || removedProgress > 0) {
				LOGGER.info(
						"Removed {} old agentic review entries, {} old agentic review jobs and the progress of {} reviews that never finished for project {}",
						expired.size(), removedJobs, removedProgress, project.getPrimaryPublicId());
			}
		}
	}

	/** Removes the progress of reviews whose job no longer exists. */
	private int removeOrphanedProgress(ProjectInfo project, AiReviewJobsIndex jobsIndex) throws StorageException {
		AiReviewProgressIndex progressIndex = indexLayer.openNonHistorizedProjectIndex(
				AiReviewProgressIndex.class, project);
		List<String> orphanedJobIds = new ArrayList<>();
		for (String jobId : progressIndex.getJobIdsWithProgress()) {
			// A null job means the progress has no owning job.
			if (jobsIndex.getJob(jobId) == null) {
				orphanedJobIds.add(jobId);
			}
		}
		// The removal call is skipped when nothing is orphaned; the count returned is then 0.
		if (!orphanedJobIds.isEmpty()) {
			progressIndex.removeProgress(orphanedJobIds);
		}
		return orphanedJobIds.size();
	}

}
