/*
 * Records migration progress as processing steps in the external analysis status index. Each
 * public method does all its writes in one statusIndex.runWithLock call. A StorageException is
 * logged and not passed on, so callers never learn of a failed write. For a commit cluster, the
 * step goes to the "expected upload commit": the storage target's branch with its timestamp
 * rounded by roundTimestampToRelatedCodeCommit. The storage target, if it differs from that
 * commit, and every other commit in the cluster get a CLUSTERED step that names the expected
 * commit. Continuous migration instead links an original session's commit to the migration
 * session's commit.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/* package */ class MigrationStatusUpdater {
	/**
	 * Supplied by the caller, so log output appears under the caller's logger.
	 */
	private final Logger logger;
	private final ExternalAnalysisStatusIndex statusIndex;

	MigrationStatusUpdater(Logger logger, ExternalAnalysisStatusIndex statusIndex) {
		this.logger = logger;
		this.statusIndex = statusIndex;
	}

	/**
	 * Stores a processing step for the target commit that the {@link CommitAndPartition}s in the passed
	 * {@link CommitCluster} have been migrated to.
	 * <p>
	 * Also, stores a new {@link ExternalAnalysisProcessingStepInfo} denoting the commits of all passed
	 * {@link CommitAndPartition}s as 'clustered' to the related target commit.
	 */
	public void updateMigratingStatus(CommitCluster commitCluster) {
		// Order under one lock: first the CLUSTERED step on the storage target if rounding moved
		// it, then a successful MIGRATING step with no messages on the expected commit, then
		// CLUSTERED steps on the cluster's other commits.
		try {
			statusIndex.runWithLock(lockedIndexAccess -> {
				storeClusteredStepForRoundedTargetCommit(commitCluster, lockedIndexAccess);
				storeMigratingStep(getExpectedUploadCommit(commitCluster), lockedIndexAccess, true,
						Collections.emptyList());
				updateClusteredCommitStatuses(commitCluster, lockedIndexAccess);
			});
		} catch (StorageException e) {
			// Swallowed: updateMigratingStatus returns normally even when none of the steps were
			// stored.
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	/**
	 * Stores a {@link ExternalAnalysisProcessingStepInfo} denoting that computing migration data for the
	 * {@link CommitAndPartition}s in the passed {@link CommitCluster} failed with the passed
	 * {@code failureMessage}.
	 */
	public void updateFailedMigratingStatus(CommitCluster commitCluster, String failureMessage) {
		try {
			// Only a failed MIGRATING step carrying the message is written. No CLUSTERED steps are
			// added, so on failure the cluster's member commits are not linked to the expected
			// commit.
			statusIndex.runWithLock(lockedIndexAccess -> storeMigratingStep(getExpectedUploadCommit(commitCluster),
					lockedIndexAccess, false, List.of(failureMessage)));
		} catch (StorageException e) {
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	/**
	 * Stores a 'migrated' processing step stating that there was nothing to migrate for the passed
	 * {@link CommitCluster}.
	 */
	public void updateStatusNothingToMigrate(CommitCluster commitCluster) {
		try {
			// Rounding happens before the lock is taken, since it reads only the cluster.
			CommitDescriptor targetCommit = getExpectedUploadCommit(commitCluster);
			statusIndex.runWithLock(lockedIndexAccess -> {
				storeNothingToMigrateStep(lockedIndexAccess, targetCommit);
			});
		} catch (StorageException e) {
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	/**
	 * Updates the {@link ExternalAnalysisStatusInfo} for a commit when its data is merged during continuous migration.
	 * If the commit of the original {@link ExternalAnalysisSessionInfo} differs from the commit of the migration
	 * session, it also adds a processing step to the original commit noting the related commit.
	 */
	public void updateStatusForContinuousMigration(ExternalAnalysisSessionInfo originalSession,
												   ExternalAnalysisSessionInfo migrationSession) {
		try {
			statusIndex.runWithLock(lockedIndexAccess -> {
				// When both sessions share a commit, a CLUSTERED step would point at the commit
				// itself, so only the MIGRATING step is written.
				if (!originalSession.getCommit().equals(migrationSession.getCommit())) {
					addClusteredStatusToOriginalSession(originalSession, migrationSession, lockedIndexAccess);
				}
				updateSessionStatusForMigration(migrationSession, lockedIndexAccess);
			});
		} catch (StorageException e) {
			logger.atError().withThrowable(e)
					.log("Failed to store status for continuous migration session '{}'.", migrationSession);
		}
	}

	private static void addClusteredStatusToOriginalSession(ExternalAnalysisSessionInfo originalSession,
															ExternalAnalysisSessionInfo migrationSession,
															ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		storeClusteredStep(originalSession.getCommit(), migrationSession.getCommit(),
				lockedIndexAccess);
	}

	private static void updateSessionStatusForMigration(ExternalAnalysisSessionInfo migrationSession,
														ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = lockedIndexAccess.getStatus(migrationSession.getCommit());
		// Unlike the other writers, this adds the step to a copy of the read status and hands both
		// old and new to updateStatusWithKnownOldStatus. The supplier builds a fresh status for
		// the migration commit, stamped with the current time.
		ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> new ExternalAnalysisStatusInfo(migrationSession.getCommit(), true, DateTimeUtils.millisNow(),
						true));
		newStatus.addProcessingStep(new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.MIGRATING,
				true));
		lockedIndexAccess.updateStatusWithKnownOldStatus(oldStatus, newStatus);
	}

	private static void storeClusteredStep(CommitDescriptor originalCommit, CommitDescriptor targetCommit,
										   ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		// The supplier builds a fresh status for the original commit, stamped with the current
		// time. The consumer appends a CLUSTERED step whose message names the target commit.
		lockedIndexAccess.updateStatus(originalCommit,
				() -> new ExternalAnalysisStatusInfo(originalCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					ExternalAnalysisProcessingStepInfo clusteredStep = new ExternalAnalysisProcessingStepInfo(
							EExternalAnalysisProcessingStatus.CLUSTERED, true);
					clusteredStep.addMessage(
							"This upload was clustered with other uploads to commit '%s' during migration."
									.formatted(targetCommit));
					status.addProcessingStep(clusteredStep);
				});
	}

	private static void storeNothingToMigrateStep(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
												  CommitDescriptor targetCommit) throws StorageException {
		// Uses MIGRATED rather than MIGRATING, so this commit's status shows the migration as
		// finished with the single message "Nothing to migrate."
		lockedIndexAccess.updateStatus(targetCommit,
				() -> new ExternalAnalysisStatusInfo(targetCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					ExternalAnalysisProcessingStepInfo migratingStep = new ExternalAnalysisProcessingStepInfo(
							EExternalAnalysisProcessingStatus.MIGRATED, true);
					migratingStep.addMessage("Nothing to migrate.");
					status.addProcessingStep(migratingStep);
				});
	}

	private static void storeClusteredStepForRoundedTargetCommit(CommitCluster commitCluster,
																 ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		CommitDescriptor targetCommit = commitCluster.storageTargetCommit();
		CommitDescriptor expectedUploadCommit = getExpectedUploadCommit(commitCluster);

		// If rounding leaves the timestamp unchanged, the storage target is the expected commit
		// itself and needs no CLUSTERED step.
		if (targetCommit.equals(expectedUploadCommit)) {
			return;
		}

		storeClusteredStep(targetCommit, expectedUploadCommit, lockedIndexAccess);
	}

	private static CommitDescriptor getExpectedUploadCommit(CommitCluster commitCluster) {
		CommitDescriptor targetCommit = commitCluster.storageTargetCommit();
		// The branch is kept and only the timestamp is rounded. For example, a storage target on
		// branch b at timestamp t maps to (b, rounded t), and every migrating step of the cluster
		// is stored on that commit.
		return new CommitDescriptor(targetCommit.getBranchName(),
				ExternalAnalysisImportSessionManager.roundTimestampToRelatedCodeCommit(targetCommit.getTimestamp()));
	}

	private static void storeMigratingStep(CommitDescriptor targetCommit,
										   ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
										   boolean successful, List<String> messages) throws StorageException {
		lockedIndexAccess.updateStatus(targetCommit,
				() -> new ExternalAnalysisStatusInfo(targetCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					ExternalAnalysisProcessingStepInfo migratingStep = new ExternalAnalysisProcessingStepInfo(
							EExternalAnalysisProcessingStatus.MIGRATING, successful);
					// The messages are empty when called from updateMigratingStatus and hold the
					// one failure message when called from updateFailedMigratingStatus.
					migratingStep.addMessages(messages);
					status.addProcessingStep(migratingStep);
				});
	}

	private static void updateClusteredCommitStatuses(CommitCluster commitCluster,
													  ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		CommitDescriptor expectedUploadCommit = getExpectedUploadCommit(commitCluster);
		for (CommitAndPartition commitAndPartition : commitCluster.commits()) {
			// The storage target is skipped here because storeClusteredStepForRoundedTargetCommit
			// has already handled it earlier under the same lock.
			if (commitAndPartition.commit().equals(commitCluster.storageTargetCommit())) {
				continue;
			}

			storeClusteredStep(commitAndPartition.commit(), expectedUploadCommit, lockedIndexAccess);
		}
	}
}
