/*
 * Runs as a privileged maintenance job for one project, identified by the JSON-serialized
 * JobParameter, and pushes committed upload sessions that are flagged for external storage into
 * that storage. The static schedule method queues the job only if no identical job is already
 * queued, and isRunning checks the assigned jobs the same way. execute opens the project and
 * global storage, builds a SessionUploader from lazily invoked index and client factories, and
 * processes sessions in two steps: superseded sessions get a status and are deleted, then selected
 * sessions are uploaded. Statuses are written in chunks of statusWriteChunkSize, and repository
 * failures are retried after growing delays until the delay list runs out.
 */
package com.melnevo.index.external.input.external_storage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import com.melnevo.index.external.input.SessionBasedExternalAnalysisResultsTriggerBase;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverInputIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Imports uploaded external analysis results into external storage if available.
 */
public class StoreAnalysisResultsInExternalStorageTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Mutable only so tests can change it; it sets both the chunk size for superseded sessions and
	 * how many upload outcomes are batched per status write. Being static, it is shared by all
	 * instances.
	 */
	private static int statusWriteChunkSize = 100;

	/** Trigger ID with which the maintenance job for this feature is registered. */
	private static final TriggerId<StoreAnalysisResultsInExternalStorageTrigger> TRIGGER_ID =
			TriggerId.ofPrivilegedTrigger(StoreAnalysisResultsInExternalStorageTrigger.class);

	/**
	 * Returns an AutoCloseable that restores the previous chunk size, so a test can scope the
	 * override with try-with-resources.
	 */
	@TestOnly
	public static AutoCloseable setStatusWriteChunkSizeForTesting(int chunkSize) {
		int oldChunkSize = StoreAnalysisResultsInExternalStorageTrigger.statusWriteChunkSize;
		StoreAnalysisResultsInExternalStorageTrigger.statusWriteChunkSize = chunkSize;
		return () -> StoreAnalysisResultsInExternalStorageTrigger.statusWriteChunkSize = oldChunkSize;
	}

	/** Schedules the trigger for the given project unless it is already scheduled. */
	public static synchronized void schedule(InternalProjectId projectId, IndexLayer indexLayer,
											 String schedulingReason) throws StorageException {
		// The method is synchronized, so two concurrent calls cannot both pass this check and
		// queue duplicate jobs for the same project.
		if (isAlreadyScheduled(projectId, indexLayer)) {
			LOGGER.debug("Skipped scheduling {} since it was already scheduled for project {}.",
					StoreAnalysisResultsInExternalStorageTrigger.class.getSimpleName(), projectId);
			return;
		}

		// The job is registered on the maintenance project, not on the target project; the project
		// ID travels only inside the JobParameter, which is why containsJob must compare
		// parameters.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, JobDescriptor.forMaintenanceProject()
																						  .withPrivilegedTrigger(TRIGGER_ID.getStepClass())
																						  .withSchedulingReason(
																								  schedulingReason)
																						  .withParameter(new JobParameter(
																								  projectId))
																						  .build());
	}

	private static boolean isAlreadyScheduled(InternalProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return containsJob(projectId, indexLayer, AnalysisProgressIndexBase::createJobQueueSet);
	}

	/**
	 * Returns true if the trigger is currently running for the given project.
	 */
	public static boolean isRunning(InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		return containsJob(projectId, indexLayer, AnalysisProgressIndexBase::createAssignedJobsSet);
	}

	/**
	 * Returns true if the given job set contains an maintenance job of this type for the given project. This
	 * information can be used to make sure that we do not schedule multiple maintenance jobs of this type for the same
	 * project.
	 */
	private static boolean containsJob(InternalProjectId projectId, IndexLayer indexLayer,
									   FunctionWithException<AnalysisProgressIndexBase, DurableSet<ScheduledJob>, StorageException> jobSet)
			throws StorageException {

		// Serializes a fresh JobParameter and compares the string with each job's stored
		// parameter, so a match depends on both producing identical JSON for the same project ID.
		String parameter = JsonUtils.serializeToJSON(new JobParameter(projectId));
		AnalysisProgressIndexBase progressIndex =
				AnalysisProgressIndexBase.open(indexLayer, SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);

		// A job matches only if both the trigger ID and the parameter string are equal; jobs of
		// other triggers for the same project are ignored.
		return jobSet.apply(progressIndex)
					 .stream().anyMatch(job -> TRIGGER_ID.equals(job.getTriggerId()) && Objects.equals(parameter,
							job.getJob().getParameter()));
	}

	/**
	 * Annotated on both the component and the accessor so Jackson writes and reads projectId; this
	 * JSON form is what schedule stores and containsJob compares against.
	 */
	@VisibleForTesting
	public record JobParameter(@JsonProperty InternalProjectId projectId) {
		@JsonProperty
		public InternalProjectId projectId() {
			return this.projectId;
		}
	}

	/** The delays before each retry attempt of a job that fails with a repository error. */
	private static UnmodifiableList<Duration> retryDelays = CollectionUtils.asUnmodifiable(List.of(
			Duration.ofMinutes(1),
			Duration.ofMinutes(8),
			Duration.ofMinutes(32)
	));

	/**
	 * Copies the given delays into a new list, so later changes to the caller's list do not affect
	 * the trigger; the returned AutoCloseable restores the old delays.
	 */
	@TestOnly
	public static AutoCloseable setRetryDelaysForTesting(List<Duration> delays) {
		UnmodifiableList<Duration> oldRetryDelays = StoreAnalysisResultsInExternalStorageTrigger.retryDelays;
		retryDelays = CollectionUtils.asUnmodifiable(new ArrayList<>(delays));
		return () -> retryDelays = oldRetryDelays;
	}


	@Override
	public void execute() throws Exception {
		// The job parameter is read back from the descriptor to learn which project to process,
		// since the job itself belongs to the maintenance project.
		JobParameter parameter = this.jobDescriptor.getParameterObject(JobParameter.class);

		GlobalStorageSystem globalStorage = this.indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorage = this.indexLayer.openProjectStorageSystem(parameter.projectId());

		// try-with-resources closes the uploader even when uploading throws, including before a
		// RepositoryException is turned into a reschedule.
		try (SessionUploader sessionUploader = createSessionUploader(projectStorage, globalStorage)) {
			ExternalAnalysisImportSessionIndex sessionIndex =
					projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
			ExternalAnalysisStatusIndex statusIndex =
					projectStorage.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
			uploadSessions(sessionIndex, statusIndex, sessionUploader);
		} catch (RepositoryException e) {
			// Only RepositoryException leads to a retry; StorageException and other exceptions
			// propagate out of execute unchanged.
			reschedule(e);
		}
	}

	private SessionUploader createSessionUploader(ProjectStorageSystem projectStorage,
												  GlobalStorageSystem globalStorage) throws StorageException {
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectStorage);
		// The index openers, client factory and scheduling callback are passed as lambdas rather
		// than invoked here, so each runs only when the uploader calls it, with the external
		// storage configuration it supplies.
		return new SessionUploader(
				projectStorage.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null),
				globalStorage.openGlobalIndex(MigratedArchivePathsIndex.class),
				projectConfiguration.getExternalStorageProjectMappingId(),
				() -> openSynchronizerInputIndex(projectStorage),
				() -> openRetrieverInputIndex(projectStorage),
				externalStorage -> new IArchiveIndexProvider.ArchiveIndexes(
						externalStorage.openArchiveIndex(projectStorage),
						openRepositoryIndex(projectStorage)),
				externalStorage -> externalStorage.createClient(
						openExternalAccountIndex(globalStorage),
						indexLayer.openGlobalIndex(ServerOptionIndex.class)
				),
				externalStorage -> scheduleChangeSynchronizer(projectConfiguration, externalStorage));
	}

	private static ArtifactStoreChangeSynchronizerInputIndex openSynchronizerInputIndex(
			ProjectStorageSystem projectStorage) throws StorageException {
		// All three artifact-store indexes here are opened with the same "external-analysis-data"
		// index name.
		return projectStorage.openProjectIndex(ArtifactStoreChangeSynchronizerInputIndex.class,
				ArtifactStoreChangeSynchronizerInputIndex.createIndexName("external-analysis-data"), null);
	}

	private static ArtifactStoreChangeRetrieverInputIndex openRetrieverInputIndex(ProjectStorageSystem projectStorage)
			throws StorageException {
		return projectStorage.openProjectIndex(ArtifactStoreChangeRetrieverInputIndex.class,
				ArtifactStoreChangeRetrieverInputIndex.createIndexName("external-analysis-data"), null);
	}

	private static ArtifactStoreRepositoryIndex openRepositoryIndex(ProjectStorageSystem projectStorage)
			throws StorageException {
		return projectStorage.openProjectIndex(ArtifactStoreRepositoryIndex.class,
				ArtifactStoreRepositoryIndex.createIndexName("external-analysis-data"), null);
	}

	private void reschedule(RepositoryException e) throws RepositoryException, RescheduleRequestedException {
		// When no delay is left, the original RepositoryException is rethrown and the job fails
		// instead of being rescheduled.
		Duration retryDelay = getRetryDelay().orElseThrow(() -> e);
		LOGGER.atWarn().withThrowable(e).log("Failed to upload session(s); Retrying in {} seconds.",
				retryDelay.toSeconds());
		// Rescheduling is requested by throwing; the new run time is the current instant plus the
		// chosen delay.
		throw new RescheduleRequestedException(e, Instant.now().plus(retryDelay));
	}

	private Optional<Duration> getRetryDelay() {
		// Uses getRetryCount as the index into retryDelays: counts 0, 1 and 2 yield 1, 8 and 32
		// minutes, while count 3 or more yields an empty Optional.
		return Optional.of(getRetryCount())
					   .filter(count -> count < retryDelays.size())
					   .map(retryDelays::get);
	}

	private void uploadSessions(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisStatusIndex statusIndex,
								SessionUploader sessionUploader) throws StorageException {
		// Only committed sessions with the upload-to-external-storage flag are considered; other
		// sessions remain untouched in the index.
		List<ExternalAnalysisSessionInfo> sessions = CollectionUtils.filter(sessionIndex.getCommittedSessions(),
				ExternalAnalysisSessionInfo::isUploadToExternalStorage);
		SessionSelectionUtils.SessionSelectionResult selection = SessionSelectionUtils.selectSessionsToStore(sessions);
		// Superseded sessions are closed before uploading, so any selected session removed
		// meanwhile is skipped by the index lookup in uploadSelectedSessions.
		closeSupersededSessions(sessionIndex, statusIndex, selection.supersededSessions());
		uploadSelectedSessions(sessionIndex, statusIndex, sessionUploader, selection.selectedSessions());
	}

	private void closeSupersededSessions(ExternalAnalysisImportSessionIndex sessionIndex,
										 ExternalAnalysisStatusIndex statusIndex,
										 Collection<ExternalAnalysisSessionInfo> supersededSessions)
			throws StorageException {
		// List.copyOf is needed because Lists.partition takes a List; with a chunk size of 100,
		// 250 sessions are handled as chunks of 100, 100 and 50.
		for (List<ExternalAnalysisSessionInfo> chunk : Lists.partition(List.copyOf(supersededSessions),
				statusWriteChunkSize)) {
			for (ExternalAnalysisSessionInfo superseded : chunk) {
				LOGGER.info("Skipping upload session '{}' for commit '{}' partition '{}': "
						+ "a newer upload in the same batch requested to replace existing uploads.", superseded.getSessionId(),
						superseded.getCommit(), superseded.getPartition());
			}
			// Statuses for a chunk are stored before its sessions are deleted, so a failure in
			// between leaves sessions still present rather than deleted without any recorded
			// outcome.
			storeProcessingStatuses(statusIndex, CollectionUtils.map(chunk, superseded ->
					new SessionBasedExternalAnalysisResultsTriggerBase.SessionProcessingOutcome(superseded, true)));
			sessionIndex.deleteSessions(CollectionUtils.map(chunk, ExternalAnalysisSessionInfo::getSessionId));
		}
	}

	/**
	 * Uploads the given sessions, persisting their processing statuses every {@link #statusWriteChunkSize} sessions.
	 */
	@VisibleForTesting
	void uploadSelectedSessions(ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisStatusIndex statusIndex,
								SessionUploader sessionUploader, List<ExternalAnalysisSessionInfo> sessions)
			throws StorageException {
		// Outcomes are buffered and flushed whenever the buffer reaches statusWriteChunkSize; with
		// 100 and 250 sessions, writes happen after 100 and 200, and the last 50 are written after
		// the loop.
		List<SessionProcessingOutcome> outcomes = new ArrayList<>(statusWriteChunkSize);
		for (ExternalAnalysisSessionInfo session : sessions) {
			// A session missing from the index, for example deleted after the list was read, is
			// skipped and gets no outcome.
			if (sessionIndex.getSessionInfo(session.getSessionId()).isEmpty()) {
				continue;
			}
			outcomes.add(new SessionProcessingOutcome(session, sessionUploader.processSession(session)));
			if (outcomes.size() >= statusWriteChunkSize) {
				storeProcessingStatuses(statusIndex, outcomes);
				outcomes.clear();
			}
		}
		// Flushes the remaining outcomes; the list may be empty when the number of processed
		// sessions is a multiple of the chunk size.
		storeProcessingStatuses(statusIndex, outcomes);
	}

	private void scheduleChangeSynchronizer(ProjectConfiguration projectConfiguration,
											IExternalStorageConfiguration externalStorage) throws StorageException {
		// Uses the trigger ID supplied by the given external storage configuration, so the
		// synchronizer that is scheduled depends on which storage received the results.
		ISchedulerCommunicator.getInstance()
				.scheduleChangeSynchronizer(indexLayer, projectConfiguration.getInternalId(),
						externalStorage.getChangeSynchronizerTriggerId(),
						SchedulingReason.of("External analysis results stored"));
	}

	/** Method for accessing the corresponding global index, which is needed here. */
	private static ExternalAccountIndex openExternalAccountIndex(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
	}

	/**
	 * Get the project configuration, which is currently expected to always be available. Throws a
	 * {@link StorageException} if it cannot be found.
	 */
	private static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		// A missing configuration becomes a StorageException naming the storage system, which
		// execute does not treat as retryable.
		return ObjectUtils.requireNonNullElseThrow(
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem),
				() -> new StorageException("Could not find project configuration in project storage system '%s'."
						.formatted(projectStorageSystem.getStorageSystemId())));
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}
}
