/*
 * Migrates a project's uploaded external analysis results that are not yet stored externally into
 * upload sessions aimed at the backend given in the job parameter. It first reads, through the
 * locked status index, every commit of every partition that is marked as an upload but not stored
 * externally, groups these by branch and clusters them with ClusterByTimestamp. For each cluster
 * it reads the stored results at each commit and converts them through type-specific migrators
 * into import infos merged per partition. It then creates, fills, commits and marks as scheduled
 * one session per partition against the cluster's storage target commit, and records the outcome
 * as an UPLOADED step. A failing cluster is logged and skipped, and at the end
 * StoreAnalysisResultsInExternalStorageTrigger is scheduled to upload the sessions.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.ClusterByTimestamp;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.external_storage.migration.migrators.ExternalAnalysisResultsMigratorProvider;
import com.melnevo.index.external.input.external_storage.migration.migrators.IExternalAnalysisResultsMigrator;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class StorageBackendMigrationTrigger extends PrivilegedTriggerBase {

    /**
     * This text is passed as the scheduling reason when execute schedules the upload trigger.
     */
    public static final String MIGRATION_SCHEDULING_REASON = "External analysis data is being migrated.";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Recorded as the user on every session this trigger creates.
     */
    private static final String INTERNAL_MIGRATION_USER = "internal-migration";

    /**
     * Every session created by the job targets the externalStorage given here.
     */
    public record JobParameter(InternalProjectId projectId, ExternalStorageBackend externalStorage) {
        // Only needs the properties outlined above.
    }

    @Override
    public void execute() throws Exception {
        JobParameter parameter = ((JobParameter) this.jobDescriptor.getParameterObject(JobParameter.class));
        InternalProjectId projectId = parameter.projectId();
        ExternalStorageBackend targetStorage = parameter.externalStorage();
        ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
        ExternalAnalysisStatusIndex statusIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
        // This manager stores, commits and schedules the sessions. createUploadSession builds its
        // own manager for creating them.
        ExternalAnalysisImportSessionManager sessionManager = ExternalAnalysisImportSessionManager.createMigrationSessionManager(
                indexLayer, projectId);

        ListMap<String, CommitAndPartition> uploadCommitsByBranch = getExternalUploadCommitsByBranch(projectStorageSystem);
        RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem.openProjectIndex(
                RepositoryRevisionIndex.class, null);
        // Clustering uses the repository revision index and yields one list of clusters per
        // branch.
        ListMap<String, CommitCluster> clusteredCommitsByBranch = ClusterByTimestamp.clusterCommits(uploadCommitsByBranch,
                repositoryRevisionIndex,
                LOGGER);

        // Clusters from all branches are processed one after another. migrateCommitCluster catches
        // its own failures, so one bad cluster does not abort the loop.
        for (CommitCluster commitCluster : clusteredCommitsByBranch.getValues()) {
            migrateCommitCluster(commitCluster, projectId, targetStorage, projectStorageSystem, statusIndex, sessionManager);
        }

        // The upload trigger is scheduled even if some clusters failed. schedule skips this if a
        // job of that trigger is already queued.
        StoreAnalysisResultsInExternalStorageTrigger.schedule(projectId, indexLayer, MIGRATION_SCHEDULING_REASON);
    }

    private void migrateCommitCluster(CommitCluster commitCluster, InternalProjectId projectId,
                                      ExternalStorageBackend targetStorage, ProjectStorageSystem projectStorageSystem,
                                      ExternalAnalysisStatusIndex statusIndex,
                                      ExternalAnalysisImportSessionManager sessionManager) {
        try {
            // Import infos are merged per partition across all commits of the cluster. For
            // example, commits (c1,"A"), (c2,"A") and (c3,"B") give two entries: "A" with the
            // infos of c1 and c2, and "B" with the infos of c3. That leads to two sessions.
            Map<String, ExternalAnalysisImportInfos> importInfosByPartition = new HashMap<>();
            for (CommitAndPartition commitAndPartition : commitCluster.commits()) {
                ExternalAnalysisImportInfos importInfos = importInfosByPartition.computeIfAbsent(
                        commitAndPartition.partition(), partition -> new ExternalAnalysisImportInfos());
                ExternalAnalysisImportInfos migratedImportInfos = migrateResults(commitAndPartition, projectStorageSystem);
                importInfos.addAll(migratedImportInfos);
            }
            for (Map.Entry<String, ExternalAnalysisImportInfos> entry : importInfosByPartition.entrySet()) {
                String partition = entry.getKey();
                ExternalAnalysisImportInfos importInfos = entry.getValue();
                // Each session is created against the cluster's storageTargetCommit, not against
                // the individual commits whose results it carries.
                ExternalAnalysisSessionInfo session = createUploadSession(commitCluster, projectId, partition, targetStorage);
                storeUploadSession(session, importInfos, sessionManager);
            }
            // Success is recorded only when every partition's session was created and stored
            // without an exception. Any exception instead leads to a failed UPLOADED step in the
            // catch block.
            updateUploadedStatus(commitCluster, statusIndex, true);
        } catch (Exception e) {
            updateUploadedStatus(commitCluster, statusIndex, false);
            LOGGER.atError().withThrowable(e).log(
                    "Could not process upload commit for {}. Skipping and processing next batch.",
                    commitCluster.toString());
        }
    }

    /**
     * Runs under the status index lock and appends an UPLOADED step with the given success flag to
     * the status of the cluster's target commit. The copy call receives a supplier that builds a
     * new status for that commit with the current time. A StorageException is only logged, so a
     * failed status write does not abort the migration.
     */
    private static void updateUploadedStatus(CommitCluster commitCluster, ExternalAnalysisStatusIndex statusIndex, boolean successful) {
        try {
            statusIndex.runWithLock(access -> {
                ExternalAnalysisStatusInfo oldStatus = access.getStatus(commitCluster.storageTargetCommit());
                ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(
                        oldStatus,
                        () -> new ExternalAnalysisStatusInfo(commitCluster.storageTargetCommit(), true, DateTimeUtils.millisNow(), true)
                );
                newStatus.addProcessingStep(new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.UPLOADED, successful, true));
                // The old status is passed along so the index can replace exactly the status that
                // was read under the lock.
                access.updateStatusWithKnownOldStatus(oldStatus, newStatus);
            });
        } catch (StorageException e) {
            LOGGER.atError().withThrowable(e).log("Failed to store status for commit cluster '{}'.", commitCluster);
        }
    }

    private ExternalAnalysisSessionInfo createUploadSession(CommitCluster commitCluster,
                                                            InternalProjectId projectId, String partition,
                                                            ExternalStorageBackend targetStorage)
            throws StorageException {
        CommitDescriptor targetCommit = commitCluster.storageTargetCommit();

        ExternalAnalysisImportSessionManager sessionManager = ExternalAnalysisImportSessionManager.createMigrationSessionManager(
                indexLayer, projectId);
        LOGGER.trace("Creating session info ...");
        try {
            // The session records the migration description and user, the target backend and
            // partition, and the unresolved target commit.
            return LOGGER.traceExit(sessionManager.createSession(
                    new ExternalAnalysisImportSessionManager.SessionCreationParameters(
                            targetStorage,
                            partition,
                            "Auto-migrated upload",
                            null,
                            INTERNAL_MIGRATION_USER,
                            targetCommit.toUnresolvedCommitDescriptor(),
                            null
                    )));
        } catch (UploadRejectedException e) {
            // Wrapping the rejection as a StorageException sends it to the catch in
            // migrateCommitCluster, which marks the whole cluster as failed.
            throw new StorageException(e);
        }
    }

    private static void storeUploadSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos,
                                           ExternalAnalysisImportSessionManager sessionManager) throws StorageException {
        LOGGER.trace("Storing session '{}' for next upload trigger. Contained import infos: {}", session.getSessionId(),
                importInfos.getInfos().size());

        // A session that is already closed gets no import infos and is not committed; only an
        // error is logged.
        if (!session.isOpen()) {
            LOGGER.error("Session was already closed before upload: {}.", session.getSessionId());
            return;
        }

        // The order matters: infos are stored first, then the session is committed, then it is
        // marked as scheduled. The upload trigger only processes sessions that are no longer open.
        sessionManager.storeImportInfosForSession(session, importInfos);
        sessionManager.commitSession(session.getSessionId());

        // A false result means the session was already marked; this is logged and the method still
        // returns normally.
        if (!sessionManager.markSessionAsScheduled(session.getSessionId())) {
            LOGGER.error("Session was unexpectedly already scheduled for upload: {}.", session.getSessionId());
        }
    }

    private static ExternalAnalysisImportInfos migrateResults(CommitAndPartition commitAndPartition,
                                                              ProjectStorageSystem projectStorageSystem)
            throws StorageException
    {
        LOGGER.trace("Migrating results for {}", commitAndPartition);
        ExternalAnalysisResultIndex externalAnalysisResultIndex = projectStorageSystem
                .openProjectIndex(ExternalAnalysisResultIndex.class, HistoryAccessOption.readCommit(commitAndPartition.commit()));
        List<String> allElementPaths = externalAnalysisResultIndex.getAllElementPaths(commitAndPartition.partition());
        // The loop relies on the results list being aligned with the path list, so that the i-th
        // result belongs to the i-th path.
        List<ExternalAnalysisResults> analysisResults = externalAnalysisResultIndex.getAnalysisResults(commitAndPartition.partition(), allElementPaths);
        ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

        for (int i = 0; i < analysisResults.size(); i++) {
            String currentPath = allElementPaths.get(i);
            ExternalAnalysisResults resultsForCurrentPath = analysisResults.get(i);
            // Migrators are chosen from the canonical type names of the path's results. An empty
            // set means that path adds nothing to the import infos.
            Set<IExternalAnalysisResultsMigrator> migrators = ExternalAnalysisResultsMigratorProvider
                    .getMigratorsFor(resultsForCurrentPath.getCanonicalTypeNames());
            LOGGER.trace("Using migrators: {}", migrators);

            for (IExternalAnalysisResultsMigrator migrator : migrators) {
                try {
                    importInfos.addAll(migrator.migrate(resultsForCurrentPath, currentPath));
                } catch (StorageBackendMigrationException e) {
                    LOGGER.error("Unable to migrate partition {} in commit {}",
                            commitAndPartition.partition(), commitAndPartition.commit(), e);
                }
            }
        }
        return importInfos;
    }

    private static ListMap<String, CommitAndPartition> getExternalUploadCommitsByBranch(ProjectStorageSystem projectStorageSystem)
            throws StorageException
    {
        LOGGER.traceEntry("Reading external upload commits by branch...");
        // The status index is read through computeWithLock, so all partitions are collected
        // through the locked access.
        ListMap<String, CommitAndPartition> uploadCommitsByBranch = projectStorageSystem
                .openProjectIndex(ExternalAnalysisStatusIndex.class, null)
                .computeWithLock(StorageBackendMigrationTrigger::computeExternalUploadCommitsByBranch);
        return LOGGER.traceExit(uploadCommitsByBranch);
    }

    private static ListMap<String, CommitAndPartition> computeExternalUploadCommitsByBranch(
            ExternalAnalysisStatusIndex.LockedIndexAccess statusIndex) throws StorageException {
        List<ExternalAnalysisPartitionInfo> externalUploadPartitions = statusIndex.getPartitionInfos();
        LOGGER.trace("Found external upload partitions: {}", externalUploadPartitions);

        ListMap<String, CommitAndPartition> uploadCommitsByBranch = new ListMap<>();
        for (ExternalAnalysisPartitionInfo partitionInfo : externalUploadPartitions) {
            String partition = partitionInfo.getName();
            PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition = statusIndex
                    .getCommitsForPartition(partition);

            // Only commits whose status is an upload and is not yet stored externally are kept;
            // commits already stored externally are left out.
            UnmodifiableList<CommitDescriptor> relevantCommits = commitsForPartition
                    .filter((commit, status) -> status.isUpload() && !status.isStoredExternally())
                    .getFirstList();
            // Commits are grouped by branch name and added to the result. For example, partition
            // "A" with commits on branches "main" and "dev" adds one entry under each branch.
            uploadCommitsByBranch.addAll(relevantCommits.stream()
                    .map(commit -> new CommitAndPartition(commit, partition))
                    .collect(Collectors.groupingBy(commitAndPartition -> commitAndPartition.commit().getBranchName(),
                            Collectors.toList())));
        }

        return uploadCommitsByBranch;
    }
}
