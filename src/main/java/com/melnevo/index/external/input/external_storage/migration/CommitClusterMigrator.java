package com.melnevo.index.external.input.external_storage.migration;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.EExistingUploadHandling;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.upload_sessions.IExternalAnalysisImportSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class converts an {@link CommitCluster} and creates one {@link ExternalAnalysisSessionInfo}
 * for each partition. The session is created and immediately scheduled for processing.
 */
final class CommitClusterMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IExternalStorageConfiguration targetStorage;
	private final MigrationStatusUpdater migrationStatusUpdater;
	private final IExternalAnalysisImportSessionManager sessionManager;
	private final ExternalAnalysisUploadIndex externalAnalysisUploadIndex;

	public CommitClusterMigrator(IExternalStorageConfiguration targetStorage,
			MigrationStatusUpdater migrationStatusUpdater, IExternalAnalysisImportSessionManager sessionManager,
			ExternalAnalysisUploadIndex externalAnalysisUploadIndex) {
		this.targetStorage = targetStorage;
		this.migrationStatusUpdater = migrationStatusUpdater;
		this.sessionManager = sessionManager;
		this.externalAnalysisUploadIndex = externalAnalysisUploadIndex;
	}

	/**
	 * Converts an upload cluster into sessions and updates
	 * {@link MigrationStatus} so each commit in this cluster
	 * now has a 'migrating' status.
	 */
	public void migrate(CommitCluster commitCluster) {
		try {
			// Collecting all partitions before scheduling anything means a read or conversion
			// failure aborts the cluster before any session exists.
			Map<String, ExternalAnalysisImportInfos> importInfosByPartition = collectImportInfos(commitCluster);
			scheduleUploadSessions(commitCluster, importInfosByPartition);
			// Runs even when the map is empty, so every commit is first marked as migrating and
			// then, below, overwritten with the nothing-to-migrate status.
			migrationStatusUpdater.updateMigratingStatus(commitCluster);

			// Empty only when every commit had no stored data or its conversion produced no infos.
			if (importInfosByPartition.isEmpty()) {
				// This happens if all commits in this cluster have nothing to migrate.
				// For example because all data is already in external storage.
				migrationStatusUpdater.updateStatusNothingToMigrate(commitCluster);
			}
		} catch (Exception e) {
			// When we get any exceptions, we just print a little error message that tells the user
			// to check the worker log file and continue to the next cluster.
			migrationStatusUpdater.updateFailedMigratingStatus(commitCluster,
					"Failed to migrate this upload cluster: %s. See the worker log for details.".formatted(e));
			// Catching every exception keeps one failing cluster from stopping the others;
			// sessions already scheduled for earlier partitions stay scheduled.
			LOGGER.atError().withThrowable(e).log(
					"Could not process upload cluster for commit '{}'. Skipping and processing next batch.",
					commitCluster.storageTargetCommit());
		}
	}

	/**
	 * Creates a new session for each partition and schedules them for processing.
	 */
	private void scheduleUploadSessions(CommitCluster commitCluster,
			Map<String, ExternalAnalysisImportInfos> importInfosByPartition)
			throws StorageException, UploadRejectedException {
		for (Map.Entry<String, ExternalAnalysisImportInfos> entry : importInfosByPartition.entrySet()) {
			// All partitions are uploaded against the cluster's storage target commit, not the
			// individual commits they came from.
			scheduleUploadSession(commitCluster.storageTargetCommit(), entry.getKey(), entry.getValue(),
					targetStorage, sessionManager);
		}
	}

	/**
	 * Returns a map by partition that contains the {@link ExternalAnalysisImportInfos} of internally stored data
	 * for all commits in this cluster.
	 */
	private Map<String, ExternalAnalysisImportInfos> collectImportInfos(CommitCluster commitCluster)
			throws StorageException {

		// We need this map because we have to create one pre-parsed report for each partition.
		Map<String, ExternalAnalysisImportInfos> importInfosByPartition = new HashMap<>();

		for (CommitAndPartition commitAndPartition : commitCluster.commits()) {
			CommitDescriptor commit = commitAndPartition.commit();

			List<InternallyStoredDataToPreparsedReportConverter.InternallyStoredExternalAnalysisData> internallyStoredData = readInternallyStoredData(
					commit);
			// A commit without stored results adds nothing and gets no partition entry.
			if (internallyStoredData.isEmpty()) {
				continue;
			}

			// Commits sharing a partition are merged into one entry, so one session is created per
			// partition rather than per commit.
			ExternalAnalysisImportInfos importInfos = InternallyStoredDataToPreparsedReportConverter
					.convert(commit, commitAndPartition.partition(), internallyStoredData);
			if (importInfos.isEmpty()) {
				// If there is nothing to migrate we don't need to mark the commit as having a session
				// schedule in the upload index
				continue;
			}

			// To group data by partition, we use this map.
			importInfosByPartition.computeIfAbsent(commitAndPartition.partition(),
							s -> new ExternalAnalysisImportInfos())
					.addAll(importInfos);
		}
		return importInfosByPartition;
	}

	/**
	 * Returns all internally stored data for the given {@link CommitDescriptor} stored in the
	 * {@link ExternalAnalysisUploadIndex}.
	 */
	private List<InternallyStoredDataToPreparsedReportConverter.InternallyStoredExternalAnalysisData> readInternallyStoredData(
			CommitDescriptor commit) throws StorageException {
		return externalAnalysisUploadIndex.getAllAnalysisResults(commit).stream()
				.map(pathAndResults -> new InternallyStoredDataToPreparsedReportConverter.InternallyStoredExternalAnalysisData(
						pathAndResults.getFirst(), pathAndResults.getSecond())
				).toList();
	}

	/**
	 * Order matters: infos are stored before the session is committed, and it is committed before
	 * being marked scheduled.
	 */
	private static void scheduleUploadSession(CommitDescriptor commit, String partition,
			ExternalAnalysisImportInfos importInfos, IExternalStorageConfiguration targetStorage,
			IExternalAnalysisImportSessionManager sessionManager) throws StorageException, UploadRejectedException {
		LOGGER.trace("Creating session info ...");
		// ACCUMULATE is passed so several sessions for the same commit add to each other instead
		// of replacing earlier data.
		ExternalAnalysisSessionInfo session = sessionManager
				.createSession(new IExternalAnalysisImportSessionManager.SessionCreationParameters(targetStorage,
						partition, "Auto-migrated upload", null, "internal-migration",
						commit.toUnresolvedCommitDescriptor(),
						null, null,
						EExistingUploadHandling.ACCUMULATE));
		sessionManager.storeImportInfosForSession(session, importInfos);
		sessionManager.commitSession(session.getSessionId());
		// Fails loudly if the session manager reports the freshly created session as already
		// scheduled, which would otherwise schedule it twice.
		Preconditions.checkState(sessionManager.markSessionAsScheduled(session.getSessionId()),
				"Expected session '%s' to not be scheduled yet.".formatted(session.getSessionId()));
		LOGGER.traceExit("Created session '{}'.", session);
	}

}
