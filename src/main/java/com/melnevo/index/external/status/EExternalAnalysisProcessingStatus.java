package com.melnevo.index.external.status;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.NullMarked;

/** Indicates the processing status of an external analysis. */
@ExportToTypeScript
@NullMarked
public enum EExternalAnalysisProcessingStatus {

	/** The upload is still pending and has not yet been received by the server. */
	UPLOAD_PENDING,

	/** The upload process has finished. */
	UPLOADED,

	/** Set for uploads that are stored externally, i.e. not in Melnevo */
	STORED,

	/** The upload is queued for processing. */
	QUEUED,

	/** The upload is currently being processed. */
	PROCESSING,

	/** The upload has been skipped due to an incompatibility with the report type. */
	SKIPPED,

	/** The upload has finished processing successfully. */
	PROCESSED,

	/** The upload could not be processed. */
	FAILED,

	/** The upload and its data are currently deleted in an asynchronous job. */
	DELETING,

	/** The upload may still belong to a partition, but all of its data has been archived. */
	ARCHIVED,

	/** The upload is currently being migrated during a cluster migration. */
	MIGRATING,

	/** The upload is scheduled to be migrated during a cluster migration. */
	CLUSTERED,

	/** The upload has been migrated during a cluster migration. */
	MIGRATED;

	/**
	 * Some states are intermediates implied by upload handling codes paths which must be finished later (asynchronously
	 * in case of storage) or depend on incoming requests (like the last chunk of a chunked upload). Once the upload has
	 * reached this state, it is guaranteed that it will eventually transition to the subsequent {@code PROCESSED} or
	 * {@code FAILED} states.
	 * 
	 * @return true if the upload is not yet locked in its final state
	 */
	public boolean isPending() {
		// Each switch here lists every constant, so adding a constant without placing it in every
		// switch fails to compile.
		return switch (this) {
		// MIGRATING is pending while CLUSTERED and MIGRATED are not, so only a migration still
		// running counts as unfinished.
		case UPLOAD_PENDING, UPLOADED, STORED, QUEUED, PROCESSING, MIGRATING -> true;
		case PROCESSED, FAILED, SKIPPED, DELETING, ARCHIVED, CLUSTERED, MIGRATED -> false;
		};
	}

	/**
	 * @return true if the report may be fetched by the server via external file access.
	 */
	public boolean isReanalyzable() {
		return switch (this) {
		// These states count as not reanalyzable: the upload is not yet queued, is stored
		// externally, or is part of a migration.
		case UPLOAD_PENDING, UPLOADED, STORED, MIGRATING, CLUSTERED, MIGRATED -> false;
		case QUEUED, PROCESSING, PROCESSED, FAILED, SKIPPED, DELETING, ARCHIVED -> true;
		};
	}

	/** @return true if the migration is done (files either have been migrated or intentionally not migrated) */
	public boolean isMigrationDone() {
		// CLUSTERED also counts as done, because its files are deliberately left out of the
		// migration.
		return switch (this) {
		case CLUSTERED, MIGRATED -> true;
		case UPLOAD_PENDING, UPLOADED, STORED, QUEUED, PROCESSING, SKIPPED, PROCESSED, FAILED, DELETING, ARCHIVED,
				MIGRATING -> false;
		};
	}

	/**
	 * @return true if the migration is in progress (files are getting migrated shortly, or have been migrated in the
	 *         past)
	 */
	public boolean isMigrationStep() {
		// Unlike isMigrationDone, MIGRATING also counts here, so a state can be a migration step
		// while its migration is not yet done.
		return switch (this) {
		case MIGRATING, CLUSTERED, MIGRATED -> true;
		case UPLOAD_PENDING, UPLOADED, STORED, QUEUED, PROCESSING, SKIPPED, PROCESSED, FAILED, DELETING,
				ARCHIVED -> false;
		};
	}
}
