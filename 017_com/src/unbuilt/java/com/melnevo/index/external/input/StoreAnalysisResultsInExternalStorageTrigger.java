/*
 * Uploads the raw reports of one external analysis session to an external storage backend, then
 * makes the upload discoverable for the backend's change retrieval. execute reads the project and
 * session ids from the job parameter, opens the project and global indexes and loads the session
 * before processSession runs. processSession checks the backend, credentials and commit or
 * revision, then uploads a zip built by OutgoingExternalAnalysisArchive. A failed upload is
 * rescheduled with increasing delays from the static retryDelays list until the retries run out.
 * On success or on any non-reschedule failure, a status is stored and the session is deleted,
 * while a reschedule keeps the session for the next run.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * A job that stores the raw data of an external analysis session in an external storage backend for further
 * processing using external tools.
 */
public class StoreAnalysisResultsInExternalStorageTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final UnmodifiableList<Duration> DEFAULT_RETRY_DELAYS = CollectionUtils.asUnmodifiable(
			List.of(Duration.ofMinutes(1), Duration.ofMinutes(8), Duration.ofMinutes(32)));
	/**
	 * Shared by all instances and indexed by the retry count in uploadSession; tests replace it
	 * through the two static methods below, so its length is the number of reschedules allowed.
	 */
	private static UnmodifiableList<Duration> retryDelays = DEFAULT_RETRY_DELAYS;

	/**
	 * Schedules an instance of the job with the passed parameter
	 */
	public static void schedule(IndexLayer indexLayer, JobParameter parameter, String schedulingReason) throws StorageException {
		// Registered as a maintenance trigger carrying the parameter object; execute reads it back
		// with getParameterObject(JobParameter.class).
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				JobDescriptor.createMaintenanceTriggerWithParameter(StoreAnalysisResultsInExternalStorageTrigger.class,
						parameter, schedulingReason));
	}

	/**
	 * Sets the delays between retries in integration tests.
	 */
	@TestOnly
	public static void setRetryDelaysForTesting(List<Duration> delays) {
		// The delays are copied into a new list first, so later changes to the caller's list do
		// not affect the retry schedule.
		retryDelays = CollectionUtils.asUnmodifiable(new ArrayList<>(delays));
	}

	/**
	 * Resets the delays between retries in integration tests to the default values.
	 */
	@TestOnly
	public static void resetRetryDelays() {
		retryDelays = DEFAULT_RETRY_DELAYS;
	}

	@Override
	public void execute() throws Exception {
		JobParameter parameter = jobDescriptor.getParameterObject(JobParameter.class);

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(parameter.projectId());
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectStorageSystem);
		ExternalAnalysisStatusIndex statusIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		IExternalCredentialsProvider externalCredentialsProvider = getCredentialsProvider(globalStorageSystem);

		ExternalAnalysisSessionInfo session = getSession(sessionIndex, parameter.sessionId());

		// The method reference defers getCommit until the info level is enabled.
		LOGGER.info("Using write commit: {}", session::getCommit);
		try {
			processSession(session, sessionIndex, projectConfiguration, externalCredentialsProvider);
		} catch (RescheduleRequestedException rescheduleRequestedException) {
			// A reschedule is passed through untouched: no failure status is stored and the
			// session stays in the index so the next run can retry the upload.
			throw rescheduleRequestedException;
		} catch (Throwable t) {
			// Any other failure, including one after a successful upload such as a storage error
			// from the incremental scan index, records a failed status, drops the session and is
			// rethrown.
			addStatusMessage("Fatal: " + t.getMessage());
			storeProcessingStatus(false, session, session.getCommit(), statusIndex,
					EnumSet.noneOf(EExternalAnalysisResultType.class));
			sessionIndex.deleteSession(session.getSessionId());
			throw t;
		}
		// No result types are reported because this job only forwards raw data and does not import
		// any findings itself.
		storeProcessingStatus(true, session, session.getCommit(), statusIndex,
				EnumSet.noneOf(EExternalAnalysisResultType.class));
		sessionIndex.deleteSession(session.getSessionId());
	}

	private static ExternalCredentialsIndex getCredentialsProvider(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
	}

	private static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
	}

	/**
	 * Uploads the session to the configured external storage.
	 */
	private void processSession(ExternalAnalysisSessionInfo session,
								ExternalAnalysisImportSessionIndex sessionIndex,
								ProjectConfiguration projectConfiguration,
								IExternalCredentialsProvider credentialsProvider)
			throws StorageException, RepositoryException, ProjectConfigurationException, IOException,
			RescheduleRequestedException {
		ExternalStorageBackend externalStorageBackend = session.getTargetStorage();
		if (externalStorageBackend == null) {
			// processSession reads the backend from the session, not from the project
			// configuration, so a session created without a target cannot be uploaded.
			throw new ProjectConfigurationException(
					"External upload trigger was scheduled even though no external storage backend is enabled.");
		}

		ExternalCredentials credentials =
				credentialsProvider.getExternalCredentials(externalStorageBackend.credentialsName());
		if (credentials == null) {
			throw new ProjectConfigurationException(
					"No credentials with name '" + externalStorageBackend.credentialsName() + "' found.");
		}

		// The timestamp and branch path reads the branch name and timestamp from the commit, so a
		// missing commit must be rejected before the archive computes its target path.
		if (!externalStorageBackend.useRevisionBasedBackend() && session.getCommit() == null) {
			throw new ProjectConfigurationException("No commit was provided for the timestamp-based upload.");
		}

		// The revision-based path joins the revision into the path, so it needs a non-null
		// revision in the same way.
		if (externalStorageBackend.useRevisionBasedBackend() && session.getRevision() == null) {
			throw new ProjectConfigurationException("No revision was provided for the revision-based upload.");
		}

		String newUploadedPath =
				uploadSession(session, sessionIndex, projectConfiguration, externalStorageBackend, credentials);
		// The check short-circuits, so the change retriever is always scheduled for non-S3
		// backends. For S3 it is scheduled only when the new path could be added to the
		// incremental scan index; otherwise the upload waits for the next reanalysis.
		boolean shouldScheduleChangeRetriever =
				externalStorageBackend.backendProtocol() != EExternalStorageBackendProtocol.S3 ||
						storeChangedPathInIncrementalScanIndex(projectConfiguration, newUploadedPath);
		if (shouldScheduleChangeRetriever) {
			scheduleChangeRetriever(projectConfiguration, externalStorageBackend);
		} else {
			LOGGER.warn("Upload from session '{}' will only be available after next reanalysis.", session.getSessionId());
		}
	}

	private void scheduleChangeRetriever(ProjectConfiguration projectConfiguration,
										 ExternalStorageBackend externalStorageBackend) throws StorageException {
		// The internal project id must be non-null here; requireNonNull fails with the label
		// "internal project ID" instead of passing null on.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer,
				indexLayer.resolveToInternalProjectId(ObjectUtils.requireNonNull(projectConfiguration.getInternalId(), "internal project ID")),
				externalStorageBackend.backendProtocol().getChangeRetrieverTriggerName());
	}

	private String uploadSession(ExternalAnalysisSessionInfo session,
								  ExternalAnalysisImportSessionIndex sessionIndex,
								  ProjectConfiguration projectConfiguration,
								  ExternalStorageBackend externalStorageBackend, ExternalCredentials credentials)
			throws StorageException, RepositoryException, IOException, RescheduleRequestedException,
			ProjectConfigurationException {
		SimpleArtifactStoreClientBase<?> client = ArtifactStoreUtils.getClientForProtocol(externalStorageBackend,
				credentials, indexLayer);
		try {
			// The archive is fully built in memory, with its size counted, before putArchive runs,
			// so a failing report read aborts the job before anything is sent.
			OutgoingExternalAnalysisArchive archive = new OutgoingExternalAnalysisArchive(session, projectConfiguration,
					externalStorageBackend, getRawReports(sessionIndex, session));
			client.putArchive(externalStorageBackend.repositoryOrBucketName(), archive);
			LOGGER.info("Stored archive for session {} successfully at '{}'.",
					session::getSessionId, archive::getTargetPath);
			return archive.getTargetPath();
		} catch (RepositoryException e) {
			int retryCount = getRetryCount();
			// With the default delays, retry count 0 reschedules after 1 minute, 1 after 8 and 2
			// after 32. At count 3, which is the list size, the exception is rethrown and execute
			// treats it as fatal.
			if (retryCount < retryDelays.size()) {
				Duration delay = retryDelays.get(retryCount);
				LOGGER.atWarn().withThrowable(e)
						.log("Storing archive for session {} failed; Retrying in {} seconds.", session.getSessionId(), delay.toSeconds());
				// The reschedule time is measured from now, not from the first attempt.
				throw new RescheduleRequestedException(e, Instant.now().plus(delay));
			} else {
				LOGGER.atError().withThrowable(e).log("Storing archive for session {} failed.", session.getSessionId());
				throw e;
			}
		}
	}

	private static Collection<ExternalAnalysisImportInfoReport> getRawReports(ExternalAnalysisImportSessionIndex sessionIndex,
																		  ExternalAnalysisSessionInfo session)
			throws StorageException {
		// The import infos of all entries in the session are flattened into one list. The cast
		// assumes that every info passing the raw-report filter is an
		// ExternalAnalysisImportInfoReport.
		return sessionIndex.getImportInfos(session).values().stream()
				.flatMap(importInfos -> importInfos.getInfos().stream().filter(StoreAnalysisResultsInExternalStorageTrigger::isRawReportPath))
				.map(report -> (ExternalAnalysisImportInfoReport) report)
				.toList();
	}

	/**
	 * An info that is not a raw report is logged and dropped instead of failing the job, so the
	 * archive may hold fewer reports than the session.
	 */
	private static boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		}
		LOGGER.error("External uploads contained a pre-parsed report for the uniform path '{}'. " +
				"This trigger can only handle raw reports, hence this upload will be ignored. " +
				"This probably happened because a service implementation pre-parsed the report. " +
				"Please report this to the Melnevo support if possible.", uniformPath);
		return false;
	}

	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		// Only the results store blocks writes across commits, although three stores are declared
		// as written below.
		return CollectionUtils.asHashSet("external-analysis-results");
	}

	@Override
	public Set<String> getWriteStores() {
		// The stores of the base class are kept and extended by the results, session and meta
		// stores that this job touches.
		return CollectionUtils.unionSet(super.getWriteStores(),
				Set.of("external-analysis-results", "external-analysis-session", "_meta"));
	}

	/**
	 * @return true if the write was successful, false if the index does not seem to exist yet
	 */
	private boolean storeChangedPathInIncrementalScanIndex(ProjectConfiguration projectConfiguration,
														String newPathToScan)
			throws StorageException {
		try {
			// The project is opened again by its internal id from the configuration rather than by
			// the id from the job parameter.
			ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectConfiguration.getInternalId());
			S3ArchiveIndex.open(projectStorageSystem, "external-analysis-data")
					.runWithIncrementalScanLock(i -> i.addKeysForIncrementalScan(Collections.singleton(newPathToScan)));
			return true;
		} catch (StorageException exception) {
			// A missing store is recognized only by this text in the exception message; any other
			// storage error propagates to execute.
			if (exception.getMessage().contains("No schema entry for store")) {
				return false;
			}
			throw exception;
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Runs with maintenance concurrency, matching how schedule registers it.
		return ETriggerConcurrency.MAINTENANCE;
	}

	/**
	 * Identifies the project whose storage is opened and the session whose reports are uploaded.
	 */
	public record JobParameter(InternalProjectId projectId, String sessionId) {
	}
}
