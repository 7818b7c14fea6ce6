package com.melnevo.index.ai.merge_request;

import com.melnevo.index.utils.AsyncServiceJobRun;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * The state of an AI merge-request review, as derived from the status of the {@linkplain AiReviewJobRun review job}
 * that produces it. Unlike the finer-grained {@linkplain AsyncServiceJobRun.EJobStatus job status}, it only
 * distinguishes coarse life-cycle phases.
 */
@NullMarked
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAiReviewState {

	/** The review job has not finished yet. */
	RUNNING,

	/** The review job finished. */
	COMPLETED,

	/** The review job failed. */
	FAILED,

	/** The review job was canceled. */
	CANCELED;

	/** Derives the review state from the state of its {@linkplain AiReviewJobRun review job}. */
	public static EAiReviewState fromJobStatus(AsyncServiceJobRun.EJobStatus status) {
		// The switch has no default branch, so adding a new job status fails to compile until it
		// is mapped here.
		return switch (status) {
			// All not-yet-finished job states collapse into RUNNING, matching the unfinished
			// statuses used by AiReviewJobsIndex.
			case SETUP, SCHEDULED, RUNNING -> RUNNING;
			case DONE -> COMPLETED;
			case FAILED -> FAILED;
			case CANCELED -> CANCELED;
		};
	}
}
