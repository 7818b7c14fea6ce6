/*
 * Records migration progress in the external analysis status index, either for the commits of a
 * commit cluster or for a continuous migration session. Each public method takes the index lock
 * once and writes one or more processing steps through LockedIndexAccess.updateStatus. Each one
 * logs a StorageException instead of rethrowing it, so a failed status write never aborts the
 * caller's migration. For clusters, the steps go to the storage target commit after
 * roundToExpectedUploadCommit has rounded its timestamp: MIGRATING for a started or failed
 * migration, MIGRATED for an empty one, and CLUSTERED on each other commit, naming the commit it
 * was merged into.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex.LockedIndexAccess;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Updates the migrating status of upload commits while migrating commit clusters.
 */
class MigrationStatusUpdater {

	private final Logger logger;
	private final ExternalAnalysisStatusIndex statusIndex;

	public MigrationStatusUpdater(Logger logger, ExternalAnalysisStatusIndex statusIndex) {
		this.logger = logger;
		this.statusIndex = statusIndex;
	}

	/**
	 * Writes the target's MIGRATING step and the CLUSTERED steps of the other cluster commits
	 * during a single hold of the index lock.
	 */
	public void updateMigratingStatus(CommitCluster commitCluster) {
		try {
			statusIndex.runWithLock(lockedIndexAccess -> {
				updateTargetCommitStatus(commitCluster, lockedIndexAccess);
				updateClusteredCommitStatuses(commitCluster, lockedIndexAccess);
			});
		} catch (StorageException e) {
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	/**
	 * Marks only the rounded target commit, with an unsuccessful MIGRATING step that carries the
	 * failure message; the cluster's other commits get no CLUSTERED step on this path.
	 */
	public void updateFailedMigratingStatus(CommitCluster commitCluster, String failureMessage) {
		try {
			CommitDescriptor targetCommit = roundToExpectedUploadCommit(commitCluster.storageTargetCommit());
			statusIndex.runWithLock(lockedIndexAccess -> storeMigratingStep(targetCommit, lockedIndexAccess, false,
					List.of(failureMessage)));
		} catch (StorageException e) {
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	/**
	 * Stores a successful MIGRATED step with the message "Nothing to migrate." on the rounded
	 * target commit, in place of a MIGRATING step.
	 */
	public void updateStatusNothingToMigrate(CommitCluster commitCluster) {
		try {
			CommitDescriptor targetCommit = roundToExpectedUploadCommit(commitCluster.storageTargetCommit());
			statusIndex.runWithLock(lockedIndexAccess -> storeNothingToMigrateStep(lockedIndexAccess, targetCommit));
		} catch (StorageException e) {
			logger.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
		}
	}

	public void updateStatusForContinuousMigration(ExternalAnalysisSessionInfo originalSession,
			ExternalAnalysisSessionInfo migrationSession) {
		try {
			statusIndex.runWithLock(lockedIndexAccess -> {
				// When the migration session runs on a different commit than the original upload
				// session, the original commit gets a CLUSTERED step that names the migration
				// commit; for equal commits the step is skipped, as it would point at itself.
				if (!originalSession.getCommit().equals(migrationSession.getCommit())) {
					addClusteredStatusToOriginalSession(originalSession, migrationSession, lockedIndexAccess);
				}
				// Unlike the cluster path, the MIGRATING step goes to the migration session's
				// commit as it is, without rounding.
				storeMigratingStep(migrationSession.getCommit(), lockedIndexAccess, true, Collections.emptyList());
			});
		} catch (StorageException e) {
			logger.atError().withThrowable(e)
					.log("Failed to store status for continuous migration session '{}'.", migrationSession);
		}
	}

	private static void addClusteredStatusToOriginalSession(ExternalAnalysisSessionInfo originalSession,
			ExternalAnalysisSessionInfo migrationSession, LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		storeClusteredStep(originalSession.getCommit(), migrationSession.getCommit(), lockedIndexAccess);
	}

	/**
	 * Appends a successful CLUSTERED step whose message names targetCommit to originalCommit's
	 * status; the factory handed to updateStatus builds a new status info for originalCommit,
	 * stamped with the current time in milliseconds.
	 */
	private static void storeClusteredStep(CommitDescriptor originalCommit, CommitDescriptor targetCommit,
			LockedIndexAccess lockedIndexAccess) throws StorageException {
		lockedIndexAccess.updateStatus(originalCommit,
				() -> new ExternalAnalysisStatusInfo(originalCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					ExternalAnalysisProcessingStepInfo clusteredStep = new ExternalAnalysisProcessingStepInfo(
							EExternalAnalysisProcessingStatus.CLUSTERED, true);
					clusteredStep.addMessage(
							"This upload was clustered with other uploads to commit '%s' during migration.".formatted(
									targetCommit));
					status.addProcessingStep(clusteredStep);
				});
	}

	private static void storeNothingToMigrateStep(LockedIndexAccess lockedIndexAccess, CommitDescriptor targetCommit)
			throws StorageException {
		lockedIndexAccess.updateStatus(targetCommit,
				() -> new ExternalAnalysisStatusInfo(targetCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					ExternalAnalysisProcessingStepInfo migratingStep = new ExternalAnalysisProcessingStepInfo(
							EExternalAnalysisProcessingStatus.MIGRATED, true);
					migratingStep.addMessage("Nothing to migrate.");
					status.addProcessingStep(migratingStep);
				});
	}

	/**
	 * If the storage target's timestamp is already the value rounding yields, the two descriptors
	 * are equal and only the MIGRATING step is stored. Otherwise the unrounded commit is first
	 * marked CLUSTERED into the rounded one, and the MIGRATING step lands on the rounded commit.
	 */
	private static void updateTargetCommitStatus(CommitCluster commitCluster, LockedIndexAccess lockedIndexAccess)
			throws StorageException {
		CommitDescriptor targetCommit = commitCluster.storageTargetCommit();
		CommitDescriptor roundedTargetCommit = roundToExpectedUploadCommit(targetCommit);
		if (!targetCommit.equals(roundedTargetCommit)) {
			storeClusteredStep(targetCommit, roundedTargetCommit, lockedIndexAccess);
		}
		storeMigratingStep(roundedTargetCommit, lockedIndexAccess, true, Collections.emptyList());
	}

	/**
	 * Keeps the branch name and replaces only the timestamp with the result of
	 * ExternalAnalysisImportSessionManager.roundTimestampToRelatedCodeCommit; every cluster path
	 * applies it, so the steps for one cluster all name the same commit.
	 */
	private static CommitDescriptor roundToExpectedUploadCommit(CommitDescriptor targetCommit) {
		return new CommitDescriptor(targetCommit.getBranchName(),
				ExternalAnalysisImportSessionManager.roundTimestampToRelatedCodeCommit(targetCommit.getTimestamp()));
	}

	/**
	 * successful sets the step's outcome, and all messages are attached to the step, so an empty
	 * list yields a step without messages.
	 */
	private static void storeMigratingStep(CommitDescriptor targetCommit, LockedIndexAccess lockedIndexAccess,
			boolean successful, List<String> messages) throws StorageException {
		lockedIndexAccess.updateStatus(targetCommit,
				() -> new ExternalAnalysisStatusInfo(targetCommit, true, DateTimeUtils.millisNow(), true),
				status -> {
					ExternalAnalysisProcessingStepInfo migratingStep = new ExternalAnalysisProcessingStepInfo(
							EExternalAnalysisProcessingStatus.MIGRATING, successful);
					migratingStep.addMessages(messages);
					status.addProcessingStep(migratingStep);
				});
	}

	/**
	 * An entry whose commit equals the unrounded storage target is skipped, because
	 * updateTargetCommitStatus already records that commit; each other entry gets a CLUSTERED step
	 * pointing at the rounded target. One step is stored per entry, so a commit listed with two
	 * partitions receives two steps.
	 */
	private static void updateClusteredCommitStatuses(CommitCluster commitCluster,
			LockedIndexAccess lockedIndexAccess) throws StorageException {
		CommitDescriptor expectedUploadCommit = roundToExpectedUploadCommit(commitCluster.storageTargetCommit());
		for (CommitAndPartition commitAndPartition : commitCluster.commits()) {
			if (commitAndPartition.commit().equals(commitCluster.storageTargetCommit())) {
				continue;
			}
			storeClusteredStep(commitAndPartition.commit(), expectedUploadCommit, lockedIndexAccess);
		}
	}
}
