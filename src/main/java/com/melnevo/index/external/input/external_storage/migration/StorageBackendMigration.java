/*
 * Finds uploaded partitions that still need migration, groups them into commit clusters and
 * migrates the clusters one after another to the target storage. migrate scans the status index
 * once under its lock and collects, per branch, each upload partition that is not stored
 * externally and has no migration step since its last upload. ClusterByTimestamp then forms
 * clusters from these, using the repository revision index. Before each cluster, migratesToTarget
 * is asked whether the project still migrates to this target, and the loop stops if not. Each
 * cluster runs inside a no-shutdown region of the shutdown lock and is followed by the store
 * trigger callback.
 */
package com.melnevo.index.external.input.external_storage.migration;

import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.ClusterByTimestamp;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.upload_sessions.IExternalAnalysisImportSessionManager;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Migrates uploads from other storage backend to the given {@link #targetStorage}.
 * See {@link CommitClusterMigrator} for the overall logic of the migration.
 */
class StorageBackendMigration {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IExternalStorageConfiguration targetStorage;
	private final ExternalAnalysisStatusIndex statusIndex;
	private final ExternalAnalysisUploadIndex uploadIndex;
	private final RepositoryRevisionIndex repositoryRevisionIndex;
	private final IExternalAnalysisImportSessionManager sessionManager;
	/**
	 * Runs after each cluster whose migration returned normally; a StorageException it throws is
	 * passed on by migrate.
	 */
	private final RunnableWithException<StorageException> scheduleStoreTrigger;
	/**
	 * Checked before every cluster, so a change of the project's migration target stops the loop
	 * between clusters, never in the middle of one.
	 */
	private final SupplierWithException<Boolean, StorageException> migratesToTarget;
	private final ShutdownLock shutdownLock;

	public StorageBackendMigration(IExternalStorageConfiguration targetStorage,
			ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisUploadIndex uploadIndex,
			RepositoryRevisionIndex repositoryRevisionIndex,
			IExternalAnalysisImportSessionManager sessionManager,
			RunnableWithException<StorageException> scheduleStoreTrigger,
			SupplierWithException<Boolean, StorageException> migratesToTarget,
			ShutdownLock shutdownLock) {
		this.targetStorage = targetStorage;
		this.statusIndex = statusIndex;
		this.uploadIndex = uploadIndex;
		this.repositoryRevisionIndex = repositoryRevisionIndex;
		this.sessionManager = sessionManager;
		this.scheduleStoreTrigger = scheduleStoreTrigger;
		this.migratesToTarget = migratesToTarget;
		this.shutdownLock = shutdownLock;
	}

	public void migrate() throws StorageException, RescheduleRequestedException {
		ListMap<String, CommitAndPartition> externalUploadCommitsByBranch = getExternalUploadCommitsByBranch(
				statusIndex);
		// An empty map ends the run before any clustering and before a MigrationStatusUpdater is
		// built.
		if (externalUploadCommitsByBranch.isEmpty()) {
			LOGGER.debug("No commits to migrate.");
			return;
		}
		List<CommitCluster> commitClusters = ClusterByTimestamp.clusterCommits(externalUploadCommitsByBranch,
				repositoryRevisionIndex, LOGGER);
		CommitClusterMigrator commitClusterMigrator = new CommitClusterMigrator(targetStorage,
				new MigrationStatusUpdater(LOGGER, statusIndex), sessionManager, uploadIndex);
		for (CommitCluster commitCluster : commitClusters) {
			if (!migratesToTarget.get()) {
				LOGGER.info("Stopped migrating to {}, as the project no longer migrates to it.", targetStorage);
				return;
			}
			migrateUnlessShuttingDown(commitClusterMigrator, commitCluster);
		}
	}

	private void migrateUnlessShuttingDown(CommitClusterMigrator commitClusterMigrator, CommitCluster commitCluster)
			throws StorageException, RescheduleRequestedException {
		// If the shutdown lock refuses entry, the job asks to be rescheduled at Instant.now()
		// instead of starting the cluster.
		if (!shutdownLock.enterNoShutdownRegion()) {
			throw new RescheduleRequestedException("Melnevo is shutting down.", Instant.now());
		}
		// exitNoShutdownRegion sits in finally, so the region is left even when migrate or the
		// trigger throws; the store trigger itself runs only after migrate returned normally.
		try {
			commitClusterMigrator.migrate(commitCluster);
			scheduleStoreTrigger.run();
		} finally {
			shutdownLock.exitNoShutdownRegion();
		}
	}

	private static ListMap<String, CommitAndPartition> getExternalUploadCommitsByBranch(
			ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		// Runs the whole scan of statuses under the status index lock via computeWithLock.
		return statusIndex.computeWithLock(StorageBackendMigration::getExternalUploadCommitsByBranch);
	}

	private static ListMap<String, CommitAndPartition> getExternalUploadCommitsByBranch(
			ExternalAnalysisStatusIndex.LockedIndexAccess statusIndex) throws StorageException {
		EntryMessage entryMessage = LOGGER.traceEntry("Reading external upload commits by branch...");
		// The synchronized wrapper keeps the adds from the forEachDetailedStatus callback
		// thread-safe; the grouping that follows runs on the calling thread alone.
		List<CommitAndPartition> uploadCommits = Collections.synchronizedList(new ArrayList<>());
		statusIndex.forEachDetailedStatus(
				status -> uploadCommits.addAll(getUploadCommitsToMigrate(status)));
		ListMap<String, CommitAndPartition> uploadCommitsByBranch = new ListMap<>();
		// Groups entries by branch name; within a branch they keep the order in which the statuses
		// were visited.
		for (CommitAndPartition uploadCommit : uploadCommits) {
			uploadCommitsByBranch.add(uploadCommit.commit().getBranchName(), uploadCommit);
		}
		return LOGGER.traceExit(entryMessage, uploadCommitsByBranch);
	}

	/**
	 * Statuses that are not uploads, or are already stored externally, contribute nothing.
	 * Otherwise each partition yields one entry unless the status has a migration step for it
	 * since the last upload; for example, partitions A and B with only B migrated since the last
	 * upload give the single entry (commit, A).
	 */
	private static List<CommitAndPartition> getUploadCommitsToMigrate(ExternalAnalysisStatusInfo status) {
		if (!status.isUpload() || status.isStoredExternally()) {
			return Collections.emptyList();
		}
		return status.getPartitions().stream()
				.filter(partition -> !status.hasMigrationStepSinceLastUpload(partition))
				.map(partition -> new CommitAndPartition(status.getCommit(), partition)).toList();
	}
}
