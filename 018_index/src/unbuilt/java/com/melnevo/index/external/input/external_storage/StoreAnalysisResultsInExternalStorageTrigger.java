/*
 * Uploads every closed external-analysis session of one project to its configured external storage
 * and records a per-session processing status. The static schedule entry point enqueues at most
 * one such job per project by scanning the project's job queue for this trigger. When the job
 * runs, execute reads the project id from the job parameter, opens the project and global indexes,
 * and passes them to uploadSessions. uploadSessions drives a SessionUploader over the sessions,
 * giving it callbacks that build a storage client for each backend and schedule that backend's
 * change-retriever trigger. A RepositoryException turns into a reschedule with a growing delay
 * until the retry delays run out.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import com.melnevo.index.external.input.SessionBasedExternalAnalysisResultsTriggerBase;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * Session based trigger that stores the uploaded external analysis data in the configured external storage.
 */
@NullMarked
public class StoreAnalysisResultsInExternalStorageTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Entry i is the delay used when the retry count is i, so with these three entries the job is
     * retried after 1, 8 and then 32 minutes. From retry count 3 onward getRetryDelay is empty and
     * the failure propagates. The field is not final so that tests can swap the delays.
     */
    private static UnmodifiableList<Duration> retryDelays = CollectionUtils.asUnmodifiable(
            List.of(Duration.ofMinutes(1), Duration.ofMinutes(8), Duration.ofMinutes(32)));

    @TestOnly
    public static AutoCloseable setRetryDelaysForTesting(List<Duration> delays) {
        // The given list is copied into a new ArrayList, so later changes to the caller's list
        // have no effect. Closing the returned AutoCloseable restores the previous delays, which
        // suits try-with-resources in tests.
        UnmodifiableList<Duration> oldRetryDelays = retryDelays;
        retryDelays = CollectionUtils.asUnmodifiable(new ArrayList<>(delays));
        return () -> retryDelays = oldRetryDelays;
    }

    /** Schedules a job for the given project if there is none already scheduled. */
    public static synchronized void schedule(InternalProjectId projectId, IndexLayer indexLayer,
                                             String schedulingReason)
            throws StorageException {
        // The method is static synchronized, so within one JVM two concurrent callers cannot both
        // pass this check and enqueue duplicate jobs.
        if (isAlreadyScheduled(projectId, indexLayer)) {
            LOGGER.debug("Skipped scheduling {} since it was already scheduled.",
                    StoreAnalysisResultsInExternalStorageTrigger.class.getSimpleName());
            return;
        }
        ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, JobDescriptor
                .forProject(projectId)
                .withPrivilegedTrigger(StoreAnalysisResultsInExternalStorageTrigger.class)
                .withSchedulingReason(schedulingReason)
                .withParameter(new JobParameter(projectId))
                .build());
    }

    /**
     * Only the trigger class name is compared, not the job parameters. Any queued job of this
     * trigger in the project's queue therefore counts as already scheduled.
     */
    private static boolean isAlreadyScheduled(InternalProjectId internalProjectId, IndexLayer indexLayer)
            throws StorageException {
        ProjectAnalysisProgressIndex projectProgressIndex = indexLayer
                .openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class,
                        indexLayer.resolveProject(internalProjectId));
        DurableSet<ScheduledJob> scheduledJobs = projectProgressIndex.createJobQueueSet();
        return scheduledJobs.stream()
                .anyMatch(job -> StoreAnalysisResultsInExternalStorageTrigger.class.getName()
                        .equals(job.getTriggerName()));
    }

    @SuppressWarnings("squid:S3877")
    @Override
    public void execute() throws Exception {
        // schedule always builds the descriptor with a JobParameter, which is why this cast holds.
        JobParameter parameter = (JobParameter) jobDescriptor.getParameterObject(JobParameter.class);
        GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
        ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(parameter.projectId());
        // The S3 archive index is handed over as a supplier, so it is opened only if the uploader
        // asks for it.
        uploadSessions(
                projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null),
                getProjectConfiguration(projectStorage),
                () -> openS3ArchiveIndex(projectStorage),
                openExternalCredentialsIndex(globalStorage),
                projectStorage.openProjectIndex(ExternalAnalysisStatusIndex.class, null),
                globalStorage.openGlobalIndex(MigratedArchivePathsIndex.class)
        );
    }

    /**
     * The index name is fixed, so every call for a project opens the same archive index.
     */
    private static S3ArchiveIndex openS3ArchiveIndex(ProjectStorageSystem projectStorage) throws StorageException {
        return projectStorage.openProjectIndex(S3ArchiveIndex.class,
                S3ArchiveIndex.createIndexName("external-analysis-data"), null);
    }

    private void uploadSessions(ExternalAnalysisImportSessionIndex sessionIndex,
                                ProjectConfiguration projectConfiguration,
                                SupplierWithException<S3ArchiveIndex, StorageException> s3ArchiveIndexSupplier,
                                IExternalCredentialsProvider externalCredentialsProvider,
                                ExternalAnalysisStatusIndex statusIndex,
                                MigratedArchivePathsIndex migratedArchivePathsIndex
    ) throws RepositoryException, RescheduleRequestedException, StorageException {
        // try-with-resources closes the uploader on every path, including the rescheduling branch
        // in the catch block.
        try (SessionUploader sessionUploader = new SessionUploader(
                sessionIndex,
                migratedArchivePathsIndex,
                projectConfiguration,
                s3ArchiveIndexSupplier,
                externalStorage -> getClientForProtocol(externalCredentialsProvider, externalStorage),
                protocol -> scheduleChangeRetriever(projectConfiguration, (EExternalStorageBackendProtocol) protocol),
                LOGGER
        )) {
            // Open sessions are filtered out and skipped in this run; only the second list of
            // getAllSessionInfos holds the session infos.
            List<ExternalAnalysisSessionInfo> sessionInfosToUpload = CollectionUtils
                    .filter(sessionIndex.getAllSessionInfos().getSecondList(),
                            Predicate.not(ExternalAnalysisSessionInfo::isOpen));
            for (ExternalAnalysisSessionInfo session : sessionInfosToUpload) {
                // A failed session does not stop the loop. Its status is stored with isSuccess
                // false, against the session's own commit and with an empty set.
                boolean isSuccess = sessionUploader.processSession(session);
                storeProcessingStatus(isSuccess, session, session.getCommit(), statusIndex,
                        Collections.emptySet());
            }
        } catch (RepositoryException e) {
            // If a delay is left, the job is rescheduled at now plus that delay. Otherwise
            // orElseThrow rethrows the original RepositoryException and the job fails. For
            // example, with retry count 1 the reschedule is 8 minutes (480 seconds) from now.
            Duration retryDelay = getRetryDelay().orElseThrow(() -> e);
            LOGGER.atWarn().withThrowable(e).log("Failed to upload session(s); Retrying in {} seconds.",
                    retryDelay.toSeconds());
            throw new RescheduleRequestedException(e, Instant.now().plus(retryDelay));
        }
    }


    /**
     * Schedules the trigger named by the protocol's getChangeRetrieverTriggerName for this
     * project, as an externally started trigger.
     */
    private void scheduleChangeRetriever(ProjectConfiguration projectConfiguration,
                                         EExternalStorageBackendProtocol protocol)
            throws StorageException {
        ISchedulerCommunicator.getInstance()
                .scheduleExternallyStartedTrigger(indexLayer, projectConfiguration.getInternalId(),
                        protocol.getChangeRetrieverTriggerName());
    }


    /**
     * getRetryCount comes from the base class. For example, with three delays, count 2 yields 32
     * minutes and count 3 yields empty.
     */
    private Optional<Duration> getRetryDelay() {
        if (getRetryCount() >= retryDelays.size()) {
            return Optional.empty();
        }

        return Optional.of(retryDelays.get(getRetryCount()));
    }

    /**
     * Credentials are looked up by the backend's credentialsName, and ArtifactStoreUtils then
     * builds the client that matches the backend's protocol.
     */
    private SimpleArtifactStoreClientBase<?> getClientForProtocol(
            IExternalCredentialsProvider externalCredentialsProvider, ExternalStorageBackend externalStorage)
            throws StorageException, RepositoryException, ProjectConfigurationException {
        return ArtifactStoreUtils.getClientForProtocol(
                externalStorage,
                externalCredentialsProvider.getExternalCredentials(externalStorage.credentialsName()),
                indexLayer);
    }

    private static ExternalCredentialsIndex openExternalCredentialsIndex(GlobalStorageSystem globalStorageSystem)
            throws StorageException {
        return globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
    }

    private static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem)
            throws StorageException {
        // A missing configuration is reported as a StorageException that names the storage system
        // id, rather than as a null.
        return ObjectUtils.requireNonNullElseThrow(
                ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem),
                () -> new StorageException("Could not find project configuration in project storage system '%s'."
                        .formatted(projectStorageSystem.getStorageSystemId())));
    }

    @Override
    public Set<String> getCrossCommitBlockingWriteStores() {
        // A new mutable set is built on each call.
        return CollectionUtils.asHashSet("external-analysis-results");
    }

    @Override
    public Set<String> getWriteStores() {
        // Extends the base class's write stores with the results, session and meta stores that the
        // upload touches.
        return CollectionUtils.unionSet(
                super.getWriteStores(),
                Set.of("external-analysis-results", "external-analysis-session", "_meta")
        );
    }

    @Override
    public ETriggerConcurrency getConcurrency() {
        return ETriggerConcurrency.MAINTENANCE;
    }

    /**
     * The project id is the only value the job needs, and schedule passes it to the scheduler
     * inside the JobDescriptor.
     */
    @VisibleForTesting
    record JobParameter(InternalProjectId projectId) {
        // no additional attributes.
    }
}
